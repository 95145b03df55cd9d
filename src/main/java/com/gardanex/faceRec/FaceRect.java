/*
 * Declares a type with no fields or methods.
 */
package com.gardanex.faceRec;

public class FaceRect {
}

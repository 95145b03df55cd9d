/*
 * Plain holder for an image's size, its bytes and a face position array; fields start as zero or
 * null.
 */
package com.gardanex.facepose;

public class OUserInfo {
    public int nHeight;
    public int nWidth;
    public byte[] pbImageArray;
    public int[] pFacePos;
}

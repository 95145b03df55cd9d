/*
 * Bundles one frame's raw bytes, its face box values and its size; the constructor keeps the given
 * arrays by reference, so later changes by the caller show through.
 */
package com.gardanex.faceRec;

/**
 * 一帧图像及其人脸框（活体线程从栈中取用）
 */
public class FaceLocation {
    public byte[] data;
    public int[] faceData;
    public int width;
    public int height;

    public FaceLocation(byte[] data, int[] faceData, int width, int height) {
        this.data = data;
        this.faceData = faceData;
        this.width = width;
        this.height = height;
    }
}

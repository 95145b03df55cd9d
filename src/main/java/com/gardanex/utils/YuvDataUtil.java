/*
 * Rotates NV21 frames: a full-resolution Y plane followed by interleaved VU pairs at half
 * resolution, frame*3/2 bytes in all. The Y plane and the chroma pairs are walked separately, so
 * each VU pair moves as a unit.
 */
package com.gardanex.utils;

public class YuvDataUtil {

    /**
     * NV21旋转：mode 1=顺时针90度，2=180度，0=270度；90/270度时输出宽高互换（height x width）
     */
    public static void rotateYuvData(byte[] dst, byte[] src, int width, int height, int mode) {
        // Mode 2 delegates; note that the helper takes src before dst. Any mode other than 1 or 2
        // takes the 270-degree branch.
        if (mode == 2) {
            rotateYUV240SP_FlipY180(src, dst, width, height);
            return;
        }
        int frame = width * height;
        int i = 0;
        if (mode == 1) {
            for (int x = 0; x < width; x++) {
                // Clockwise: each source column x, read from bottom to top, becomes output row x,
                // so the output is height pixels wide.
                for (int y = height - 1; y >= 0; y--) {
                    dst[i++] = src[y * width + x];
                }
            }
            for (int x = 0; x < width; x += 2) {
                // Chroma columns step by 2 to keep each VU pair together; rows run to height/2
                // because chroma is subsampled vertically.
                for (int y = height / 2 - 1; y >= 0; y--) {
                    dst[i++] = src[frame + y * width + x];
                    dst[i++] = src[frame + y * width + x + 1];
                }
            }
        } else {
            for (int x = width - 1; x >= 0; x--) {
                for (int y = 0; y < height; y++) {
                    dst[i++] = src[y * width + x];
                }
            }
            for (int x = width - 2; x >= 0; x -= 2) {
                for (int y = 0; y < height / 2; y++) {
                    dst[i++] = src[frame + y * width + x];
                    dst[i++] = src[frame + y * width + x + 1];
                }
            }
        }
    }

    /**
     * NV21旋转180度（VU顺序保持不变）
     */
    public static void rotateYUV240SP_FlipY180(byte[] src, byte[] dst, int width, int height) {
        int frame = width * height;
        for (int i = 0; i < frame; i++) {
            dst[i] = src[frame - 1 - i];
        }
        for (int i = frame; i < frame + frame / 2; i += 2) {
            // Mirrors the pair index inside the chroma plane: width 4 and height 2 give frame 8,
            // so i=8 reads j=10 and i=10 reads j=8.
            int j = 2 * frame + frame / 2 - 2 - i;
            dst[i] = src[j];
            dst[i + 1] = src[j + 1];
        }
    }
}

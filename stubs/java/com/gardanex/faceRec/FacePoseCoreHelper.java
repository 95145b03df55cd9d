// Stand-in for the vendor's native face engine (detection, pose, quality, liveness): plain computations on the frame.
package com.gardanex.faceRec;

import android.content.Context;

import java.util.Arrays;

public class FacePoseCoreHelper {
    /** ints per face in facePos: top, bottom, left, right, left eye x/y, right eye x/y, mouth x/y; the rest unused */
    static final int STRIDE = 228;
    /** box of the previous verified frame, of the last neutral face, of the previous liveness frame */
    private static int[] sPrev, sRef, sLive;

    public static synchronized int HwInitFace(byte[] keyCode, Context context) {
        if (keyCode == null) {
            return -1;
        }
        sPrev = sRef = sLive = null;
        return 0;
    }

    public static synchronized int HwReleaseFace() {
        sPrev = sRef = sLive = null;
        return 0;
    }

    /** faceNum: slots in, faces found out; 0 when a face is found, else -1 */
    public static int HwDetectMultiFaceAndEyeEx(byte[] img, int width, int height, int[] facePos, int[] faceNum) {
        faceNum[0] = detect(img, width, height, facePos, Math.min(faceNum[0], facePos.length / STRIDE));
        return faceNum[0] > 0 ? 0 : -1;
    }

    /** rect (the guide box on screen) is not needed: the whole frame is searched */
    public static int HwDetectMultiFaceAndEyeEx(byte[] img, int width, int height, int[] rect, int[] facePos, int[] faceNum) {
        return HwDetectMultiFaceAndEyeEx(img, width, height, facePos, faceNum);
    }

    /** outGap = the box's mean brightness, outValue = its spread, both 0..1 */
    public static int HWJudgeFaceScore(byte[] gray, int height, int width, int[] facePos, float[] outGap, float[] outValue) {
        double[] ms = meanStd(gray, width, facePos);
        outGap[0] = (float) (ms[0] / 255);
        outValue[0] = (float) (ms[1] / 255);
        return 0;
    }

    /**
     * 0 front, 6 mouth closed, 7 eyes open: the box held still since the previous frame (it becomes the reference);
     * 1 left, 2 right, 5 mouth open, 8 eyes closed: the box changed that way from the reference. 1 = passed, else 0.
     */
    public static synchronized int HwVerifyFaceInstruction(byte[] img, int width, int height, int[] facePos, int instruction, int[] outPose) {
        int[] box = Arrays.copyOf(facePos, 4);
        int[] prev = sPrev;
        sPrev = box;
        if (instruction == 0 || instruction == 6 || instruction == 7) {
            outPose[0] = pose(box, prev);
            if (outPose[0] != 0) {
                return 0;
            }
            sRef = box;
            return 1;
        }
        outPose[0] = pose(box, sRef);
        return sRef != null && outPose[0] == instruction ? 1 : 0;
    }

    /** outRgb: 3 bytes R, G, B per pixel */
    public static void NV21ToRGB(int width, int height, byte[] nv21, byte[] outRgb) {
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = nv21[y * width + x] & 0xff;
                int uv = frame + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                int o = (y * width + x) * 3;
                outRgb[o] = clamp(lum + ((359 * v) >> 8));
                outRgb[o + 1] = clamp(lum - ((88 * u + 183 * v) >> 8));
                outRgb[o + 2] = clamp(lum + ((454 * u) >> 8));
            }
        }
    }

    /**
     * color: the frame turned 180 degrees as RGB. outColor = the face is found there at the same place,
     * outDiffu = the box moved a little since the previous call (a held photo does not), outGray = the box has texture.
     */
    public static synchronized int JudgeLivenessint(byte[] color, int flag, int width, int height, byte[] gray, int[] faceBox,
                                                    int[] outColor, int[] outDiffu, int[] outGray) {
        int frame = width * height;
        byte[] lum = new byte[frame];
        for (int i = 0; i < frame; i++) {
            lum[frame - 1 - i] = (byte) (((color[3 * i] & 0xff) + 2 * (color[3 * i + 1] & 0xff) + (color[3 * i + 2] & 0xff)) / 4);
        }
        int[] box = Arrays.copyOf(faceBox, 4);
        int[] found = new int[STRIDE];
        outColor[0] = detect(lum, width, height, found, 1) == 1 && near(found, box, 10) ? 1 : 0;
        outDiffu[0] = sLive != null && !Arrays.equals(sLive, box) && near(box, sLive, 4) ? 1 : 0;
        sLive = box;
        outGray[0] = meanStd(gray, width, box)[1] / 255 > 0.025 ? 1 : 0;
        return 0;
    }

    /**
     * Boxes of the pixels that differ clearly from the background (the mean of the border pixels),
     * one per run of such columns, left to right. Only the first width*height bytes (the Y plane) are read.
     */
    static int detect(byte[] img, int w, int h, int[] pos, int max) {
        long sum = 0;
        for (int x = 0; x < w; x++) {
            sum += (img[x] & 0xff) + (img[(h - 1) * w + x] & 0xff);
        }
        for (int y = 0; y < h; y++) {
            sum += (img[y * w] & 0xff) + (img[y * w + w - 1] & 0xff);
        }
        int bg = (int) (sum / (2 * (w + h)));
        int[] col = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs((img[y * w + x] & 0xff) - bg) > 40) {
                    col[x]++;
                }
            }
        }
        int need = Math.max(2, h / 40), min = Math.max(8, Math.min(w, h) / 20), n = 0;
        for (int x = 0; x < w && n < max; x++) {
            if (col[x] < need) {
                continue;
            }
            int l = x;
            while (x < w && col[x] >= need) {
                x++;
            }
            int r = x - 1, t = -1, b = -1;
            for (int y = 0; y < h; y++) {
                int c = 0;
                for (int i = l; i <= r; i++) {
                    if (Math.abs((img[y * w + i] & 0xff) - bg) > 40) {
                        c++;
                    }
                }
                if (c >= Math.max(2, (r - l + 1) / 10)) {
                    if (t < 0) {
                        t = y;
                    }
                    b = y;
                }
            }
            if (r - l + 1 >= min && t >= 0 && b - t + 1 >= min) {
                int o = n++ * STRIDE, bw = r - l, bh = b - t;
                pos[o] = t;
                pos[o + 1] = b;
                pos[o + 2] = l;
                pos[o + 3] = r;
                pos[o + 4] = l + bw * 3 / 10;
                pos[o + 5] = t + bh * 2 / 5;
                pos[o + 6] = l + bw * 7 / 10;
                pos[o + 7] = t + bh * 2 / 5;
                pos[o + 8] = l + bw / 2;
                pos[o + 9] = t + bh * 3 / 4;
            }
        }
        return n;
    }

    /** mean and standard deviation of the box (top, bottom, left, right) */
    static double[] meanStd(byte[] gray, int w, int[] box) {
        double s = 0, ss = 0;
        int n = 0;
        for (int y = box[0]; y <= box[1]; y++) {
            for (int x = box[2]; x <= box[3]; x++) {
                int v = gray[y * w + x] & 0xff;
                s += v;
                ss += v * v;
                n++;
            }
        }
        double mean = n == 0 ? 0 : s / n;
        return new double[]{mean, n == 0 ? 0 : Math.sqrt(Math.max(0, ss / n - mean * mean))};
    }

    /**
     * how cur differs from ref (a tenth of ref's size counts): 0 same place, 1 moved left, 2 moved right,
     * 5 grew at the bottom, 8 shrank at the top, -1 other
     */
    private static int pose(int[] cur, int[] ref) {
        if (ref == null) {
            return 0;
        }
        int dw = (ref[3] - ref[2]) / 10, dh = (ref[1] - ref[0]) / 10;
        int dt = cur[0] - ref[0], db = cur[1] - ref[1], dl = cur[2] - ref[2], dr = cur[3] - ref[3];
        if (dl < -dw && dr < -dw) {
            return 1;
        }
        if (dl > dw && dr > dw) {
            return 2;
        }
        if (Math.abs(dl) > dw || Math.abs(dr) > dw) {
            return -1;
        }
        if (Math.abs(dt) <= dh) {
            return db > dh ? 5 : (Math.abs(db) <= dh ? 0 : -1);
        }
        return dt > dh && Math.abs(db) <= dh ? 8 : -1;
    }

    /** every edge of a within 1/div of b's size from b's */
    private static boolean near(int[] a, int[] b, int div) {
        int dh = (b[1] - b[0]) / div, dw = (b[3] - b[2]) / div;
        return Math.abs(a[0] - b[0]) <= dh && Math.abs(a[1] - b[1]) <= dh
                && Math.abs(a[2] - b[2]) <= dw && Math.abs(a[3] - b[3]) <= dw;
    }

    private static byte clamp(int v) {
        return (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
    }
}

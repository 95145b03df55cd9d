// Stand-in for the vendor's native face engine (detection, features, compare): plain computations on the grey image.
package com.gardanex.faceRec;

import android.content.Context;

public class FaceCoreHelper {
    /** feature = the face box resampled to a GRID x GRID grey grid, zero mean, unit variance, 32 per unit */
    private static final int GRID = 16;

    /** the handle is not needed by this engine */
    public static int HwInitFace(byte[] handle, byte[] keyCode, Context context) {
        return keyCode == null ? -1 : 0;
    }

    public static int HwReleaseFace(byte[] handle) {
        return 0;
    }

    /** facePos: 228 ints per face, see FacePoseCoreHelper; 0 when a face is found, else -1 */
    public static int HwDetectMultiFaceAndEyeEx(byte[] handle, byte[] gray, int width, int height, int[] facePos, int[] faceNum) {
        return FacePoseCoreHelper.HwDetectMultiFaceAndEyeEx(gray, width, height, facePos, faceNum);
    }

    public static int HwDetectMultiFaceAndEyeEx(byte[] img, int width, int height, int[] facePos, int[] faceNum) {
        return FacePoseCoreHelper.HwDetectMultiFaceAndEyeEx(img, width, height, facePos, faceNum);
    }

    public static int HwVerifyFaceInstruction(byte[] img, int width, int height, int[] facePos, int instruction) {
        return FacePoseCoreHelper.HwVerifyFaceInstruction(img, width, height, facePos, instruction, new int[1]);
    }

    public static int HwGetFeatureSize(byte[] handle, int[] outSize) {
        outSize[0] = GRID * GRID;
        return 0;
    }

    public static int HwGetFaceFeatureEx(byte[] handle, byte[] gray, int width, int height, int[] facePos, byte[] outFeature) {
        int t = facePos[0], bh = facePos[1] - t + 1, l = facePos[2], bw = facePos[3] - l + 1;
        double[] cell = new double[GRID * GRID];
        double mean = 0;
        for (int i = 0; i < cell.length; i++) {
            int y0 = t + bh * (i / GRID) / GRID, y1 = Math.max(y0 + 1, t + bh * (i / GRID + 1) / GRID);
            int x0 = l + bw * (i % GRID) / GRID, x1 = Math.max(x0 + 1, l + bw * (i % GRID + 1) / GRID);
            long s = 0;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    s += gray[y * width + x] & 0xff;
                }
            }
            cell[i] = (double) s / ((y1 - y0) * (x1 - x0));
            mean += cell[i] / cell.length;
        }
        double var = 0;
        for (double c : cell) {
            var += (c - mean) * (c - mean) / cell.length;
        }
        double sd = var > 0 ? Math.sqrt(var) : 1;
        for (int i = 0; i < cell.length; i++) {
            outFeature[i] = (byte) Math.max(-127, Math.min(127, Math.round((cell[i] - mean) / sd * 32)));
        }
        return 0;
    }

    /** outScore = correlation of the two features, below 0 taken as 0 (the same photo gives 1) */
    public static int HwCompareFeature(byte[] handle, byte[] feature1, byte[] feature2, float[] outScore) {
        int n = Math.min(feature1.length, feature2.length);
        double m1 = 0, m2 = 0;
        for (int i = 0; i < n; i++) {
            m1 += feature1[i];
            m2 += feature2[i];
        }
        m1 /= n;
        m2 /= n;
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < n; i++) {
            sxy += (feature1[i] - m1) * (feature2[i] - m2);
            sxx += (feature1[i] - m1) * (feature1[i] - m1);
            syy += (feature2[i] - m2) * (feature2[i] - m2);
        }
        double r = sxx > 0 && syy > 0 ? sxy / Math.sqrt(sxx * syy) : 0;
        outScore[0] = (float) Math.max(0, Math.min(1, r));
        return 0;
    }
}

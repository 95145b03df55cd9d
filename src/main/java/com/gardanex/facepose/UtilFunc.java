/*
 * Passes its arguments straight to YuvDataUtil.rotateYuvData, so buffer sizes and mode rules are
 * exactly those of that method.
 */
package com.gardanex.facepose;

import com.gardanex.utils.YuvDataUtil;

public class UtilFunc {

    /**
     * 同 YuvDataUtil.rotateYuvData：mode 1=90度，2=180度，0=270度
     */
    public static void rotateYuvData(byte[] dst, byte[] src, int width, int height, int mode) {
        YuvDataUtil.rotateYuvData(dst, src, width, height, mode);
    }
}

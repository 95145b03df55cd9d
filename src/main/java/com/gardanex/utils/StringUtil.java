/*
 * Image helpers for the face engine: downsampled decoding from a path or from the shared image
 * folder, and ARGB-to-gray conversion.
 */
package com.gardanex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aliyun.oss.ossdemo.Utils;

public class StringUtil {

    /**
     * 按inSampleSize缩小解码（长边不超过480），供人脸引擎使用；文件不存在时返回null
     */
    public static Bitmap getSmallBitmap(String absPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absPath, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits: 2000x1500 tries 2000, 1000 and 500,
        // then stops at 250 with sample 8. A missing file leaves outWidth at -1, so the loop is
        // skipped and the second decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 480) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(absPath, options);
    }

    /**
     * 读取检测截图目录下的图片
     */
    public static Bitmap getSmallBitmap(Context context, String fileName) {
        return getSmallBitmap(Utils.IMG_DIR + fileName);
    }

    /**
     * ARGB像素转灰度（亮度）
     */
    public static void getGrayDataFromRgb32(int[] argb, int width, int height, byte[] outGray) {
        for (int i = 0; i < width * height; i++) {
            int c = argb[i];
            // The weights 77, 150 and 29 sum to 256, so shifting right by 8 divides them out:
            // white gives 255 and pure red gives 76. outGray needs at least width*height bytes.
            outGray[i] = (byte) ((((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8);
        }
    }
}

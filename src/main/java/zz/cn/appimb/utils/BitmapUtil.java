/*
 * Shrinks a photo file in place by power-of-two sampling and JPEG re-encoding.
 */
package zz.cn.appimb.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

public class BitmapUtil {
    private static final int MAX_SIDE = 1280;

    /**
     * 缩小到长边不超过约1280，按JPEG质量80写回原文件（不论扩展名）
     */
    public static void compressImage(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int longer = Math.max(opts.outWidth, opts.outHeight);
        int sample = 1;
        // Example: 4000x3000 tries 4000, then 2000, then 1000 at sample 4, which decodes to about
        // 1000x750. A missing file leaves outWidth at -1, so the decode returns null and the
        // method returns early.
        while (longer / sample > MAX_SIDE) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Frees the pixel memory at once instead of waiting for garbage collection.
        bitmap.recycle();
    }
}

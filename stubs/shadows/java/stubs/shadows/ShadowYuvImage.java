// Stands in for the device's JPEG encoder behind android.graphics.YuvImage.compressToJpeg, which the host lacks.
package stubs.shadows;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    /** The NV21 pixels inside the rectangle, turned to colour and written as a JPEG of the given quality. */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // YUY2 images give false in this stub, unlike Android, which encodes both NV21 and YUY2.
        if (image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] data = image.getYuvData();
        int[] strides = image.getStrides();
        int chroma = strides[0] * image.getHeight();
        // Nothing checks that the rectangle lies inside the image, unlike Android, which throws
        // IllegalArgumentException.
        int w = rectangle.width(), h = rectangle.height();
        int[] colors = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = rectangle.top + y;
            for (int x = 0; x < w; x++) {
                int col = rectangle.left + x;
                int luma = data[row * strides[0] + col] & 0xff;
                int vu = chroma + row / 2 * strides[1] + (col & ~1);
                int v = (data[vu] & 0xff) - 128, u = (data[vu + 1] & 0xff) - 128;
                colors[y * w + x] = 0xff000000 | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
            }
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, Math.round(c)));
    }
}

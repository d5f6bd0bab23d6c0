// Plays Android's JPEG encoder for YuvImage, which Robolectric leaves out: NV21 to ARGB, then
// Android's own Bitmap.compress (Robolectric's native graphics).
package example;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        int width = real.getWidth();
        int height = real.getHeight();
        byte[] nv21 = real.getYuvData();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma comes first, width*height bytes; masking with 0xff maps the signed byte to
                // 0..255.
                int luma = nv21[y * width + x] & 0xff;
                // Chroma follows as V,U pairs, one pair per 2x2 block: with width 4 and height 2,
                // pixel (3,1) reads index 8 + 0 + 2 = 10.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                // Alpha is always opaque; red, green and blue go to bits 16, 8 and 0.
                argb[y * width + x] = 0xff000000 | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // Crops to the rectangle before encoding and returns compress's result.
        return Bitmap.createBitmap(bitmap, rectangle.left, rectangle.top, rectangle.width(), rectangle.height())
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * 300.7 gives 255, -5 gives 0, and 127.9 gives 127.
     */
    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}

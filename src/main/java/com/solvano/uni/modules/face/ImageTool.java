/*
 * Turns an NV21 camera frame into quality-100 JPEG bytes. When either side is over 500 pixels, it
 * scales the image so the longer side becomes 500 and encodes it again. A 1280x720 frame gives a
 * scale of 500/1280 = 0.390625 and about 500x281.
 */
package com.solvano.uni.modules.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

/**
 * description :转换 比对图片用的 图片类型
 */
public class ImageTool {

    public static byte[] nv21ToJpeg(byte[] data, int width, int height) {

        // Stays null if the first compression throws. If scaling fails, the unscaled JPEG from the
        // first pass is returned.
        byte[] bytes = null;
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            //压缩：剪切
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, outputStream);
            bytes = outputStream.toByteArray();
            // The stream is cleared so that the second toByteArray holds only the scaled image.
            outputStream.reset();//清空
            if (width > 500 || height > 500) {
                //缩放：开销-->随机识别或者比对时
                float scale = 500f / Math.max(width, height);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // The source rectangle is the full decoded frame, and the matrix shrinks it by the
                // same factor on both axes.
                Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
                resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                bytes = outputStream.toByteArray();

            }
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }
}

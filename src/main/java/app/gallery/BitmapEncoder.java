/*
 * Encodes a bitmap as PNG bytes in memory, optionally recycling it afterwards.
 */
package app.gallery;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder {

    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        // Recycling comes after compress has already written the pixels, so a caller passing true
        // must not touch the bitmap again.
        if (recycle) {
            bitmap.recycle();
        }

        byte[] byteArray = stream.toByteArray();
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return byteArray;
    }
}

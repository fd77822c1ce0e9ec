package io.flutter.plugins.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    /**
     * Decodes a Base64 image (a "data:image/...;base64," prefix is dropped); null when it is not
     * one.
     */
    public static Bitmap base64ToBitmap(String base64) {
        try {
            String data = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            Log.e("BitmapUtils", "base64ToBitmap " + e);
            return null;
        }
    }
}

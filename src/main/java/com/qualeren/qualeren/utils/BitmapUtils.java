/*
 * Decodes an image behind a content Uri into a Bitmap no larger than an avatar needs, in two
 * passes over the same Uri. The first pass reads only the bounds. The second decodes pixels at the
 * power-of-two sample size worked out between them. Any read or decode failure ends as null
 * instead of an exception.
 */
package com.qualeren.qualeren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /** Smallest side, in pixels, an avatar is decoded to at least. */
    private static final int AVATAR_SIZE = 256;

    /**
     * Decodes the image, halved as long as both sides stay at least AVATAR_SIZE. Returns null when
     * it cannot be read or decoded.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds only: outWidth and outHeight are filled in and no pixel memory is allocated.
            // The stream is consumed, so decode opens a fresh one for the second pass.
            options.inJustDecodeBounds = true;
            decode(context, uri, options);

            int sampleSize = 1;
            // Doubles while the next halving keeps both sides at 256 or more. For 1000x800:
            // 1000/2=500 and 800/2=400 give 2; 1000/4=250 stops, so sampleSize is 2 (about
            // 500x400). A side under 512 leaves 1.
            while (options.outWidth / (sampleSize * 2) >= AVATAR_SIZE
                    && options.outHeight / (sampleSize * 2) >= AVATAR_SIZE) {
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            return decode(context, uri, options);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Closed in finally, so each pass releases its own stream even when decoding throws.
            in.close();
        }
    }
}

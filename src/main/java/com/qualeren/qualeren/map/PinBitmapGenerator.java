/*
 * Builds map marker bitmaps from a Pin: the mask is tinted with a color, the icon is centered on
 * it, and numbered pins get a count drawn in the middle. Results are cached twice. One cache is an
 * in-memory map of BitmapDescriptors keyed by BitmapConfig. The other is a set of PNG files in a
 * "pin_cache" folder of the app cache, named from the icon resource and color, which hold the
 * tinted pin without a number. init must run before any pin is made, because both paints are
 * created only there.
 */
package com.qualeren.qualeren.map;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class PinBitmapGenerator {
    /**
     * Shared by every tinting call; its color filter is set and then cleared on each draw.
     */
    public static Paint paintForColored;
    public static Paint paintForNumber;

    private static final String LOG_TAG = PinBitmapGenerator.class.getSimpleName();

    /**
     * Keyed by color, count text and pin; colored pins use a null count, so they never share an
     * entry with numbered ones.
     */
    public static HashMap<BitmapConfig, BitmapDescriptor> sCachedBitmaps = new HashMap<>();

    public static void init(AssetManager assets, Context context) {
        Typeface vinciBold = Typeface.createFromAsset(assets, "fonts/IndigoSansBold.otf");

        paintForColored = new Paint();
        paintForColored.setFilterBitmap(false);

        // Converts 14sp to pixels for the current display, so the count follows the user's font
        // size. Example: at density 2 and font scale 1 this gives 28 px.
        int pxSizeForNumber = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()
            );

        paintForNumber = new Paint();
        paintForNumber.setTextSize(pxSizeForNumber);
        paintForNumber.setTypeface(vinciBold);
        // SRC_ATOP draws text only where the canvas already has pixels, so a count cannot spill
        // outside the pin shape.
        paintForNumber.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        paintForNumber.setTextAlign(Paint.Align.CENTER);
    }

    public static BitmapDescriptor getColoredPin(Context context, int colorHexa, Pin pin) {
        BitmapDescriptor coloredPinDescriptor;
        BitmapConfig bitmapConfig = new BitmapConfig(colorHexa, null, pin);
        // A memory hit skips both the disk cache and any drawing.
        if (sCachedBitmaps.get(bitmapConfig) != null) {
            coloredPinDescriptor = sCachedBitmaps.get(bitmapConfig);
        } else {
            Bitmap coloredPin = getColoredPin(context, colorHexa, pin.icon, pin.mask);
            coloredPinDescriptor = BitmapDescriptorFactory.fromBitmap(coloredPin);
            sCachedBitmaps.put(bitmapConfig, coloredPinDescriptor);
        }
        return coloredPinDescriptor;
    }

    public static BitmapDescriptor getNumberedPin(Context context, int color, String placeCount, Pin pin) {
        BitmapDescriptor finalPinDescriptor;
        BitmapConfig bitmapConfig = new BitmapConfig(color, placeCount, pin);
        if (sCachedBitmaps.get(bitmapConfig) != null) {
            finalPinDescriptor = sCachedBitmaps.get(bitmapConfig);
        } else {
            // Comes from the disk cache or is freshly tinted; the number is drawn on a copy, so
            // the cached file stays unnumbered.
            Bitmap pinWithoutNumberBitmap = getColoredPin(context, color, pin.icon,
                    pin.mask);
            int width = pinWithoutNumberBitmap.getWidth();
            int height = pinWithoutNumberBitmap.getHeight();
            Bitmap finalPin = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas();
            canvas.setBitmap(finalPin);

            Paint paint = null;
            canvas.drawBitmap(pinWithoutNumberBitmap, 0, 0, paint);

            paintForNumber.setColor(color);
            // The text is centered horizontally; height/2 is its baseline, so the digits sit just
            // above the vertical middle.
            canvas.drawText(placeCount, width/2, height/2, paintForNumber);

            finalPinDescriptor = BitmapDescriptorFactory.fromBitmap(finalPin);
            sCachedBitmaps.put(bitmapConfig, finalPinDescriptor);
        }
         return finalPinDescriptor;
    }

    /**
     * Reads the tinted pin from disk when a file for the same icon and color exists; otherwise
     * draws it and writes it there for later runs.
     */
    private static Bitmap getColoredPin(Context context, int color, int pin, int mask) {
        Bitmap coloredPin;
        String fileName = getPinFileName(context, pin, color);
        File cacheDir = new File(context.getCacheDir(), "pin_cache");
        if (cacheDir.exists() == false) {
            cacheDir.mkdir();
        }
        if (isPinCached(cacheDir, fileName)) {
            coloredPin = getPinFromCache(cacheDir, fileName);
        } else {
            Resources resources = context.getResources();
            coloredPin = makeColoredPinBitmap(resources, color, pin, mask);
            cachePin(cacheDir, coloredPin, fileName);
        }
        return coloredPin;
    }

    private static String getPinFileName(Context context, int pin, int color) {
        // Example: icon resource package:drawable/map_car_ic with color 0xFF00FF00 gives
        // "package:drawable/map_car_ic-ff00ff00". The mask is not part of the name.
        return context.getResources().getResourceName(pin) + "-" + Integer.toHexString(color);
    }

    private static boolean isPinCached(File cacheDir, String name) {
        File cacheFile = new File(cacheDir, name);
        return cacheFile.exists();
    }

    /**
     * Yields null if the file cannot be opened or read.
     */
    private static Bitmap getPinFromCache(File cacheDir, String name) {
        Bitmap bitmap;
        try {
            File cacheFile = new File(cacheDir, name);
            FileInputStream fis = new FileInputStream(cacheFile);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {
            Log.v(LOG_TAG, "Error " + e.getMessage());
            bitmap = null;
        }
        return bitmap;
    }


    /****
     * generate a bitmap with the parking pin in parameter with the color in parameter
     ********/
    private static Bitmap makeColoredPinBitmap(Resources resources, int color, int pin, int mask) {
        Canvas canvas = new Canvas();

        Bitmap pinBitmap  = BitmapFactory.decodeResource(resources, pin);

        Bitmap maskBitmap = BitmapFactory.decodeResource(resources, mask);

        // The mask's size sets the output size, and the icon is drawn inside it.
        int width = maskBitmap.getWidth();
        int height = maskBitmap.getHeight();

        Bitmap finalPin = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        canvas.setBitmap(finalPin);

        // SRC_IN keeps the mask's alpha but replaces its colors with the given color, turning the
        // mask into a solid silhouette.
        paintForColored.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(maskBitmap, 0, 0, paintForColored);

        //logo position, centered on the mask
        int left = (width / 2) - (pinBitmap.getWidth() / 2);
        int top = (height / 2) - (pinBitmap.getHeight() / 2);

        // Cleared so the icon keeps its own colors.
        paintForColored.setColorFilter(null);
        canvas.drawBitmap(pinBitmap, left, top, paintForColored);

        return finalPin;
    }

    private static void cachePin(File cacheDir, Bitmap pinBitMap, String name) {
        File cacheFile = new File(cacheDir, name);
        try {
            cacheFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(cacheFile);
            // PNG is lossless, so the quality value 100 has no effect. Write errors are only
            // logged; the caller still gets the bitmap, and the pin is redrawn on the next miss.
            pinBitMap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.v(LOG_TAG, "Error " + e.getMessage());
        }
    }

    /****
     * class used as a key for generated pin hash map
     ********/
    public static class BitmapConfig {
         int color;
         String placeCount;
         Pin pin;

        public BitmapConfig(int color, String placeCount, Pin pin) {
            this.color = color;
            this.placeCount = placeCount;
            this.pin = pin;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || o instanceof BitmapConfig == false) return false;

            BitmapConfig that = (BitmapConfig) o;

            // Keys are equal only when color, count text and pin all match, and two null counts
            // match each other.
            if (color != that.color) return false;
            if (placeCount != null ? !placeCount.equals(that.placeCount) : that.placeCount != null)
                return false;
            if (pin != that.pin) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields as equals with the usual 31 multiplier, so equal keys
            // always hash alike.
            int result = color;
            result = 31 * result + (placeCount != null ? placeCount.hashCode() : 0);
            result = 31 * result + (pin != null ? pin.hashCode() : 0);
            return result;
        }
    }
}

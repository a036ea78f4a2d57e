/*
 * Reads screen facts from a Context's resources: whether the size class is large or bigger, and
 * the display width.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * True when the configuration's screen size is large or extra large.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout, dropping the other layout flags.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // The size constants rise from SMALL to XLARGE, so this holds for LARGE and XLARGE.
        // UNDEFINED, 0, gives false.
        return Configuration.SCREENLAYOUT_SIZE_LARGE <= screenSize;
    }

    /**
     * The display's width in pixels.
     */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

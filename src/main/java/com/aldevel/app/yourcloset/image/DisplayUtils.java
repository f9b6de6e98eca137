package com.aldevel.app.yourcloset.image;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to screen pixels using the system display metrics, so no
 * Context is needed.
 */
public final class DisplayUtils {

    private DisplayUtils() {

    }

    /**
     * Rounds to the nearest pixel.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Same as dpToPx.
     */
    public static int toPixels(int dp) {
        return dpToPx(dp);
    }
}

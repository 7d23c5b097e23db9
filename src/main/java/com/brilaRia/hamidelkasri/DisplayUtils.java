/*
 * Reads the screen size class and the pixel width from the context's resources. Both methods are
 * static, and the private constructor keeps the class from being instantiated.
 */
package com.brilaRia.hamidelkasri;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that the layout managers size their columns by.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return true when the screen is of the large or extra-large size class.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits. The size constants rise from small to xlarge, so the
        // test >= LARGE takes both large and xlarge, while an undefined size (0) gives false.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

package com.brivimex.bacaanassudaismp3offline;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * @return true when the screen is in portrait orientation.
     */
    public static boolean isGridAdjustable(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * @return The display's height in pixels less the status bar's height, where there is one.
     */
    public static int getAvailableHeight(Context context) {
        Resources resources = context.getResources();
        int height = resources.getDisplayMetrics().heightPixels;
        int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");

        if (statusBarId > 0) {
            height -= resources.getDimensionPixelSize(statusBarId);
        }
        return height;
    }
}

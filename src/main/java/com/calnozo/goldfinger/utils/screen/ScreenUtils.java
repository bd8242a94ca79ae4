package com.calnozo.goldfinger.utils.screen;

import android.util.DisplayMetrics;
import android.widget.TextView;

/**
 * Remembers the screen size last seen, so code without a view can size bitmaps; 0 until known.
 */
public class ScreenUtils {
    private static int lastKnownScreenWidth = 0;
    private static int lastKnownScreenHeight = 0;

    /**
     * Both sizes are replaced together. Until the first call both read 0.
     */
    public static void setLastKnownScreenSize(DisplayMetrics metrics) {
        lastKnownScreenWidth = metrics.widthPixels;
        lastKnownScreenHeight = metrics.heightPixels;
    }

    public static int getLastKnownScreenWidth() {
        return lastKnownScreenWidth;
    }

    public static int getLastKnownScreenHeight() {
        return lastKnownScreenHeight;
    }

    /**
     * 0 until the TextView has been laid out, since the line count comes from its layout.
     */
    public static int getLineCountInDescriptionTextView(TextView textView) {
        return textView.getLineCount();
    }
}

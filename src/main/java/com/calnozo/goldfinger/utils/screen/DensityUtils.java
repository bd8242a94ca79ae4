/*
 * Converts dp to pixels with TypedValue.applyDimension, using either the system display metrics,
 * which need no Context, or a given Context's; e.g. 16 dp is 32 px at density 2.
 */
package com.calnozo.goldfinger.utils.screen;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class DensityUtils {

    public static float convertDpToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}

/*
 * Reports a tapped keep by id, together with either its touch coordinates or a bitmap, a hero
 * image url and bounds.
 */
package com.calnozo.goldfinger.interfaces;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface OnKeepClickedListener {

    void keepClicked(String keepId, double xTouchLocation, double yTouchLocation);

    void keepClicked(String keepId, Bitmap imageBitmap, String heroImageUrl, Rect avatarBounds);
}

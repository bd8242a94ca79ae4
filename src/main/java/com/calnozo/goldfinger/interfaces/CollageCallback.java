/*
 * Reports collage creation as a Bitmap on success or a Throwable on failure.
 */
package com.calnozo.goldfinger.interfaces;

import android.graphics.Bitmap;

public interface CollageCallback {

    void onCollageCreationSuccess(Bitmap collageImage);

    void onCollageCreationFailed(Throwable error);
}

/*
 * Builds a collage bitmap from image bundles, either returning it directly or reporting the result
 * later through a callback.
 */
package com.calnozo.goldfinger.utils.collage;

import android.graphics.Bitmap;

import com.calnozo.goldfinger.api.models.ImageBundle;
import com.calnozo.goldfinger.interfaces.CollageCallback;

import java.util.Collection;

public interface UrlCollageCreator {
    Bitmap createCollage(Collection<ImageBundle> imageBundleList, String branding);

    void createCollage(final Collection<ImageBundle> imageBundles, final String branding, final CollageCallback callback);
}

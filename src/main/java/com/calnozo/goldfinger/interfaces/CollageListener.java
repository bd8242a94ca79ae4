/*
 * Asks for a collage built from ImageBundle items, with a title and a link url.
 */
package com.calnozo.goldfinger.interfaces;

import com.calnozo.goldfinger.api.models.ImageBundle;

import java.util.Collection;

public interface CollageListener {

    void onCollageRequested(Collection<ImageBundle> imageUrls, String title, String linkUrl);
}

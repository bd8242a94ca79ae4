/*
 * Reports a tapped ReadItem, either alone or together with an avatar Bitmap and its Rect bounds.
 */
package com.calnozo.goldfinger.interfaces;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.calnozo.goldfinger.api.models.ReadItem;

public interface ReadItemClickedListener {

    void readItemClicked(ReadItem readItem);

    void readItemClicked(ReadItem readItem, Bitmap avatarBitmap, Rect avatarBounds);
}

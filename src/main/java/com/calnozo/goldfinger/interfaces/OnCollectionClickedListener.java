/*
 * Reports a collection tap, passing either the KeepCollection object or only its id string.
 */
package com.calnozo.goldfinger.interfaces;

import com.calnozo.goldfinger.api.models.KeepCollection;

public interface OnCollectionClickedListener {
    void collectionClicked(KeepCollection collection);

    void collectionClicked(String collectionId);
}

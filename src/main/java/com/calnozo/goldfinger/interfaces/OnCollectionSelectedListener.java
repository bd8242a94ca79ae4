package com.calnozo.goldfinger.interfaces;

import com.calnozo.goldfinger.api.models.KeepCollection;

/**
 * Collection picker flow: the requester passes itself as listener plus the action button's
 * title, then gets cancel or confirm.
 */
public interface OnCollectionSelectedListener {

    void onCollectionSelectCancelled();

    void onCollectionSelectConfirmed(KeepCollection selectedCollection);

    void onCollectionSelectorRequested(OnCollectionSelectedListener selectionCompleteListener,
                                              String actionButtonTitle);
}

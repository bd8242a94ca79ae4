/*
 * Reports a buy-button click and passes the Keep that was clicked.
 */
package com.calnozo.goldfinger.interfaces;

import com.calnozo.goldfinger.api.models.Keep;

public interface OnBuyButtonClickedListener {

    void buyButtonClicked(Keep keep);
}

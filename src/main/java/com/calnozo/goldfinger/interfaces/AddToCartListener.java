/*
 * Declares one callback for a click on the add-to-cart button.
 */
package com.calnozo.goldfinger.interfaces;

public interface AddToCartListener {

    void onAddToCartButtonClicked();
}

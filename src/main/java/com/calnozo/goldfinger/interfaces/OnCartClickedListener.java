/*
 * Paired requests, one to show the cart screen and one to hide it.
 */
package com.calnozo.goldfinger.interfaces;

public interface OnCartClickedListener {

    void showCartScreen();

    void hideCartScreen();

}

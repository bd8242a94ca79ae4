/*
 * Returns the outcome of an option prompt: the chosen string, or cancellation.
 */
package com.calnozo.goldfinger.interfaces;

public interface AddToCartOptionsCallback {

    void onSelected(String selectedOption);

    void onCanceled();
}

/*
 * Asks for the rekeep confirmation to be shown, with no arguments.
 */
package com.calnozo.goldfinger.interfaces;

public interface OnRekeepConfirmedListener {

    void showRekeepConfirmation();
}

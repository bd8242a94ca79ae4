/*
 * Asks for the quick-like screen to be shown, with no arguments.
 */
package com.calnozo.goldfinger.interfaces;

public interface OnLikeTossClickedListener {

    void showQuickLikeScreen();
}

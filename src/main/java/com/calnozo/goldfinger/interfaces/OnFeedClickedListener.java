/*
 * Asks for the feed screen to be shown, with no arguments.
 */
package com.calnozo.goldfinger.interfaces;

public interface OnFeedClickedListener {

    void showFeedScreen();
}

/*
 * Asks for the trending screen to be shown, with no arguments.
 */
package com.calnozo.goldfinger.interfaces;

public interface OnTrendingClickedListener {

    void showTrendingScreen();

}

/*
 * Asks for the Me screen to be shown, with no arguments.
 */
package com.calnozo.goldfinger.interfaces;

public interface MeClickedListener {

    void showMeScreen();
}

/*
 * Asks the implementer to refresh how the nav bar is displayed.
 */
package com.calnozo.goldfinger.interfaces;

public interface NavBarUpdateListener {

    void updateNavBarDisplayState();
}

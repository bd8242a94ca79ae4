/*
 * Exposes the FloatingActionButton view and asks the implementer to show it or hide it.
 */
package com.calnozo.goldfinger.interfaces;

import com.calnozo.goldfinger.views.FloatingActionButton;

public interface FloatingActionButtonListener {

    FloatingActionButton getFloatingActionButton();

    void showFloatingActionButton();

    void hideFloatingActionButton();
}

/*
 * Lets a screen report whether it is top level and shows the menu, and update the drawer toggle
 * and action bar.
 */
package com.calnozo.goldfinger.interfaces;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;

public interface KeepFragment {

    void updateNavBarDisplay(ActionBarDrawerToggle drawerToggle, ActionBar actionBar);

    boolean isTopLevelItem();

    boolean shouldShowMenu();
}

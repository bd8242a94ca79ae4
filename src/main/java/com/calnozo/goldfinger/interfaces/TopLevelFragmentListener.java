/*
 * Sets the top-level display mode and turns up or navigation on or off.
 */
package com.calnozo.goldfinger.interfaces;

public interface TopLevelFragmentListener {

    void setDisplayAsTopLevelFragment(boolean displayAsTopLevelFragment);

    void setUpOrNavigationEnabled(boolean enabled);

}

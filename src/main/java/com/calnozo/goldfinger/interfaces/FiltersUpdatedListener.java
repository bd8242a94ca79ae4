/*
 * Sends a notification with no arguments when the filters have changed.
 */
package com.calnozo.goldfinger.interfaces;

public interface FiltersUpdatedListener {

    void onFiltersUpdated();
}

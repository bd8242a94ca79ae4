/*
 * Asks for an options dialog with a title, and reports the choice or a cancel through
 * AddToCartOptionsCallback.
 */
package com.calnozo.goldfinger.interfaces;

import java.util.Collection;

public interface KeepOptionSelectionListener {

    void showKeepOptionsDialog(Collection<String> options, String title, AddToCartOptionsCallback callback);
}

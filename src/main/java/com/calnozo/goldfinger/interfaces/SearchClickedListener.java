/*
 * Asks for suggested searches to be shown, with no arguments.
 */
package com.calnozo.goldfinger.interfaces;

public interface SearchClickedListener {

    void showSuggestedSearches();
}

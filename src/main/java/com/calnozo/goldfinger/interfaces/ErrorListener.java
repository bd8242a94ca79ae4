/*
 * Passes a generic error to the implementer as a message string.
 */
package com.calnozo.goldfinger.interfaces;

public interface ErrorListener {

    void onGenericError(String errorMessage);
}

/*
 * Receives notice when connectivity is lost and again when it returns.
 */
package com.calnozo.goldfinger.interfaces;

public interface ConnectivityChangeListener {

    void onDisconnected();

    void onConnected();

}

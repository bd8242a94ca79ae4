/*
 * Requests a logout, with a flag saying whether a toast should show.
 */
package com.calnozo.goldfinger.interfaces;

public interface LogoutListener {

    void logout(boolean displayToast);
}

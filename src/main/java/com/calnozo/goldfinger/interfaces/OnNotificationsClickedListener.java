/*
 * Reports that notifications were clicked, passing no further data.
 */
package com.calnozo.goldfinger.interfaces;

public interface OnNotificationsClickedListener {

    void notificationsClicked();

}

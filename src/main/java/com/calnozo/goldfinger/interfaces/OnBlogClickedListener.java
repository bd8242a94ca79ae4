/*
 * Asks for the read list to be shown, with no arguments.
 */
package com.calnozo.goldfinger.interfaces;

public interface OnBlogClickedListener {

    void showReadList();
}

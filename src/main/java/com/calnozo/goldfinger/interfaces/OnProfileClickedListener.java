/*
 * Opens a profile by its id, or by a url when it is reached through a deep link.
 */
package com.calnozo.goldfinger.interfaces;

public interface OnProfileClickedListener {

    void profileClicked(String profileId);

    void profileDeepLinked(String profileUrl);
}

/*
 * Asks for the options of the followed Profile passed in.
 */
package com.calnozo.goldfinger.interfaces;

import com.calnozo.goldfinger.api.models.Profile;

public interface UserOptionsClickedListener {

    void showUserOptions(Profile followedProfile);

}

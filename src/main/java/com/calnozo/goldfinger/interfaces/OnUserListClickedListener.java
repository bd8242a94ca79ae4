/*
 * Requests user lists: the followers or following of a profile id, or the users who liked or kept
 * a keep id.
 */
package com.calnozo.goldfinger.interfaces;

public interface OnUserListClickedListener {

    void showFollowing(String profileId);

    void showFollowers(String profileId);

    void showPeopleWhoLikedProduct(String keepId);

    void showPeopleWhoKeptProduct(String keepId);
}

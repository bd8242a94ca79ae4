/*
 * Reports a like or a toss, each carrying a profile id string.
 */
package com.calnozo.goldfinger.interfaces;

public interface LikeTossListener {

    void onItemLiked(String profileId);

    void onItemTossed(String profileId);
}

/*
 * Declares every analytics callback the app can raise: launch and start, errors, screens shown,
 * clicks, and the outcomes of keeping, signup, search and follow actions. KeepTracking holds one
 * instance of each implementation and forwards each of its static calls to all of them in turn. An
 * implementation must therefore give a body for every method, even an empty one, as
 * WelmelioTracker does for most.
 */
package com.calnozo.goldfinger.utils.tracking;

import android.content.Intent;
import android.content.res.Resources;

import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.LabValues;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.models.ReadItem;

import java.util.List;

public interface KeepTracker {
    void launched(Intent launcherIntent);
    void onStart(Resources resources);
    void genericError(String error);
    /**
     * Only the Throwable arrives here; the view name given to KeepTracking.outlandError is not
     * passed down.
     */
    void outlandError(Throwable error);
    void keepFromWildError(String error, String url);
    void keepDetailShown(Keep keep);
    void meShown();
    /**
     * Receives an empty string, not null, when KeepTracking.profileShown was given a null Profile.
     */
    void profileShown(String userId);
    void userListShown(String type);
    void trendingShown();
    void loginShown();
    void forgotPasswordShown();
    void readListShown();
    void readItemShown(ReadItem readItem);
    void loginOrSignupScreenShown();
    void signupShown();
    void signupFinalizeShown();
    void suggestedSearchesShown();
    /**
     * Reached from KeepTracking.searchShown, and userSearchResultsShown from userSearchShown, so
     * the two layers use different names for the same event.
     */
    void searchResultsShown(String query);
    void userSearchResultsShown(String query);
    void likeTossShown();
    void feedShown();
    void collectionShown(String collectionId);
    void beganEditingCollection(String collectionId);
    void finishedEditingCollection(String collectionId);
    /**
     * Gets the list alone; the collectionId given to KeepTracking.deleteKeepsClicked is dropped
     * before this call.
     */
    void deleteKeepsClicked(List<String> kept);
    void moveKeepsClicked(List<String> kept);
    void keepsMovedSuccess(List<String> kept, String collectionId);
    void keepsDeletedSuccess(List<String> kept);
    void collageDisplayed(String shareText, int imageCount, String brandingText, String requestedFrom);
    void notificationsClicked();
    void notificationsShown();
    void followingClicked(String userId);
    void followersClicked(String userId);
    void usernameSelected(String username);
    void collectionClicked(String collectionId);
    void collageRefreshed();
    void collageShared(String shareText);
    void storeSiteShown(String url);
    void storeSiteClicked(String keepId);
    void skywriterShown(LabValues.KeepMessage keepMessage);
    void skywriterSelected(String name, String link, String image);
    void keepFromWildShown(String url, String title);
    void keepFromWildLoginShown();
    void keepFromWildClicked(String url);
    void keepFromWildSuccess(String url, String keepId);
    void keepFromWildCollectionSelect(String url, String collection);
    void keepClicked(String keepId);
    void rekeepClicked(Keep keep);
    void likeClicked(Keep keep);
    void buyClicked(Keep keep);
    void profileClicked(String userId);
    void peopleWhoKeptClicked(String productId);
    void peopleWhoLikedClicked(String productId);
    void navigationDrawerShown();
    void navigationDrawerItemSelected(String title);
    void facebookLoginAttempted();
    void emailLoginAttempted();
    void facebookSignupAttempted();
    void emailSignupAttempted(String email, String firstName);
    void signupFailed(String error);
    void signupSuccess(String firstName, String source);
    void readItemClicked(ReadItem item);
    void itemLiked(String keepId);
    void itemTossed(String keepId);
    void featuredSearchClicked(String tag);
    void searchPerformed(String search);
    void preferencesShown(Profile profile);
    /**
     * Reached from KeepTracking.filtered, not from a static method of the same name.
     */
    void filterApplied(String filter, String value);
    void userFollowed(String userId, String username);
    void userUnfollowed(String userId);
    void questionAsked(Keep keep);
    void logout(boolean requestedByUser);
}

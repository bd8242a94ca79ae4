package com.calnozo.goldfinger.utils.tracking;

import android.content.Intent;
import android.content.res.Resources;

import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.LabValues;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.models.ReadItem;

import java.util.List;

/**
 * One callback per tracked user action or screen. Every backend registered in KeepTracking
 * receives every call, so a new method must be added to each implementation.
 */
public interface KeepTracker {
    void launched(Intent launcherIntent);
    void onStart(Resources resources);
    void genericError(String error);
    /**
     * Receives only the throwable. The view name passed to KeepTracking.outlandError is not
     * forwarded.
     */
    void outlandError(Throwable error);
    void keepFromWildError(String url, String error);
    void keepDetailShown(Keep keep);
    void meShown();
    void profileShown(String userId);
    /**
     * Despite the parameter name here, WelmelioTracker names it userId. KeepTracking passes the list
     * type string.
     */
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
    void searchResultsShown(String query);
    void userSearchResultsShown(String query);
    void likeTossShown();
    void feedShown();
    void collectionShown(String collectionId);
    void beganEditingCollection(String collectionId);
    void finishedEditingCollection(String collectionId);
    void deleteKeepsClicked(List<String> kept);
    void moveKeepsClicked(List<String> kept);
    void keepsMovedSuccess(List<String> kept, String collectionId);
    void keepsDeletedSuccess(List<String> kept);
    /**
     * The first argument is named collectionType here but collageId in WelmelioTracker. Note that
     * KeepTracking passes back and front images in swapped parameter positions.
     */
    void collageDisplayed(String collectionType, int collectionSize, String frontImage, String backImage);
    void notificationsClicked();
    void notificationsShown();
    void followingClicked(String userId);
    void followersClicked(String userId);
    void usernameSelected(String username);
    void collectionClicked(String collectionId);
    void collageRefreshed();
    void collageShared(String collecitonId);
    void storeSiteShown(String url);
    void storeSiteClicked(String url);
    void skywriterShown(LabValues.KeepMessage keepMessage);
    void skywriterSelected(String action, String id, String message);
    void keepFromWildShown(String referrer, String referree);
    void keepFromWildLoginShown();
    void keepFromWildClicked(String termsOpened);
    void keepFromWildSuccess(String url, String collection);
    void keepFromWildCollectionSelect(String collection, String url);
    void keepClicked(String keepId);
    void rekeepClicked(Keep keep);
    void likeClicked(Keep keep);
    void buyClicked(Keep keep);
    void profileClicked(String userId);
    void peopleWhoKeptClicked(String keepId);
    void peopleWhoLikedClicked(String keepId);
    void navigationDrawerShown();
    void navigationDrawerItemSelected(String title);
    void facebookLoginAttempted();
    void emailLoginAttempted();
    void facebookSignupAttempted();
    /**
     * Receives the raw password. Any implementation that records it would send it to an analytics
     * backend.
     */
    void emailSignupAttempted(String email, String password);
    void signupFailed(String error);
    void signupSuccess(String method, String source);
    void readItemClicked(ReadItem item);
    void itemLiked(String blogId);
    void itemTossed(String blogId);
    void featuredSearchClicked(String tag);
    void searchPerformed(String search);
    void preferencesShown(Profile profile);
    void filterApplied(String filter, String value);
    void userFollowed(String userId, String username);
    void userUnfollowed(String userId);
    void questionAsked(Keep keep);
    /**
     * KeepTracking passes its clearAllData flag, while WelmelioTracker names it manual.
     */
    void logout(boolean cleared);
}

/*
 * Gives the rest of the app one static entry point per analytics event and fans each call out to
 * every registered KeepTracker. The tracker list is built in the static initializer before any
 * method can run, so callers need no setup step and hold no instance. Each method walks that one
 * shared list in insertion order and calls the matching interface method, mostly with the same
 * arguments; a few rename the target, turn an argument into another form or drop one. Calls are
 * synchronous, so every tracker has handled the event before the static method returns.
 */
package com.calnozo.goldfinger.utils.tracking;

import android.content.Intent;
import android.content.res.Resources;

import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.LabValues;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.models.ReadItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class KeepTracking {

    /**
     * Filled once at class load and never changed afterwards. Iteration order follows insertion
     * order, so Mixpanel, then Google Analytics, then Welmelio.
     */
    private static Collection<KeepTracker> trackers;

    static {
        // Runs once, when KeepTracking is first used, on the thread that first touches it; any
        // work done in the three tracker constructors happens at that moment.
        trackers = new ArrayList<>(4);
        trackers.add(new MixpanelTracker());
        trackers.add(new GoogleAnalyticsTracker());
        trackers.add(new WelmelioTracker());
    }

    /**
     * The launcher Intent is handed unchanged to each tracker; WelmelioTracker ignores it.
     */
    public static void launched(Intent launcherIntent) {
        // If a tracker throws, the loop ends and trackers later in the list never get this call;
        // every method below loops the same way and shares this behavior.
        for (KeepTracker tracker : trackers) {
            tracker.launched(launcherIntent);
        }
    }

    /**
     * Resources pass through unchanged; nothing is read from them at this level.
     */
    public static void onStart(Resources resources) {
        for (KeepTracker tracker : trackers) {
            tracker.onStart(resources);
        }
    }

    public static void genericError(String error) {
        for (KeepTracker tracker : trackers) {
            tracker.genericError(error);
        }
    }

    /**
     * The view argument is accepted but not forwarded, because KeepTracker.outlandError takes only
     * the Throwable.
     */
    public static void outlandError(Throwable error, String view) {
        for (KeepTracker tracker : trackers) {
            tracker.outlandError(error);
        }
    }

    public static void keepFromWildError(String error, String url) {
        for (KeepTracker tracker : trackers) {
            tracker.keepFromWildError(error, url);
        }
    }

    /**
     * The Keep goes through as is; WelmelioTracker reads keep.product.productId with no null
     * check, so a null Keep or a Keep without a product throws there.
     */
    public static void keepDetailShown(Keep keep) {
        for (KeepTracker tracker : trackers) {
            tracker.keepDetailShown(keep);
        }
    }

    public static void meShown() {
        for (KeepTracker tracker : trackers) {
            tracker.meShown();
        }
    }

    /**
     * A null profile becomes an empty user id, so trackers never see null from a missing profile;
     * a non-null profile's userId field is sent as is and may itself be null.
     */
    public static void profileShown(Profile profile) {
        String userId = "";
        if (profile != null) userId = profile.userId;
        for (KeepTracker tracker : trackers) {
            tracker.profileShown(userId);
        }
    }

    /**
     * Passes the list type string straight through; no tracker shown here uses it.
     */
    public static void userListShown(final String type) {
        for (KeepTracker tracker : trackers) {
            tracker.userListShown(type);
        }
    }

    public static void trendingShown() {
        for (KeepTracker tracker : trackers) {
            tracker.trendingShown();
        }
    }

    public static void loginShown() {
        for (KeepTracker tracker : trackers) {
            tracker.loginShown();
        }
    }

    public static void forgotPasswordShown() {
        for (KeepTracker tracker : trackers) {
            tracker.forgotPasswordShown();
        }
    }

    public static void readListShown() {
        for (KeepTracker tracker : trackers) {
            tracker.readListShown();
        }
    }

    public static void readItemShown(ReadItem item) {
        for (KeepTracker tracker : trackers) {
            tracker.readItemShown(item);
        }
    }

    public static void loginOrSignupScreenShown() {
        for (KeepTracker tracker : trackers) {
            tracker.loginOrSignupScreenShown();
        }
    }

    public static void signupShown() {
        for (KeepTracker tracker : trackers) {
            tracker.signupShown();
        }
    }

    public static void signupFinalizeShown() {
        for (KeepTracker tracker : trackers) {
            tracker.signupFinalizeShown();
        }
    }

    public static void suggestedSearchesShown() {
        for (KeepTracker tracker : trackers) {
            tracker.suggestedSearchesShown();
        }
    }

    /**
     * Forwards to searchResultsShown; the static name and the interface name differ, so a search
     * for one will not find the other.
     */
    public static void searchShown(final String query) {
        for (KeepTracker tracker : trackers) {
            tracker.searchResultsShown(query);
        }
    }

    /**
     * Forwards to userSearchResultsShown, with the same naming split as searchShown.
     */
    public static void userSearchShown(final String query) {
        for (KeepTracker tracker : trackers) {
            tracker.userSearchResultsShown(query);
        }
    }

    public static void likeTossShown() {
        for (KeepTracker tracker : trackers) {
            tracker.likeTossShown();
        }
    }

    /**
     * WelmelioTracker reacts by stamping the current time in GMT as the last feed view.
     */
    public static void feedShown() {
        for (KeepTracker tracker : trackers) {
            tracker.feedShown();
        }
    }

    public static void collectionShown(String collectionId) {
        for (KeepTracker tracker : trackers) {
            tracker.collectionShown(collectionId);
        }
    }

    public static void beganEditingCollection(String collectionId) {
        for (KeepTracker tracker : trackers) {
            tracker.beganEditingCollection(collectionId);
        }
    }

    public static void finishedEditingCollection(String collectionId) {
        for (KeepTracker tracker : trackers) {
            tracker.finishedEditingCollection(collectionId);
        }
    }

    /**
     * collectionId is accepted but dropped, since KeepTracker.deleteKeepsClicked takes only the
     * list of keeps.
     */
    public static void deleteKeepsClicked(List<String> kept, String collectionId) {
        for (KeepTracker tracker : trackers) {
            tracker.deleteKeepsClicked(kept);
        }
    }

    public static void moveKeepsClicked(List<String> kept) {
        for (KeepTracker tracker : trackers) {
            tracker.moveKeepsClicked(kept);
        }
    }

    /**
     * Unlike deleteKeepsClicked, both the moved keeps and the target collection id reach each
     * tracker.
     */
    public static void keepsMovedSuccess(List<String> kept, String collectionId) {
        for (KeepTracker tracker : trackers) {
            tracker.keepsMovedSuccess(kept, collectionId);
        }
    }

    public static void keepsDeletedSuccess(List<String> kept) {
        for (KeepTracker tracker : trackers) {
            tracker.keepsDeletedSuccess(kept);
        }
    }

    /**
     * All four collage arguments are forwarded in the same order; WelmelioTracker discards them.
     */
    public static void collageDisplayed(String shareText, int imageCount, String brandingText, String requestedFrom) {
        for (KeepTracker tracker : trackers) {
            tracker.collageDisplayed(shareText, imageCount, brandingText, requestedFrom);
        }
    }

    public static void storeSiteShown(String url) {
        for (KeepTracker tracker : trackers) {
            tracker.storeSiteShown(url);
        }
    }

    public static void skywriterShown(LabValues.KeepMessage keepMessage) {
        for (KeepTracker tracker : trackers) {
            tracker.skywriterShown(keepMessage);
        }
    }

    public static void keepFromWildShown(String url, String title) {
        for (KeepTracker tracker : trackers) {
            tracker.keepFromWildShown(url, title);
        }
    }

    public static void keepFromWildLoginShown() {
        for (KeepTracker tracker : trackers) {
            tracker.keepFromWildLoginShown();
        }
    }

    public static void keepClicked(String keepId) {
        for (KeepTracker tracker : trackers) {
            tracker.keepClicked(keepId);
        }
    }

    /**
     * WelmelioTracker dereferences this Keep without checking it, so the Keep itself must be
     * non-null; a missing product or keepId there only skips its attributes.
     */
    public static void rekeepClicked(Keep keep) {
        for (KeepTracker tracker : trackers) {
            tracker.rekeepClicked(keep);
        }
    }

    /**
     * The Keep must be non-null for WelmelioTracker, which sends nothing at all when keep.product
     * is null.
     */
    public static void likeClicked(Keep keep) {
        for (KeepTracker tracker : trackers) {
            tracker.likeClicked(keep);
        }
    }

    public static void buyClicked(Keep keep) {
        for (KeepTracker tracker : trackers) {
            tracker.buyClicked(keep);
        }
    }

    public static void profileClicked(String userId) {
        for (KeepTracker tracker : trackers) {
            tracker.profileClicked(userId);
        }
    }

    /**
     * Treated by WelmelioTracker like rekeepClicked: its event goes out even when the Keep lacks a
     * product or keepId.
     */
    public static void questionAsked(Keep keep) {
        for (KeepTracker tracker : trackers) {
            tracker.questionAsked(keep);
        }
    }

    public static void storeSiteClicked(String keepId) {
        for (KeepTracker tracker : trackers) {
            tracker.storeSiteClicked(keepId);
        }
    }

    public static void peopleWhoKeptClicked(String productId) {
        for (KeepTracker tracker : trackers) {
            tracker.peopleWhoKeptClicked(productId);
        }
    }

    public static void peopleWhoLikedClicked(String productId) {
        for (KeepTracker tracker : trackers) {
            tracker.peopleWhoLikedClicked(productId);
        }
    }

    public static void collectionClicked(String collectionId) {
        for (KeepTracker tracker : trackers) {
            tracker.collectionClicked(collectionId);
        }
    }

    public static void notificationsClicked() {
        for (KeepTracker tracker : trackers) {
            tracker.notificationsClicked();
        }
    }

    /**
     * The whole Profile is forwarded here, unlike profileShown, which reduces it to a user id.
     */
    public static void preferencesShown(Profile profile) {
        for (KeepTracker tracker : trackers) {
            tracker.preferencesShown(profile);
        }
    }

    public static void notificationsShown() {
        for (KeepTracker tracker : trackers) {
            tracker.notificationsShown();
        }
    }

    public static void followingClicked(String userId) {
        for (KeepTracker tracker : trackers) {
            tracker.followingClicked(userId);
        }
    }

    public static void followersClicked(String userId) {
        for (KeepTracker tracker : trackers) {
            tracker.followersClicked(userId);
        }
    }

    public static void collageRefreshed() {
        for (KeepTracker tracker : trackers) {
            tracker.collageRefreshed();
        }
    }

    public static void collageShared(final String shareText) {
        for (KeepTracker tracker : trackers) {
            tracker.collageShared(shareText);
        }
    }

    public static void itemLiked(String keepId) {
        for (KeepTracker tracker : trackers) {
            tracker.itemLiked(keepId);
        }
    }

    public static void itemTossed(String keepId) {
        for (KeepTracker tracker : trackers) {
            tracker.itemTossed(keepId);
        }
    }

    /**
     * WelmelioTracker reads blogPostId and title from this item directly, so a null ReadItem
     * throws there.
     */
    public static void readItemClicked(ReadItem item) {
        for (KeepTracker tracker : trackers) {
            tracker.readItemClicked(item);
        }
    }

    /**
     * Ends in the same Welmelio attribute and event as searchPerformed, so featured and typed
     * searches look alike there.
     */
    public static void featuredSearchClicked(String tag) {
        for (KeepTracker tracker : trackers) {
            tracker.featuredSearchClicked(tag);
        }
    }

    public static void searchPerformed(String search) {
        for (KeepTracker tracker : trackers) {
            tracker.searchPerformed(search);
        }
    }

    /**
     * Forwards to filterApplied with both arguments in the same order.
     */
    public static void filtered(String filter, String value) {
        for (KeepTracker tracker : trackers) {
            tracker.filterApplied(filter, value);
        }
    }

    /**
     * Both ids go to every tracker; WelmelioTracker keeps only the username.
     */
    public static void userFollowed(String userId, String username) {
        for (KeepTracker tracker : trackers) {
            tracker.userFollowed(userId, username);
        }
    }

    public static void userUnfollowed(String userId) {
        for (KeepTracker tracker : trackers) {
            tracker.userUnfollowed(userId);
        }
    }

    public static void keepFromWildClicked(String url) {
        for (KeepTracker tracker : trackers) {
            tracker.keepFromWildClicked(url);
        }
    }

    public static void keepFromWildSuccess(String url, String keepId) {
        for (KeepTracker tracker : trackers) {
            tracker.keepFromWildSuccess(url, keepId);
        }
    }

    public static void keepFromWildCollectionSelect(String url, String collection) {
        for (KeepTracker tracker : trackers) {
            tracker.keepFromWildCollectionSelect(url, collection);
        }
    }

    public static void navigationDrawerShown() {
        for (KeepTracker tracker : trackers) {
            tracker.navigationDrawerShown();
        }
    }

    public static void navigationDrawerItemSelected(String title) {
        for (KeepTracker tracker : trackers) {
            tracker.navigationDrawerItemSelected(title);
        }
    }

    public static void facebookLoginAttempted() {
        for (KeepTracker tracker : trackers) {
            tracker.facebookLoginAttempted();
        }
    }

    public static void emailLoginAttempted() {
        for (KeepTracker tracker : trackers) {
            tracker.emailLoginAttempted();
        }
    }

    /**
     * The flag is passed through untouched; WelmelioTracker ignores it.
     */
    public static void logout(boolean requestedByUser) {
        for (KeepTracker tracker : trackers) {
            tracker.logout(requestedByUser);
        }
    }

    /**
     * Email and first name reach every tracker in the list; WelmelioTracker does nothing with
     * them.
     */
    public static void emailSignupAttempted(String email, String firstName) {
        for (KeepTracker tracker : trackers) {
            tracker.emailSignupAttempted(email, firstName);
        }
    }

    public static void facebookSignupAttempted() {
        for (KeepTracker tracker : trackers) {
            tracker.facebookSignupAttempted();
        }
    }

    public static void usernameSelected(String username) {
        for (KeepTracker tracker : trackers) {
            tracker.usernameSelected(username);
        }
    }

    /**
     * WelmelioTracker stores only firstName from this pair.
     */
    public static void signupSuccess(String firstName, String source) {
        for (KeepTracker tracker : trackers) {
            tracker.signupSuccess(firstName, source);
        }
    }

    public static void signupFailed(String error) {
        for (KeepTracker tracker : trackers) {
            tracker.signupFailed(error);
        }
    }

    /**
     * The three strings are forwarded in order; WelmelioTracker ignores them.
     */
    public static void skywriterSelected(String name, String link, String image) {
        for (KeepTracker tracker : trackers) {
            tracker.skywriterSelected(name, link, image);
        }
    }
}

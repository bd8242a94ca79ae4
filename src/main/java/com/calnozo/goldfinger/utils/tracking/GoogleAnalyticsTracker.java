/*
 * Reports app lifecycle, errors, screen views and user actions to Google Analytics through one
 * Tracker taken from the application when the object is built. Each KeepTracker callback sends
 * exactly one hit, except navigationDrawerShown, which sends nothing. Screen callbacks first set
 * the tracker's screen name and then send a screen view, some with a custom dimension holding an
 * id, search term, URL or list label. Action callbacks send an event with a category, an action
 * and usually a label. Error callbacks send non-fatal exception hits. The screen name stays set on
 * the shared Tracker, so later hits carry whichever screen was shown last.
 */
package com.calnozo.goldfinger.utils.tracking;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calnozo.goldfinger.KeepApplication;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.LabValues;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.models.ReadItem;
import com.calnozo.goldfinger.utils.Constants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class GoogleAnalyticsTracker implements KeepTracker {
    /**
     * Every hit from this instance goes through this tracker; it is assigned once in the
     * constructor and never replaced.
     */
    private Tracker mTracker;

    public GoogleAnalyticsTracker() {
        mTracker = KeepApplication.getGATracker();
    }

    @Override
    public void launched(Intent startingIntent) {
        String startType = "Unknown";
        // getCategories returns null when the intent has no categories, so the null check must
        // come before contains.
        if(Intent.ACTION_MAIN.equals(startingIntent.getAction()) && startingIntent.getCategories() != null
                && startingIntent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            startType = "launcher";
        }
        // This runs after the launcher check, so an intent that matches both cases is labelled
        // "history"; an intent that matches neither keeps "Unknown".
        if((startingIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            startType = "history";
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Lifecycle")
                .setAction("Cold Start")
                .setLabel(startType)
                .build());
    }

    @Override
    public void onStart(Resources resources) {
        Configuration config = resources.getConfiguration();
        // Any orientation value other than landscape or portrait keeps the "Undefined" label.
        String orientation = "Undefined";
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "Landscape";
        } else if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "Portrait";
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Lifecycle")
                .setAction("Running In Foreground")
                .setLabel("Orientation: " + orientation)
                .build());
    }

    @Override
    public void genericError(String errorString) {
        // Sent as non-fatal so the hit is counted as a handled error; the description is the
        // caller's text with a fixed prefix.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setFatal(false)
                .setDescription("Generic Error: " + errorString)
                .build());
    }

    @Override
    public void outlandError(Throwable e) {
        // The stack trace is printed into an in-memory writer so that the whole trace can go into
        // the description string together with the message.
        StringWriter sWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(sWriter);
        e.printStackTrace(pWriter);

        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setFatal(false)
                .setDescription("API Error: " + e.getMessage() + " stacktrace: " + sWriter.toString())
                .build());
    }

    /**
     * The description joins both strings as "<errorMessage> at <url>".
     */
    @Override
    public void keepFromWildError(String errorMessage, String url) {
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setFatal(false)
                .setDescription("Keep From Wild Error: " + errorMessage + " at " + url)
                .build());
    }

    @Override
    public void navigationDrawerShown() {
        // not tracked
    }

    @Override
    public void meShown() {
        // The screen name must be set before send, because the screen view hit takes its name from
        // the tracker rather than from the builder.
        mTracker.setScreenName("Me");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Custom dimension 1 receives the user id, here and in preferencesShown.
     */
    @Override
    public void profileShown(String userId) {
        mTracker.setScreenName("Profile");
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(Constants.GoogleAnalytics.PROFILE_ID, userId).build());
    }

    @Override
    public void trendingShown() {
        mTracker.setScreenName("Trending");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void loginShown() {
        mTracker.setScreenName("Login");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void forgotPasswordShown() {
        mTracker.setScreenName("Forgot Password");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void readListShown() {
        mTracker.setScreenName("Read");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void readItemShown(ReadItem readItem) {
        mTracker.setScreenName("Read Article");
        // A null readItem sends an empty string for the blog post dimension instead of
        // dereferencing it.
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(Constants.GoogleAnalytics.BLOG_POST_ID, readItem != null ? readItem.blogPostId : "").build());
    }

    @Override
    public void loginOrSignupScreenShown() {
        mTracker.setScreenName("Opening Screen (login/signup)");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void signupShown() {
        mTracker.setScreenName("Signup");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void signupFinalizeShown() {
        mTracker.setScreenName("Select Username");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void suggestedSearchesShown() {
        mTracker.setScreenName("Search");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void searchResultsShown(String termSearched) {
        mTracker.setScreenName("Search Results");
        // Uses the same SEARCH_TERM dimension as userSearchResultsShown, so product and user
        // searches report their terms in one dimension and differ only by screen name.
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(Constants.GoogleAnalytics.SEARCH_TERM, termSearched).build());
    }

    @Override
    public void userSearchResultsShown(String searchQuery) {
        mTracker.setScreenName("User Search Results");
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(Constants.GoogleAnalytics.SEARCH_TERM, searchQuery).build());
    }

    @Override
    public void likeTossShown() {
        mTracker.setScreenName("Like/Toss");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void feedShown() {
        mTracker.setScreenName("Feed");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void keepDetailShown(Keep keep) {
        mTracker.setScreenName("Product");
        // A null keep sends an empty KEEP_ID value.
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(Constants.GoogleAnalytics.KEEP_ID, keep != null ? keep.keepId : "").build());
    }

    @Override
    public void storeSiteShown(String storeSiteUrl) {
        mTracker.setScreenName("Store Site");
        // The URL dimension is shared with keepFromWildShown.
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(Constants.GoogleAnalytics.URL, storeSiteUrl).build());
    }

    /**
     * Only the URL is recorded; the title is not sent.
     */
    @Override
    public void keepFromWildShown(String url, String title) {
        mTracker.setScreenName("Keep From Wild");
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(Constants.GoogleAnalytics.URL, url).build());
    }

    @Override
    public void keepFromWildLoginShown() {
        mTracker.setScreenName("Login From Wild");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void preferencesShown(Profile profile) {
        mTracker.setScreenName("Preferences");
        // A null profile sends an empty PROFILE_ID value.
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(Constants.GoogleAnalytics.PROFILE_ID, profile != null ? profile.userId : "").build());
    }

    @Override
    public void notificationsShown() {
        mTracker.setScreenName("Notifications");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void collectionShown(String collectionId) {
        mTracker.setScreenName("Collection");
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(Constants.GoogleAnalytics.COLLECTION_ID, collectionId).build());
    }

    @Override
    public void userListShown(String label) {
        // The caller's label is used both as the screen name and as the USER_LIST_TYPE dimension,
        // so each list kind appears as its own screen.
        mTracker.setScreenName(label);
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(Constants.GoogleAnalytics.USER_LIST_TYPE, label).build());
    }

    @Override
    public void keepClicked(String keepId) {
        // Click events in the "User Clicks" category put the clicked object's id in the label.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Clicks")
                .setAction("Keep Clicked")
                .setLabel(keepId)
                .build());
    }

    @Override
    public void profileClicked(String userId) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Clicks")
                .setAction("Profile Clicked")
                .setLabel(userId)
                .build());
    }

    @Override
    public void collectionClicked(String collectionId) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Clicks")
                .setAction("Collection Clicked")
                .setLabel(collectionId)
                .build());
    }

    /**
     * Only the filter is sent as the label; the value is not recorded.
     */
    @Override
    public void filterApplied(String filter, String value) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Search")
                .setAction("Filters Applied")
                .setLabel(filter)
                .build());
    }

    @Override
    public void rekeepClicked(Keep keep) {
        // The Keep Detail click events share one category and send the keep's id as the label, or
        // an empty label when keep is null.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Clicks - Keep Detail")
                .setAction("Keep Button Clicked")
                .setLabel(keep != null ? keep.keepId : "")
                .build());
    }

    @Override
    public void likeClicked(Keep keep) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Clicks - Keep Detail")
                .setAction("Like Button Clicked")
                .setLabel(keep != null ? keep.keepId : "")
                .build());
    }

    @Override
    public void buyClicked(Keep keep) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Clicks - Keep Detail")
                .setAction("Buy Button Clicked")
                .setLabel(keep != null ? keep.keepId : "")
                .build());
    }

    @Override
    public void questionAsked(Keep keep) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Clicks - Keep Detail")
                .setAction("Ask A Question Button Clicked")
                .setLabel(keep != null ? keep.keepId : "")
                .build());
    }

    @Override
    public void storeSiteClicked(String keepId) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Clicks - Keep Detail")
                .setAction("Store Site Button Clicked")
                .setLabel(keepId)
                .build());
    }

    /**
     * The label is the productId argument as given, with no null handling.
     */
    @Override
    public void peopleWhoKeptClicked(String productId) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Clicks - Keep Detail")
                .setAction("Users Who Kept Clicked")
                .setLabel(productId)
                .build());
    }

    @Override
    public void peopleWhoLikedClicked(String productId) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Clicks - Keep Detail")
                .setAction("Users Who Liked Clicked")
                .setLabel(productId)
                .build());
    }

    @Override
    public void userFollowed(String userId, String followedUserName) {
        // Only userId is sent; followedUserName is dropped.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Social")
                .setAction("User Followed")
                .setLabel(userId)
                .build());
    }

    @Override
    public void userUnfollowed(String userId) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Social")
                .setAction("User Unfollowed")
                .setLabel(userId)
                .build());
    }

    @Override
    public void followersClicked(String userId) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Social")
                .setAction("Followers List Clicked")
                .setLabel(userId)
                .build());
    }

    @Override
    public void followingClicked(String userId) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Social")
                .setAction("Following List Clicked")
                .setLabel(userId)
                .build());
    }

    @Override
    public void notificationsClicked() {
        // This event carries no label.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Clicks")
                .setAction("Notifications Icon Clicked")
                .build());
    }

    /**
     * Only requestedFrom is recorded; the share text, image count and branding text are dropped.
     */
    @Override
    public void collageDisplayed(String shareText, int imageCount, String brandingText, String requestedFrom) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Share")
                .setAction("Collage Displayed")
                .setLabel(requestedFrom)
                .build());
    }

    @Override
    public void collageRefreshed() {
        // No label is set for a refresh.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Share")
                .setAction("Collage Refreshed")
                .build());
    }

    @Override
    public void collageShared(String shareText) {
        // The share text itself becomes the event label.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Share")
                .setAction("Collage Shared")
                .setLabel(shareText)
                .build());
    }

    @Override
    public void beganEditingCollection(String collectionId) {
        // Begin and finish editing events share the "Edit" category and label, so a session can be
        // paired by collection id.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Edit")
                .setAction("Began Editing Collection")
                .setLabel(collectionId)
                .build());
    }

    @Override
    public void finishedEditingCollection(String collectionId) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Edit")
                .setAction("Finished Editing Collection")
                .setLabel(collectionId)
                .build());
    }

    @Override
    public void deleteKeepsClicked(List<String> keepIds) {
        // Each id is followed by ", ", so the label keeps a trailing separator; ["a", "b"] gives
        // "a, b, " and an empty list gives "". keepIds must not be null, because the loop iterates
        // it directly.
        StringBuilder ids = new StringBuilder();
        for(String keepId : keepIds) {
            ids.append(keepId).append(", ");
        }
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Edit")
                .setAction("Delete Keeps Clicked")
                .setLabel(ids.toString())
                .build());
    }

    @Override
    public void moveKeepsClicked(List<String> keepIds) {
        // The ids are joined the same way as in deleteKeepsClicked.
        StringBuilder ids = new StringBuilder();
        for(String keepId : keepIds) {
            ids.append(keepId).append(", ");
        }
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Edit")
                .setAction("Move Keeps Clicked")
                .setLabel(ids.toString())
                .build());
    }

    @Override
    public void keepsMovedSuccess(List<String> keepIds, String collectionId) {
        // The ids are joined as in deleteKeepsClicked; collectionId is not sent.
        StringBuilder ids = new StringBuilder();
        for(String keepId : keepIds) {
            ids.append(keepId).append(", ");
        }
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Edit")
                .setAction("Keeps Successfully Moved")
                .setLabel(ids.toString())
                .build());
    }

    @Override
    public void keepsDeletedSuccess(List<String> keepIds) {
        // The ids are joined as in deleteKeepsClicked.
        StringBuilder ids = new StringBuilder();
        for(String keepId : keepIds) {
            ids.append(keepId).append(", ");
        }
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Edit")
                .setAction("Keeps Successfully Deleted")
                .setLabel(ids.toString())
                .build());
    }

    @Override
    public void itemLiked(String keepId) {
        // Likes and tosses share the "Like/Toss" category and differ only by action.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Like/Toss")
                .setAction("Item Liked")
                .setLabel(keepId)
                .build());
    }

    @Override
    public void itemTossed(String keepId) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Like/Toss")
                .setAction("Item Tossed")
                .setLabel(keepId)
                .build());
    }

    @Override
    public void readItemClicked(ReadItem readItem) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Clicks")
                .setAction("Blog Post Clicked")
                .setLabel(readItem != null ? readItem.blogPostId : "")
                .build());
    }

    @Override
    public void featuredSearchClicked(String featuredTerm) {
        // A featured term click and a typed search share the "Search" category with filterApplied,
        // and the term is the label.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Search")
                .setAction("Featured Search Term Clicked")
                .setLabel(featuredTerm)
                .build());
    }

    @Override
    public void searchPerformed(String searchTerm) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Search")
                .setAction("Performed Search")
                .setLabel(searchTerm)
                .build());
    }

    @Override
    public void keepFromWildClicked(String url) {
        // The requested URL is the label here, but keepFromWildSuccess labels by keep id instead.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Keep From Wild")
                .setAction("Requested Keep From Wild")
                .setLabel(url)
                .build());
    }

    @Override
    public void keepFromWildSuccess(String url, String keepId) {
        // The url argument is not sent; only the new keep id is recorded.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Keep From Wild")
                .setAction("Keep From Wild Success")
                .setLabel(keepId)
                .build());
    }

    @Override
    public void keepFromWildCollectionSelect(String url, String collectionName) {
        // Only the collection name is recorded; url is dropped.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Keep From Wild")
                .setAction("Collection Selected")
                .setLabel(collectionName)
                .build());
    }

    @Override
    public void navigationDrawerItemSelected(String itemName) {
        // The item name is sent as given, so renamed menu items appear as new labels.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Navigation")
                .setAction("Item Selected")
                .setLabel(itemName)
                .build());
    }

    @Override
    public void facebookLoginAttempted() {
        // Facebook and email logins share the "Login Attempt" action and differ only by the fixed
        // label.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("Login Attempt")
                .setLabel("Facebook")
                .build());
    }

    @Override
    public void emailLoginAttempted() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("Login Attempt")
                .setLabel("Email")
                .build());
    }

    @Override
    public void logout(boolean requestedByUser) {
        // String.valueOf turns the flag into "true" or "false", giving labels such as "Requested
        // By User: false".
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("Logout")
                .setLabel("Requested By User: " + String.valueOf(requestedByUser))
                .build());
    }

    @Override
    public void emailSignupAttempted(String email, String firstName) {
        // The email and first name arguments are not sent; the label is fixed to "Email" to match
        // facebookSignupAttempted.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Signup")
                .setAction("Signup Started")
                .setLabel("Email")
                .build());
    }

    @Override
    public void facebookSignupAttempted() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Signup")
                .setAction("Signup Started")
                .setLabel("Facebook")
                .build());
    }

    @Override
    public void usernameSelected(String username) {
        // The chosen username is sent as the label.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Signup")
                .setAction("Username Selected")
                .setLabel(username)
                .build());
    }

    /**
     * The label is the source; the first name is not sent.
     */
    @Override
    public void signupSuccess(String firstName, String source) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Signup")
                .setAction("Signup Success")
                .setLabel(source)
                .build());
    }

    @Override
    public void signupFailed(String errorCode) {
        // The error code is recorded as the label of the failure event.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Signup")
                .setAction("Signup Failed")
                .setLabel(errorCode)
                .build());
    }

    @Override
    public void skywriterShown(LabValues.KeepMessage message) {
        // A null message gives an empty label instead of dereferencing message.name.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Marketing")
                .setAction("Skywriter Displayed")
                .setLabel(message != null ? message.name : "")
                .build());
    }

    /**
     * Only the name is sent; the link and image are dropped.
     */
    @Override
    public void skywriterSelected(String name, String link, String image) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Marketing")
                .setAction("Skywriter Selected")
                .setLabel(name)
                .build());
    }
}

/*
 * Turns app callbacks into Mixpanel analytics events: each KeepTracker method builds a JSONObject
 * of properties, either directly or by wrapping a HashMap, and sends it through one shared
 * MixpanelAPI held in a static field that is created when the class loads. Super properties
 * registered on that instance, such as the screen orientation set in onStart, ride along on later
 * events. Error reporting does more than track: outlandError logs the full stack trace and, for
 * Retrofit failures, adds the URL and HTTP status and logs the user out on a 401 or 403 response.
 * Many screen callbacks send only an event name with no properties.
 */
package com.calnozo.goldfinger.utils.tracking;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.calnozo.goldfinger.KeepApplication;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.LabValues;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.models.ReadItem;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * Mixpanel implementation of a tracker
 */
public class MixpanelTracker implements KeepTracker {

    /**
     * Built by the static initializer, so loading this class calls KeepApplication.getContext()
     * and OutlandApi.getMixpanelToken(). Those must already return usable values when any
     * MixpanelTracker member is first touched. Every tracking method in this class sends through
     * this one instance.
     */
    private static MixpanelAPI mMixpanel = getMixpanelLogger();

    /**
     * Same as the overload below with no extra super properties, so it registers an empty
     * JSONObject.
     */
    public static MixpanelAPI getMixpanelLogger() {
        return getMixpanelLogger(null);
    }

    /**
     * Each entry of superProps becomes a super property on the instance for the app context and
     * Mixpanel token. For example, {"plan": "free"} registers plan=free. A null map skips the
     * loop, and the empty object is still registered.
     */
    public static MixpanelAPI getMixpanelLogger(Map<String, Object> superProps) {
        MixpanelAPI mixpanelAPI = MixpanelAPI
                .getInstance(KeepApplication.getContext(), OutlandApi.getMixpanelToken());
        try {
            JSONObject mixpanelJson = new JSONObject();
            if (superProps != null)
                for (String key : superProps.keySet()) {
                    mixpanelJson.put(key, superProps.get(key));
                }
            // Registration happens only after every key has been copied. If any put fails, the
            // catch below skips registration entirely and the instance is returned unchanged.
            mixpanelAPI.registerSuperProperties(mixpanelJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mixpanelAPI;
    }

    /**
     * Sends "android:launch" with event=onCreate and a source taken from the launching intent. The
     * event is sent even if reading the intent fails.
     */
    @Override
    public void launched(Intent intent) {

        JSONObject props = new JSONObject();
        // The catch is for Exception, not just JSONException, so a null intent ends here. The
        // event is then still sent, carrying only event=onCreate.
        try {

            props.put("event", "onCreate");

            // An intent without an action or categories is simply not a launcher start.
            if (Intent.ACTION_MAIN.equals(intent.getAction()) &&
                    intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                props.put("source", "launcher");
            }

            // This check runs after the launcher check and overwrites its value. An intent that is
            // MAIN plus LAUNCHER and also has FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ends with
            // source=history. An intent that matches neither check gets no source key.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                // Launched from history (recent apps)
                props.put("source", "history");
            }
        } catch (Exception e) {
           e.printStackTrace();
        }

        // Track the launch event
        mMixpanel.track("android:launch", props);
    }

    /**
     * The same JSONObject is used twice: first it is registered as super properties holding the
     * orientation, then it is reused as the "android:active" event payload with event=onStart
     * added.
     */
    @Override
    public void onStart(Resources res) {

        // Store screen orientation in super properties
        JSONObject superProps = new JSONObject();
        // With null resources or a null configuration, no orientation is registered. The event
        // then carries only event=onStart.
        if(res != null && res.getConfiguration() != null) {
            try {
                // Any orientation value other than landscape or portrait, such as
                // ORIENTATION_UNDEFINED, is stored as "Undefined".
                int orientation = res.getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    superProps.put("orientation", "Landscape");
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    superProps.put("orientation", "Portrait");
                } else {
                    superProps.put("orientation", "Undefined");
                }
            } catch (JSONException e) {

            }
            mMixpanel.registerSuperProperties(superProps);
        }
        try {

            superProps.put("event", "onStart");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Track the active event on start
        mMixpanel.track("android:active", superProps);
    }


    /**
     * Sends "android:error" with errorType generic_error so that, in the data, it can be told
     * apart from the api_error events sent by outlandError.
     */
    @Override
    public void genericError(String errorMsg) {
        JSONObject props = new JSONObject();
        try {
            props.put("errorType", "generic_error");
            props.put("errorMessage", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:error", props);
    }

    /**
     * Requires a non-null error, because its stack trace is printed before anything else happens.
     * Builds a flat string map, logs each entry, and merges in the Retrofit details when they
     * apply. For a 401 or 403 response this also logs the user out, through retrofitError.
     */
    @Override
    public void outlandError(Throwable error) {
        HashMap<String, String> props = new HashMap<>();

        // The PrintWriter writes into the StringWriter, so after printStackTrace the full trace,
        // including causes, is available as one string for the stackTrace property.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        error.printStackTrace(printWriter);
        String stackTrace = writer.toString();

        props.put("errorType", "api_error");
        props.put("stackTrace", stackTrace);
        props.put("errorMessage", error.getMessage());

        // Logging happens before the Retrofit fields are merged in, so these log lines show only
        // errorType, stackTrace and errorMessage. retrofitError logs its own fields separately.
        for (String key : props.keySet()) {
            KLog.e("Keep", "API Error: " + key + " : " + props.get(key));
        }

        if (error instanceof RetrofitError) {

            // putAll adds url, status and reason alongside the existing keys. None of these names
            // collide with errorType, stackTrace or errorMessage.
            props.putAll(retrofitError((RetrofitError) error));

        }

        // The map is wrapped into a JSONObject only after all entries are in, so the tracked event
        // includes both the generic and the Retrofit fields.
        JSONObject mixPanelProps = new JSONObject(props);
        mMixpanel.track("android:error", mixPanelProps);

    }

    /**
     * Maps a Retrofit failure to url, status and reason strings. For a 401 or 403 response it also
     * calls KeepApplication.logout(false) as a side effect. A null error returns an empty map.
     */
    private static HashMap<String, String> retrofitError(RetrofitError error) {

        HashMap<String, String> props = new HashMap<>();
        if (error != null) {
            props.put("url", error.getUrl());
            if (error.getResponse() != null) {
                // The HTTP status is stored as a string, for example 404 becomes "404", because
                // the map holds only strings.
                props.put("status", String.valueOf(error.getResponse().getStatus()));
                props.put("reason", error.getResponse().getReason());
            } else {
                // With no HTTP response, for example on a network failure, both status and reason
                // carry this placeholder text instead of being left out.
                props.put("status", "Response was null");
                props.put("reason", "Response was null");
            }

            for (String key : props.keySet()) {
                KLog.e("Keep", "API Error: " + key + " : " + props.get(key));
            }

            // If we get a 403 or 401 error back from the API
            if (error.getResponse() != null && 
            		(error.getResponse().getStatus() == 403 || error.getResponse().getStatus() == 401)) {

                // Runs on every tracked 401 or 403. Any caller of outlandError with such an error
                // therefore triggers a logout, not just a tracking event.
                KeepApplication.logout(false);

            }
        }
        return props;
    }


    /**
     * Sends the failing page URL and message under "android:keep_from_wild_error". A null argument
     * makes JSONObject.put drop that key rather than store it.
     */
    @Override
	public void keepFromWildError(String message, String url) {

        JSONObject props = new JSONObject();
        try {
            props.put("url", url);
            props.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:keep_from_wild_error", props);
	}

    @Override
    public void meShown() {
        // A null properties object sends only the event name, plus whatever super properties are
        // registered.
        mMixpanel.track("android:me", null);
    }

    @Override
    public void profileShown(String userId) {
        // TODO add user ID to event
        mMixpanel.track("android:user_profile", null);
    }

    @Override
    public void trendingShown() {
        mMixpanel.track("android:trending", null);
    }

    @Override
    public void loginShown() {
        mMixpanel.track("android:login", null);
    }

    @Override
    public void readListShown() {
        mMixpanel.track("android:read", null);
    }

    /**
     * Null-safe. A null item sends "android:read_item" with an empty properties object instead of
     * failing.
     */
    @Override
    public void readItemShown(ReadItem item) {
        Map<String, String> props = new HashMap<>();
        if (item != null)
            props.put("blog_id", item.blogPostId);

        // The HashMap is turned into JSON here, so blog_id is present only when an item was given.
        JSONObject mixpanelJson = new JSONObject(props);
        mMixpanel.track("android:read_item", mixpanelJson);
    }

    @Override
    public void signupShown() {
        mMixpanel.track("android:signup", null);
    }

    @Override
    public void suggestedSearchesShown() {
        mMixpanel.track("android:search_page", null);
    }

    @Override
    public void searchResultsShown(String query) {
        // TODO Add query to this event
        mMixpanel.track("android:search_results", null);
    }

    @Override
    public void userSearchResultsShown(String query) {
        // TODO add the query to this event
        mMixpanel.track("android:user_search_results", null);
    }

    @Override
    public void likeTossShown() {
        mMixpanel.track("android:like_toss", null);
    }

    @Override
    public void feedShown() {
        mMixpanel.track("android:feed", null);
    }

    /**
     * Sends the store page URL under key "url" when a store site is shown.
     */
    @Override
    public void storeSiteShown(String storeUrl) {
        JSONObject props = new JSONObject();
        try {
            props.put("url", storeUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:view_on_store_site", props);
    }

    /**
     * Sends the page URL and title shown when keeping an item from an outside web page.
     */
    @Override
    public void keepFromWildShown(String keepUrl, String title) {

        JSONObject props = new JSONObject();
        try {
            props.put("url", keepUrl);
            props.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:launch_keep_from_wild", props);

    }

    /**
     * user_id is added only when a profile is passed. A null profile still sends the event, with
     * no properties.
     */
    @Override
    public void preferencesShown(Profile meProfile) {
        JSONObject props = new JSONObject();
        if (meProfile != null) {
            try {
                props.put("user_id", meProfile.userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mMixpanel.track("android:preferences", props);
    }

    @Override
    public void notificationsShown() {
        mMixpanel.track("android:notifications", null);
    }

    /**
     * Records which collection was opened, under key collectionId.
     */
    @Override
    public void collectionShown(String collectionId) {
        JSONObject props = new JSONObject();
        try {
            props.put("collectionId", collectionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:collection_keeps", props);
    }

    /**
     * Records the list type. The map is wrapped into JSON rather than built with put, so no
     * JSONException handling is needed.
     */
    @Override
    public void userListShown(String type) {
        Map<String, String> props = new HashMap<>();
        props.put("type", type);

        JSONObject mixpanelJson = new JSONObject(props);

        mMixpanel.track("android:user_list_shown", mixpanelJson);
    }

    /**
     * keep_id is the only property sent for "android:keep_detail".
     */
    @Override
    public void keepClicked(String id) {
        JSONObject props = new JSONObject();
        try {
            props.put("keep_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:keep_detail", props);
    }

    /**
     * profile_id is the only property sent for "android:user_detail".
     */
    @Override
    public void profileClicked(String id) {
        JSONObject props = new JSONObject();
        try {
            props.put("profile_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:user_detail", props);
    }

    @Override
    public void collectionClicked(String id) {
        JSONObject props = new JSONObject();
        try {
            props.put("collectionId", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:collection_keeps_clicked", props);
    }

    /**
     * Sends both the screen context and the chosen filter mode under "android:action:filter".
     */
    @Override
    public void filterApplied(String context, String filterMode) {
        Map<String, String> props = new HashMap<>();
        props.put("context", context);
        props.put("selectedFilter", filterMode);

        JSONObject mixpanelJson = new JSONObject(props);
        mMixpanel.track("android:action:filter", mixpanelJson);
    }

    /**
     * Requires a non-null keep, since keepId is read before any try block.
     */
    @Override
    public void rekeepClicked(Keep keep) {
        String keepId = keep.keepId;
        JSONObject props = new JSONObject();
        try {
            props.put("keep_id", keepId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:action:keep", props);
    }

    /**
     * Requires a non-null keep. like_status is the opposite of the keep's current isLikedByMe(): a
     * keep not yet liked yields like_status=true.
     */
    @Override
    public void likeClicked(Keep keep) {
        JSONObject props = new JSONObject();
        try {
            props.put("keep_id", keep.keepId);
            props.put("like_status", !keep.isLikedByMe());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:action:like", props);
    }

    /**
     * Null-safe. A null keep sends "android:action:buy" with no keep_id.
     */
    @Override
    public void buyClicked(Keep keep) {
        JSONObject props = new JSONObject();
        if (keep != null) {
            try {
                props.put("keep_id", keep.keepId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mMixpanel.track("android:action:buy", props);
    }

    /**
     * The given id is stored under keep_id, not under a URL key.
     */
    @Override
    public void storeSiteClicked(String id) {
        JSONObject props = new JSONObject();
        try {
            props.put("keep_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:action:view_details_store_site", props);
    }

    /**
     * A map sized for one entry carries the productId for the "android:keepers_clicked" event.
     */
    @Override
    public void peopleWhoKeptClicked(String productId) {
        Map<String, String> props = new HashMap<>(1);
        props.put("productId", productId);
        JSONObject jsonProps = new JSONObject(props);
        mMixpanel.track("android:keepers_clicked", jsonProps);
    }

    /**
     * Same shape as peopleWhoKeptClicked, but sent under "android:likers_clicked".
     */
    @Override
    public void peopleWhoLikedClicked(String productId) {
        Map<String, String> props = new HashMap<>(1);
        props.put("productId", productId);
        JSONObject jsonProps = new JSONObject(props);
        mMixpanel.track("android:likers_clicked", jsonProps);
    }

    /**
     * Only the followed user's id is sent; the source argument is not read.
     */
    @Override
    public void userFollowed(String id, String source) {
        // TODO: add source into this tracking
        JSONObject props = new JSONObject();
        try {
            props.put("user_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:action:follow", props);
    }

    /**
     * Sends the unfollowed user's id under user_id.
     */
    @Override
    public void userUnfollowed(String id) {
        JSONObject props = new JSONObject();
        try {
            props.put("user_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:action:unfollow", props);
    }

    /**
     * userId is sent under camelCase key userId, while the follow events use user_id.
     */
    @Override
    public void followersClicked(String userId) {
        Map<String, String> props = new HashMap<>(1);
        props.put("userId", userId);
        JSONObject jsonProps = new JSONObject(props);
        mMixpanel.track("android:show_followers", jsonProps);

    }

    @Override
    public void followingClicked(String userId) {
        Map<String, String> props = new HashMap<>(1);
        props.put("userId", userId);
        JSONObject jsonProps = new JSONObject(props);
        mMixpanel.track("android:show_following", jsonProps);
    }

    /**
     * Sends the same event name as notificationsShown, so the two calls look identical in the
     * tracked data.
     */
    @Override
    public void notificationsClicked() {
        mMixpanel.track("android:notifications", null);
    }

    /**
     * All four values are sent as strings. The image count is converted, so 3 images becomes "3".
     */
    @Override
    public void collageDisplayed(String shareText, int imageCount, String brandingText, String requestedFrom) {
        HashMap<String, String> props = new HashMap<>();
        props.put("shareText", shareText);
        props.put("images", String.valueOf(imageCount));
        props.put("brandingText", brandingText);
        props.put("requestedFrom", requestedFrom);
        JSONObject mixpanelJson = new JSONObject(props);
        mMixpanel.track("android:collage_displayed", mixpanelJson);
    }

    @Override
    public void collageRefreshed() {
        mMixpanel.track("android:collage_refreshed", null);
    }

    /**
     * The share text goes under key "text", unlike collageDisplayed, which uses shareText.
     */
    @Override
    public void collageShared(String shareText) {
        Map<String, String> props = new HashMap<>();
        props.put("text", shareText);
        JSONObject jsonProps = new JSONObject(props);
        mMixpanel.track("android:collage_shared", jsonProps);

    }

    /**
     * Records a like on the like-or-toss screen, keyed by keep_id.
     */
    @Override
    public void itemLiked(String keepId) {
        JSONObject props = new JSONObject();
        try {
            props.put("keep_id", keepId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:like_toss_liked", props);
    }

    /**
     * Records a toss on the like-or-toss screen, keyed by keep_id.
     */
    @Override
    public void itemTossed(String keepId) {
        JSONObject props = new JSONObject();
        try {
            props.put("keep_id", keepId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:like_toss_tossed", props);
    }

    /**
     * Requires a non-null item. The blog post id is sent as post_id, while readItemShown uses
     * blog_id.
     */
    @Override
    public void readItemClicked(ReadItem item) {
        String id = item.blogPostId;
        JSONObject props = new JSONObject();
        try {
            props.put("post_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:read_detail", props);
    }

    /**
     * The featured term goes under search_term, the same key searchPerformed uses, but with a
     * different event name.
     */
    @Override
    public void featuredSearchClicked(String search) {
        JSONObject props = new JSONObject();
        try {
            props.put("search_term", search);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:search_for_featured", props);
    }

    /**
     * Sends the typed query under search_term for "android:search".
     */
    @Override
    public void searchPerformed(String query) {
        JSONObject props = new JSONObject();
        try {
            props.put("search_term", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:search", props);
    }

    /**
     * context is always the literal "wild", sent alongside the page URL.
     */
    @Override
    public void keepFromWildClicked(String keepUrl) {
        JSONObject props = new JSONObject();
        try {
            props.put("context", "wild");
            props.put("url", keepUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:action:wild_keep", props);

    }

    /**
     * Records both the source URL and the id of the keep that was created.
     */
    @Override
    public void keepFromWildSuccess(String keepUrl, String keepId) {
        JSONObject props = new JSONObject();
        try {
            props.put("url", keepUrl);
            props.put("keepId", keepId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:wild_keep_success", props);
    }

    /**
     * Records the source URL and the name of the chosen collection.
     */
    @Override
    public void keepFromWildCollectionSelect(String keepUrl, String collectionName) {
        JSONObject props = new JSONObject();
        try {
            props.put("url", keepUrl);
            props.put("collection", collectionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:view:wild_keep_collection", props);
    }

    @Override
    public void navigationDrawerShown() {
        mMixpanel.track("android:navigation_drawer_opened", null);
    }

    /**
     * Records the label of the chosen drawer entry under key item.
     */
    @Override
    public void navigationDrawerItemSelected(String drawerClicked) {
        Map<String, String> props = new HashMap<>();
        props.put("item", drawerClicked);
        JSONObject mixpanelJSON = new JSONObject(props);
        mMixpanel.track("android:navigation_drawer_item_selected", mixpanelJSON);
    }

    @Override
    public void facebookLoginAttempted() {
        mMixpanel.track("android:login_with_facebook", null);
    }

    @Override
    public void emailLoginAttempted() {
        mMixpanel.track("android:login_with_email", null);
    }

    /**
     * The explicitlySelected flag is not sent, so both kinds of logout produce the same event.
     */
    @Override
    public void logout(boolean explicitlySelected) {
        // TODO: Mark Mixpanel event with explict flag
        mMixpanel.track("android:logout", null);
    }

    @Override
    public void emailSignupAttempted(String email, String firstName) {

        // The email and first name are sent to Mixpanel as event properties.
        Map<String, String> props = new HashMap<>();
        props.put("email", email);
        props.put("fullname", firstName);
        JSONObject mixpanelJSON = new JSONObject(props);
        mMixpanel.track("android:signup_with_email", mixpanelJSON);
    }

    @Override
    public void facebookSignupAttempted() {
        mMixpanel.track("android:signup_with_facebook", null);
    }

    /**
     * Sends the username exactly as it was entered.
     */
    @Override
    public void usernameSelected(String insertedUsername) {
        Map<String, String> props = new HashMap<>();
        props.put("username", insertedUsername);
        JSONObject mixpanelJSON = new JSONObject(props);
        mMixpanel.track("android:action:username_select", mixpanelJSON);
    }

    /**
     * The first name and source are not sent. The event name matches the username step rather
     * than a distinct success event.
     */
    @Override
    public void signupSuccess(String firstName, String source) {
        // TODO Add source
        mMixpanel.track("android:username_select", null);
    }

    /**
     * The error text is sent under key reason for "android:signup_error".
     */
    @Override
    public void signupFailed(String error) {

        Map<String, String> props = new HashMap<>();
        props.put("reason", error);
        JSONObject mixpanelJSON = new JSONObject(props);
        mMixpanel.track("android:signup_error", mixpanelJSON);
    }

    /**
     * The catch is for Exception, so a null message causes a NullPointerException that lands here.
     * The event is then still sent, with whatever keys were set before the failure.
     */
    @Override
    public void skywriterShown(LabValues.KeepMessage message){
        JSONObject props = new JSONObject();
        try {
            props.put("skywriter_name", message.name);
            props.put("action_url", message.linkUrl);
            props.put("image_url", message.imageUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:view:skywriter", props);
    }

    /**
     * Same property keys as skywriterShown, but the values come in as separate strings and are
     * sent under a different event name.
     */
    @Override
    public void skywriterSelected(String name, String link, String image){
        JSONObject props = new JSONObject();
        try {
            props.put("skywriter_name", name);
            props.put("action_url", link);
            props.put("image_url", image);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMixpanel.track("android:action:skywriter_selected", props);
    }

    @Override
    public void keepDetailShown(Keep keep) {
        // TODO Add user profile tracking

    }

    @Override
    public void beganEditingCollection(String collectionId) {

    }

    @Override
    public void finishedEditingCollection(String collectionId) {

    }

    @Override
    public void questionAsked(Keep keep) {

    }

    @Override
    public void forgotPasswordShown() {

    }

    @Override
    public void loginOrSignupScreenShown() {

    }


    @Override
    public void deleteKeepsClicked(List<String> keepIds) {

    }

    @Override
    public void moveKeepsClicked(List<String> keepIds) {

    }

    @Override
    public void keepsMovedSuccess(List<String> keepIds, String targetCollectionId) {

    }

    @Override
    public void keepsDeletedSuccess(List<String> keepIds) {

    }

    @Override
    public void signupFinalizeShown() {

    }

    @Override
    public void keepFromWildLoginShown() {

    }
}

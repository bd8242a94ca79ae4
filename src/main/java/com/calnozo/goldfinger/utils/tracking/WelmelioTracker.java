/*
 * Turns selected app events into Welmelio user attributes and event names, keeping no state of its
 * own; each call goes to the SDK object returned by Welmelio.getInstance(). Product, keep and
 * blog-post ids go through OutlandId: when looksValid accepts an id its encoded form is sent,
 * otherwise the handler sends the raw id or an empty string, depending on the method. KeepTracking
 * creates the one instance used and calls it last among its trackers.
 */
package com.calnozo.goldfinger.utils.tracking;

import android.content.Intent;
import android.content.res.Resources;

import com.welmelio.sdk.Welmelio;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.LabValues;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.models.ReadItem;
import com.calnozo.goldfinger.utils.outland.OutlandId;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements the tracker interface for the Welmelio SDK. Most callbacks are empty no-ops. Only
 * screen views, keeps, likes, questions, reads, searches, follows and signup send anything. Each
 * non-empty handler sets user attributes first, then tracks a named event.
 */
public class WelmelioTracker implements KeepTracker {
    /**
     * An empty body sends nothing to Welmelio; every other empty override in this class behaves
     * the same way.
     */
    @Override
    public void genericError(String error) {

    }

    @Override
    public void onStart(Resources resources) {

    }

    @Override
    public void launched(Intent intent) {

    }

    @Override
    public void meShown() {

    }

    @Override
    public void navigationDrawerShown() {

    }


    @Override
    public void usernameSelected(String username) {

    }

    @Override
    public void signupShown() {

    }

    @Override
    public void signupFinalizeShown() {

    }

    @Override
    public void loginShown() {

    }

    @Override
    public void likeTossShown() {

    }

    @Override
    public void trendingShown() {

    }

    @Override
    public void keepDetailShown(Keep keep) {
        // Precondition: keep and keep.product must be non-null, as both are dereferenced here with
        // no check.
        String title = keep.getProductTitle();
        String id = keep.product.productId;

        // Fallback used when keepId fails looksValid; in that case product_viewed_id keeps the raw
        // product id.
        String deepLink = "keep://static/trending";

        if (OutlandId.looksValid(keep.keepId)) {
            OutlandId oid = new OutlandId(keep.keepId);
            deepLink = "keep://k/"+oid.getEncodedId();
            id = oid.getEncodedId();
        }

        Map<String, String> userAttributes = new HashMap<>(3);
        userAttributes.put("last_product_viewed", title);
        userAttributes.put("product_viewed_id", id);
        userAttributes.put("last_product_viewed_dl", deepLink);

        // Attributes are set before the event is tracked, and each step fetches the singleton
        // again.
        Welmelio.getInstance().setUserAttributes(userAttributes);
        Welmelio.getInstance().trackEvent("view_product");
    }

    @Override
    public void userListShown(String type) {

    }

    @Override
    public void searchResultsShown(String query) {

    }

    @Override
    public void userSearchResultsShown(String query) {

    }

    @Override
    public void feedShown() {
        // Four S letters pad the milliseconds to four digits, so 7 ms prints as "0007" and 123 ms
        // as "0123"; the pattern has no zone suffix, so the string carries no offset. Locale.US
        // keeps the digits ASCII, and a new formatter per call means no SimpleDateFormat instance
        // is shared between threads.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS", Locale.US);
        Calendar calendar = Calendar.getInstance();
        // Setting the zone on the Calendar does not change getTime(), so the formatter is set to
        // GMT too; the stamp is in GMT.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        final String lastViewed = dateFormat.format(calendar.getTime());

        Map<String, String> userAttributes = new HashMap<>(1);
        userAttributes.put("date_last_viewed_feed", lastViewed);

        Welmelio.getInstance().setUserAttributes(userAttributes);
        Welmelio.getInstance().trackEvent("view_feed");
    }

    @Override
    public void collectionShown(String collectionId) {

    }

    @Override
    public void beganEditingCollection(String collectionId) {

    }

    @Override
    public void finishedEditingCollection(String collectionId) {

    }

    @Override
    public void deleteKeepsClicked(List<String> kept) {

    }

    @Override
    public void moveKeepsClicked(List<String> kept) {

    }

    @Override
    public void keepsMovedSuccess(List<String> kept, String collectionId) {

    }

    @Override
    public void keepsDeletedSuccess(List<String> kept) {

    }

    @Override
    public void collageDisplayed(String shareText, int imageCount, String brandingText, String requestedFrom) {

    }

    @Override
    public void notificationsClicked() {

    }

    @Override
    public void notificationsShown() {

    }

    @Override
    public void followingClicked(String userId) {

    }

    @Override
    public void followersClicked(String userId) {

    }

    @Override
    public void collectionClicked(String collectionId) {

    }

    @Override
    public void collageRefreshed() {

    }

    @Override
    public void collageShared(String shareText) {

    }

    @Override
    public void storeSiteShown(String url) {

    }

    @Override
    public void storeSiteClicked(String keepId) {

    }

    @Override
    public void skywriterShown(LabValues.KeepMessage keepMessage) {

    }

    @Override
    public void skywriterSelected(String name, String link, String image) {

    }

    @Override
    public void keepFromWildShown(String url, String title) {

    }

    @Override
    public void keepFromWildLoginShown() {

    }

    @Override
    public void keepFromWildClicked(String url) {

    }

    @Override
    public void keepFromWildSuccess(String url, String keepId) {

    }

    @Override
    public void keepFromWildError(String error, String url) {

    }

    @Override
    public void keepFromWildCollectionSelect(String url, String collection) {

    }

    @Override
    public void keepClicked(String keepId) {

    }

    @Override
    public void rekeepClicked(Keep keep) {
        // Attributes are set only when both product and keepId exist, but the keep event below is
        // sent either way; keep itself must be non-null.
        if (keep.product != null && keep.keepId != null) {
            String title = keep.product.title;
            // Stays empty when keepId fails looksValid, unlike likeClicked, which falls back to
            // the raw id.
            String id = "";

            if (OutlandId.looksValid(keep.keepId)) {
                OutlandId oid = new OutlandId(keep.keepId);
                id = oid.getEncodedId();
            }

            Map<String, String> userAttributes = new HashMap<>(2);
            userAttributes.put("product_kept", title);
            userAttributes.put("product_kept_id", id);

            Welmelio.getInstance().setUserAttributes(userAttributes);
        }

        // Outside the null check, so a keep with no product still counts as a keep event, just
        // without fresh attributes.
        Welmelio.getInstance().trackEvent("keep");
    }

    @Override
    public void likeClicked(Keep keep) {
        // With no product, neither attributes nor the like event are sent, unlike rekeepClicked.
        if (keep.product != null) {
            Keep.KeepProduct product = keep.product;
            String title = product.title;

            String productId = product.productId;
            // Falls back to the raw product id when it fails looksValid, so the attribute is never
            // empty because of encoding.
            String id = productId;
            if (OutlandId.looksValid(productId)) {
                OutlandId oid = new OutlandId(productId);
                id = oid.getEncodedId();
            }

            Map<String, String> userAttributes = new HashMap<>(2);
            userAttributes.put("product_liked_id", id);
            userAttributes.put("product_liked", title);

            Welmelio.getInstance().setUserAttributes(userAttributes);
            Welmelio.getInstance().trackEvent("like");
        }
    }

    @Override
    public void buyClicked(Keep keep) {

    }

    @Override
    public void profileClicked(String userId) {

    }

    @Override
    public void peopleWhoKeptClicked(String productId) {

    }

    @Override
    public void peopleWhoLikedClicked(String productId) {

    }

    @Override
    public void navigationDrawerItemSelected(String title) {

    }

    @Override
    public void facebookLoginAttempted() {

    }

    @Override
    public void logout(boolean manual) {

    }

    @Override
    public void emailLoginAttempted() {

    }

    @Override
    public void facebookSignupAttempted() {

    }

    @Override
    public void emailSignupAttempted(String email, String firstName) {

    }

    @Override
    public void signupFailed(String error) {

    }

    /**
     * The first name is stored under the first_name attribute. The source argument is
     * ignored.
     */
    @Override
    public void signupSuccess(String firstName, String source) {
        Map<String, String> userAttributes = new HashMap<>();
        userAttributes.put("first_name", firstName);

        Welmelio.getInstance().setUserAttributes(userAttributes);
        Welmelio.getInstance().trackEvent("register");
    }

    @Override
    public void forgotPasswordShown() {

    }

    @Override
    public void profileShown(String userId) {

    }

    @Override
    public void loginOrSignupScreenShown() {

    }

    @Override
    public void readListShown() {

    }

    @Override
    public void readItemClicked(ReadItem item) {
        // item must be non-null; the raw blogPostId is sent when it fails looksValid.
        String id = item.blogPostId;
        String blogId = id;
        if (OutlandId.looksValid(id)) {
            OutlandId oid = new OutlandId(id);
            blogId = oid.getEncodedId();
        }

        Map<String, String> userAttributes = new HashMap<>(2);
        // A null title is stored as a null value, which HashMap accepts.
        userAttributes.put("article", item.title);
        userAttributes.put("article_id", blogId);

        Welmelio.getInstance().setUserAttributes(userAttributes);
        Welmelio.getInstance().trackEvent("read_article");
    }

    @Override
    public void itemLiked(String keepId) {

    }

    @Override
    public void readItemShown(ReadItem item) {

    }

    @Override
    public void itemTossed(String keepId) {

    }

    /**
     * Shares the last_term_searched attribute and "search" event with searchPerformed, so the two
     * are indistinguishable in Welmelio.
     */
    @Override
    public void featuredSearchClicked(String tag) {
        Map<String, String> userAttributes = new HashMap<>(1);
        userAttributes.put("last_term_searched", tag);

        Welmelio.getInstance().setUserAttributes(userAttributes);
        Welmelio.getInstance().trackEvent("search");
    }

    @Override
    public void suggestedSearchesShown() {

    }

    @Override
    public void searchPerformed(String search) {
        Map<String, String> userAttributes = new HashMap<>(1);
        userAttributes.put("last_term_searched", search);

        Welmelio.getInstance().setUserAttributes(userAttributes);
        Welmelio.getInstance().trackEvent("search");
    }

    @Override
    public void preferencesShown(Profile profile) {

    }

    @Override
    public void filterApplied(String filter, String value) {

    }

    @Override
    public void userFollowed(String userId, String username) {
        // userId is not used; only the username is recorded.
        Map<String, String> userAttributes = new HashMap<>(1);
        userAttributes.put("last_followed", username);

        Welmelio.getInstance().setUserAttributes(userAttributes);
        Welmelio.getInstance().trackEvent("follow");
    }

    @Override
    public void userUnfollowed(String userId) {

    }

    @Override
    public void questionAsked(Keep keep) {
        // Same shape as rekeepClicked: attributes need both product and keepId, while
        // ask_a_question is tracked regardless.
        if (keep.product != null && keep.keepId != null) {
            String title = keep.product.title;
            // Left empty when keepId fails looksValid, so the attribute may be an empty string.
            String id = "";

            if (OutlandId.looksValid(keep.keepId)) {
                OutlandId oid = new OutlandId(keep.keepId);
                id = oid.getEncodedId();
            }

            Map<String, String> userAttributes = new HashMap<>(2);
            userAttributes.put("product_asked_about", title);
            userAttributes.put("product_asked_about_id", id);

            Welmelio.getInstance().setUserAttributes(userAttributes);
        }

        Welmelio.getInstance().trackEvent("ask_a_question");
    }

    @Override
    public void outlandError(Throwable error) {

    }
}

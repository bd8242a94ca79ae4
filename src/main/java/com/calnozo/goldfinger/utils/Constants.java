/*
 * Holds compile-time constants grouped in nested classes: attribute and event names, a preferences
 * name and key, label strings, numbered int ids, and "android:"-prefixed names for screens and
 * actions. Nothing here runs, and other code reads the fields by qualified name, such as
 * Constants.SharedPrefs.PREFS_NAME. Each field is a static final String or int set from a literal,
 * so the compiler copies its value into every class that uses it. A changed value therefore takes
 * effect only in classes recompiled after the change.
 */
package com.calnozo.goldfinger.utils;

/**
 * Serves only as a namespace: it has an implicit public constructor but holds no instance state.
 */
public class Constants {
    /**
     * Groups a sender id with the Attributes and Event name sets nested below it.
     */
    public static class Welmelio {
        public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

        /**
         * Attribute names are lowercase snake case strings, and for several of them the Java name
         * and the string differ, so match stored keys by the string and not by the constant's
         * name.
         */
        public static class Attributes {
            public static final String USER_NAME = "user_name";
            public static final String FIRST_NAME = "first_name";
            public static final String CART_ITEM_DL = "cart_item_dl";
            public static final String CART_ITEM_STORE = "cart_item_store";
            /**
             * The string is number_of_purchases, although the constant is called COMPLETED_ORDERS,
             * and code comparing keys sees only the string.
             */
            public static final String COMPLETED_ORDERS = "number_of_purchases";
            public static final String ARTICLE_READ = "article";
            public static final String ARTICLE_ID = "article_id";
            public static final String PRODUCT_KEPT = "product_kept";
            public static final String PRODUCT_KEPT_ID = "product_kept_id";
            public static final String PURCHASE_VALUE = "purchase_value";
            public static final String DATE_LAST_VIEWED_FEED = "date_last_viewed_feed";
            public static final String PRODUCT_LIKED_NAME = "product_liked";
            public static final String PRODUCT_LIKED_ID = "product_liked_id";
            public static final String LAST_PRODUCT_VIEWED = "last_product_viewed";
            public static final String LAST_PRODUCT_TITLE = "last_product_title";
            /**
             * Unlike the constant's name, the string has no last_ prefix.
             */
            public static final String LAST_PRODUCT_VIEWED_ID = "product_viewed_id";
            public static final String LAST_PRODUCT_VIEWED_DEEPLINK = "last_product_viewed_dl";
            public static final String LAST_STORE_VIEWED = "last_store_viewed";
            public static final String LAST_STORE_VIEWED_DL = "last_store_viewed_dl";
            public static final String LAST_TERM_SEARCHED = "last_term_searched";
            public static final String LAST_USER_FOLLOWED = "last_user_followed";
            public static final String LAST_FOLLOWED = "last_followed";
            public static final String PRODUCT_ASKED_ABOUT = "product_asked_about";
            public static final String PRODUCT_ASKED_ABOUT_ID = "product_asked_about_id";
        }

        /**
         * Event names are plain snake case with no prefix, unlike the colon-separated names
         * further down, and KEEP, LIKE, FOLLOW and SEARCH are single words.
         */
        public static class Event {
            public static final String REGISTER = "register";
            public static final String COMPLETE_ORDER = "complete_order";
            public static final String ADD_TO_CART = "add_to_cart";
            public static final String ADD_CARD = "add_credit_card";
            public static final String READ_ARTICLE = "read_article";
            public static final String ASK_QUESTION = "ask_a_question";
            public static final String VIEW_PRODUCT = "view_product";
            public static final String KEEP = "keep";
            public static final String LIKE = "like";
            public static final String FOLLOW = "follow";
            public static final String FOLLOW_USER = "follow_user";
            public static final String VIEW_FEED = "view_feed";
            public static final String VIEW_STORE = "view_store";
            public static final String SEARCH = "search";
        }
    }

    /**
     * Keeps PREFS_NAME together with the keys nested in UserPrefsKeys, so a new preference key
     * belongs in UserPrefsKeys beside PUSH_NOTIFICATIONS_KEY.
     */
    public static class SharedPrefs {
        /**
         * Changing this string changes the name every user of the constant passes at runtime, once
         * those classes are recompiled.
         */
        public static final String PREFS_NAME = "KEEP_PREFS";

        public static class UserPrefsKeys {
            public static final String PUSH_NOTIFICATIONS_KEY = "push_enabled";
        }
    }

    /**
     * Holds eight String fields: an app id and seven labels, where first and subsequent orders
     * each have a plain label and a _VALUE label.
     */
    public static class Adwords {
        public static final String APP_ID = "YOUR_ADWORDS_APP_ID";
        public static final String SUBSEQUENT_ORDER = "YOUR_SUBSEQUENT_ORDER_LABEL";
        public static final String SUBSEQUENT_ORDER_VALUE = "YOUR_SUBSEQUENT_ORDER_VALUE_LABEL";
        public static final String FIRST_ORDER = "YOUR_FIRST_ORDER_LABEL";
        public static final String FIRST_ORDER_VALUE = "YOUR_FIRST_ORDER_VALUE_LABEL";
        public static final String NEW_MEMBER = "YOUR_NEW_MEMBER_LABEL";
        public static final String APP_LAUNCH = "YOUR_APP_LAUNCH_LABEL";
        public static final String ADD_TO_CART = "YOUR_ADD_TO_CART_LABEL";
    }

    /**
     * Unlike the other groups, these are ints running from 1 to 7 with no gaps or repeats, so a
     * new entry taking 8 keeps that pattern, while a reused number would make two names share one
     * value.
     */
    public static class GoogleAnalytics {
        public static final int PROFILE_ID = 1;
        public static final int KEEP_ID = 2;
        public static final int BLOG_POST_ID = 3;
        public static final int SEARCH_TERM = 4;
        public static final int URL = 5;
        public static final int COLLECTION_ID = 6;
        public static final int USER_LIST_TYPE = 7;
    }

    /**
     * Every string in this group and its nested classes starts with android:, some add an action:
     * segment, and two add view:.
     */
    public static class Mixpanel {
        public static final String USER_LIST_SHOWN = "android:user_list_shown";

        /**
         * Blank lines split the names into general app events, screen names, and signup, login and
         * logout steps.
         */
        public static class Navigation {
            public static final String LAUNCH = "android:launch";
            public static final String PREFERENCES = "android:preferences";
            public static final String DRAWER_OPEN = "android:navigation_drawer_opened";
            public static final String DRAWER_ITEM_SELECTED = "android:navigation_drawer_item_selected";
            public static final String ACTIVE = "android:active";

            /**
             * Several screen strings differ from their constant names: BLOG is android:read,
             * BLOG_ITEM is android:read_item, SEARCH is android:search_page and PROFILE is
             * android:user_profile.
             */
            public static final String TRENDING = "android:trending";
            public static final String FEED = "android:feed";
            public static final String SEARCH = "android:search_page";
            public static final String ME = "android:me";
            public static final String LIKE_TOSS = "android:like_toss";
            public static final String BLOG = "android:read";
            public static final String BLOG_ITEM = "android:read_item";
            /**
             * Holds the same string as Notifications.VIEW, so the two constants yield identical
             * names at runtime.
             */
            public static final String NOTIFICATIONS = "android:notifications";
            public static final String PROFILE = "android:user_profile";
            public static final String STORE_SITE = "android:view_on_store_site";
            public static final String USER_SEARCH_RESULTS = "android:user_search_results";
            public static final String SEARCH_RESULTS = "android:search_results";

            public static final String SIGNUP = "android:signup";
            public static final String SIGNUP_EMAIL = "android:signup_with_email";
            public static final String SIGNUP_FACEBOOK = "android:signup_with_facebook";
            public static final String LOGIN = "android:login";
            public static final String LOGIN_EMAIL = "android:login_with_email";
            public static final String LOGIN_FACEBOOK = "android:login_with_facebook";
            public static final String LOGOUT = "android:logout";
            /**
             * Differs from User.SELECT_USERNAME, which is android:action:username_select with the
             * words in the other order.
             */
            public static final String USERNAME_SELECT = "android:username_select";
        }

        /**
         * Declared without static, so this is an inner class, yet its field is still a
         * compile-time constant and reads through the class name with no enclosing instance.
         */
        public class Signup {
            public static final String ERROR = "android:signup_error";
        }

        public static class Search {
            /**
             * Differs from Navigation.SEARCH, which is android:search_page, so the two names never
             * collide.
             */
            public static final String SEARCH = "android:search";
            public static final String SEARCH_FEATURED = "android:search_for_featured";
            /**
             * The only name in Search that carries the action: segment.
             */
            public static final String FILTER = "android:action:filter";
        }

        /**
         * Mixes one view name, action: names for keep, like, buy and store site, and plain names
         * for the keepers and likers taps.
         */
        public static class KeepDetail {
            public static final String VIEW = "android:keep_detail";
            public static final String KEEP = "android:action:keep";
            public static final String LIKE = "android:action:like";
            public static final String BUY = "android:action:buy";
            /**
             * Distinct from Navigation.STORE_SITE, which is android:view_on_store_site and has no
             * action: part.
             */
            public static final String STORE_SITE = "android:action:view_details_store_site";
            public static final String WHO_KEPT_CLICKED = "android:keepers_clicked";
            public static final String WHO_LIKED_CLICKED = "android:likers_clicked";
        }

        /**
         * One view name plus follow, unfollow, followers, following and username names, of which
         * three carry action:.
         */
        public static class User {
            public static final String VIEW = "android:user_detail";
            public static final String FOLLOW = "android:action:follow";
            public static final String UNFOLLOW = "android:action:unfollow";
            public static final String SHOW_FOLLOWERS_CLICKED = "android:show_followers";
            public static final String SHOW_FOLLOWING_CLICKED = "android:show_following";
            public static final String SELECT_USERNAME = "android:action:username_select";
        }

        /**
         * A single generic error name, separate from Signup.ERROR and KeepFromWild.ERROR.
         */
        public static class Error {
            public static final String ERROR = "android:error";
        }

        public static class Notifications {
            public static final String VIEW = "android:notifications";
        }

        /**
         * Differs from Navigation.BLOG_ITEM, which is android:read_item.
         */
        public static class Blog {
            public static final String VIEW_DETAIL = "android:read_detail";
        }

        /**
         * SKYWRITER uses the view: segment, while SELECTED uses action:.
         */
        public static class Skywriter {
            public static final String SKYWRITER = "android:view:skywriter";
            public static final String SELECTED = "android:action:skywriter_selected";
        }

        public static class Collection {
            public static final String VIEW = "android:collection_keeps";
            public static final String CLICK = "android:collection_keeps_clicked";
        }

        /**
         * Six names covering launch, keep tap, keep success, collection view, buy success and an
         * error; of these, only KEEP_CLICKED carries action: and only KEEP_COLLECTION carries
         * view:.
         */
        public static class KeepFromWild {
            public static final String ERROR = "android:keep_from_wild_error";
            public static final String LAUNCH = "android:launch_keep_from_wild";
            public static final String KEEP_CLICKED = "android:action:wild_keep";
            public static final String KEEP_SUCCESS = "android:wild_keep_success";
            public static final String KEEP_COLLECTION = "android:view:wild_keep_collection";
            public static final String BUY_SUCCESS = "android:wild_buy_success";
        }

        /**
         * Two outcome names, both with the like_toss_ stem after android:.
         */
        public static class LikeToss {
            public static final String LIKED = "android:like_toss_liked";
            public static final String TOSSED = "android:like_toss_tossed";
        }

        /**
         * Displayed, refreshed and shared names, all with the collage_ stem.
         */
        public static class Collage {
            public static final String COLLAGE_DISPLAYED = "android:collage_displayed";
            public static final String COLLAGE_REFRESHED = "android:collage_refreshed";
            public static final String COLLAGE_SHARED = "android:collage_shared";
        }
    }


}

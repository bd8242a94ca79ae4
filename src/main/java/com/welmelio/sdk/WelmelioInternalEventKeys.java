package com.welmelio.sdk;

/**
 * Event names the SDK records for itself, kept apart from app-defined events. Fields are protected
 * in a final class, so only code in com.welmelio.sdk can read them.
 */
public final class WelmelioInternalEventKeys {
    protected static final String USER_LOCATION = "k_user_location";                            // Location data updated
    protected static final String PUSH_ENABLED = "k_push_enabled";                              // User enabled push
    protected static final String PUSH_DISABLED = "k_push_disabled";                             // User disabled push
    protected static final String PUSH_CLICKED = "k_push_clicked";                               // User clicking in push notification
    protected static final String USER_ATTRIBUTES = "k_user_attributes";                         // User attributes set/updated
    protected static final String LOGIN = "k_user_login";
    protected static final String LOGOUT = "k_user_logout";
    /**
     * Unlike the other keys this one has no "k_" prefix, so a check for that prefix will not match
     * it.
     */
    protected static final String START = "Start";
    protected static final String APP_BACKGROUND = "k_app_bg";                                   // App put into background
    protected static final String REMOVE_USER_CREDENTIAL = "k_remove_credential";

    /**
     * Event name for a request sent to the server.
     */
    protected static final String SERVER_REQUEST = "k_server_request";
}

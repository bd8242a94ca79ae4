package com.calnozo.goldfinger;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.interfaces.LogoutListener;
import com.calnozo.goldfinger.utils.screen.ScreenUtils;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

/**
 * Holds what the whole app shares: the application context, the Google Analytics tracker and
 * the way to log out from anywhere. Everything is set in onCreate, before any activity runs.
 */
public class KeepApplication extends Application {
    private static final String GA_TRACKING_ID = "UA-00000000-1";

    private static KeepApplication sInstance;
    private static Tracker sGATracker;
    private static LogoutListener sLogoutListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else in onCreate, so getContext returns this application to every
        // caller that runs after this line; before onCreate it returns null.
        sInstance = this;
        ScreenUtils.setLastKnownScreenSize(getResources().getDisplayMetrics());
        FacebookSdk.sdkInitialize(this);
        // Null until onCreate has run, so getGATracker callers must not run earlier.
        sGATracker = GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID);
    }

    public static Context getContext() {
        return sInstance;
    }

    public static Tracker getGATracker() {
        return sGATracker;
    }

    /**
     * The live activity that shows the splash screen after a log-out; null when none is shown.
     */
    public static void setLogoutListener(LogoutListener listener) {
        sLogoutListener = listener;
    }

    /**
     * Forgets the saved login and the trackers' user, then lets the live activity go back to
     * the splash screen. userChose is false when the server refused the token: then the user is
     * told.
     */
    public static void logout(boolean userChose) {
        // The saved login and the trackers' user are cleared before the listener runs, so the
        // screen it shows finds nobody logged in.
        AuthHandler.getInstance().logout();
        KeepTracking.logout(userChose);
        if (sLogoutListener != null) {
            // The listener shows a notice only when the user did not choose to log out.
            sLogoutListener.logout(!userChose);
        }
    }
}

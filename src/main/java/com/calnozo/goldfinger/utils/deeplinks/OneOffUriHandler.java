package com.calnozo.goldfinger.utils.deeplinks;

import android.net.Uri;

import com.calnozo.goldfinger.interfaces.KeepUserActionListener;
import com.calnozo.goldfinger.interfaces.OnTrendingClickedListener;

/**
 * Handles fixed pages on the store host. Paths are compared with a trailing slash because
 * rebuildUri always adds one.
 */
public class OneOffUriHandler implements UriHandler {
    private OnTrendingClickedListener mTrendingClickedListener;
    private KeepUserActionListener mUserActionListener;

    public OneOffUriHandler(KeepUserActionListener listener) {
        mTrendingClickedListener = listener;
        mUserActionListener = listener;
    }

    @Override
    public boolean handleLink(Uri url) {
        // check for the site root
        if (url.getHost().equals("store.example") && url.getPath().equals("/")) {
            mTrendingClickedListener.showTrendingScreen();
            return true;
        }

        // check for the unsubscribe page
        if (url.getHost().equals("store.example") && url.getPath().equalsIgnoreCase("/unsubscribe_user/")) {
            // show unsubscribe
            // there's not a method to show the unsubscribe page directly, but we can achieve this effect by showing the user options
            mUserActionListener.showUserOptions(null);
            return true;
        }

        if (url.getHost().equals("store.example") && url.getPath().equalsIgnoreCase("/notifications/")) {
            // show notifications
            mUserActionListener.notificationsClicked();
            return true;
        }
        return false;
    }
}

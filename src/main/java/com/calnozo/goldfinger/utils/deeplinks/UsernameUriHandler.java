package com.calnozo.goldfinger.utils.deeplinks;

import android.net.Uri;

import com.calnozo.goldfinger.interfaces.OnProfileClickedListener;

import java.util.List;

public class UsernameUriHandler implements UriHandler {
    OnProfileClickedListener mProfileClickedListener;

    public UsernameUriHandler(OnProfileClickedListener listener) {
        mProfileClickedListener = listener;
    }

    @Override
    public boolean handleLink(Uri url) {
        List<String> passedPaths = url.getPathSegments();
        if ("keep".equals(url.getScheme()) && "u".equals(url.getHost()) && !passedPaths.isEmpty()) {
            // check for keep://u/username
            mProfileClickedListener.profileDeepLinked(passedPaths.get(0));
            return true;
        } else {
            // handle keep://shopping/u/username
            for (int i = 0; i < passedPaths.size() - 1; i++) {
                if ("u".equals(passedPaths.get(i))) {
                    // clicking on a username to go to a profile
                    mProfileClickedListener.profileDeepLinked(passedPaths.get(i + 1));
                    return true;
                }
            }
        }
        return false;
    }
}

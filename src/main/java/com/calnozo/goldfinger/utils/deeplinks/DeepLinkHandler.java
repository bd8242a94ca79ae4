/*
 * Routes an incoming deep link. It first normalizes the URI, then offers it to four handlers in a
 * fixed order until one claims it. If none does, it shows an error toast and, for schemes starting
 * with "http", asks for the link to be shown as a web page. The context must implement the
 * user-action, loading and trending-click listener interfaces, because it is the callback target
 * for every handler.
 */
package com.calnozo.goldfinger.utils.deeplinks;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.interfaces.KeepUserActionListener;
import com.calnozo.goldfinger.interfaces.LoadingListener;
import com.calnozo.goldfinger.interfaces.OnTrendingClickedListener;
import com.calnozo.goldfinger.utils.logging.KLog;

import java.util.ArrayList;
import java.util.List;

public class DeepLinkHandler {
    private static final String TAG = DeepLinkHandler.class.getCanonicalName();
    private Context mContext;
    private OnTrendingClickedListener mTrendingClickedListener;
    private KeepUserActionListener mUserActionListener;

    public <I extends Context & KeepUserActionListener & LoadingListener> DeepLinkHandler(I context) {
        mContext = context;
        // The type bounds do not include OnTrendingClickedListener, so this cast throws
        // ClassCastException unless the context also implements it.
        mTrendingClickedListener = ((OnTrendingClickedListener) context);
        mUserActionListener = context;
    }

    public void checkDataForDeepLink(@NonNull Uri deepLinkUri, boolean fromOnStart) {
        // When called from onStart, the trending screen is requested before any handler runs, so
        // it is requested even when no handler matches.
        if (fromOnStart) {
            mTrendingClickedListener.showTrendingScreen();
        }
        final Uri finalDeepLinkUri = rebuildUri(deepLinkUri);

        List<UriHandler> handlers = new ArrayList<>();
        handlers.add(new UsernameUriHandler(mUserActionListener));
        handlers.add(new StaticPathUriHandler(mUserActionListener));
        handlers.add(new OneOffUriHandler(mUserActionListener));
        handlers.add(new OutlandIdUriHandler(mUserActionListener));

        boolean haveHandledLink = false;
        // The first handler that returns true wins, and later handlers are skipped. Order
        // therefore decides who owns an ambiguous link; for example, a URI with both a "u" segment
        // and an Outland id goes to UsernameUriHandler.
        for (UriHandler handler : handlers) {
            if (!haveHandledLink) {
                KLog.v(TAG, "Trying to process deeplink with " + handler.getClass().getCanonicalName());
                haveHandledLink = handler.handleLink(finalDeepLinkUri);
            }
        }

        if (!haveHandledLink) {
            Toast.makeText(mContext, mContext.getString(R.string.deep_link_error), Toast.LENGTH_LONG).show();
            fallbackToWebView(finalDeepLinkUri);
        } else {
            KLog.v(TAG, "Found a deep link!");
        }
    }

    private void fallbackToWebView(Uri finalDeepLinkUri) {
        if (finalDeepLinkUri != null && finalDeepLinkUri.getScheme() != null && finalDeepLinkUri.getScheme().startsWith("http")) {
            // we were attempting to view a webpage
            if (finalDeepLinkUri.getHost().equals("store.example")) {
                mUserActionListener.onShowWebPageRequested(finalDeepLinkUri.toString());
            } else {
                mUserActionListener.onShowExternalWebpageRequested(finalDeepLinkUri.toString());
            }
        }
    }

    // rebuild the url, mapping 'ios' to 'static' and removing the 'ua' paths; the port, query and
    // fragment are kept
    private Uri rebuildUri(Uri url) {
        // The scheme must be non-null, since StringBuilder(null) throws NullPointerException.
        StringBuilder sb = new StringBuilder(url.getScheme());
        sb.append("://");
        String host = url.getHost();
        if (host != null && !"".equals(host)) {
            host = host.equals("ios") ? "static" : host;
            sb.append(host).append(url.getPort() != -1 ? ":" + url.getPort() : "").append("/");
        }

        List<String> pathSegments = url.getPathSegments();

        for (String path : pathSegments) {
            path = path.equals("ios") ? "static" : path;
            if (path.equals("ua")) {
                continue;
            }

            sb.append(path).append("/");
        }
        sb.append(url.getEncodedQuery() != null ? "?" + url.getEncodedQuery() : "");
        sb.append(url.getEncodedFragment() != null ? "#" + url.getEncodedFragment() : "");
        return Uri.parse(sb.toString());
    }
}

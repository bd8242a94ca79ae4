/*
 * Recognizes links that name a fixed app section, such as trending, feed or cart, and opens the
 * matching screen. isStaticType acts as a gate, getStaticLinkType picks the section name out of
 * the path, and handleLink switches on the result. StaticLinkTypeNone means the link is not
 * handled and false is returned.
 */
package com.calnozo.goldfinger.utils.deeplinks;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.calnozo.goldfinger.interfaces.KeepUserActionListener;
import com.calnozo.goldfinger.interfaces.OnTrendingClickedListener;
import com.calnozo.goldfinger.utils.logging.KLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaticPathUriHandler implements UriHandler {
    private static final String TAG = StaticPathUriHandler.class.getCanonicalName();
    private OnTrendingClickedListener mTrendingClickedListener;
    private KeepUserActionListener mUserActionListener;
    /**
     * Lower-case section names mapped to their link type. StaticLinkTypeNone is never stored, so a
     * missing key means an unknown name.
     */
    Map<String, UrlRouterStaticType> knownStaticNames;

    public StaticPathUriHandler(KeepUserActionListener listener) {
        mTrendingClickedListener = listener;
        mUserActionListener = listener;

        knownStaticNames = new HashMap<>(10);
        knownStaticNames.put("trending", UrlRouterStaticType.StaticLinkTypeTrending);
        knownStaticNames.put("discover", UrlRouterStaticType.StaticLinkTypeDiscover);
        knownStaticNames.put("feed", UrlRouterStaticType.StaticLinkTypeFeed);
        knownStaticNames.put("stylist", UrlRouterStaticType.StaticLinkTypeStylist);
        knownStaticNames.put("blog", UrlRouterStaticType.StaticLinkTypeBlog);
        knownStaticNames.put("web", UrlRouterStaticType.StaticLinkTypeWeb);
        knownStaticNames.put("search", UrlRouterStaticType.StaticLinkTypeSearch);
        knownStaticNames.put("cart", UrlRouterStaticType.StaticLinkTypeCart);
        knownStaticNames.put("me", UrlRouterStaticType.StaticLinkTypeMe);
        knownStaticNames.put("notifications", UrlRouterStaticType.StaticLinkTypeNotifications);
    }

    @Override
    public boolean handleLink(Uri url) {
        // check for the static api
        UrlRouterStaticType staticType = getStaticLinkType(url);

        // staticType is never null, because getStaticLinkType returns a constant on every path.
        switch (staticType) {
            // Several types share one screen: discover, trending, stylist, web and cart all
            // request the trending screen.
            case StaticLinkTypeDiscover:
                mTrendingClickedListener.showTrendingScreen();
                return true;
            case StaticLinkTypeTrending:
                mTrendingClickedListener.showTrendingScreen();
                return true;
            case StaticLinkTypeFeed:
                mUserActionListener.showFeedScreen();
                return true;
            case StaticLinkTypeStylist:
                //TODO: show stylist
                mUserActionListener.showTrendingScreen();
                return true;
            case StaticLinkTypeBlog:
                mUserActionListener.showReadList();
                return true;
            case StaticLinkTypeWeb:
                //TODO: show web screen, i.e., category?
                mUserActionListener.showTrendingScreen();
                return true;
            case StaticLinkTypeSearch:
                mUserActionListener.showSuggestedSearches();
                return true;
            case StaticLinkTypeCart:
                //TODO: show shopping cart
                KLog.v(TAG, "Found link: Cart");
                mUserActionListener.showTrendingScreen();
                return true;
            case StaticLinkTypeMe:
                mUserActionListener.showMeScreen();
                return true;
            case StaticLinkTypeNotifications:
                mUserActionListener.notificationsClicked();
                return true;
            case StaticLinkTypeNone:
                break;
        }
        return false;

    }

    private UrlRouterStaticType getStaticLinkType(@NonNull Uri url) {
        if (!isStaticType(url)) {
            return UrlRouterStaticType.StaticLinkTypeNone;
        }

        List<String> passedPaths = url.getPathSegments();
        // we need at least one path to check for a static mention
        if (passedPaths == null || passedPaths.size() < 1) {
            return UrlRouterStaticType.StaticLinkTypeNone;
        }
        // The section name is the segment after "static", or else after "ios". With neither
        // present, indexOf gives -1 + 1 = 0 and the first segment is used. Examples: /static/feed
        // gives index 1, "feed", Feed; /trending gives index 0, Trending; /shop/trending passes
        // isStaticType, but index 0 reads "shop" and yields None.
        int staticIndex = passedPaths.indexOf("static") + 1;
        if (staticIndex == 0) {
            staticIndex = passedPaths.indexOf("ios") + 1;
        }

        // A marker as the last segment, as in /static, leaves no name after it, so the result is
        // None.
        if (passedPaths.size() > staticIndex) {
            String method = passedPaths.get(staticIndex);
            UrlRouterStaticType attemptedType = knownStaticNames.get(method.toLowerCase());
            if (attemptedType != null && attemptedType != UrlRouterStaticType.StaticLinkTypeNone) {
                return attemptedType;
            }
        }
        return UrlRouterStaticType.StaticLinkTypeNone;
    }

    private boolean isStaticType(@NonNull Uri url) {
        // The host check ignores case, while the path checks for "static" and "ios" are
        // case-sensitive.
        String host = url.getHost();

        if (host != null) {
            if (host.equalsIgnoreCase("ios") || host.equalsIgnoreCase("static")) {
                return true;
            }
        }

        List<String> pathSegments = url.getPathSegments();
        if (pathSegments == null) {
            return false;
        } else if (pathSegments.contains("static") || pathSegments.contains("ios")) {
            return true;
        }

        // A known section name anywhere in the path also passes the gate, even though
        // getStaticLinkType reads only the segment after a marker or the first segment.
        if (pathSegments != null) {
            for (String path : pathSegments) {
                if (knownStaticNames.get(path.toLowerCase()) != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * StaticLinkTypeNone is the only constant without a map entry; it marks an unmatched link.
     */
    enum UrlRouterStaticType {
        StaticLinkTypeDiscover,
        StaticLinkTypeTrending,
        StaticLinkTypeFeed,
        StaticLinkTypeStylist,
        StaticLinkTypeBlog,
        StaticLinkTypeWeb,
        StaticLinkTypeSearch,
        StaticLinkTypeCart,
        StaticLinkTypeMe,
        StaticLinkTypeNotifications,
        StaticLinkTypeNone
    }
}

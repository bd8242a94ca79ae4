/*
 * Bundles six screen-opening listeners into one type without adding any methods.
 */
package com.calnozo.goldfinger.interfaces;

public interface TopLevelMenuListener extends OnTrendingClickedListener, OnFeedClickedListener, OnBlogClickedListener,
        SearchClickedListener, MeClickedListener, OnLikeTossClickedListener {
}

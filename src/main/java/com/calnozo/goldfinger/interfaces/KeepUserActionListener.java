/*
 * Gathers many listener interfaces into one type, so a single implementing object answers all of
 * them and can be passed wherever any one of those listeners is expected. It declares no methods
 * of its own, so an implementer must provide every method of every parent, including those that
 * reach it through TopLevelMenuListener.
 */
package com.calnozo.goldfinger.interfaces;

import com.calnozo.goldfinger.fragments.LoginFragment;
import com.calnozo.goldfinger.fragments.SignupFinalizeFragment;
import com.calnozo.goldfinger.fragments.SignupFragment;
import com.calnozo.goldfinger.fragments.SplashFragment;

/**
 * OnTrendingClickedListener arrives both directly and through TopLevelMenuListener, so
 * showTrendingScreen is inherited twice but needs only one implementation, and overloaded parents
 * such as OnCollectionClickedListener contribute both of their overloads.
 */
public interface KeepUserActionListener extends LoginFragment.LoginListener, OnKeepClickedListener, OnCollectionClickedListener,
        OnCollectionSelectedListener, OnProfileClickedListener, ReadItemClickedListener, SignupFragment.SignupListener,
        SignupFinalizeFragment.SignupFinalizeListener, OnBuyButtonClickedListener, OnSearchListener, SplashFragment.SplashListener,
        LogoutListener, OnNotificationsClickedListener, OnTrendingClickedListener, OnUserListClickedListener, LikeTossListener,
        ViewOnStoreSiteListener, UserOptionsClickedListener, KeepOptionSelectionListener, OnRekeepConfirmedListener,
        TopLevelMenuListener, OpenWebpageListener, CollageListener {
}

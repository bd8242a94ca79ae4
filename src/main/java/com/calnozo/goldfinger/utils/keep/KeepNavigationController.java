/*
 * Adjusts the action bar, the drawer toggle and the floating action button to match the fragment
 * currently shown. The FragmentManager overload finds that fragment and hands it to the main
 * overload. The main overload first hides or shows the bar and recolours it, then hides the
 * floating button. It then sets either an up arrow or the drawer indicator, letting KeepFragment
 * instances configure themselves, and finally syncs the toggle. All toggle steps are skipped when
 * no toggle is given.
 */
package com.calnozo.goldfinger.utils.keep;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.fragments.ForgotPasswordFragment;
import com.calnozo.goldfinger.fragments.KeepDetailFragment;
import com.calnozo.goldfinger.fragments.KeepWebViewFragment;
import com.calnozo.goldfinger.fragments.LikeTossFragment;
import com.calnozo.goldfinger.fragments.LoginFragment;
import com.calnozo.goldfinger.fragments.OfflineFragment;
import com.calnozo.goldfinger.fragments.ReadFragment;
import com.calnozo.goldfinger.fragments.SignupFinalizeFragment;
import com.calnozo.goldfinger.fragments.SignupFragment;
import com.calnozo.goldfinger.fragments.SkywriterFragment;
import com.calnozo.goldfinger.fragments.SplashFragment;
import com.calnozo.goldfinger.interfaces.FloatingActionButtonListener;
import com.calnozo.goldfinger.interfaces.KeepFragment;

/**
 * During transitions between fragments, we should show or hide the action bar depending on which fragment
 * we navigate to, and hide the floating action button. This class centralizes that logic.
 */
public class KeepNavigationController {

    /**
     * Used for colour resources and, when it implements FloatingActionButtonListener, to reach the
     * floating button.
     */
    private Context mContext;

    public KeepNavigationController(Context context) {
        mContext = context;
    }

    public void updateNavBarDisplayState (Fragment currentFragment, ActionBar actionBar,
                                          ActionBarDrawerToggle drawerToggle) {

        if (actionBar != null) {
            if (currentFragment instanceof SplashFragment ||
                    currentFragment instanceof OfflineFragment ||
                    currentFragment instanceof SkywriterFragment) {
                actionBar.hide();

            } else {
                actionBar.show();
            }
        }

        // Only these four fragment types get the action bar background colour; other fragments
        // keep whatever background was last set. KeepWebViewFragment also appears in the up-arrow
        // list below.
        if (currentFragment instanceof KeepDetailFragment || currentFragment instanceof KeepWebViewFragment ||
                currentFragment instanceof ReadFragment || currentFragment instanceof LikeTossFragment) {
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(
                        new ColorDrawable(mContext
                                .getResources()
                                .getColor(R.color.action_bar_background)));
            }
        }

        updateFloatingActionButtonDisplayState(currentFragment);

        // Returning here still leaves the action bar and the floating button updated.
        if (drawerToggle == null) {
            return;
        }

        // A null fragment or manager is treated like a non-empty back stack. With a null fragment
        // none of the type checks match, so it falls to the last branch and gets an up arrow when
        // the bar exists.
        if (currentFragment == null || currentFragment.getFragmentManager() == null ||
                currentFragment.getFragmentManager().getBackStackEntryCount() >= 1) {

            // These screens get an up arrow instead of the drawer icon; if the action bar is null,
            // nothing is changed for them.
            if (currentFragment instanceof  LoginFragment ||
                    currentFragment instanceof SignupFragment ||
                    currentFragment instanceof SignupFinalizeFragment ||
                    currentFragment instanceof ForgotPasswordFragment ||
                    currentFragment instanceof KeepWebViewFragment) {
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    drawerToggle.setDrawerIndicatorEnabled(false);
                }
            } else if (currentFragment != null && currentFragment instanceof KeepFragment) {
                ((KeepFragment) currentFragment).updateNavBarDisplay(drawerToggle, actionBar);
            } else if (actionBar != null){
                drawerToggle.setDrawerIndicatorEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }

        } else {
            // At the root of the back stack the drawer indicator is forced on after the fragment's
            // own update, so a KeepFragment cannot turn it off here.
            if (currentFragment instanceof KeepFragment) {
                ((KeepFragment) currentFragment).updateNavBarDisplay(drawerToggle, actionBar);
            }

            drawerToggle.setDrawerIndicatorEnabled(true);
        }

        // Runs on every path that has a toggle, so the indicator reflects the changes made above.
        drawerToggle.syncState();
    }

    public void updateNavBarDisplayState (FragmentManager fragmentManager, ActionBar actionBar,
                                          ActionBarDrawerToggle drawerToggle) {
        // A fragment in the sub-container takes precedence over the one in the main container.
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.subfragment_container);
        if (currentFragment == null) {
            currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
        }
        updateNavBarDisplayState(currentFragment, actionBar, drawerToggle);
    }

    /**
     * Hides the button for every fragment, whatever its type.
     */
    private void updateFloatingActionButtonDisplayState (Fragment currentFragment) {
        if (mContext instanceof FloatingActionButtonListener) {
            ((FloatingActionButtonListener) mContext).getFloatingActionButton().hideFloatingActionButton();
        }
    }
}

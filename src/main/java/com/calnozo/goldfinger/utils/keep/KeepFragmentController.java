/*
 * Routes the app's navigation by swapping fragments in the host activity's main container and a
 * sub-container. Most show methods build a fragment and pass it to placeFragment, which does
 * nothing once the host has saved its state. When the user is logged out or offline it shows the
 * splash or offline screen instead and saves the request in mPendingFragment. When a top-level
 * screen is requested it clears the back stack first. The firstFragmentPlaced flag decides whether
 * a placement becomes the root or is pushed onto the back stack, and onLoginSuccess later clears
 * the auth screens and places the pending fragment or Trending. The host must keep
 * hasSavedInstanceState current through setHasSavedInstanceState for the guards to work.
 */
package com.calnozo.goldfinger.utils.keep;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.Toast;

import com.calnozo.goldfinger.KeepFromWildActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.UserListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.datasources.FollowersDataSource;
import com.calnozo.goldfinger.api.datasources.FollowingDataSource;
import com.calnozo.goldfinger.api.datasources.KeepersDataSource;
import com.calnozo.goldfinger.api.datasources.LikersDataSource;
import com.calnozo.goldfinger.api.datasources.UserSearchDataSource;
import com.calnozo.goldfinger.api.models.ImageBundle;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.KeepCollection;
import com.calnozo.goldfinger.api.models.LabValues;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.models.ReadItem;
import com.calnozo.goldfinger.api.responses.ProfileResponse;
import com.calnozo.goldfinger.api.responses.SignupResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.fragments.CollageFragment;
import com.calnozo.goldfinger.fragments.CollectionDetailFragment;
import com.calnozo.goldfinger.fragments.CollectionSelectFragment;
import com.calnozo.goldfinger.fragments.EditableCollectionDetailFragment;
import com.calnozo.goldfinger.fragments.ErrorFragment;
import com.calnozo.goldfinger.fragments.FeedFragment;
import com.calnozo.goldfinger.fragments.ForgotPasswordFragment;
import com.calnozo.goldfinger.fragments.KeepDetailFragment;
import com.calnozo.goldfinger.fragments.KeepFromWildFragment;
import com.calnozo.goldfinger.fragments.KeepFromWildLoginFragment;
import com.calnozo.goldfinger.fragments.LikeTossFragment;
import com.calnozo.goldfinger.fragments.LoginFragment;
import com.calnozo.goldfinger.fragments.NewCollectionDialogFragment;
import com.calnozo.goldfinger.fragments.NotificationsFragment;
import com.calnozo.goldfinger.fragments.OfflineFragment;
import com.calnozo.goldfinger.fragments.ProfileFragment;
import com.calnozo.goldfinger.fragments.ReadFragment;
import com.calnozo.goldfinger.fragments.ReadListFragment;
import com.calnozo.goldfinger.fragments.RekeepConfirmedFragment;
import com.calnozo.goldfinger.fragments.SearchResultsFragment;
import com.calnozo.goldfinger.fragments.SignupFinalizeFragment;
import com.calnozo.goldfinger.fragments.SignupFragment;
import com.calnozo.goldfinger.fragments.SkywriterFragment;
import com.calnozo.goldfinger.fragments.SplashFragment;
import com.calnozo.goldfinger.fragments.SuggestedSearchFragment;
import com.calnozo.goldfinger.fragments.TrendingFragment;
import com.calnozo.goldfinger.fragments.UserListFragment;
import com.calnozo.goldfinger.fragments.UserSearchFragment;
import com.calnozo.goldfinger.fragments.UserSettingsFragment;
import com.calnozo.goldfinger.fragments.ViewOnStoreSiteFragment;
import com.calnozo.goldfinger.interfaces.KeepFragment;
import com.calnozo.goldfinger.interfaces.OnCollectionSelectedListener;
import com.calnozo.goldfinger.utils.image.FastBlur;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.network.NetworkUtils;
import com.calnozo.goldfinger.utils.outland.OutlandErrorHandler;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;
import com.squareup.picasso.Picasso;

import java.util.Collection;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class KeepFragmentController {
	private static final String TAG = "KeepFragmentController";
	
	private FragmentManager mFragmentManager;
	/**
	 * Fragment that was requested while logged out or offline. onLoginSuccess places it, and
	 * showOfflineMessage puts it in an empty container; each then sets this back to null.
	 */
	Fragment mPendingFragment;
	/**
	 * Login fragment added by attemptLoginImmediate without a container; it is kept so
	 * onLoginSuccess can remove it.
	 */
	private LoginFragment mLoginFragment;
	/**
	 * While false, the next placeFragment replaces the container without a back stack entry and
	 * then sets this true, so that fragment becomes the root. Top-level navigation, logout and
	 * onLoginSuccess reset it.
	 */
	boolean firstFragmentPlaced = false;
	/**
	 * While true, placeFragment and the guarded direct transactions return without committing,
	 * because a commit after the activity saved its state throws IllegalStateException.
	 */
	boolean hasSavedInstanceState = false;

	private Activity mContext;
	
	/**
	 * Keeps the fragment manager used for every transaction and the activity used for network
	 * checks, toasts, adapters and Picasso.
	 */
	public <I extends Activity> KeepFragmentController(I c, FragmentManager fm, ActionBar a) {
		mFragmentManager = fm;
		mContext = c;
	}
	
	/**
	 * The first two animations run when f enters and the old fragment leaves; the last two run
	 * when the entry is popped. All four apply only once a root exists.
	 */
	public void placeFragment(Fragment f, int container, int animInFirstLevel, int animOutFirstLevel, int animInSecondLevel, int animOutSecondLevel) {
		KLog.v(TAG, "placeFragment("+f.toString()+", "+container+", "+animInFirstLevel+", "+animOutFirstLevel+", "+animInSecondLevel+", "+animOutSecondLevel+")");
		// This check runs before the login and offline checks, so nothing is saved as pending
		// while state is saved.
		if (hasSavedInstanceState) {
			KLog.v(TAG, "Saved instance state exists; not pushing fragment.");
			return;
		}
		
		// Check if logged in first. If not, show the splash screen and save the pending fragment.
		if (!AuthHandler.getInstance().isLoggedIn()) {
			mPendingFragment = f;
			showSplashScreen();
			KLog.v(TAG, "Not logged in. Saving fragment and showing splash screen.");
			return;
		}
		
		// If offline, save this fragment, and show offline message instead.
		if (!NetworkUtils.isOnline(mContext)) {
			// The login check comes first, so a user who is both logged out and offline sees the
			// splash screen, not the offline screen.
			mPendingFragment = f;
			// The view of the fragment now in the container is passed on so it can be blurred
			// behind the offline screen.
			Fragment current = mFragmentManager.findFragmentById(container);
			showOfflineMessage(current != null ? current.getView() : null);
			KLog.v(TAG, "Offline. Saved fragment and pushing Offline screen");
			return;
		}
		
		// If we've navigated to the top-level content of the app (Trending, 
		// Collection, or Feed), clear the backstack.
		if (f instanceof KeepFragment) {
			if (((KeepFragment)f).isTopLevelItem()) {
				KLog.v(TAG, "Popping all backstack.");
				// popBackStackImmediate returns false once nothing is left to pop, which ends the
				// loop with the stack fully cleared.
				while (mFragmentManager.popBackStackImmediate()) {
					;
				}
				firstFragmentPlaced = false;
				
				// This is a HACK! TODO solution.
				if (!(f instanceof TrendingFragment)) {
					// Trending is placed through a nested placeFragment call while
					// firstFragmentPlaced is false, so it becomes the root and sets the flag true.
					// For example, showFeedScreen clears the stack, places Trending as root, and
					// then pushes Feed on the back stack, so Back returns to Trending.
					showTrendingScreen();
				}
			}
		}
		
		try {
			KLog.v(TAG, "Beginning transaction");
			if (firstFragmentPlaced) {
				KLog.v(TAG, "First fragment has been placed. Add animations and add to backstack.");
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				
				//Correct order is: FragIn, FragOut, PopFragIn, PopFragOut
				ft.setCustomAnimations(animInFirstLevel,animOutFirstLevel,animInSecondLevel,animOutSecondLevel);
				// commitAllowingStateLoss is used so that a commit racing with state saving does
				// not throw.
				ft.replace(container, f).addToBackStack(null).commitAllowingStateLoss();
			}
			else {
				KLog.v(TAG, "First fragment has NOT been placed. Start from scratch and don't add to backstack.");
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				
				//Correct order is: FragIn, FragOut, PopFragIn, PopFragOut
				ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left);
				ft.replace(container, f).commitAllowingStateLoss();
				
				firstFragmentPlaced = true;
			}
		} catch (IllegalStateException ise) {
			// Handle 'attempt to commit after activity was saved' error.
			KLog.v(TAG, "Error placing fragment");
			// Failures are handed to the shared error handler rather than thrown to the caller.
			OutlandErrorHandler eh = new OutlandErrorHandler();
			eh.onGenericError(ise);
		} 
			
	}
	
	/**
	 * Returns whatever occupies the main container, or null if no manager is set or the container
	 * is empty.
	 */
	private Fragment getCurrentFragment() {
		if (mFragmentManager != null) {
			return mFragmentManager.findFragmentById(R.id.fragment_container);
		}
		else {
			return null;
		}
	}
	
	/**
	 * The back stack is emptied first, so the Trending placement that follows starts from a clean
	 * stack and uses no animations.
	 */
	public void refreshCurrentFragment() {
		// Clear the backstack and start over from Trending.
		 while (mFragmentManager.getBackStackEntryCount() > 0) {
			 mFragmentManager.popBackStackImmediate();
		}
		placeFragment( new TrendingFragment(), R.id.fragment_container,0,0,0,0);
	}
	
	public void showSuggestedSearches() {
		SuggestedSearchFragment ssf = new SuggestedSearchFragment();
		placeFragment(ssf, R.id.fragment_container, 0, 0, 0, 0);
	}
	
	public void showSplashScreen() {
		if (hasSavedInstanceState()) return;
		
		SplashFragment splash = new SplashFragment();
		try {
			// The "splashFragment" tag lets onLoginSuccess find and remove the splash. It is not
			// on the back stack, so clearing the stack does not remove it.
			mFragmentManager.beginTransaction()
				.replace(R.id.fragment_container, splash, "splashFragment")
				.commit();
		} catch (IllegalStateException ise) {
			// Handle 'attempt to commit after activity was saved' error.
			OutlandErrorHandler eh = new OutlandErrorHandler();
			eh.onGenericError(ise);
		}
	}
	
	public void showMeScreen() {
		placeFragment(new ProfileFragment(), R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	public void showFeedScreen() {
		placeFragment(new FeedFragment(), R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	public void onForgotPassword() {
		if (hasSavedInstanceState()) return;
		
		// This bypasses placeFragment, so the page opens even when logged out, and its named back
		// stack entry lets Back return to the previous screen.
		Fragment fp = ForgotPasswordFragment.newInstance("https://storefront.example/auth/forgot-password/");
		mFragmentManager.beginTransaction()
			.replace(R.id.fragment_container,fp)
			.addToBackStack("forgotPassword").commit();
	}
	
	public void onShowWebPageRequested(String url) {
		if (hasSavedInstanceState()) return;
		
		// The same web page fragment shows any given URL, with its own named back stack entry.
		Fragment fp = ForgotPasswordFragment.newInstance(url);
		mFragmentManager.beginTransaction()
			.replace(R.id.fragment_container,fp)
			.addToBackStack("externalWebPage").commit();
	}
	
	public void showTrendingScreen() {
		placeFragment( new TrendingFragment(), R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	public void keepClicked(String keepId, double latitude, double longitude) {
		KeepDetailFragment kdf = KeepDetailFragment.newInstance(keepId, latitude, longitude);
		placeFragment(kdf, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	// Sometimes we'd like to have a fancy entry animation for the item that was clicked.
	public void keepClicked(String keepId, Bitmap initialBitmap, String catchPhrase, Rect initialBounds) {
		KeepDetailFragment kdf = KeepDetailFragment.newInstance(keepId, initialBitmap, catchPhrase, initialBounds);
		// No enter or exit animation is passed, only the pop animations.
		placeFragment(kdf, R.id.fragment_container, 0, 0, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	// Only the user id is known here, so the profile is fetched before the fragment is shown.
	public void profileClicked(String userId) {
		// On success with a profile, this switches to the Profile overload. A null profile does
		// nothing, and a failure shows the error screen through placeFragment, so it is still
		// subject to the login and offline checks.
		Callback profileFetchCb = new retrofit.Callback<ProfileResponse>() {
			
			@Override
			public void success(ProfileResponse response, Response rawResponse) {
				if (response.profile != null) {
					profileClicked(response.profile);
				}
			}
			
			@Override
			public void failure(RetrofitError error) {
				KLog.v(TAG, "Failure: "+error);
				onGenericError();
			}
		};
		
		// Fetch the profile
		OutlandApi api = OutlandApi.getInstance();		
		// The fetch is asynchronous, so this method returns before any fragment is placed.
		api.fetchProfileById(userId, profileFetchCb);
	}
	
	public void profileClicked(Profile p) {
		Fragment profileFragment = ProfileFragment.newInstance(p);
		placeFragment(profileFragment, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	// If a profile has been deep-linked, we need to fetch it before we show the fragment.
	public void profileDeepLinked(String userId) {
		profileClicked(userId);
	}
	
	public void readItemClicked(ReadItem item) {
		Fragment readFragment = ReadFragment.newInstance(item);
		placeFragment(readFragment, R.id.fragment_container, 0, 0, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	public void readItemClicked(ReadItem item, Bitmap initialBitmap, Rect initialRect) {
		readItemClicked(item);
	}
	
	// -------------------------------------------------------------------------------------
	// AUTHENTICATION FLOW
	// -------------------------------------------------------------------------------------
	
	
	public void onSignupSuccess(SignupResponse response, String username, String password) {
		// When the created flag is false, nothing happens here.
		if (response.signupResults.created) {
			// show signup finalize fragment
			showSignupFinalizeScreen(username, password);
		}
	}
	
	public void onUserExists(SignupResponse response, String password, String username) {
		// try logging in immediately
		attemptLoginImmediate(username, password);
	}
	
	public void onSignupFailure() {
	}
	
	public void attemptLoginImmediate(String u, String p) {
		if (hasSavedInstanceState()) return;
		// The login fragment is added with only a tag and no container, so it does not replace
		// what is on screen.
		mLoginFragment = LoginFragment.newInstance(u, p);
		try {
			mFragmentManager.beginTransaction()
				.add(mLoginFragment, "loginFragment").commitAllowingStateLoss();
		} catch (IllegalStateException ise) {
			try {
				// If the commit fails, the user sees a toast, the stack is reset to the splash
				// screen, and the error screen is requested. Any exception during this recovery is
				// swallowed.
				Toast.makeText(mContext, "Oops! Something went wrong. Please try again!", Toast.LENGTH_LONG).show();
				logout();
				onGenericError();
			} catch (Exception e) {
				
			}
		}
	}	
	
	public void onGenericError() {
		placeFragment(new ErrorFragment(), R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	public void onLoginFailure() {
	}
	
	private void showSignupFinalizeScreen(String u, String p) {
		if (hasSavedInstanceState()) return;
		Fragment f = SignupFinalizeFragment.newInstance(u, p);
		// popBackStack is asynchronous, so the pop is only queued before the replace is committed.
		// The "signupFinalizeFragment" tag lets onLoginSuccess remove the screen later.
		mFragmentManager.popBackStack();
		mFragmentManager.beginTransaction().replace(R.id.fragment_container, f, "signupFinalizeFragment").commit();
		
	}
	
	public void onSignupFinalizeSuccess(SignupResponse response, String username, String password) {
		attemptLoginImmediate(username, password);
	}
	
	public void onSignupFinalizeFailure() {
		
	}
	
	
	// -------------------------------------------------------------------------------------
	// END AUTHENTICATION FLOW
	// -------------------------------------------------------------------------------------
	
	
	
	public void viewOnStoreSite(Keep k) {
		// This requires the keep to have a non-null product.
		viewOnStoreSite(k.product.targetUrl);
	}

	public void viewOnStoreSite(String s) {
		Fragment f = ViewOnStoreSiteFragment.newInstance(s);
		placeFragment(f, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}

	public void collectionClicked(final KeepCollection kc) {
		// just to be sure...
		if (null == kc) { return; }
		
		// The user's own collections open in the editable detail screen; all others open
		// read-only.
		final boolean isEditable = kc.isMyCollection();
		collectionClicked(kc.collectionId, isEditable);
	}
	
	public void collectionClicked(String collectionId, boolean isEditable) {		
		Fragment detailFragment = isEditable 
			? EditableCollectionDetailFragment.newInstance(collectionId)
			: CollectionDetailFragment.newInstance(collectionId) ;
	
		placeFragment(detailFragment, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	public void search(String query) {
		SearchResultsFragment f = SearchResultsFragment.newInstance(query);
		// If user search is showing, it is popped so the results take its place instead of
		// stacking on it. For example, Trending, then UserSearch, then search("x") leaves Trending
		// and SearchResults, so Back goes to Trending.
		if (getCurrentFragment() instanceof UserSearchFragment) {
			KLog.v(TAG, "match");
			mFragmentManager.popBackStackImmediate();
		}
		placeFragment(f, R.id.fragment_container, R.animator.slide_in_left, 0, 0, R.animator.slide_out_right);
	}
	
	public void searchUsers(String query) {
		// The fragment needs an adapter and a data source set before it is placed. The pop below
		// mirrors search, so switching between product and user search keeps one entry on the
		// stack.
		UserListFragment f = UserSearchFragment.newInstance(query);
		UserListAdapter u = new UserListAdapter(mContext);
		f.setUserListAdapter(u);
		f.setDataSource(new UserSearchDataSource(query));
		if (getCurrentFragment() instanceof SearchResultsFragment) {
			KLog.v(TAG, "match");
			mFragmentManager.popBackStackImmediate();
		}
		placeFragment(f, R.id.fragment_container, R.animator.slide_in_right, 0, 0, R.animator.slide_out_left);
	}
	
	public void notificationsClicked() {
		NotificationsFragment f = NotificationsFragment.newInstance();
		placeFragment(f, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	public void onCollectionSelectConfirmed(KeepCollection c, OnCollectionSelectedListener lt) {
		// A null collection means the user chose to create a new one. The dialog opens over the
		// selector, which stays in place.
		if (c == null) { 
			// show "create collection"
			FragmentManager fm = mFragmentManager;
			NewCollectionDialogFragment editNameDialog = new NewCollectionDialogFragment();
			editNameDialog.show(fm, "fragment_edit_name");
			return; 
		}
		// The selector is popped before the listener is told, so the listener runs with the
		// previous screen restored.
		mFragmentManager.popBackStackImmediate();
		if (null != lt) {
			lt.onCollectionSelectConfirmed(c);
		}
	}
	
	public void showRekeepConfirmation() {
		Fragment f = null;
		View v = null;
		// The view of the fragment in the main container, if there is one, is blurred to form the
		// confirmation's background.
		Fragment current = mFragmentManager.findFragmentById(R.id.fragment_container);
		if ( null != current) {
			View cv = current.getView();
			if (cv != null) {
				v = cv;
			}
		}
		
		f = RekeepConfirmedFragment.newInstance(FastBlur.createBlurredBitmap(v));
		// The confirmation goes into the sub-container, so it sits over the main screen and fades
		// in and out.
		placeFragment(f, R.id.subfragment_container, R.animator.fade_in, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out);
	}
	
	public void onCollectionSelectCancelled(OnCollectionSelectedListener lt) {
		// The selector is removed before the listener is notified, the same order as a confirmed
		// selection.
		mFragmentManager.popBackStackImmediate();
		if (null != lt) {
			lt.onCollectionSelectCancelled();
		}
	}
	
	public void onCollectionSelectorRequested(OnCollectionSelectedListener parent, String actionButtonTitle, boolean showHeader) {
		CollectionSelectFragment f = CollectionSelectFragment.newInstance(actionButtonTitle);
		f.showHeader(showHeader);
		// In KeepFromWildActivity the selector fills the main container; elsewhere it overlays the
		// current screen in the sub-container.
		if (parent instanceof KeepFromWildActivity) {
			placeFragment(f, R.id.fragment_container, R.animator.slide_up, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_down);
		}
		else {
			placeFragment(f, R.id.subfragment_container, R.animator.slide_up, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_down);
		}
	}
	
	public void showLogin() {
		Fragment f = new LoginFragment();
		// This bypasses placeFragment, so it shows even though the user is logged out. It is on
		// the back stack, so Back returns to the splash screen beneath it.
		mFragmentManager.beginTransaction()
			.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right)
				.replace(R.id.fragment_container, f, "loginFragment")
				.addToBackStack("loginFragment").commitAllowingStateLoss();
	}
	
	public void logout() {
		if (hasSavedInstanceState()) return;
		// The stack is cleared and firstFragmentPlaced is reset, so the first screen after the
		// next login becomes the root again.
		while (mFragmentManager.getBackStackEntryCount() > 0) {
			 mFragmentManager.popBackStackImmediate();
		}
		setFirstFragmentPlaced(false);
		showSplashScreen();
	}
	
	public void showOfflineMessage(View underlyingView) {
		// When the container is empty, the pending fragment is put in first on its own back stack
		// entry, so Back from the offline screen reveals it. Because commit is asynchronous, its
		// view does not exist yet, and the passed view is what gets blurred.
		if ((mFragmentManager.findFragmentById(R.id.fragment_container) == null)
				&& (mPendingFragment != null) ){
			// nothing in the container yet. put the pending fragment into view
			// and then save *that* to backstack
			mFragmentManager.beginTransaction().replace(R.id.fragment_container, mPendingFragment).addToBackStack("Offline").commit();
			mPendingFragment = null;
		}
		else if (mFragmentManager.findFragmentById(R.id.fragment_container) != null) {
			// When a fragment is showing, its own view replaces the argument as the source of the
			// blur.
			Fragment current = mFragmentManager.findFragmentById(R.id.fragment_container);
			if (current != null) {
				if (current.getView()!= null) {
					underlyingView = current.getView();
				}
			}
		}
		
		Bitmap blurredBmp = FastBlur.createBlurredBitmap(underlyingView);
		// The offline screen goes on the back stack under the name "Offline", so Back leaves it.
		mFragmentManager.beginTransaction().replace(R.id.fragment_container, OfflineFragment.newInstance(blurredBmp), "Offline").addToBackStack("Offline").commit();
	}
	
	public void showQuickLikeScreen() {
		LikeTossFragment f = new LikeTossFragment();
		placeFragment(f, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	public void showFollowers(String u) {
		// The follower, following, liker and keeper lists all use the same UserListFragment. Only
		// the data source differs, keyed by a user id or a keep id, and each gets a fresh adapter
		// bound to the activity.
		UserListFragment f = new UserListFragment();
		UserListAdapter adapter = new UserListAdapter(mContext);
		f.setUserListAdapter(adapter);
		f.setDataSource(new FollowersDataSource(u));
		placeFragment(f, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	public void showFollowing(String u) {
		UserListFragment f = new UserListFragment();
		UserListAdapter adapter = new UserListAdapter(mContext);
		f.setUserListAdapter(adapter);
		f.setDataSource(new FollowingDataSource(u));
		placeFragment(f, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	public void showPeopleWhoLiked(String keepId) {
		UserListFragment f = new UserListFragment();
		UserListAdapter adapter = new UserListAdapter(mContext);
		f.setUserListAdapter(adapter);
		LikersDataSource lds = new LikersDataSource(keepId);
		f.setDataSource(lds);
		placeFragment(f, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	public void showPeopleWhoKept(String keepId) {
		UserListFragment f = new UserListFragment();
		UserListAdapter adapter = new UserListAdapter(mContext);
		f.setUserListAdapter(adapter);
		KeepersDataSource kds = new KeepersDataSource(keepId);
		f.setDataSource(kds);
		placeFragment(f, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	public void showSignup() {
		Fragment f = new SignupFragment();
		// Signup bypasses placeFragment and is pushed onto the back stack without a name, so Back
		// returns to the screen beneath it.
		mFragmentManager.beginTransaction().setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right).replace(R.id.fragment_container, f).addToBackStack(null).commitAllowingStateLoss();
	}
	
	public void showReadList() {
		Fragment f = new ReadListFragment();
		placeFragment(f, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}

	public void onLoginSuccess() {
		if (hasSavedInstanceState()) return;
		
		// remove all unnecessary fragments (e.g., loginFragment, splashFragment, signupFragment)
		while (mFragmentManager.getBackStackEntryCount() > 0) {
			 mFragmentManager.popBackStackImmediate();
		}
		Fragment finalizeFragment = mFragmentManager.findFragmentByTag("signupFinalizeFragment");
		Fragment signupFragment = mFragmentManager.findFragmentByTag("signupFragment");
		mFragmentManager.findFragmentByTag("loginFragment");
		Fragment splashFragment = mFragmentManager.findFragmentByTag("splashFragment");
		
		if (null != finalizeFragment) {
			if (finalizeFragment.isAdded()) {
				// isAdded is checked so that a fragment that is already detached is not removed
				// again.
				mFragmentManager.beginTransaction().remove(finalizeFragment).commit();
			}
		}
		
		if (null != signupFragment) {
			if (signupFragment.isAdded()) {
				mFragmentManager.beginTransaction().remove(signupFragment).commit();
			}
		}
		
		
		if (null != splashFragment) {
			if (splashFragment.isAdded()) {
				mFragmentManager.beginTransaction().remove(splashFragment).commit();
			}
		}
		
		if (null != mLoginFragment) {
			if (mLoginFragment.isAdded()) {
				mFragmentManager.beginTransaction().remove(mLoginFragment).commit();
			}
		}
		
		// The first screen after login becomes the new root. A pending fragment saved before login
		// takes priority over Trending, and it is cleared from mPendingFragment as it is placed.
		setFirstFragmentPlaced(false);
		// place previous fragment
		Fragment pf = getPendingFragment();
		setPendingFragment(null);
		
		// if pf is empty, show Trending
		if (null != pf) {
			// Because firstFragmentPlaced was just reset, the pending fragment becomes the root,
			// unless it is a top-level non-Trending screen, in which case Trending is placed
			// beneath it.
			placeFragment(pf, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
		}
		else {
			// go to trending
			showTrendingScreen();
		}
	}
	
	public Fragment getPendingFragment() {
		return mPendingFragment;
	}

	public void setPendingFragment(Fragment mPendingFragment) {
		this.mPendingFragment = mPendingFragment;
	}

	public boolean isFirstFragmentPlaced() {
		return firstFragmentPlaced;
	}

	public void setFirstFragmentPlaced(boolean firstFragmentPlaced) {
		this.firstFragmentPlaced = firstFragmentPlaced;
	}

	/**
	 * This is checked by the guarded methods that commit directly instead of going through
	 * placeFragment.
	 */
	public boolean hasSavedInstanceState() {
		return hasSavedInstanceState;
	}

	public void setHasSavedInstanceState(boolean hasSavedInstanceState) {
		this.hasSavedInstanceState = hasSavedInstanceState;
	}

	public void showUserOptions(Profile profile) {
		placeFragment(new UserSettingsFragment(), R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}

	public void checkAndDisplayMessages() {
		// This runs only when a message is queued and the user is logged in. Within that branch
		// the queue is cleared at the end in every case, including messages that are not shown.
		if ((KeepLabs.hasQueuedMessage()) && (AuthHandler.getInstance().isLoggedIn())) {
			LabValues.KeepMessage kMsg = KeepLabs.fetchQueuedMessage(false);
			if (null != kMsg) {
				if (kMsg.type.equalsIgnoreCase("sky_writer")) {
					// Only "sky_writer" messages with a non-empty image URL are shown.
					if ((null != kMsg.imageUrl) && (kMsg.imageUrl.length() > 0)) {
						KeepTracking.skywriterShown(kMsg);
						// Picasso fetch downloads the image into its cache ahead of the fragment
						// that displays it.
						Picasso.with(mContext).load(kMsg.imageUrl).fetch();
						
						Fragment f = SkywriterFragment.newInstance(kMsg.name, kMsg.imageUrl, kMsg.linkUrl);
						
						FragmentTransaction ft = mFragmentManager.beginTransaction();
						
						// Animate bottom down, top up
						ft.setCustomAnimations(R.animator.skywriter_slide_up, 0, 0, R.animator.skywriter_slide_down);
						
						try {
							// The fragment is added over the current screen rather than replacing
							// it, and the back stack entry lets Back dismiss it and reveal the
							// screen underneath.
							ft.add(R.id.fragment_container, f).addToBackStack(null).commitAllowingStateLoss();
						} catch (IllegalStateException ise) {
							ise.printStackTrace();
						}
					}
				}
			}
			KeepLabs.clearQueuedMessage();
		}
	}

	public void displayCollage(Bitmap blurredBmp, String keepId, Collection<ImageBundle> imageBundles) {
		// The collage overlays the current screen the same way as the sky writer message, with
		// Back dismissing it.
		Fragment f = CollageFragment.newInstance(keepId, blurredBmp, imageBundles);
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		
		// Animate bottom down, top up
		ft.setCustomAnimations(R.animator.skywriter_slide_up, 0, 0, R.animator.skywriter_slide_down);
		
		try {
			ft.add(R.id.fragment_container, f).addToBackStack(null).commitAllowingStateLoss();
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
		
	}

	public void showKeepFromWild(String initialUrl, String userId) {
		// The second argument to newInstance is passed as null.
		Fragment f = KeepFromWildFragment.newInstance(initialUrl, null, userId);
		placeFragment(f, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
	}
	
	public void showKeepFromWildLoginMessage() {
		Fragment f = KeepFromWildLoginFragment.newInstance();
		// This replaces the container directly with no back stack entry, bypassing the login and
		// offline checks, and leaves firstFragmentPlaced unchanged.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		
		//Correct order is: FragIn, FragOut, PopFragIn, PopFragOut
		ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left);
		ft.replace(R.id.fragment_container, f).commitAllowingStateLoss();
	}

}

/*
 * Runs the app's main screen: a side drawer of top-level screens over one fragment container that
 * KeepFragmentController fills, with the navigation controller keeping the action bar in step with
 * the back stack. The activity handles a few flows itself: the step-by-step cart option dialogs,
 * looking up a linked profile by username, blurring the screen under a collage, and swapping an
 * offline screen in and out as connectivity changes. Shared state is the controller's
 * saved-instance flag, which is set in onSaveInstanceState and cleared in onResume; message
 * display and both connectivity handlers check it first. Intents that arrive while the activity is
 * alive are only flagged in onNewIntent and handled in onResume. onCreate must finish before the
 * first screen is placed, because it sets up the views, the drawer, the receiver and the restored
 * login first.
 */
package com.calnozo.goldfinger;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calnozo.goldfinger.adapters.SlideOutMenuAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.CartOptions;
import com.calnozo.goldfinger.api.models.ImageBundle;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.KeepCollection;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.models.ReadItem;
import com.calnozo.goldfinger.api.responses.AddToCartResponse;
import com.calnozo.goldfinger.api.responses.LabsResponse;
import com.calnozo.goldfinger.api.responses.LoginResponse;
import com.calnozo.goldfinger.api.responses.ProfileResponse;
import com.calnozo.goldfinger.api.responses.SignupResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.broadcastreceivers.ConnectivityChangeReceiver;
import com.calnozo.goldfinger.fragments.OfflineFragment;
import com.calnozo.goldfinger.interfaces.AddToCartListener;
import com.calnozo.goldfinger.interfaces.AddToCartOptionsCallback;
import com.calnozo.goldfinger.interfaces.ConnectivityChangeListener;
import com.calnozo.goldfinger.interfaces.ErrorListener;
import com.calnozo.goldfinger.interfaces.FloatingActionButtonListener;
import com.calnozo.goldfinger.interfaces.KeepUserActionListener;
import com.calnozo.goldfinger.interfaces.LoadingListener;
import com.calnozo.goldfinger.interfaces.OnCollectionSelectedListener;
import com.calnozo.goldfinger.interfaces.TransitionAnimationListener;
import com.calnozo.goldfinger.utils.deeplinks.DeepLinkHandler;
import com.calnozo.goldfinger.utils.image.FastBlur;
import com.calnozo.goldfinger.utils.keep.KeepFragmentController;
import com.calnozo.goldfinger.utils.keep.KeepLabs;
import com.calnozo.goldfinger.utils.keep.KeepNavigationController;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;
import com.calnozo.goldfinger.views.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The app's main screen: a drawer of the top-level screens over a container the fragment
 * controller fills. Every listener call from the fragments ends up here and is handed on to the
 * controller.
 */
public class MainActivity extends AppCompatActivity implements KeepUserActionListener, LoadingListener,
        TransitionAnimationListener, ErrorListener, FloatingActionButtonListener, ConnectivityChangeListener {
    private static final String TAG = "MainActivity";

    /**
     * Places and replaces the screens; its saved-instance flag and pending fragment are read and
     * written from several methods here.
     */
    private KeepFragmentController mFragmentController;
    /**
     * Given the fragment manager, action bar and drawer toggle on each back stack change, it sets
     * how the bar displays.
     */
    private KeepNavigationController mNavigationController;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private FloatingActionButton mFloatingActionButton;
    private View mLoadingView;
    /**
     * Registered in onCreate and unregistered in onDestroy; it reports through this activity's
     * onConnected and onDisconnected.
     */
    private ConnectivityChangeReceiver mConnectivityChangeReceiver;

    /**
     * The fragment that asked for the collection selector; it hears the outcome.
     */
    private OnCollectionSelectedListener mCollectionSelectRequester;

    /**
     * True when another activity started this one with keep://login to get a login back.
     */
    private boolean mLoginRequested = false;

    /**
     * Set by onNewIntent; the intent is handled in onResume, once fragments may be placed again.
     */
    private boolean mNewIntentPending = false;

    /**
     * Created during onCreate, so it posts to the main thread's looper; onDestroy removes its
     * pending nav bar update.
     */
    private final Handler mHandler = new Handler();

    /**
     * Runs directly from the back stack listener and is posted from onAttachFragment; invalidating
     * the options menu makes onCreateOptionsMenu run again, so the notifications item follows the
     * login state.
     */
    private final Runnable mUpdateNavBar = new Runnable() {
        @Override
        public void run() {
            mNavigationController.updateNavBarDisplayState(getFragmentManager(), getSupportActionBar(), mDrawerToggle);
            supportInvalidateOptionsMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The logout slot is a single static field, so this activity hears log-outs until another
        // caller replaces it or onDestroy clears it.
        KeepApplication.setLogoutListener(this);

        mFragmentController = new KeepFragmentController(this, getFragmentManager(), null);
        mNavigationController = new KeepNavigationController(this);

        mLoadingView = findViewById(R.id.loading);
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button);
        // The button does nothing unless the visible screen implements AddToCartListener; that
        // screen decides what adding means.
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment current = getFragmentManager().findFragmentById(R.id.fragment_container);
                if (current instanceof AddToCartListener) {
                    ((AddToCartListener) current).onAddToCartButtonClicked();
                }
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        setUpDrawerList();
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's item is used as its title for tracking only; the position alone picks
                // the screen.
                onDrawerItemSelected(position, (String) parent.getItemAtPosition(position));
            }
        });
        // Subclassed only to track drawer opens; the super call keeps the toggle's own indicator
        // animation working.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                KeepTracking.navigationDrawerShown();
            }
        };
        // As the drawer listener, the toggle moves its indicator while the drawer slides.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Both calls are needed for the home button to reach onOptionsItemSelected, where the
        // toggle or Up handling takes it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Both pushes and pops land here, so the bar and menu update right away after each
        // transaction changes the stack.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                mUpdateNavBar.run();
            }
        });

        mConnectivityChangeReceiver = new ConnectivityChangeReceiver();
        mConnectivityChangeReceiver.setConnectivityChangeListener(this);
        // Connectivity broadcasts reach the receiver for as long as the activity exists, not just
        // while it is visible.
        registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Load any saved current user data
        if (AuthHandler.getInstance().initFromPersistentDataIfExists(getApplicationContext())) {
            // The login is restored before any screen is placed; the profile fetch it starts
            // finishes later on its own.
            rememberLoggedInUser();
        }

        // After a restore the fragment manager already holds the screens, so only a fresh start
        // places the first one.
        if (savedInstanceState == null) {
            mFragmentController.setFirstFragmentPlaced(false);
            // Launches are tracked only on a fresh start, so a rotation or process restore is not
            // counted again.
            KeepTracking.launched(getIntent());
            handleIntent(getIntent());
        } else {
            mFragmentController.setFirstFragmentPlaced(true);
        }
    }

    /**
     * keep://login answers with the log-in screen; any other link goes to the deep link handler,
     * which puts Trending under it; no link shows Trending.
     */
    private void handleIntent(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data != null && "keep".equals(data.getScheme()) && "login".equals(data.getHost())) {
            mLoginRequested = true;
            // An already logged-in user gets RESULT_OK straight away and nothing is shown.
            if (AuthHandler.getInstance().isLoggedIn()) {
                setResult(RESULT_OK);
                finish();
            } else {
                showLogin();
            }
        } else if (data != null) {
            new DeepLinkHandler(this).checkDataForDeepLink(data, true);
        } else {
            showTrendingScreen();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without data are ignored, so the current screen stays. setIntent makes getIntent
        // return this intent when onResume handles it.
        if (intent != null && intent.getData() != null) {
            setIntent(intent);
            mNewIntentPending = true;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the drawer restores its open or closed state, so the indicator matches it.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Without this call, the toggle's indicator does not pick up the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        KeepTracking.onStart(getResources());
        // Lab values are fetched on every start. A failure is ignored, so the drawer keeps its
        // last labels and no messages are checked.
        KeepLabs.fetchLabValues(new Callback<LabsResponse>() {
            @Override
            public void success(LabsResponse labsResponse, Response response) {
                // The reply can arrive after finish() was called; the views are left alone then.
                if (isFinishing()) {
                    return;
                }
                // The blog title may have changed
                setUpDrawerList();
                checkAndDisplayMessages();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Whichever activity set the static slot last hears log-outs, so resuming takes the slot
        // back.
        KeepApplication.setLogoutListener(this);
        // Fragment transactions are allowed again from here; controller methods that were skipped
        // while the flag was set are not replayed.
        mFragmentController.setHasSavedInstanceState(false);
        // Handles the intent stored by onNewIntent now that screens can be placed again.
        if (mNewIntentPending) {
            mNewIntentPending = false;
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here on the controller places nothing until onResume.
        mFragmentController.setHasSavedInstanceState(true);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; a receiver left registered would outlive the
        // activity.
        unregisterReceiver(mConnectivityChangeReceiver);
        // A nav bar update still queued would otherwise run against a destroyed activity.
        mHandler.removeCallbacks(mUpdateNavBar);
        KeepApplication.setLogoutListener(null);
        super.onDestroy();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Screens placed without a back stack entry don't reach the back stack listener; the
        // post runs once the transaction is done (and, on a restore, once onCreate is).
        mHandler.post(mUpdateNavBar);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then pops a screen, and only with an empty stack falls
        // through to the default, which finishes the activity.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else if (!getFragmentManager().popBackStackImmediate()) {
            // The support FragmentActivity only pops its own manager; the screens are in the framework one.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built only for a logged-in user; mUpdateNavBar's invalidation rebuilds it,
        // so it can appear or vanish after the login state changes.
        if (AuthHandler.getInstance().isLoggedIn()) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes home while it shows the drawer indicator; otherwise home is Up.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // popBackStack is asynchronous; the back stack listener updates the bar once the pop
            // is done.
            getFragmentManager().popBackStack();
            return true;
        }
        if (item.getItemId() == R.id.notifications) {
            KeepTracking.notificationsClicked();
            notificationsClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter puts the blog title in place of %BlogTitle%, so it is built again when the
     * title may have changed.
     */
    private void setUpDrawerList() {
        mDrawerList.setAdapter(new SlideOutMenuAdapter(this, R.layout.drawer_list_item,
                getResources().getStringArray(R.array.nav_drawer_items),
                getResources().obtainTypedArray(R.array.nav_drawer_icons)));
    }

    /**
     * Rows in the order of nav_drawer_items: Trending, Feed, the blog, Search, Me, Like/Toss.
     */
    private void onDrawerItemSelected(int position, String title) {
        KeepTracking.navigationDrawerItemSelected(title);
        mDrawerLayout.closeDrawer(mDrawerList);
        // Any position outside zero to five only tracks and closes the drawer.
        switch (position) {
            case 0:
                showTrendingScreen();
                break;
            case 1:
                showFeedScreen();
                break;
            case 2:
                showReadList();
                break;
            case 3:
                showSuggestedSearches();
                break;
            case 4:
                showMeScreen();
                break;
            case 5:
                showQuickLikeScreen();
                break;
        }
    }

    /**
     * Shows the queued skywriter message, if any, over the current screen.
     */
    public void checkAndDisplayMessages() {
        // While state is saved no fragment may be placed, so the check is skipped, not queued; the
        // next start or login checks again.
        if (!mFragmentController.hasSavedInstanceState()) {
            mFragmentController.checkAndDisplayMessages();
        }
    }

    /**
     * Called as the grids scroll: show while scrolling up or when back at the top (force), hide
     * while scrolling down.
     */
    public void onActionBarAutoShowOrHide(boolean show, boolean force) {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar.
        if (actionBar == null) {
            return;
        }
        // Cases: show=true shows; show=false with force=true shows (back at the top); only
        // show=false with force=false hides.
        if (show || force) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    // -------------------------------------------------------------------------------------
    // AUTHENTICATION FLOW
    // -------------------------------------------------------------------------------------

    @Override
    public void onLoginSuccess(LoginResponse response) {
        // The profile fetch is asynchronous, so the screens below go on before the logged-in user
        // is set.
        rememberLoggedInUser();

        if (mLoginRequested) {
            // The activity that asked for the login takes it from here.
            setResult(RESULT_OK);
            finish();
            return;
        }
        // The controller decides which screen follows a login made inside this activity.
        mFragmentController.onLoginSuccess();
        checkAndDisplayMessages();
    }

    /**
     * Remembers who is logged in (AuthHandler keeps the profile and logs it in to push); the
     * profile it rebuilds from preferences holds only the username.
     */
    private void rememberLoggedInUser() {
        OutlandApi.getInstance().fetchMyProfile(false, new Callback<ProfileResponse>() {
            @Override
            public void success(ProfileResponse profileResponse, Response response) {
                // A reply without a profile leaves the stored user unchanged; a failure is only
                // logged.
                if (profileResponse != null && profileResponse.profile != null) {
                    AuthHandler.getInstance().setLoggedInUser(profileResponse.profile);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                KLog.v(TAG, "Couldn't fetch my profile: " + error);
            }
        });
    }

    @Override
    public void onLoginFailure() {
        mFragmentController.onLoginFailure();
    }

    @Override
    public void onForgotPassword() {
        mFragmentController.onForgotPassword();
    }

    @Override
    public void showSignup() {
        mFragmentController.showSignup();
    }

    @Override
    public void showLogin() {
        mFragmentController.showLogin();
    }

    /**
     * token is the password (or the Facebook token) and email the email (or "auth:facebook"):
     * the pair the username screen logs in with.
     */
    @Override
    public void onSignupSuccess(SignupResponse signupResult, String token, String email, String fname, String lname) {
        // Note the order: the controller takes the email before the token.
        mFragmentController.onSignupSuccess(signupResult, email, token);
    }

    @Override
    public void onSignupFailure(String errorDetails) {
        // The error details are tracked before the controller shows the failure.
        KeepTracking.signupFailed(errorDetails);
        mFragmentController.onSignupFailure();
    }

    @Override
    public void onUserExists(SignupResponse result, String token, String username) {
        mFragmentController.onUserExists(result, token, username);
    }

    @Override
    public void onSignupFinalizeSuccess(SignupResponse response, String username, String password) {
        mFragmentController.onSignupFinalizeSuccess(response, username, password);
    }

    @Override
    public void onSignupFinalizeFailure() {
        mFragmentController.onSignupFinalizeFailure();
    }

    /**
     * Called by KeepApplication.logout, possibly off the main thread.
     */
    @Override
    public void logout(final boolean displayToast) {
        // Log-out may come from a network callback thread; runOnUiThread runs at once on the main
        // thread and posts otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because the activity may have started finishing
                // before the post ran.
                if (isFinishing()) {
                    return;
                }
                if (displayToast) {
                    Toast.makeText(MainActivity.this, "You have been logged out.", Toast.LENGTH_SHORT).show();
                }
                // The controller takes the screens back to the logged-out state.
                mFragmentController.logout();
            }
        });
    }

    // -------------------------------------------------------------------------------------
    // END AUTHENTICATION FLOW
    // -------------------------------------------------------------------------------------

    @Override
    public void keepClicked(String keepId, double xTouchLocation, double yTouchLocation) {
        // The click is tracked before the controller opens the keep, in both overloads.
        KeepTracking.keepClicked(keepId);
        mFragmentController.keepClicked(keepId, xTouchLocation, yTouchLocation);
    }

    @Override
    public void keepClicked(String keepId, Bitmap imageBitmap, String heroImageUrl, Rect avatarBounds) {
        KeepTracking.keepClicked(keepId);
        mFragmentController.keepClicked(keepId, imageBitmap, heroImageUrl, avatarBounds);
    }

    @Override
    public void collectionClicked(KeepCollection collection) {
        mFragmentController.collectionClicked(collection);
    }

    /**
     * Only the id is known (a link), so the collection opens read-only.
     */
    @Override
    public void collectionClicked(String collectionId) {
        mFragmentController.collectionClicked(collectionId, false);
    }

    @Override
    public void onCollectionSelectorRequested(OnCollectionSelectedListener selectionCompleteListener, String actionButtonTitle) {
        // Kept so the confirm and cancel calls, which do not name the requester, reach it; a newer
        // request replaces an older one.
        mCollectionSelectRequester = selectionCompleteListener;
        mFragmentController.onCollectionSelectorRequested(selectionCompleteListener, actionButtonTitle, true);
    }

    @Override
    public void onCollectionSelectConfirmed(KeepCollection selectedCollection) {
        // If no selector was requested, the requester passed on is null.
        mFragmentController.onCollectionSelectConfirmed(selectedCollection, mCollectionSelectRequester);
    }

    @Override
    public void onCollectionSelectCancelled() {
        mFragmentController.onCollectionSelectCancelled(mCollectionSelectRequester);
    }

    @Override
    public void profileClicked(String profileId) {
        KeepTracking.profileClicked(profileId);
        mFragmentController.profileClicked(profileId);
    }

    /**
     * Links name the user by username, so the profile is looked up by username.
     */
    @Override
    public void profileDeepLinked(String username) {
        // The loading view is cleared on both success and failure before anything else happens.
        setLoading(true);
        OutlandApi.getInstance().fetchProfileByUsername(username, new Callback<ProfileResponse>() {
            @Override
            public void success(ProfileResponse profileResponse, Response response) {
                setLoading(false);
                // A null reply or a reply without a profile shows the same generic error as a
                // failed call.
                if (profileResponse != null && profileResponse.profile != null) {
                    mFragmentController.profileClicked(profileResponse.profile);
                } else {
                    mFragmentController.onGenericError();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                setLoading(false);
                mFragmentController.onGenericError();
            }
        });
    }

    @Override
    public void readItemClicked(ReadItem readItem) {
        mFragmentController.readItemClicked(readItem);
    }

    @Override
    public void readItemClicked(ReadItem readItem, Bitmap avatarBitmap, Rect avatarBounds) {
        mFragmentController.readItemClicked(readItem, avatarBitmap, avatarBounds);
    }

    /**
     * Asks for each of the product's options in turn (only values still available with the ones
     * already chosen), then adds the keep to the cart.
     */
    @Override
    public void buyButtonClicked(Keep keep) {
        // Any missing link in keep, product and source, or a source that forbids purchase, stops
        // here with a toast and no request.
        if (keep == null || keep.product == null || keep.product.source == null || !keep.product.source.allowPurchase) {
            Toast.makeText(this, "Failed to add item to cart: Out of Stock or Unavailable", Toast.LENGTH_LONG).show();
            return;
        }
        // Copied into a new list so that a null set of names becomes an empty list and the index
        // walks a fixed order; an empty list goes straight to addToCart.
        List<String> optionNames = new ArrayList<>();
        if (keep.product.getOptionNames() != null) {
            optionNames.addAll(keep.product.getOptionNames());
        }
        // Example with options [Size, Color]: index 0 offers sizes available with {}; picking M
        // gives {size: M}; index 1 offers colors available with size M; picking Red reaches index
        // 2, which equals the size, so addToCart gets {size: M, color: Red}.
        chooseCartOptions(keep, optionNames, 0, new CartOptions());
    }

    /**
     * Steps from one dialog click to the next instead of looping, so each call returns as soon as
     * its dialog is shown and the same chosen map travels through every step.
     */
    private void chooseCartOptions(final Keep keep, final List<String> optionNames, final int index, final CartOptions chosen) {
        // All options are chosen, or there were none to choose.
        if (index >= optionNames.size()) {
            addToCart(keep, chosen);
            return;
        }
        final String optionName = optionNames.get(index);
        Collection<String> values = keep.product.getRemainingAvailableOptions(optionName, chosen);
        // No value works with the earlier picks: the purchase stops and the picks so far are
        // dropped.
        if (values == null || values.isEmpty()) {
            Toast.makeText(this, "Sorry, this item is not available with those options.", Toast.LENGTH_LONG).show();
            return;
        }
        showKeepOptionsDialog(values, "Choose " + optionName, new AddToCartOptionsCallback() {
            @Override
            public void onSelected(String selectedOption) {
                // Lowercase like CartOptions' own keys; option matching ignores case.
                chosen.put(optionName.toLowerCase(), selectedOption);
                // The next step sees this pick, so it offers only values that still fit.
                chooseCartOptions(keep, optionNames, index + 1, chosen);
            }

            // Cancelling at any step ends the whole purchase silently, with nothing added.
            @Override
            public void onCanceled() {
            }
        });
    }

    private void addToCart(Keep keep, CartOptions options) {
        setLoading(true);
        OutlandApi.getInstance().addToCart(keep.keepId, options, new Callback<AddToCartResponse>() {
            @Override
            public void success(AddToCartResponse addToCartResponse, Response response) {
                setLoading(false);
                // A null body or ok=false gets the same failure toast as a network error.
                if (addToCartResponse != null && addToCartResponse.ok) {
                    Toast.makeText(MainActivity.this, "Added to your cart!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "Failed to add item to cart.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                setLoading(false);
                Toast.makeText(MainActivity.this, "Failed to add item to cart.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lets the user pick one option; dismissing the dialog calls onCanceled.
     */
    @Override
    public void showKeepOptionsDialog(Collection<String> options, String title, final AddToCartOptionsCallback callback) {
        // The array fixes one order, so the index the dialog reports maps back to the string that
        // was shown.
        final String[] opts = new String[options.size()];
        options.toArray(opts);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(opts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping a row closes the dialog without cancelling it, so onCanceled
                        // does not also run.
                        callback.onSelected(opts[which]);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onCanceled();
                    }
                })
                .create().show();
    }

    @Override
    public void viewOnStoreSite(Keep keep) {
        mFragmentController.viewOnStoreSite(keep);
    }

    @Override
    public void viewOnStoreSite(String storeUrl) {
        mFragmentController.viewOnStoreSite(storeUrl);
    }

    @Override
    public void onShowWebPageRequested(String url) {
        mFragmentController.onShowWebPageRequested(url);
    }

    @Override
    public void onShowExternalWebpageRequested(String url) {
        // Opens the URL in whichever outside app handles ACTION_VIEW, not in the in-app web page
        // screen.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void search(String term) {
        mFragmentController.search(term);
    }

    @Override
    public void searchUsers(String term) {
        mFragmentController.searchUsers(term);
    }

    @Override
    public void showFollowing(String profileId) {
        mFragmentController.showFollowing(profileId);
    }

    @Override
    public void showFollowers(String profileId) {
        mFragmentController.showFollowers(profileId);
    }

    @Override
    public void showPeopleWhoLikedProduct(String keepId) {
        // The controller's method name differs from the listener's; both take the keep id.
        mFragmentController.showPeopleWhoLiked(keepId);
    }

    @Override
    public void showPeopleWhoKeptProduct(String keepId) {
        mFragmentController.showPeopleWhoKept(keepId);
    }

    @Override
    public void notificationsClicked() {
        mFragmentController.notificationsClicked();
    }

    @Override
    public void showTrendingScreen() {
        mFragmentController.showTrendingScreen();
    }

    @Override
    public void showFeedScreen() {
        mFragmentController.showFeedScreen();
    }

    @Override
    public void showReadList() {
        mFragmentController.showReadList();
    }

    @Override
    public void showSuggestedSearches() {
        mFragmentController.showSuggestedSearches();
    }

    @Override
    public void showMeScreen() {
        mFragmentController.showMeScreen();
    }

    @Override
    public void showQuickLikeScreen() {
        mFragmentController.showQuickLikeScreen();
    }

    @Override
    public void showUserOptions(Profile followedProfile) {
        mFragmentController.showUserOptions(followedProfile);
    }

    @Override
    public void showRekeepConfirmation() {
        mFragmentController.showRekeepConfirmation();
    }

    /**
     * LikeTossFragment sends the like and tracks it itself.
     */
    @Override
    public void onItemLiked(String profileId) {
        KLog.v(TAG, "Liked " + profileId);
    }

    @Override
    public void onItemTossed(String profileId) {
        KLog.v(TAG, "Tossed " + profileId);
    }

    /**
     * The collage is shown over a blurred copy of the current screen.
     */
    @Override
    public void onCollageRequested(Collection<ImageBundle> imageUrls, String title, String linkUrl) {
        // The visible screen's view is blurred; with an empty container null is passed on.
        Fragment current = getFragmentManager().findFragmentById(R.id.fragment_container);
        Bitmap blurred = FastBlur.createBlurredBitmap(current != null ? current.getView() : null);
        mFragmentController.displayCollage(blurred, title, imageUrls);
    }

    // The detail screen draws its hero from the bitmap it is given, so no transition runs here.
    @Override
    public void animateHeroImage() {
    }

    @Override
    public void cancelAnimation() {
    }

    @Override
    public void setLoading(boolean loading) {
        // GONE also frees the space the loading view takes up.
        mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLoading(int messageRes) {
        // Shows the loading view and a short toast of the string resource; a later
        // setLoading(false) hides it.
        setLoading(true);
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Messages come from places where nothing more can be done (some harmless), so they are only
     * logged and tracked; the controller's onGenericError shows the error screen.
     */
    @Override
    public void onGenericError(String errorMessage) {
        KLog.e(TAG, errorMessage);
        // Tracked as well as logged, so such errors show up in analytics.
        KeepTracking.genericError(errorMessage);
    }

    @Override
    public FloatingActionButton getFloatingActionButton() {
        return mFloatingActionButton;
    }

    @Override
    public void showFloatingActionButton() {
        // Showing and hiding are left to the button view itself.
        mFloatingActionButton.showFloatingActionButton();
    }

    @Override
    public void hideFloatingActionButton() {
        mFloatingActionButton.hideFloatingActionButton();
    }

    @Override
    public void onDisconnected() {
        Fragment current = getFragmentManager().findFragmentById(R.id.fragment_container);
        // Nothing is done while state is saved, when no transaction may run, or when the offline
        // screen is already showing, so repeated disconnects do not stack more of them.
        if (mFragmentController.hasSavedInstanceState() || current instanceof OfflineFragment) {
            return;
        }
        // Logged in, the controller's pending fragment was already placed after the login; drop
        // it, so only screens asked for while offline wait for the connection.
        if (AuthHandler.getInstance().isLoggedIn()) {
            mFragmentController.setPendingFragment(null);
        }
        // The current screen's view is handed over, or null when the container is empty.
        mFragmentController.showOfflineMessage(current != null ? current.getView() : null);
    }

    /**
     * Takes the offline screen away and places the screen asked for while offline, if any.
     */
    @Override
    public void onConnected() {
        // Nothing is done unless the offline screen is on top and transactions are allowed.
        if (mFragmentController.hasSavedInstanceState()
                || !(getFragmentManager().findFragmentById(R.id.fragment_container) instanceof OfflineFragment)) {
            return;
        }
        // Each screen asked for while offline stacked another offline screen.
        while (getFragmentManager().findFragmentById(R.id.fragment_container) instanceof OfflineFragment
                && getFragmentManager().popBackStackImmediate()) {
        }
        Fragment pending = mFragmentController.getPendingFragment();
        if (pending != null) {
            // Cleared before placing, so the same screen is not placed twice by a later reconnect.
            mFragmentController.setPendingFragment(null);
            mFragmentController.placeFragment(pending, R.id.fragment_container, R.animator.slide_in_left, R.animator.zoom_out, R.animator.zoom_in, R.animator.slide_out_right);
        } else if (getFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            mFragmentController.refreshCurrentFragment();
        }
    }
}

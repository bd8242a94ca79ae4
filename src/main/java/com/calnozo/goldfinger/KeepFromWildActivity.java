package com.calnozo.goldfinger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.KeepCollection;
import com.calnozo.goldfinger.api.responses.CreateKeepResponse;
import com.calnozo.goldfinger.api.responses.LoginResponse;
import com.calnozo.goldfinger.api.responses.SignupResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.fragments.KeepFromWildFragment;
import com.calnozo.goldfinger.fragments.LoginFragment;
import com.calnozo.goldfinger.fragments.NewCollectionDialogFragment;
import com.calnozo.goldfinger.fragments.SignupFinalizeFragment;
import com.calnozo.goldfinger.fragments.SignupFragment;
import com.calnozo.goldfinger.fragments.SplashFragment;
import com.calnozo.goldfinger.interfaces.AddToCartOptionsCallback;
import com.calnozo.goldfinger.interfaces.OnCollectionClickedListener;
import com.calnozo.goldfinger.interfaces.OnCollectionSelectedListener;
import com.calnozo.goldfinger.interfaces.OnKeepClickedListener;
import com.calnozo.goldfinger.interfaces.OnNotificationsClickedListener;
import com.calnozo.goldfinger.utils.keep.KeepFragmentController;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.outland.OutlandId;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Collection;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A one-shot activity for handling incoming "Keep from wild" intents
 */
public class KeepFromWildActivity extends Activity implements LoginFragment.LoginListener, SplashFragment.SplashListener, SignupFragment.SignupListener,
        KeepFromWildFragment.KeepFromWildListener, SignupFinalizeFragment.SignupFinalizeListener, OnCollectionSelectedListener, OnKeepClickedListener, OnCollectionClickedListener, OnNotificationsClickedListener {
    private static final String TAG = "KeepFromWildActivity";

    /**
     * Mixpanel instance for tracking
     */
    private MixpanelAPI mMixpanel;
    /**
     * The url the intent specified
     */
    String mOriginUrl = null;

    /**
     * The title intent specified, if any
     */
    String mTitle = null;

    /**
     * The image for the thing to keep from the wild
     */
    String mImageUrl = null;

    /**
     * Created in onCreate, so every listener callback below that passes work to it relies on
     * onCreate having already run.
     */
    private KeepFragmentController mFragmentController;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keep_from_wild);

        // Initialize mixpanel
        mMixpanel = MixpanelAPI.getInstance(this, OutlandApi.getMixpanelToken());
        // The object is empty, so registering it adds no super properties; any exception is only
        // logged and startup continues.
        JSONObject props = new JSONObject();
        try {
            mMixpanel.registerSuperProperties(props);
        } catch (Exception e) {
            KLog.v(TAG, "couldn't register mixpanel superproperties");
        }

        mFragmentController = new KeepFragmentController(this, getFragmentManager(), null);
        mFragmentController.setFirstFragmentPlaced(false);
        // Load any saved current user data
        boolean savedUser = AuthHandler.getInstance().initFromPersistentDataIfExists(getApplicationContext());


        // With no intent, both fields stay null and the code below still runs after the toast, so
        // the login or keep screen gets a null URL and title.
        if (getIntent() != null) {
            if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                mOriginUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            }

            if (getIntent().hasExtra(Intent.EXTRA_SUBJECT)) {
                mTitle = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
            }
        } else {
            // Just in case it happens
            Toast.makeText(this, "Oops! We couldn't figure out what to do with that!", Toast.LENGTH_LONG).show();
        }
        // Only on a fresh start; when the activity is recreated, the restored fragments stay as
        // they are and neither login nor the keep screen is shown again.
        if (savedInstanceState == null) {
            if (!savedUser) {
                // Show log in if user isn't logged in yet
                showLogin();
            } else {
                mFragmentController.showKeepFromWild(mOriginUrl, mTitle);

            }
        }

    }


    /**
     * A login finished inside this activity's own fragments goes straight to the keep screen with
     * the URL and title read from the intent.
     */
    @Override
    public void onLoginSuccess(LoginResponse response) {
        mFragmentController.showKeepFromWild(mOriginUrl, mTitle);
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
    public void showLogin() {
        // Login runs in MainActivity rather than in a fragment here; request code 300 is never
        // checked, because onActivityResult looks only at the result code.
        Intent loginIntent = new Intent(this, MainActivity.class);
        loginIntent.setData(Uri.parse("keep://login"));
        startActivityForResult(loginIntent, 300);
    }

    @Override
    public void showSignup() {
        mFragmentController.showSignup();
    }

    @Override
    public void onSignupFinalizeSuccess(SignupResponse response, String email, String password) {
        // After signup is finalized, the new email and password are handed to the controller so it
        // logs in at once.
        mFragmentController.attemptLoginImmediate(email, password);
    }

    @Override
    public void onSignupFinalizeFailure() {
        mFragmentController.onSignupFailure();
    }

    @Override
    public void onSignupSuccess(SignupResponse response, String token, String email, String fname, String lname) {
        mFragmentController.onSignupSuccess(response, email, token);

    }

    @Override
    public void onSignupFailure(String errorDetails) {
        // The prefix tells this signup failure apart from failures tracked elsewhere.
        KeepTracking.signupFailed("Keep from wild signup: " + errorDetails);
        mFragmentController.onSignupFailure();
    }

    @Override
    public void onUserExists(SignupResponse response, String token, String username) {
        mFragmentController.onUserExists(response, token, username);
    }

    /**
     * A null collection means the selector's "New Collection" cell was chosen, which opens a
     * naming dialog and creates no keep. Otherwise the keep is filed under the collection's title,
     * using the image, URL and title last stored by keepFromWildRequested.
     */
    @Override
    public void onCollectionSelectConfirmed(final KeepCollection collection) {
        if (collection == null) {
            // The "New Collection" box was selected
            FragmentManager fm = getFragmentManager();
            NewCollectionDialogFragment addCollectionDialogFragment = new NewCollectionDialogFragment();
            addCollectionDialogFragment.show(fm, "fragment_edit_name");
        } else {
            KeepTracking.keepFromWildCollectionSelect(mOriginUrl, collection.title);
            // The request is asynchronous, so the activity stays open until one of the two
            // callbacks runs.
            OutlandApi.getInstance().createKeep(
                    collection.title,
                    mImageUrl,
                    mOriginUrl,
                    mTitle,
                    new Callback<CreateKeepResponse>() {
                        @Override
                        public void success(CreateKeepResponse createKeepResponse, Response response) {
                            KLog.v(TAG, "Success! Created keep id: " + createKeepResponse.results.keepId);
                            String keepId = createKeepResponse.results.keepId;
                            KeepTracking.keepFromWildSuccess(mOriginUrl, keepId);
                            Intent newIntent = new Intent(KeepFromWildActivity.this, MainActivity.class);
                            // The collection that got the keep is preferred as the destination,
                            // and the keep itself is the fallback. If both ids are null, the
                            // intent carries no data and just opens MainActivity.
                            if (collection.collectionId != null) {
                                OutlandId outlandId = new OutlandId(collection.collectionId);
                                newIntent.setAction(Intent.ACTION_VIEW);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                newIntent.setData(Uri.parse("keep://c/" + outlandId.getEncodedId()));
                            } else if (keepId != null) {
                                OutlandId outlandId = new OutlandId(keepId);
                                newIntent.setAction(Intent.ACTION_VIEW);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                newIntent.setData(Uri.parse("keep://k/" + outlandId.getEncodedId()));

                            }
                            startActivity(newIntent);
                            // Finishing after the hand-off stops the user from returning to a keep
                            // that has already been created.
                            finish();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            KLog.v(TAG, "Failed to create keep: ");
                            error.printStackTrace();
                            // On failure the activity stays open, so the user can confirm a
                            // collection again.
                            Toast.makeText(KeepFromWildActivity.this, "Couldn't keep that. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    }
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the return from the MainActivity login screen, so
        // the shown event can be tracked more than once per share.
        KeepTracking.keepFromWildShown(mOriginUrl, mTitle);
    }

    @Override
    public void onCollectionSelectCancelled() {
        // Cancelling removes the selector right away instead of waiting for the back stack's
        // normal asynchronous pop.
        getFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onCollectionSelectorRequested(OnCollectionSelectedListener listener, String title) {
        mFragmentController.onCollectionSelectorRequested(listener, title, false);
    }

    @Override
    public void keepFromWildRequested(String imageUrl, String originUrl, String title) {
        // These values replace the ones from the intent because createKeep reads the fields;
        // mImageUrl is only ever set here.
        mOriginUrl = originUrl;
        mTitle = title;
        mImageUrl = imageUrl;
        KeepTracking.keepFromWildClicked(originUrl);
        // Passing this activity as the listener routes the user's choice back to
        // onCollectionSelectConfirmed and onCollectionSelectCancelled.
        onCollectionSelectorRequested(this, "Keep it!");

    }

    @Override
    public void notificationsClicked() {

    }

    @Override
    public void keepClicked(String keepId, double normalizedX, double normalizedY) {

    }
    @Override
    public void keepClicked(String keepId, Bitmap sourceImageBitmap, String imageUrlAsString, Rect startingRect) {

    }

    @Override
    public void collectionClicked(String collectionId) {

    }

    @Override
    public void collectionClicked(KeepCollection collection) {

    }

    /**
     * Copies the options into an array so the index the dialog reports maps back to the same
     * string; the order follows the collection's iterator. Picking an item calls onSelected, and
     * dismissing the dialog by cancelling calls onCanceled.
     */
    public void showKeepOptionsDialog(Collection<String> keepOptions, String modalDescription, final AddToCartOptionsCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] opts = new String[keepOptions.size()];
        keepOptions.toArray(opts);
        builder.setTitle(modalDescription)
                .setItems(opts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        callback.onSelected(opts[which]);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onCanceled();
                    }
                });
        builder.create().show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KLog.v(TAG, "Got result: " + requestCode + ", " + resultCode + ", " + data);
        // See if the login activity was successful
        if (resultCode == RESULT_OK) {
            mFragmentController.showKeepFromWild(mOriginUrl, mTitle);
        } else {
            mFragmentController.showKeepFromWildLoginMessage();
        }
    }
}

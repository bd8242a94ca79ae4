/*
 * Shows the login screen and signs the user in with a typed username and password or through the
 * Facebook login button. Both paths end in OutlandApi.requestLogin. Its callback calls
 * onSuccessfulLogin, which stores the login through AuthHandler and notifies the host, or
 * onFailedLogin, which clears the loading indicator and reports the failure. The host activity
 * must implement LoginListener and may implement LoadingListener to show progress. When created
 * with a username and password in its arguments, the fragment hides its form and logs in at once.
 * It shows the form again only if that attempt fails.
 */
package com.calnozo.goldfinger.fragments;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Login;
import com.calnozo.goldfinger.api.responses.LoginResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.interfaces.KeepFragment;
import com.calnozo.goldfinger.interfaces.LoadingListener;
import com.calnozo.goldfinger.utils.android.FragmentUtils;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginFragment extends Fragment implements KeepFragment {

    private static final String TAG = "LoginFragment";
    /**
     * onActivityResult treats results with this request code as a chosen account name for the
     * username field. It forwards every other code to the Facebook callback manager.
     */
    public static final int REQUEST_CODE_GOOGLE_ACCOUNT = 777;

    /**
     * Local error codes handed to showError. Both pick the same Facebook error string, while any
     * other code, including server codes and 0, gets the generic login error.
     */
    private static final int ERROR_CODE_FACEBOOK_PROBLEM = -111;
    private static final int ERROR_CODE_FACEBOOK_SESSION_CLOSED = -2;

    /**
     * Host activity, cast in onViewCreated. It is null until then, so the null-guarded calls on it
     * do nothing before the view exists.
     */
    private LoginListener mLoginListener;

    // Callback manager for the Facebook login button.
    private CallbackManager fbLoginCallbackManager;

    /**
     * The framework needs this public no-argument constructor to recreate the fragment. Use
     * newInstance to pass credentials.
     */
    public LoginFragment() {
    }

    /**
     * Create a new instance with login information.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(String username, String password) {
        // Both keys are always written, even with null values, so containsKey in onViewCreated
        // finds them and starts an automatic login.
        LoginFragment fragment = new LoginFragment();
        // Pass along any data we want to the fragment...
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("password", password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Checked here because onViewCreated casts the activity to LoginListener without checking.
        if (!(activity instanceof LoginListener)) {
            throw new IllegalArgumentException("Login Fragment" +
                    " must be added to an activity implementing LoginListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        if(getActivity()!=null) {
            getActivity().setTitle("Log In");
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Make sure we haven't lost this view somehow...
        if (view == null) {
            return;
        }

        // Save references to username / password fields for later
        final EditText usernameField = (EditText) view.findViewById(R.id.username);
        final EditText passwordField = (EditText) view.findViewById(R.id.password);

        if (getArguments() != null) {
            if (getArguments().containsKey("username") && getArguments().containsKey("password")) {
                // Auto-login path: the form is hidden so it does not show while the supplied
                // credentials are checked, and doLogin's failure branches make it visible again.
                // The fields are filled so the user can correct them after a failed attempt.
                view.setVisibility(View.GONE);
                doLogin(getArguments().getString("username"),
                        getArguments().getString("password"),
                        view);
                usernameField.setText(getArguments().getString("username"));
                passwordField.setText(getArguments().getString("password"));
            }
        }

        // Manual login hides any earlier error, then logs in with whatever the fields hold at
        // click time.
        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Remove old errors when we try again.
                view.findViewById(R.id.errors).setVisibility(View.GONE);
                doLogin(usernameField.getText().toString(),
                        passwordField.getText().toString(),
                        view);
            }
        });

        // Connect up the Facebook native button / login stuff
        LoginButton loginButton = (LoginButton) view.findViewById(R.id.login_button);
        loginButton.setFragment(this);
        // The button's callbacks only fire after onActivityResult hands the login result to this
        // manager.
        fbLoginCallbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(fbLoginCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onFacebookButtonSuccess(loginResult, view);
            }

            @Override
            public void onCancel() {
                onFacebookButtonCancelled();
            }

            @Override
            public void onError(FacebookException exception) {
                onFacebookButtonError(exception, view);
            }
        });
        // This cast cannot fail because onAttach rejects activities that do not implement
        // LoginListener.
        mLoginListener = (LoginListener) getActivity();

        // The layout's own Facebook control clicks the SDK LoginButton, so the SDK flow and the
        // callbacks registered above are used.
        view.findViewById(R.id.facebook_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Hook up Facebook Login Button Api under the hood
                loginButton.performClick();
            }
        });

        // The forgot-password link is optional in the layout, hence the null check.
        View forgotPassView = view.findViewById(R.id.forgot_password);
        if (forgotPassView != null) {
            forgotPassView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLoginListener != null) {
                        mLoginListener.onForgotPassword();
                    }
                }
            });
        }

        /**
         * We want to be a little smart about login actions.
         * If they hit the 'done' or 'search' (or enter)
         * button, try a log in if the required inputs are there.
         */
        if (passwordField != null) {
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v,
                                              int actionId,
                                              KeyEvent event) {
                    // Matches the Done or Search IME actions, or an Enter or Search key event.
                    // event is null for plain IME actions, so it is checked before reading its key
                    // code.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_SEARCH
                            || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            || (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)))) {
                        if (usernameField != null &&
                                passwordField.getText() != null
                                && usernameField.getText() != null) {
                            doLogin(usernameField.getText().toString(),
                                    passwordField.getText().toString(),
                                    view);
                        }
                    }

                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs.
                    return false;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three cases are handled. An OK result for the account request copies the account name
        // into the username field. Any other result for that request only focuses the username
        // field. Every other request code goes to the Facebook callback manager, which dispatches
        // to the registered FacebookCallback.
        super.onActivityResult(requestCode, resultCode, data);
        // Let FB handle it's own results if it can.

        if (requestCode == REQUEST_CODE_GOOGLE_ACCOUNT
                && resultCode == Activity.RESULT_OK) {
            KLog.v(TAG, String.valueOf(data));
            if (data != null
                    && data.getExtras() != null
                    && data.getExtras().containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    EditText usernameField = ((EditText) getView().findViewById(R.id.username));
                    usernameField.setText(accountName);
                }
            }
        } else if (requestCode == REQUEST_CODE_GOOGLE_ACCOUNT){
            // Focus the field anyway since we want them to focus this
            ((EditText) getView().findViewById(R.id.username)).requestFocus();
        } else {
            // Relies on onViewCreated having already created fbLoginCallbackManager.
            fbLoginCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // When fragment animation is switched off, a zero-length animator makes the transition
        // immediate. Otherwise the default animator is used.
        if (!FragmentUtils.enableFragmentAnimation) {
            return FragmentUtils.getZeroLengthAnimator();
        } else {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
    }

    private void hideKeyboard() {
        // A focused view is required because its window token tells the input manager which
        // window's keyboard to hide. Without focus nothing is hidden.
        if (getView() != null && getActivity() != null && getActivity().getCurrentFocus() != null) {
            // Hide the keyboard.
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS keeps the keyboard up if the user explicitly forced it open.
            inputManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Common method to both Login button and auto-login.  Performs the actual login action.
     *
     * @param loginUser     the user name to log in with
     * @param loginPassword the password to log in with
     * @param rootView      a ref to the root view, to update any error state
     */
    private void doLogin(String loginUser,
                         String loginPassword,
                         final View rootView) {
        // You best believe we're loggin' in.
        KeepTracking.emailLoginAttempted();
        // Starts the host's progress indicator. onFailedLogin turns it off, while the success path
        // here does not.
        if (getActivity() != null && getActivity() instanceof LoadingListener) {
            ((LoadingListener) getActivity()).setLoading(true);
        }
        hideKeyboard();
        Callback<LoginResponse> loginCallback = new Callback<LoginResponse>() {
            // Looked up once when the callback is built, so both result branches write to the same
            // errors view.
            final TextView errorsText = ((TextView) rootView.findViewById(R.id.errors));

            @Override
            public void success(LoginResponse loginResponse, Response response) {
                final Login login = loginResponse.login;

                KLog.v(TAG, "Response: " + response + ", Login response: " +
                        login);
                // A false ok flag means the server answered but refused the login. Transport
                // errors arrive in failure instead.
                if (loginResponse.ok) {
                    onSuccessfulLogin(loginResponse);
                } else {
                    // Extract the error.  Not going to lie, this is a total hack.
                    rootView.setVisibility(View.VISIBLE);
                    if (getActivity() != null && errorsText != null) {
                        int errorCode = 0;
                        try {
                            // Reads the code from the second element of the first error entry,
                            // parses it as a number and truncates it, so "3.0" becomes 3.
                            // showError then shows the generic login error, because only -2 and
                            // -111 have their own text. A missing list, a short entry or a
                            // non-numeric value throws and falls back to code 0, which gives the
                            // same generic message.
                            errorCode = (int) Float.parseFloat(((loginResponse.errors.get(0).get(1)).toString()));
                            showError(errorsText, errorCode);
                        } catch (Exception e) {
                            showError(errorsText, 0);
                        }
                    }
                    // Runs even when the activity or the errors view is missing, so the loading
                    // state is cleared on every refused login.
                    onFailedLogin();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                KLog.v(TAG, "Failed: " + retrofitError);
                // A network or HTTP error rather than a refused login: shows a fixed message and
                // reveals the form.
                errorsText.setText("Something went wrong on our end. Try again in a bit.");
                errorsText.setVisibility(View.VISIBLE);
                rootView.setVisibility(View.VISIBLE);
                onFailedLogin();
            }
        };

        // Reset any error state
        ((TextView) rootView.findViewById(R.id.errors)).setVisibility(View.GONE);
        // Make the login request
        OutlandApi.getInstance().requestLogin(loginUser, loginPassword, loginCallback);
    }

    /**
     * Runs after the Facebook SDK reports a login. It sets the loading state, then issues an
     * asynchronous Graph "me" request. Only when that completes does it log in to the Outland API,
     * using the literal "auth:facebook" as the username and the Facebook access token as the
     * password.
     */
    private void onFacebookButtonSuccess(LoginResult loginResult, final View rootView) {
        KeepTracking.facebookLoginAttempted();

        final AccessToken token = loginResult.getAccessToken();

        if (getActivity() != null && getActivity() instanceof LoadingListener) {
            ((LoadingListener) getActivity()).setLoading(true);
        }

        hideKeyboard();

        // Make an API call to get user data and define a
        // new callback to handle the response.
        GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A null token means the SDK gave no usable session. The Facebook error is shown
                // and the method stops before any server call.
                if (token == null) {
                    // There was an error
                    onFailedLogin();
                    final TextView errorsText = ((TextView) rootView.findViewById(R.id.errors));
                    showError(errorsText, ERROR_CODE_FACEBOOK_PROBLEM);
                    return;
                }

                KLog.v(TAG, "Current Auth String: " + OutlandApi.getInstance().getOauthString());

                Callback<LoginResponse> loginCallback = new Callback<LoginResponse>() {

                    @Override
                    public void success(LoginResponse loginResponse, Response response) {
                        // Facebook accepted the user but the server refused. A dedicated string
                        // explains this, and resources are read only while the activity is
                        // attached.
                        if (!loginResponse.ok) {
                            TextView errorText = ((TextView) rootView.findViewById(R.id.errors));
                            if (errorText != null
                                    && getActivity() != null
                                    && getResources() != null) {
                                errorText.setText(getResources().getText(R.string.login_error_facebook_success_login_failed));
                                errorText.setVisibility(View.VISIBLE);
                            }
                            onFailedLogin();
                        } else {
                            onSuccessfulLogin(loginResponse);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        KLog.v(TAG, "Login Failed: " + OutlandApi.getInstance().getOauthString());
                        TextView errorText = ((TextView) rootView.findViewById(R.id.errors));

                        errorText.setText("Something went wrong on our end. Try again in a bit.");
                        errorText.setVisibility(View.VISIBLE);

                        onFailedLogin();
                    }
                };

                // This is where we REALLY login.
                ((TextView) rootView.findViewById(R.id.errors)).setVisibility(View.GONE);
                // The Facebook token goes in the password slot of the same login call used for
                // email login, marked by the fixed username.
                OutlandApi.getInstance().requestLogin("auth:facebook", token.getToken(), loginCallback);
            }
        }).executeAsync();
    }

    private void onFacebookButtonError(FacebookException exception, final View rootView) {
        // An SDK error clears the loading state and shows the Facebook problem message.
        onFailedLogin();
        final TextView errorsText = ((TextView) rootView.findViewById(R.id.errors));
        showError(errorsText, ERROR_CODE_FACEBOOK_SESSION_CLOSED);
    }

    /**
     * Cancelling needs no cleanup because loading is only turned on in onFacebookButtonSuccess.
     */
    private void onFacebookButtonCancelled() {
    }

    /**
     * Display an error given an error text view.
     *
     * @param errorsText the text view in which to show the error
     * @param errorCode  the error code for the problem
     */
    private void showError(TextView errorsText, int errorCode) {
        // getString needs the fragment attached to an activity, so a callback that arrives after
        // detach does nothing.
        if (!isAdded()) {
            return;
        }
        String errorText = "";
        switch (errorCode) {
            case ERROR_CODE_FACEBOOK_SESSION_CLOSED:
                errorText = getString(R.string.login_error_facebook_problem);
                break;
            case ERROR_CODE_FACEBOOK_PROBLEM:
                errorText = getString(R.string.login_error_facebook_problem);
                break;
            default:
                errorText = getString(R.string.login_error);
                break;
        }

        // A null view skips only the display. The message string has already been resolved.
        if (errorsText != null) {
            errorsText.setText(errorText);
            errorsText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The login is saved only when an activity can supply a context, but the listener is notified
     * either way.
     */
    private void onSuccessfulLogin(LoginResponse loginResponse) {
        if (getActivity() != null) {
            AuthHandler.getInstance().saveLoginAuthInfo(
                    loginResponse.login,
                    getActivity().getApplicationContext());
        }
        KLog.v(TAG, "New Auth String set: " + OutlandApi.getInstance().getOauthString());
        if (mLoginListener != null) {
            mLoginListener.onLoginSuccess(loginResponse);
        }
    }

    /**
     * Shared by every failure path: turns off the host's loading indicator and tells the listener.
     */
    private void onFailedLogin() {
        if (getActivity() != null && getActivity() instanceof LoadingListener) {
            ((LoadingListener) getActivity()).setLoading(false);
        }
        if (mLoginListener != null) {
            mLoginListener.onLoginFailure();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu leaves the login screen with no options items.
        menu.clear();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records a login-screen view on every resume, including returns from the background.
        KeepTracking.loginShown();
    }

    @Override
    public void updateNavBarDisplay(ActionBarDrawerToggle drawerToggle, ActionBar actionBar) {
        if (actionBar != null) {
            // Shows the home/up affordance with the drawer indicator enabled.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public boolean shouldShowMenu() {
        return false;
    }

    @Override
    public boolean isTopLevelItem() {
        return false;
    }

    /**
     * Listen for interaction state on login.  IE: someone
     * might want to know if you have logged in or not...
     */
    public interface LoginListener {

        /**
         * The call to login succeeded.
         *
         */
        public void onLoginSuccess(LoginResponse response);

        /**
         * The call to login failed.
         *
         */
        public void onLoginFailure();

        /**
         * Forgot password link clicked.
         */
        public void onForgotPassword();

    }
}

/*
 * Drives the login and signup screens end to end under AppTest: each test starts MainActivity or
 * KeepFromWildActivity, types and clicks in the current fragment's views, waits for the fragment
 * or error text that should follow, then checks the outcome through the API or AuthHandler.
 * Facebook can't be reached, so the Facebook tests hand a made-up token straight to the callbacks
 * the fragments registered, found by reflection. The helpers type, click and errors always act on
 * current(activity), so each step only works once the right fragment is showing, hence the waitFor
 * before most of them.
 */
package com.calnozo.goldfinger.jobs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.goldfinger.KeepFromWildActivity;
import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.responses.ProfileResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.fragments.ForgotPasswordFragment;
import com.calnozo.goldfinger.fragments.KeepFromWildFragment;
import com.calnozo.goldfinger.fragments.KeepFromWildLoginFragment;
import com.calnozo.goldfinger.fragments.LoginFragment;
import com.calnozo.goldfinger.fragments.ProfileFragment;
import com.calnozo.goldfinger.fragments.SignupFinalizeFragment;
import com.calnozo.goldfinger.fragments.SignupFragment;
import com.calnozo.goldfinger.fragments.SkywriterFragment;
import com.calnozo.goldfinger.fragments.SplashFragment;
import com.calnozo.goldfinger.fragments.TrendingFragment;
import com.calnozo.goldfinger.fragments.UserSettingsFragment;
import com.calnozo.goldfinger.testing.ApiCall;
import com.calnozo.goldfinger.testing.AppTest;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthTest extends AppTest {

    /**
     * Email signup has a second step where a username is picked, and only then is the user logged
     * in.
     */
    @Test
    public void emailSignupChoosesUsernameAndLogsIn() {
        MainActivity activity = start(null);
        click(activity, R.id.sign_up);
        signUp(activity, "eve@example.com");
        waitFor(() -> current(activity) instanceof SignupFinalizeFragment);
        type(activity, R.id.username, "eve");
        click(activity, R.id.select_username);
        waitForTrending(activity);
        // The username typed in the finalize step is the one the server now returns for the
        // logged-in user.
        assertEquals("eve", myUsername());
    }

    @Test
    public void takenEmailShowsServerError() {
        MainActivity activity = start(null);
        click(activity, R.id.sign_up);
        // The server already has an account with this email, so the signup is refused and the
        // screen stays on SignupFragment.
        signUp(activity, "ann@example.com");
        waitFor(() -> errors(activity).getText().length() > 0);
        assertEquals(activity.getString(R.string.sign_up_error_user_exists), errors(activity).getText().toString());
        assertTrue(current(activity) instanceof SignupFragment);
    }

    @Test
    public void emptySignupFieldsGetAppMessageWithoutRequest() {
        MainActivity activity = start(null);
        click(activity, R.id.sign_up);
        waitFor(() -> current(activity) instanceof SignupFragment);
        // This click hits the form's own button, which shares the id sign_up with the splash
        // button; the empty-name error is asserted with no wait, so the app shows it by itself.
        click(activity, R.id.sign_up);
        assertEquals(activity.getString(R.string.sign_up_error_name_too_short), errors(activity).getText().toString());
    }

    @Test
    public void emailLoginShowsTrending() {
        MainActivity activity = start(null);
        // Logs in through the form with an account the server already knows.
        logIn(activity, "cara@example.com", "cara-pass-3");
        waitForTrending(activity);
        assertEquals("cara", myUsername());
    }

    @Test
    public void wrongPasswordShowsLoginError() {
        MainActivity activity = start(null);
        logIn(activity, "cara@example.com", "not-her-password");
        waitFor(() -> errors(activity).getText().length() > 0);
        assertEquals(activity.getString(R.string.login_error), errors(activity).getText().toString());
        assertTrue(current(activity) instanceof LoginFragment);
        // A refused login must leave nothing logged in.
        assertFalse(AuthHandler.getInstance().isLoggedIn());
    }

    @Test
    public void forgotPasswordOpensWebPage() {
        MainActivity activity = start(null);
        click(activity, R.id.login);
        waitFor(() -> current(activity) instanceof LoginFragment);
        click(activity, R.id.forgot_password);
        waitFor(() -> current(activity) instanceof ForgotPasswordFragment);
        ForgotPasswordFragment page = (ForgotPasswordFragment) current(activity);
        // The forgot-password screen is a WebView, and its shadow reports the last URL it was
        // asked to load.
        assertEquals("https://storefront.example/auth/forgot-password/", shadowOf(page.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void facebookSignupOfKnownUserLogsIn() throws Exception {
        MainActivity activity = start(null);
        click(activity, R.id.sign_up);
        waitFor(() -> current(activity) instanceof SignupFragment);
        // Bypasses the Facebook button: answerGraphMe runs the fragment's Graph callback directly
        // with a profile for a user whose token the server already knows, so the signup ends in a
        // login.
        answerGraphMe(current(activity), facebookToken(), new JSONObject("{\"first_name\":\"Dana\",\"last_name\":\"Park\"}"));
        waitForTrending(activity);
        assertEquals("dana", myUsername());
    }

    @Test
    public void facebookLoginLogsIn() throws Exception {
        MainActivity activity = start(null);
        click(activity, R.id.login);
        waitFor(() -> current(activity) instanceof LoginFragment);
        // Facebook's Graph "me" request fails here; the login goes on with the token.
        facebookCallback(current(activity)).onSuccess(new LoginResult(facebookToken(),
                Collections.singleton("email"), Collections.<String>emptySet()));
        waitForTrending(activity);
        assertEquals("dana", myUsername());
    }

    @Test
    public void facebookSignupWhoseProfileRequestFailsShowsError() throws Exception {
        MainActivity activity = start(null);
        click(activity, R.id.sign_up);
        waitFor(() -> current(activity) instanceof SignupFragment);
        // Facebook's Graph "me" request fails here and answers with no profile.
        facebookCallback(current(activity)).onSuccess(new LoginResult(facebookToken(),
                Collections.singleton("email"), Collections.<String>emptySet()));
        waitFor(() -> errors(activity).getText().length() > 0);
        assertEquals(activity.getString(R.string.sign_up_error_facebook_problem), errors(activity).getText().toString());
        assertFalse(AuthHandler.getInstance().isLoggedIn());
    }

    @Test
    public void facebookSignupWithoutEmailRevokesAndShowsWhy() throws Exception {
        MainActivity activity = start(null);
        click(activity, R.id.sign_up);
        waitFor(() -> current(activity) instanceof SignupFragment);
        // The email permission is passed in the declined set, the third argument, not the granted
        // one.
        facebookCallback(current(activity)).onSuccess(new LoginResult(facebookToken(),
                Collections.<String>emptySet(), Collections.singleton("email")));
        // The revoke request fails here and answers with an error and no JSON body.
        ThreadPoolExecutor facebook = (ThreadPoolExecutor) FacebookSdk.getExecutor();
        // Waits until the Facebook SDK executor has finished every task it was given, so the
        // revoke has been answered before the error text is read.
        waitFor(() -> facebook.getCompletedTaskCount() == facebook.getTaskCount());
        assertEquals(activity.getString(R.string.sign_up_error_facebook_email_permission), errors(activity).getText().toString());
        assertFalse(AuthHandler.getInstance().isLoggedIn());
    }

    @Test
    public void logoutFromSettingsShowsSplashAndForgetsLogin() {
        login();
        MainActivity activity = start(null);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
        waitFor(() -> current(activity) instanceof ProfileFragment);
        // Settings are reached through the profile's options menu item.
        shadowOf(activity).clickMenuItem(R.id.user_options);
        waitFor(() -> current(activity) instanceof UserSettingsFragment);
        click(activity, R.id.log_out);
        waitFor(() -> current(activity) instanceof SplashFragment);
        assertFalse(AuthHandler.getInstance().isLoggedIn());
        // The login must be gone from storage too, leaving nothing for AuthHandler to restore.
        assertFalse(AuthHandler.getInstance().initFromPersistentDataIfExists(activity));
    }

    @Test
    public void keepFromWildSignupLogsInAndShowsKeepFromWild() {
        // A plain-text share of a link starts KeepFromWildActivity.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://shop.example/boots");
        KeepFromWildActivity activity = Robolectric.buildActivity(KeepFromWildActivity.class, share).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent login = shadow.getNextStartedActivityForResult().intent;
        assertEquals("keep://login", login.getDataString());
        // Cancelling that login leaves KeepFromWildLoginFragment showing, and signup is opened
        // from there.
        shadow.receiveResult(login, Activity.RESULT_CANCELED, null);
        waitFor(() -> current(activity) instanceof KeepFromWildLoginFragment);
        activity.showSignup();
        waitFor(() -> current(activity) instanceof SignupFragment);
        signUp(activity, "eve@example.com");
        waitFor(() -> current(activity) instanceof SignupFinalizeFragment);
        type(activity, R.id.username, "eve");
        click(activity, R.id.select_username);
        // After signup this flow returns to KeepFromWildFragment, not to trending.
        waitFor(() -> current(activity) instanceof KeepFromWildFragment);
        assertEquals("eve", myUsername());
    }

    /**
     * Fills in and submits the signup form, waiting first because it is called right after the
     * click that opens the form; every signup uses the same name and password.
     */
    private static void signUp(Activity activity, String email) {
        waitFor(() -> current(activity) instanceof SignupFragment);
        type(activity, R.id.first_name, "Eve Stone");
        type(activity, R.id.email, email);
        type(activity, R.id.password, "eve-pass-5");
        click(activity, R.id.sign_up);
    }

    /**
     * Opens the login form from the splash screen and submits it; the form's button shares the id
     * login with the splash button that opened it.
     */
    private static void logIn(Activity activity, String email, String password) {
        click(activity, R.id.login);
        waitFor(() -> current(activity) instanceof LoginFragment);
        type(activity, R.id.username, email);
        type(activity, R.id.password, password);
        click(activity, R.id.login);
    }

    /**
     * Sets the text directly on the EditText, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) current(activity).getView().findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        current(activity).getView().findViewById(id).performClick();
    }

    /**
     * Each form is expected to have an errors TextView with this id.
     */
    private static TextView errors(Activity activity) {
        return (TextView) current(activity).getView().findViewById(R.id.errors);
    }

    /** Waits for Trending, closing the seeded labs message that shows over it after a login. */
    private static void waitForTrending(Activity activity) {
        // Each poll closes a SkywriterFragment if one is on top, so the fragment below it can be
        // checked for Trending.
        waitFor(() -> {
            if (current(activity) instanceof SkywriterFragment) {
                activity.getFragmentManager().popBackStackImmediate();
            }
            return current(activity) instanceof TrendingFragment;
        });
    }

    /**
     * Asks the server for the current profile, so the name reflects whatever login OutlandApi now
     * holds.
     */
    private static String myUsername() {
        ApiCall<ProfileResponse> me = new ApiCall<>();
        OutlandApi.getInstance().fetchMyProfile(false, me);
        return me.result().profile.username;
    }

    /** The token Facebook hands the seeded user dana. */
    private static AccessToken facebookToken() {
        // Only the token string, the app's Facebook id, the user id and the email permission are
        // set; the remaining arguments are null.
        return new AccessToken("fb-token-dana", FacebookSdk.getApplicationId(), "dana-fb",
                Arrays.asList("email"), null, null, null, null);
    }

    /** The FacebookCallback the fragment registered on its LoginButton. */
    @SuppressWarnings("unchecked")
    private static FacebookCallback<LoginResult> facebookCallback(Fragment fragment) throws Exception {
        // Reads the fragment's fbLoginCallbackManager and its callbacks map, keyed by request
        // code; the Login entry keeps the app's callback in its captured-variable field
        // val$callback.
        Map<Integer, ?> callbacks = (Map<Integer, ?>) field(field(fragment, "fbLoginCallbackManager"), "callbacks");
        return (FacebookCallback<LoginResult>) field(
                callbacks.get(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()), "val$callback");
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Runs the fragment's answer to Facebook's Graph "me" request with the given profile: the
     * code right after the request, which can't reach Facebook here.
     */
    private static void answerGraphMe(Fragment fragment, AccessToken token, JSONObject me) throws Exception {
        // Tries the fragment's anonymous classes Name$1, Name$2 and so on until one is a
        // GraphJSONObjectCallback; Class.forName throws ClassNotFoundException if none is.
        for (int i = 1; ; i++) {
            Class<?> type = Class.forName(fragment.getClass().getName() + "$" + i);
            if (GraphRequest.GraphJSONObjectCallback.class.isAssignableFrom(type)) {
                Constructor<?> constructor = type.getDeclaredConstructors()[0];
                Object[] args = new Object[constructor.getParameterCount()];
                for (int a = 0; a < args.length; a++) {
                    Class<?> param = constructor.getParameterTypes()[a];
                    // Fills the constructor's parameters by type: the token for AccessToken, the
                    // fragment for its own type, and the current errors view for anything else.
                    args[a] = param == AccessToken.class ? token
                            : param.isInstance(fragment) ? fragment : errors(fragment.getActivity());
                }
                constructor.setAccessible(true);
                ((GraphRequest.GraphJSONObjectCallback) constructor.newInstance(args)).onCompleted(me, null);
                return;
            }
        }
    }
}

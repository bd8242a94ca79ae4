package com.calnozo.goldfinger.testing;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.responses.CreateKeepResponse;
import com.calnozo.goldfinger.api.responses.LoginResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.fragments.SkywriterFragment;
import com.calnozo.goldfinger.fragments.UserListFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app from one of its starts against a fresh stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final long TIMEOUT_MS = 10000;

    @Rule
    public ApiServerRule server = new ApiServerRule();

    @Before
    public void quietFacebook() {
        // The Facebook SDK binds Google's ad id service when a LoginButton shows; there is none here.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /** Logs in through the API, saving the login as LoginFragment does. */
    protected void loginAs(String email, String password) {
        ApiCall<LoginResponse> call = new ApiCall<>();
        OutlandApi.getInstance().requestLogin(email, password, call);
        // result() blocks until the answer comes and fails the test on a refused login, so nothing
        // is saved then.
        AuthHandler.getInstance().saveLoginAuthInfo(call.result().login, RuntimeEnvironment.getApplication());
    }

    protected void login() {
        loginAs(ApiServerRule.EMAIL, ApiServerRule.PASSWORD);
    }

    /** Keeps that many new products ("Find 0", "Find 1", …) from the web, as the logged-in user. */
    protected static void keepFinds(int count) {
        // A count of 0 keeps nothing. Each find gets its own URL, so each one is a different page.
        for (int i = 0; i < count; i++) {
            ApiCall<CreateKeepResponse> call = new ApiCall<>();
            OutlandApi.getInstance().createKeep("Finds", null, "https://finds.example/p/" + i, "Find " + i, call);
            call.result();
        }
    }

    /** Starts MainActivity with the intent (null: the launcher's) and lets its first calls finish. */
    protected MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Logged in, the seeded labs message shows once over the first screen (KeepLabs remembers
        // it as shown); the tests of a screen close it.
        if (AuthHandler.getInstance().isLoggedIn()) {
            // Mode 0 is MODE_PRIVATE. Once the key exists, the labs message has been shown, and
            // only then is settling meaningful.
            waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("KEEP_PREFS", 0)
                    .contains("labs.shownMessages"));
        }
        settle();
        // The fragment is popped only when the skywriter message is on top. Otherwise the back
        // stack is left as it is.
        if (current(activity) instanceof SkywriterFragment) {
            activity.getFragmentManager().popBackStackImmediate();
        }
        return activity;
    }

    /** Points the app at a port where nothing listens, so its calls fail until apiUp(). */
    protected static void apiDown() {
        // The socket binds port 0 to get a free port and closes at the end of the try. Afterwards
        // nothing listens there, so calls fail to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("outland.api.url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Points the app back at the stand-in server. */
    protected void apiUp() {
        System.setProperty("outland.api.url", server.getBaseUrl());
    }

    /**
     * Opens the two-person list behind the view with the network gone, scrolls to its end with the
     * network back, waits for both people, and goes back.
     */
    protected void failFirstPageThenScroll(final Activity activity, final int opener) {
        // Order matters here. The API goes down before the click, so the first page fails.
        // settle() lets that failed call finish before apiUp(), so only loadMoreItems() reaches
        // the server.
        apiDown();
        activity.findViewById(opener).performClick();
        waitFor(() -> current(activity) instanceof UserListFragment);
        settle();
        apiUp();
        // What a scroll to the end of the list does.
        ((UserListFragment) current(activity)).loadMoreItems();
        // 2 is the number of people in the seeded list. The wait ends only when both have loaded.
        waitFor(() -> ((ListView) activity.findViewById(android.R.id.list)).getCount() == 2);
        activity.getFragmentManager().popBackStackImmediate();
        // This waits until the opener's view is back in the hierarchy after the pop.
        waitFor(() -> activity.findViewById(opener) != null);
    }

    protected static Fragment current(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Runs the main looper until the condition holds; fails after a timeout. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            // Our own timeout is rethrown as it is. Any other exception from the condition becomes
            // an AssertionError.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // A last idle runs what the step that met the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the calls in flight answer: runs the main looper until no Retrofit thread has had a
     * request (Retrofit names its threads "Retrofit-Idle" between requests) for a while.
     */
    protected static void settle() {
        waitFor(new Callable<Boolean>() {
            // The counter lives in this Callable, so it starts at 0 for every settle().
            private int mQuiet = 0;

            @Override
            public Boolean call() {
                boolean busy = false;
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // Every live thread counts. Any Retrofit thread not named Retrofit-Idle means
                    // a request is in flight.
                    busy |= thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle");
                }
                mQuiet = busy ? 0 : mQuiet + 1;
                // 20 quiet checks in a row with at least 10 ms sleep each is about 200 ms of
                // quiet. A single busy check resets the count, and waitFor still fails after 10 s.
                return mQuiet >= 20;
            }
        });
    }
}

/*
 * Drives KeepFromWildActivity under Robolectric the way a share from another app would, with an
 * ACTION_SEND intent carrying a page URL and subject. share() builds that activity.
 * keepmarkFinds() stands in for the page script by handing the web view's bridge a result with one
 * image, and that result is what shows the keep button. The tests cover the login round trip when
 * logged out, keeping the chosen image into a newly named collection and checking it through the
 * API, a keep that fails on a lost network, and a recreate that comes after the images were
 * reported.
 */
package com.calnozo.goldfinger.jobs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.calnozo.goldfinger.KeepFromWildActivity;
import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.responses.KeepResponse;
import com.calnozo.goldfinger.api.responses.UnfilteredCollectionResponse;
import com.calnozo.goldfinger.fragments.CollectionSelectFragment;
import com.calnozo.goldfinger.fragments.KeepFromWildFragment;
import com.calnozo.goldfinger.fragments.KeepFromWildLoginFragment;
import com.calnozo.goldfinger.testing.ApiCall;
import com.calnozo.goldfinger.testing.ApiServerRule;
import com.calnozo.goldfinger.testing.AppTest;
import com.calnozo.goldfinger.utils.outland.OutlandId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeepFromWildTest extends AppTest {
    /**
     * Sent as the shared text and also reported back as the page's url, so both name the same
     * page.
     */
    private static final String PAGE = "https://threadline.example/p/linen-wrap-dress";

    private static KeepFromWildActivity share() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, PAGE).putExtra(Intent.EXTRA_SUBJECT, "Linen wrap dress");
        // setup() takes the activity through create, start and resume before it is returned, so
        // any login request or fragment change made on start can already be seen.
        return Robolectric.buildActivity(KeepFromWildActivity.class, send).setup().get();
    }

    /** The web view runs no script here: hands the page's bridge what the keepmark script reports. */
    private static void keepmarkFinds(View page, String title, String url, String image) throws Exception {
        // The bridge is the object the activity registered on its WebView under the JavaScript
        // name "android"; the shadow returns it because no real page runs.
        Object bridge = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getJavascriptInterface("android");
        Method results = bridge.getClass().getMethod("keepmarkResults", String.class);
        results.setAccessible(true);
        // The JSON is built by plain concatenation, so title, url and image must not contain
        // quotes or backslashes; it reports a complete scan with an empty canonicalUrl and one 600
        // by 800 image.
        results.invoke(bridge, "{\"status\":\"complete\",\"title\":\"" + title + "\",\"url\":\"" + url
                + "\",\"canonicalUrl\":\"\",\"imgs\":[{\"src\":\"" + image + "\",\"width\":600,\"height\":800}]}");
    }

    @Test
    public void loggedOutAsksForLoginThenShowsThePage() {
        final KeepFromWildActivity activity = share();
        // When logged out, the activity asks for the login deep link with request code 300 before
        // showing anything of the page.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("keep://login", asked.intent.getDataString());
        assertEquals(300, asked.requestCode);
        // A cancelled login does not close the activity; it falls back to
        // KeepFromWildLoginFragment, whose button asks for login again.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> current(activity) instanceof KeepFromWildLoginFragment);

        current(activity).getView().findViewById(R.id.login_redirect).performClick();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // The login screen is a real MainActivity built from the very intent that was asked for,
        // so its result is what the app would send back.
        final MainActivity login = Robolectric.buildActivity(MainActivity.class, asked.intent).setup().get();
        View form = current(login).getView();
        ((EditText) form.findViewById(R.id.username)).setText(ApiServerRule.EMAIL);
        ((EditText) form.findViewById(R.id.password)).setText(ApiServerRule.PASSWORD);
        form.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        // The login activity's result code and intent are delivered to the first activity by hand,
        // under the same request, which brings up the page fragment.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitFor(() -> current(activity) instanceof KeepFromWildFragment);
    }

    @Test
    public void loggedInKeepsAnImageOfThePage() throws Exception {
        // Logging in before sharing skips the login request seen in the test above.
        login();
        final KeepFromWildActivity activity = share();
        waitFor(() -> current(activity) instanceof KeepFromWildFragment);
        View page = current(activity).getView();
        keepmarkFinds(page, "Linen wrap dress", PAGE, server.getBaseUrl() + "img/dress");
        final View keepButton = page.findViewById(R.id.keep_from_wild);
        // The keep button waits for the bridge's results, so it is checked only after
        // keepmarkFinds has run.
        waitFor(() -> keepButton.getVisibility() == View.VISIBLE);

        GridView grid = (GridView) page.findViewById(R.id.gridview);
        // Position 0 is the single image that keepmarkFinds reported; a null view is enough for
        // the item click listener here.
        grid.performItemClick(null, 0, 0);
        keepButton.performClick();
        waitFor(() -> current(activity) instanceof CollectionSelectFragment);
        // Nothing picked in the selector: Keep asks for a new collection.
        current(activity).getView().findViewById(R.id.keep).performClick();
        // The name dialog comes up asynchronously, so the test polls for its fragment tag before
        // reading it.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_edit_name");
        ((EditText) dialog.getDialog().findViewById(R.id.collection_name)).setText("Found");
        dialog.getDialog().findViewById(R.id.keep).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        String link = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(link, link.startsWith("keep://k/"));
        ApiCall<KeepResponse> kept = new ApiCall<>();
        OutlandApi.getInstance().fetchKeep(String.valueOf(new OutlandId(link.substring(9)).getUnencodedId()), kept);
        Keep keep = kept.result().results;
        assertEquals("ann", keep.author.username);
        ApiCall<UnfilteredCollectionResponse> collection = new ApiCall<>();
        OutlandApi.getInstance().keepsByCollectionId(keep.collectionId, 1, 0, collection);
        assertEquals("Found", collection.result().getResults().title);
        // After a successful keep, the share activity finishes on its own.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aKeepThatFailsSaysSo() throws Exception {
        login();
        final KeepFromWildActivity activity = share();
        waitFor(() -> current(activity) instanceof KeepFromWildFragment);
        View page = current(activity).getView();
        keepmarkFinds(page, "Linen wrap dress", PAGE, server.getBaseUrl() + "img/dress");
        final View keepButton = page.findViewById(R.id.keep_from_wild);
        waitFor(() -> keepButton.getVisibility() == View.VISIBLE);
        ((GridView) page.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        keepButton.performClick();
        waitFor(() -> current(activity) instanceof CollectionSelectFragment);
        current(activity).getView().findViewById(R.id.keep).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_edit_name");
        ((EditText) dialog.getDialog().findViewById(R.id.collection_name)).setText("Found");

        // The network is gone as the keep is sent.
        apiDown();
        dialog.getDialog().findViewById(R.id.keep).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // With the API down, the keep call fails and the user gets this toast.
        assertEquals("Couldn't keep that. Please try again.", ShadowToast.getTextOfLatestToast());
        // A failed keep leaves the activity open, with the dialog's choices still in place.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPageNotForSaleCanStillBeKeptWhenItsImagesCameFirst() throws Exception {
        login();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://threadline.example/p/suede-loafers").putExtra(Intent.EXTRA_SUBJECT, "Suede loafers");
        ActivityController<KeepFromWildActivity> controller = Robolectric.buildActivity(KeepFromWildActivity.class, send).setup();
        waitFor(() -> current(controller.get()) instanceof KeepFromWildFragment);
        View page = current(controller.get()).getView();
        keepmarkFinds(page, "Suede loafers", "https://threadline.example/p/suede-loafers", server.getBaseUrl() + "img/loafers");
        // settle() lets the calls started by the images come to rest before the recreate, so the
        // new activity starts from the saved state.
        settle();

        // Turned: the page's images are back before the server says it is not for sale.
        controller.recreate();
        waitFor(() -> current(controller.get()) instanceof KeepFromWildFragment);
        final View turned = current(controller.get()).getView();
        // The not-for-sale answer shows the errors view; the keep button stays visible because the
        // images were already known.
        waitFor(() -> turned.findViewById(R.id.errors).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, turned.findViewById(R.id.keep_from_wild).getVisibility());
    }
}

/*
 * Exercises the settings screen reached from the profile's user options menu. The tests save
 * profile fields and email preferences, toggle push, and upload a new avatar. openSettings opens
 * drawer entry 4, clicks the user_options menu item and waits until the name field is filled, so
 * each test starts from a loaded form. myProfile reads the saved profile back through the API
 * client with an ApiCall result holder. picture writes the PNG bytes to the cache directory, and
 * that file is handed back as the chooser's result through the shadow activity.
 */
package com.calnozo.goldfinger.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.responses.ProfileResponse;
import com.calnozo.goldfinger.fragments.ProfileFragment;
import com.calnozo.goldfinger.fragments.UserSettingsFragment;
import com.calnozo.goldfinger.testing.ApiCall;
import com.calnozo.goldfinger.testing.AppTest;
import com.welmelio.sdk.Welmelio;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, opened from Me's user options menu. */
public class SettingsTest extends AppTest {
    /** A 4x4 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEUlEQVR42mM4sWMFHDEQxwEAg2EigT2kDbUAAAAASUVORK5CYII=");

    private MainActivity openSettings() {
        final MainActivity activity = start(null);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
        waitFor(() -> current(activity) instanceof ProfileFragment);
        shadowOf(activity).clickMenuItem(R.id.user_options);
        // A non-empty name field is taken as the sign that the profile has reached the form.
        waitFor(() -> current(activity) instanceof UserSettingsFragment
                && ((EditText) activity.findViewById(R.id.profile_name)).getText().length() > 0);
        return activity;
    }

    private Profile myProfile() {
        ApiCall<ProfileResponse> call = new ApiCall<>();
        OutlandApi.getInstance().fetchMyProfile(false, call);
        // call.result() gives the fetched response, and its profile is returned.
        return call.result().profile;
    }

    /** The picture the chooser hands back. */
    private static File picture() throws IOException {
        // The file name is fixed, so each call overwrites the same cache file; try-with-resources
        // closes the stream before the file is handed on.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(PNG);
        }
        return picture;
    }

    @Test
    public void savesTheProfileAndPreferences() {
        login();
        final MainActivity activity = openSettings();
        ((EditText) activity.findViewById(R.id.profile_name)).setText("Ann Marsh");
        ((EditText) activity.findViewById(R.id.profile_text)).setText("Wool and oak.");
        ((EditText) activity.findViewById(R.id.profile_location)).setText("York");
        ((CompoundButton) activity.findViewById(R.id.promotional_email_toggle)).setChecked(false);
        activity.findViewById(R.id.save_changes).performClick();
        // Waits until the new description is on the server, then reads the profile once more for
        // the remaining checks.
        waitFor(() -> "Wool and oak.".equals(myProfile().description));

        Profile me = myProfile();
        // The single name typed, "Ann Marsh", is expected back split at the space into first name
        // Ann and last name Marsh.
        assertEquals("Ann", me.firstName);
        assertEquals("Marsh", me.lastName);
        assertEquals("York", me.locationName);
        // Only the promotional toggle was turned off, so repost emails must stay enabled.
        assertFalse(me.isEnabledForMarketingEmails);
        assertTrue(me.isEnabledForRepostEmails);
    }

    @Test
    public void turnsPushOffAndOn() {
        login();
        final MainActivity activity = openSettings();
        CompoundButton push = (CompoundButton) activity.findViewById(R.id.push_notifications_toggle);
        // Push starts on, and each save is expected to apply the toggle to the push SDK at once,
        // since its state is checked with no wait.
        assertTrue(push.isChecked());
        push.setChecked(false);
        activity.findViewById(R.id.save_changes).performClick();
        assertFalse(Welmelio.getInstance().getIsPushEnabled());
        push.setChecked(true);
        activity.findViewById(R.id.save_changes).performClick();
        assertTrue(Welmelio.getInstance().getIsPushEnabled());
    }

    @Test
    public void uploadsAPictureAndWaitsUntilTheAvatarIsReady() throws IOException {
        login();
        final MainActivity activity = openSettings();
        File picture = picture();
        activity.findViewById(R.id.image_upload).performClick();
        // The upload button starts the chooser; capturing its intent lets the test deliver a
        // result to it carrying the file's URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The loading view going GONE marks the end of the upload and the readiness wait; no toast
        // may have appeared, and the avatar URL must contain "/img/avatar-".
        waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(myProfile().imageSet.keepHexTrans.url.contains("/img/avatar-"));
    }

    @Test
    public void uploadFailingAfterLeavingSettingsIsQuiet() throws IOException {
        login();
        final MainActivity activity = openSettings();
        File picture = picture();
        activity.findViewById(R.id.image_upload).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The upload goes to a server that never answers and drops the connection once Settings is
        // gone; the calls after it reach the stand-in.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 lets the system choose a free loopback port, and backlog 1 with no accept
            // leaves the request hanging; the property must be set before the result is delivered
            // and reset straight after it.
            System.setProperty("outland.api.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            System.setProperty("outland.api.url", server.getBaseUrl());
            activity.onBackPressed();
            // Idling the main looper for a second lets the back navigation finish while the upload
            // is still pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(current(activity) instanceof UserSettingsFragment);
        }
        // Leaving the try block closes the socket, so the upload fails; settle lets that surface,
        // and the profile must still be showing.
        settle();
        assertTrue(current(activity) instanceof ProfileFragment);
    }

    @Test
    public void refreshesTheFacebookPicture() {
        // Logs in with a social-login token, so the settings offer the avatar refresh button.
        loginAs("auth:facebook", "fb-token-dana");
        final MainActivity activity = openSettings();
        View refresh = activity.findViewById(R.id.refresh_fb_avatar);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        waitFor(() -> "Successfully updated image!".equals(ShadowToast.getTextOfLatestToast()));
        // The readiness check then runs at once and finds the picture ready.
        settle();
        // Exactly one toast, the success message, so the readiness check adds none.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}

/*
 * Covers the ways into MainActivity other than the launcher: deep links, a push broadcast turned
 * into a notification, connectivity changes and the one-time labs message. Link ids are taken from
 * live API results and encoded with OutlandId. The push tests send the SDK's receive broadcast to
 * the app package and read the resulting notification from the shadow NotificationManager. They
 * then start the activity with the notification's saved content intent. The offline test swaps the
 * active network on the shadow ConnectivityManager and broadcasts the change both ways.
 */
package com.calnozo.goldfinger.jobs;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.responses.MultiReadItemResponse;
import com.calnozo.goldfinger.api.responses.UnfilteredKeepResponse;
import com.calnozo.goldfinger.fragments.CollectionDetailFragment;
import com.calnozo.goldfinger.fragments.FeedFragment;
import com.calnozo.goldfinger.fragments.KeepDetailFragment;
import com.calnozo.goldfinger.fragments.NotificationsFragment;
import com.calnozo.goldfinger.fragments.OfflineFragment;
import com.calnozo.goldfinger.fragments.ProfileFragment;
import com.calnozo.goldfinger.fragments.ReadFragment;
import com.calnozo.goldfinger.fragments.ReadListFragment;
import com.calnozo.goldfinger.fragments.SkywriterFragment;
import com.calnozo.goldfinger.fragments.SuggestedSearchFragment;
import com.calnozo.goldfinger.fragments.TrendingFragment;
import com.calnozo.goldfinger.testing.ApiCall;
import com.calnozo.goldfinger.testing.AppTest;
import com.calnozo.goldfinger.utils.outland.OutlandId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The starts other than the launcher: deep links, a push, the network coming and going, the
 * labs message.
 */
public class StartsTest extends AppTest {

    private static String encoded(String id) {
        // Gives the id in the encoded form that link paths carry.
        return new OutlandId(id).getEncodedId();
    }

    private static Keep trendingKeep() {
        ApiCall<UnfilteredKeepResponse> trending = new ApiCall<>();
        OutlandApi.getInstance().fetchTrending(1, 0, trending);
        // The first trending keep supplies the keep, collection and product ids the link tests
        // need.
        return trending.result().results.get(0);
    }

    @Test
    public void linksOpenTheirScreens() {
        login();
        Keep keep = trendingKeep();
        ApiCall<MultiReadItemResponse> posts = new ApiCall<>();
        OutlandApi.getInstance().fetchBlogPosts(1, 0, posts);
        // Keeps the links in the listed order; each one starts a fresh activity and waits for its
        // mapped fragment type.
        Map<String, Class<?>> links = new LinkedHashMap<>();
        links.put("keep://ios/blog", ReadListFragment.class);
        links.put("keep://c/" + encoded(keep.collectionId), CollectionDetailFragment.class);
        links.put("keep://p/" + encoded(keep.productId), KeepDetailFragment.class);
        links.put("keep://u/ben", ProfileFragment.class);
        links.put("keep://read/" + encoded(posts.result().readItems.get(0).blogPostId), ReadFragment.class);
        links.put("https://store.example/u/cara", ProfileFragment.class);
        links.put("https://store.example/static/search", SuggestedSearchFragment.class);
        links.put("https://store.example/notifications", NotificationsFragment.class);
        for (final Map.Entry<String, Class<?>> link : links.entrySet()) {
            final MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getKey())));
            waitFor(() -> link.getValue().isInstance(current(activity)));
        }
    }

    @Test
    public void pushBecomesANotificationThatOpensItsKeep() {
        login();
        Keep keep = trendingKeep();
        Bundle landing = new Bundle();
        // The landing bundle carries the encoded keep id under "k", which the notification's
        // intent must turn back into that keep's screen.
        landing.putString("k", encoded(keep.keepId));
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.welmelio.sdk.push.received").setPackage(app.getPackageName())
                .putExtra("alert", "Ben kept your dress").putExtra("landing_extras_id", landing));

        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, with the alert as its text and a picture attached.
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ben kept your dress", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));

        // Starting with the intent saved in the notification's PendingIntent stands for a tap on
        // it.
        MainActivity activity = start(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(current(activity) instanceof KeepDetailFragment);
        assertEquals(keep.keepId, current(activity).getArguments().getString("keepId"));
    }

    @Test
    public void pushWithoutLandingExtrasNotifiesAndOpensTrending() {
        // With no login and no landing extras, a notification is still posted, and its intent
        // falls back to the trending link.
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.welmelio.sdk.push.received").setPackage(app.getPackageName())
                .putExtra("alert", "New finds are trending"));

        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("keep://static/trending", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void userLinkWithoutANameShowsTrending() {
        login();
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("keep://u")));
        assertTrue(current(activity) instanceof TrendingFragment);
    }

    @Test
    public void outsideLinkOpensWithItsPortQueryAndFragment() {
        login();
        // An https link to another host is passed on to another activity, and its port, query and
        // fragment must come through unchanged.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example:8443/dress?size=m#reviews")));
        Uri opened = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("shop.example", opened.getHost());
        assertEquals(8443, opened.getPort());
        assertEquals("size=m", opened.getQuery());
        assertEquals("reviews", opened.getFragment());
    }

    @Test
    public void offlineScreenGivesWayToThePendingScreen() {
        login();
        final MainActivity activity = start(null);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that connectivity can be restored later with the same network.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        waitFor(() -> current(activity) instanceof OfflineFragment);

        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 1, 0);
        // Choosing the feed while offline keeps the offline screen, yet the choice is expected to
        // stick: once the network returns, the feed appears.
        settle();
        assertTrue(current(activity) instanceof OfflineFragment);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> current(activity) instanceof FeedFragment);
    }

    @Test
    public void labMessageShowsOnce() {
        login();
        // Builds activities directly rather than with start; the first shows the labs message and
        // closing it leads to trending.
        final MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> current(first) instanceof SkywriterFragment);
        current(first).getView().findViewById(R.id.skywriter_close_hit_area).performClick();
        assertTrue(current(first) instanceof TrendingFragment);

        // A second activity must skip the labs message, so its dismissal has to last beyond the
        // first activity.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertTrue(current(second) instanceof TrendingFragment);
    }
}

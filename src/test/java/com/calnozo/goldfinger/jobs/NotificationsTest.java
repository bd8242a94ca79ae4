package com.calnozo.goldfinger.jobs;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.Notification;
import com.calnozo.goldfinger.api.responses.FilteredKeepResponse;
import com.calnozo.goldfinger.api.responses.LikeResponse;
import com.calnozo.goldfinger.api.responses.LoginResponse;
import com.calnozo.goldfinger.fragments.KeepDetailFragment;
import com.calnozo.goldfinger.fragments.NotificationsFragment;
import com.calnozo.goldfinger.fragments.ProfileFragment;
import com.calnozo.goldfinger.testing.ApiCall;
import com.calnozo.goldfinger.testing.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Notifications: ann's come from ben's and cara's follows, likes and rekeeps in the seed. */
public class NotificationsTest extends AppTest {

    private static ListView list(MainActivity activity) {
        return (ListView) current(activity).getView().findViewById(android.R.id.list);
    }

    /** Who did what, as the row at that position shows it. */
    private static String row(MainActivity activity, int position) {
        // getChildAt takes an index among the visible rows, so the first visible position is
        // subtracted; a row scrolled off gives null.
        View row = list(activity).getChildAt(position - list(activity).getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.notification_subject)).getText() + " "
                + ((TextView) row.findViewById(R.id.notification_verb)).getText();
    }

    /** Logs in, starts the app and opens Notifications from the action bar's item. */
    private MainActivity openNotifications() {
        login();
        final MainActivity activity = start(null);
        shadowOf(activity).clickMenuItem(R.id.notifications);
        // The list fills only after the fetch, so an empty list means not loaded yet.
        waitFor(() -> current(activity) instanceof NotificationsFragment && list(activity).getChildCount() > 0);
        return activity;
    }

    /** ben, logged in through the API beside the app's own login, likes ann's lamp. */
    private Keep benLikesAnnsLamp() {
        ApiCall<FilteredKeepResponse> mine = new ApiCall<>();
        OutlandApi.getInstance().fetchMyKeeps(50, 0, null, mine);
        Keep lamp = null;
        for (Keep k : mine.result().getResults()) {
            lamp = "Ceramic table lamp".equals(k.getProductTitle()) ? k : lamp;
        }
        ApiCall<LoginResponse> ben = new ApiCall<>();
        OutlandApi.getInstance().requestLogin("ben@example.com", "ben-pass-2", ben);
        // ann's token is saved so it can be put back; otherwise later calls would run as ben.
        String ann = OutlandApi.getInstance().getOauthString();
        OutlandApi.getInstance().setOauthString(ben.result().login.tokenType, ben.result().login.accessToken);
        ApiCall<LikeResponse> like = new ApiCall<>();
        OutlandApi.getInstance().like(lamp.product.productId, lamp.keepId, like);
        // Waits for the like to finish before switching back to ann's token.
        like.result();
        OutlandApi.getInstance().setOauthString(ann);
        return lamp;
    }

    @Test
    public void pullToRefreshShowsANewLikeWhoseRowOpensTheKeep() {
        final MainActivity activity = openNotifications();
        final int seeded = list(activity).getCount();
        Keep lamp = benLikesAnnsLamp();

        // A pull ends in the layout's animation calling its listener, the fragment; Robolectric
        // doesn't end a view's own animation, so the test calls the listener.
        ((SwipeRefreshLayout.OnRefreshListener) current(activity)).onRefresh();
        waitFor(() -> list(activity).getCount() == seeded + 1);
        // The newest notification is row 0.
        assertEquals("Ben Ortiz keep_sentiment", row(activity, 0));

        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        waitFor(() -> current(activity) instanceof KeepDetailFragment);
        assertEquals(lamp.keepId, current(activity).getArguments().getString("keepId"));
    }

    @Test
    public void aFollowRowOpensTheFollowersProfile() {
        final MainActivity activity = openNotifications();
        // The seed's follows are the oldest notifications: cara's, then ben's at the end.
        int last = list(activity).getCount() - 1;
        assertEquals("Ben Ortiz follow", row(activity, last));
        // Item clicks take a position in the adapter, but the view is found among the visible
        // children.
        list(activity).performItemClick(list(activity).getChildAt(last - list(activity).getFirstVisiblePosition()), last, 0);
        waitFor(() -> current(activity) instanceof ProfileFragment && "ben".contentEquals(activity.getTitle()));
    }

    @Test
    public void aRecycledRowShowsNoIconForANotificationWithoutOne() {
        final MainActivity activity = openNotifications();
        final View first = list(activity).getChildAt(0);
        waitFor(() -> ((ImageView) first.findViewById(R.id.notification_image)).getDrawable() != null);

        // ben's follow, the last row, from a ben without a picture, drawn into the first row's view.
        int last = list(activity).getCount() - 1;
        BaseAdapter adapter = (BaseAdapter) list(activity).getAdapter();
        ((Notification) adapter.getItem(last)).actor.imageSet = null;
        // Passing the first row as the recycled view hands the adapter one that already shows an
        // icon, which it must clear.
        View row = adapter.getView(last, first, list(activity));
        assertNull(((ImageView) row.findViewById(R.id.notification_image)).getDrawable());
    }
}

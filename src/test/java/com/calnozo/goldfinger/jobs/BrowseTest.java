/*
 * Robolectric tests that drive the Trending grid, the Feed and a keep's detail screen through real
 * views, then check what the screens show or what the server holds. Each test starts from login()
 * and start(null), or from openFirstTrendingKeep(), which lands on the first Trending keep's
 * detail screen. Grid contents are read through grid() and items(). Server state is read back by
 * fetchKeep() or sent by ApiCall requests, so UI actions can be checked apart from what the views
 * display.
 */
package com.calnozo.goldfinger.jobs;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.UserListAdapter;
import com.calnozo.goldfinger.api.datasources.KeepersDataSource;
import com.calnozo.goldfinger.api.datasources.LikersDataSource;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.responses.FollowResponse;
import com.calnozo.goldfinger.api.responses.KeepResponse;
import com.calnozo.goldfinger.fragments.FeedFragment;
import com.calnozo.goldfinger.fragments.KeepDetailFragment;
import com.calnozo.goldfinger.fragments.UserListFragment;
import com.calnozo.goldfinger.fragments.ViewOnStoreSiteFragment;
import com.calnozo.goldfinger.testing.ApiCall;
import com.calnozo.goldfinger.testing.AppTest;
import com.etsy.android.grid.StaggeredGridView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trending, Feed and a keep's detail screen. */
public class BrowseTest extends AppTest {

    private static StaggeredGridView grid(MainActivity activity) {
        // Looks the grid up in whatever fragment current() returns, so it only works while that
        // fragment's layout holds a staggered_grid_view.
        return (StaggeredGridView) current(activity).getView().findViewById(R.id.staggered_grid_view);
    }

    /** Items in the grid, its header left out. */
    private static int items(MainActivity activity) {
        StaggeredGridView grid = grid(activity);
        // Headers count as adapter rows, so they are taken off. For example, 51 adapter rows with
        // one header gives 50 keeps. With no adapter set yet the answer is 0 rather than a
        // NullPointerException.
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount() - grid.getHeaderViewsCount();
    }

    /** Drags a finger up the grid by dy pixels, the way a user scrolls it. */
    private static void scroll(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        // Starts at the view's centre so every event lands inside it.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves, 10 ms apart, each one twentieth of the way. With dy = 3000, each step
            // goes 150 px further up, reaching y − 3000 at t + 200.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - dy * i / 20f, 0));
        }
        // The UP comes 10 ms after the last move, at the full distance, so the gesture ends where
        // the drag did.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x, y - dy, 0));
    }

    /** Trending's first keep (the linen dress, ann's keep) opened by a click in the grid. */
    private MainActivity openFirstTrendingKeep() {
        login();
        final MainActivity activity = start(null);
        // Headers are laid out before the items, so the child at index headerCount is the first
        // keep's cell. This holds only while the grid is scrolled to the top.
        grid(activity).getChildAt(grid(activity).getHeaderViewsCount()).performClick();
        // The detail fragment can be current before its text is filled in. Waiting for a non-empty
        // title makes callers see the loaded keep.
        waitFor(() -> current(activity) instanceof KeepDetailFragment
                && ((TextView) activity.findViewById(R.id.title)).getText().length() > 0);
        return activity;
    }

    @Test
    public void trendingKeepWhoseThumbnailIsStillAColorOpens() {
        login();
        final MainActivity activity = start(null);
        View cell = grid(activity).getChildAt(grid(activity).getHeaderViewsCount());
        ((ImageView) cell.findViewById(R.id.image_thumb)).setImageDrawable(new ColorDrawable(Color.LTGRAY));
        cell.performClick();
        waitFor(() -> current(activity) instanceof KeepDetailFragment
                && ((TextView) activity.findViewById(R.id.title)).getText().length() > 0);
    }

    private Keep fetchKeep(String keepId) {
        ApiCall<KeepResponse> call = new ApiCall<>();
        // Reads the keep straight from the server, apart from any state the screens hold.
        OutlandApi.getInstance().fetchKeep(keepId, call);
        return call.result().results;
    }

    @Test
    public void trendingAsksForTheNextPageAsTheGridScrolls() {
        login();
        // The first page must hold exactly 50 items before scrolling. Otherwise the later count of
        // 57 would not prove a second page was appended.
        keepFinds(50);
        final MainActivity activity = start(null);
        assertEquals(50, items(activity));
        // 3000 px is dragged to bring the grid near its end, which should make it ask for the next
        // page.
        scroll(grid(activity), 3000);
        waitFor(() -> items(activity) == 57);
    }

    /** The drawer's Feed row. */
    private static void openFeed(MainActivity activity) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 1, 0);
        // Row 1 of the drawer list is taken to be Feed. A different row order fails here, on the
        // fragment type.
        waitFor(() -> current(activity) instanceof FeedFragment);
    }

    @Test
    public void feedShowsTheKeepsOfPeopleIFollow() {
        login();
        final MainActivity activity = start(null);
        openFeed(activity);
        // ben's three keeps and cara's three.
        waitFor(() -> items(activity) == 6);
        // Once items have arrived, the empty-feed view must be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_feed).getVisibility());
    }

    @Test
    public void feedOfSomeoneWhoFollowsNobodyIsEmpty() {
        login();
        for (String username : new String[] {"ben", "cara"}) {
            ApiCall<FollowResponse> call = new ApiCall<>();
            // Each unfollow's result() is read inside the loop, so both have an answer before the
            // activity starts and loads the feed.
            OutlandApi.getInstance().unfollowUserWithUsername(username, call);
            call.result();
        }
        final MainActivity activity = start(null);
        openFeed(activity);
        waitFor(() -> activity.findViewById(R.id.empty_feed).getVisibility() == View.VISIBLE);
        // Checked after the empty view is visible: the grid must also hold no items, not just show
        // the message.
        assertEquals(0, items(activity));
    }

    @Test
    public void keepDetailShowsTheProductAndRelatedKeeps() {
        final MainActivity activity = openFirstTrendingKeep();
        assertEquals("Linen wrap dress", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("$68", ((TextView) activity.findViewById(R.id.price)).getText().toString());
        assertEquals("A loose wrap dress in washed linen.",
                ((TextView) activity.findViewById(R.id.description_content)).getText().toString());
        // The other dress is the one related keep.
        waitFor(() -> items(activity) == 1);
    }

    @Test
    public void likeAndUnlikeReachTheServer() {
        final MainActivity activity = openFirstTrendingKeep();
        String keepId = current(activity).getArguments().getString("keepId");
        // The server's like flag is checked before and after each tap. This proves the taps reach
        // it, not just that the heart icon toggles.
        assertTrue(!fetchKeep(keepId).isLikedByMe());
        activity.findViewById(R.id.like_container).performClick();
        // The heart's visibility tracks the UI's idea of the like. Waiting on it makes sure the
        // request has been handled before the server is read again.
        waitFor(() -> activity.findViewById(R.id.like_heart).getVisibility() == View.VISIBLE);
        assertTrue(fetchKeep(keepId).isLikedByMe());
        activity.findViewById(R.id.like_container).performClick();
        waitFor(() -> activity.findViewById(R.id.like_heart).getVisibility() == View.GONE);
        assertTrue(!fetchKeep(keepId).isLikedByMe());
    }

    @Test
    public void peopleWhoKeptAndLikedAreListed() {
        final MainActivity activity = openFirstTrendingKeep();
        activity.findViewById(R.id.keep_total).performClick();
        waitFor(() -> current(activity) instanceof UserListFragment
                && ((ListView) activity.findViewById(android.R.id.list)).getCount() == 2);
        // Returns to the detail screen. Its views are looked up again, because the like_total
        // found before the pop may not be the one now shown.
        activity.getFragmentManager().popBackStackImmediate();
        waitFor(() -> activity.findViewById(R.id.like_total) != null);
        activity.findViewById(R.id.like_total).performClick();
        waitFor(() -> current(activity) instanceof UserListFragment
                && ((ListView) activity.findViewById(android.R.id.list)).getCount() == 2);
    }

    @Test
    public void aFailedPageOfKeepersOrLikersIsAskedForAgain() {
        final MainActivity activity = openFirstTrendingKeep();
        // The keepers list, then the likers list, are exercised from the same detail screen.
        failFirstPageThenScroll(activity, R.id.keep_total);
        failFirstPageThenScroll(activity, R.id.like_total);
    }

    @Test
    public void keepersAndLikersAskedForBeforeTheProductIsSetLoadOnceItIs() {
        final MainActivity activity = openFirstTrendingKeep();
        String productId = fetchKeep(current(activity).getArguments().getString("keepId")).product.productId;
        final UserListAdapter keepers = new UserListAdapter(activity), likers = new UserListAdapter(activity);
        // Both data sources are built with null and asked for items before any product id is set.
        // The second getMoreItems, made after setProductId, must still fill each adapter with two
        // users.
        KeepersDataSource keptBy = new KeepersDataSource(null);
        LikersDataSource likedBy = new LikersDataSource(null);
        keptBy.getMoreItems(keepers);
        likedBy.getMoreItems(likers);
        keptBy.setProductId(productId);
        likedBy.setProductId(productId);
        keptBy.getMoreItems(keepers);
        likedBy.getMoreItems(likers);
        waitFor(() -> keepers.getCount() == 2 && likers.getCount() == 2);
    }

    @Test
    public void askQuestionShareAndStoreSite() {
        final MainActivity activity = openFirstTrendingKeep();
        String keepId = current(activity).getArguments().getString("keepId");

        activity.findViewById(R.id.ask_question).performClick();
        // The app starts a chooser, so the mail intent is read from the chooser's EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)
                .contains(OutlandApi.getInstance().getWebBaseUrl() + "question/k/" + keepId));

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Linen wrap dress"));

        activity.findViewById(R.id.view_details_store_site).performClick();
        waitFor(() -> current(activity) instanceof ViewOnStoreSiteFragment);
        // The store-site fragment's WebView must have loaded the product's store page.
        assertEquals("https://threadline.example/p/linen-wrap-dress",
                shadowOf(((ViewOnStoreSiteFragment) current(activity)).getWebView()).getLastLoadedUrl());
    }
}

/*
 * Tests the profile screens of MainActivity under Robolectric, working against the test API server
 * and checking the server's state through OutlandApi where the screen alone cannot show it.
 * Helpers find the staggered keep grid, count its items without headers, switch the profile's
 * tabs, and apply or read the keep filters, whose first child toggles the panel and whose later
 * children are the filter rows. The tests cover my own keeps, filters and tabs, following and
 * unfollowing another user reached from a keep's author, the followers and following lists, filter
 * rows after a new keep, and the hover overlay after filtering.
 */
package com.calnozo.goldfinger.jobs;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.responses.ProfileResponse;
import com.calnozo.goldfinger.fragments.KeepDetailFragment;
import com.calnozo.goldfinger.fragments.ProfileFragment;
import com.calnozo.goldfinger.fragments.UserListFragment;
import com.calnozo.goldfinger.testing.ApiCall;
import com.calnozo.goldfinger.testing.AppTest;
import com.etsy.android.grid.StaggeredGridView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends AppTest {

    private static StaggeredGridView grid(MainActivity activity) {
        // Looked up afresh on each call, so it always reads the grid of whatever fragment is
        // current.
        return (StaggeredGridView) current(activity).getView().findViewById(R.id.staggered_grid_view);
    }

    /** Items in the grid, its headers left out. */
    private static int items(MainActivity activity) {
        StaggeredGridView grid = grid(activity);
        // The adapter's count includes header views, so they are subtracted: a count of 4 with 1
        // header gives 3 keeps. No adapter yet counts as 0, which keeps waitFor polling safe.
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount() - grid.getHeaderViewsCount();
    }

    private static void showTab(MainActivity activity, int tab) {
        // What a tap on the tab's indicator does (Robolectric's TabHost draws no indicators).
        ((TabHost) activity.findViewById(R.id.profile_tab_host)).setCurrentTab(tab);
    }

    private Profile fetchProfile(String username) {
        ApiCall<ProfileResponse> call = new ApiCall<>();
        OutlandApi.getInstance().fetchProfileByUsername(username, call);
        // Reads the profile straight from the server, so follow state is checked apart from what
        // the screen shows.
        return call.result().profile;
    }

    @Test
    public void myProfileShowsKeepsWithFiltersCollectionsAndLikes() {
        login();
        final MainActivity activity = start(null);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
        // Drawer item 4 opens my profile; its Keeps tab starts with the seed's three keeps.
        waitFor(() -> current(activity) instanceof ProfileFragment && items(activity) == 3);

        // Filter the keeps to the home category: open the filters, tick Home, apply.
        final ViewGroup filters = (ViewGroup) activity.findViewById(R.id.filter_content);
        // Child 0 is the filter panel's toggle; the first click opens the filters and the second,
        // after ticking, applies them.
        filters.getChildAt(0).performClick();
        for (int i = 1; i < filters.getChildCount(); i++) {
            if ("Home".equals(((TextView) filters.getChildAt(i).findViewById(R.id.filter_description)).getText().toString())) {
                filters.getChildAt(i).findViewById(R.id.checkbox).performClick();
            }
        }
        filters.getChildAt(0).performClick();
        waitFor(() -> items(activity) == 1);
        // settle() and the repeat assertion make sure no later answer changes the count after it
        // first reaches 1.
        settle();
        assertEquals(1, items(activity));

        // Tabs 1 and 2 each load their own list into the same grid, so items() counts whichever
        // tab is showing.
        showTab(activity, 1);
        waitFor(() -> items(activity) == 2);
        showTab(activity, 2);
        waitFor(() -> items(activity) == 2);
    }

    @Test
    public void othersProfileFromAKeepsAuthorFollowsAndUnfollows() {
        login();
        final MainActivity activity = start(null);
        // Trending's second keep is ben's boots.
        grid(activity).getChildAt(grid(activity).getHeaderViewsCount() + 1).performClick();
        waitFor(() -> current(activity) instanceof KeepDetailFragment
                && ((TextView) activity.findViewById(R.id.kept_by_name)).getText().length() > 0);
        activity.findViewById(R.id.kept_by_container).performClick();
        // The follow button belongs to the other user's profile, so the wait also checks the
        // title, which holds the author's username.
        waitFor(() -> current(activity) instanceof ProfileFragment && activity.findViewById(R.id.follow) != null
                && "ben".contentEquals(activity.getTitle()));

        final TextView follow = (TextView) activity.findViewById(R.id.follow);
        // In the seed the logged-in user already follows this author, so the button starts as
        // Unfollow.
        assertEquals("Unfollow", follow.getText().toString());
        follow.performClick();
        waitFor(() -> "Follow".contentEquals(follow.getText()));
        // Each tap is checked against the server's isFollowing, not just the button's label.
        assertFalse(fetchProfile("ben").isFollowing);
        follow.performClick();
        waitFor(() -> "Unfollow".contentEquals(follow.getText()));
        assertTrue(fetchProfile("ben").isFollowing);
    }

    @Test
    public void followersAndFollowingListsOpenProfiles() {
        login();
        final MainActivity activity = start(null);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
        waitFor(() -> current(activity) instanceof ProfileFragment && activity.findViewById(R.id.followers_container) != null);

        // ben and cara follow ann; ann follows ben and cara.
        activity.findViewById(R.id.followers_container).performClick();
        waitFor(() -> current(activity) instanceof UserListFragment
                && ((ListView) activity.findViewById(android.R.id.list)).getCount() == 2);
        // Popping the back stack rebuilds the profile's views, so the following container is
        // waited for again before it is clicked.
        activity.getFragmentManager().popBackStackImmediate();
        waitFor(() -> activity.findViewById(R.id.following_container) != null);
        activity.findViewById(R.id.following_container).performClick();
        waitFor(() -> current(activity) instanceof UserListFragment
                && ((ListView) activity.findViewById(android.R.id.list)).getCount() == 2);

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The first row of the following list opens that user's profile.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> current(activity) instanceof ProfileFragment && "ben".contentEquals(activity.getTitle()));
    }

    @Test
    public void aFailedPageOfFollowersOrFollowingIsAskedForAgain() {
        login();
        final MainActivity activity = start(null);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
        waitFor(() -> current(activity) instanceof ProfileFragment && activity.findViewById(R.id.followers_container) != null);

        // The same check runs for the followers list and then for the following list.
        failFirstPageThenScroll(activity, R.id.followers_container);
        failFirstPageThenScroll(activity, R.id.following_container);
    }

    /** Logs in, starts the app and opens my profile's keeps. */
    private MainActivity openMyKeeps() {
        login();
        final MainActivity activity = start(null);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
        waitFor(() -> current(activity) instanceof ProfileFragment && items(activity) == 3);
        return activity;
    }

    /** Opens the filters, ticks the one of that description and applies them. */
    private static void applyFilter(MainActivity activity, String description) {
        ViewGroup filters = (ViewGroup) activity.findViewById(R.id.filter_content);
        filters.getChildAt(0).performClick();
        for (int i = 1; i < filters.getChildCount(); i++) {
            View row = filters.getChildAt(i);
            // Every row whose description matches is ticked; a description that matches none
            // applies the filters unchanged.
            if (description.contentEquals(((TextView) row.findViewById(R.id.filter_description)).getText())) {
                row.findViewById(R.id.checkbox).performClick();
            }
        }
        filters.getChildAt(0).performClick();
    }

    private static List<String> filterRows(MainActivity activity) {
        ViewGroup filters = (ViewGroup) activity.findViewById(R.id.filter_content);
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < filters.getChildCount(); i++) {
            // Index 0 is skipped because that child is the toggle, not a filter row.
            rows.add(((TextView) filters.getChildAt(i).findViewById(R.id.filter_description)).getText().toString());
        }
        return rows;
    }

    @Test
    public void filterRowsFollowTheFiltersOfTheLatestAnswer() {
        final MainActivity activity = openMyKeeps();
        // A keep of a new category from a new store: the next answer lists their filters first.
        keepFinds(1);
        applyFilter(activity, "Home");
        waitFor(() -> items(activity) == 1);
        settle();
        // The rows are read after settle(), so they come from the latest answer, which is the one
        // filtered to Home.
        assertEquals(Arrays.asList("Other", "Home", "Bags", "Dresses", "finds.example", "Homeroom", "Threadline"),
                filterRows(activity));
    }

    /** Hovers a mouse over a fresh cell of the first keep, waiting for the overlay's title. */
    private static void hoverFirstKeep(MainActivity activity, String title) {
        Adapter adapter = grid(activity).getAdapter();
        // The grid wraps its adapter to add headers; unwrapping makes position 0 the first keep,
        // not a header.
        adapter = adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
        // A null convertView makes a new cell, so nothing is left over from a cell drawn before.
        final View cell = adapter.getView(0, null, grid(activity));
        // A hover enter at (1, 1) from a mouse source, sent as a generic motion event, is what the
        // cell's hover handling receives.
        MotionEvent enter = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 1, 1, 0);
        enter.setSource(InputDevice.SOURCE_MOUSE);
        cell.dispatchGenericMotionEvent(enter);
        waitFor(() -> title.contentEquals(((TextView) cell.findViewById(R.id.description)).getText()));
    }

    @Test
    public void hoverShowsTheKeepThatFilteringBroughtToThatPlace() {
        final MainActivity activity = openMyKeeps();
        hoverFirstKeep(activity, "Ceramic table lamp");
        applyFilter(activity, "Bags");
        waitFor(() -> items(activity) == 1);
        // After the Bags filter, position 0 holds a different keep, and a new cell there must show
        // its title, not the lamp's.
        hoverFirstKeep(activity, "Canvas tote");
    }
}

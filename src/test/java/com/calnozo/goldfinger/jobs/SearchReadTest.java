/*
 * Drives the search, people-search and read screens of MainActivity end to end under Robolectric,
 * using the login, start and waiting helpers inherited from AppTest. Each test logs in and starts
 * the activity. It then picks a drawer entry by position, 3 for suggested searches and 2 for the
 * read list. Before asserting on views, it waits on the current fragment's type and its adapter
 * count. The private helpers turn taps into adapter-level calls and read state back out of the
 * grid and the person rows, while apiDown and apiUp bracket the steps meant to fail.
 */
package com.calnozo.goldfinger.jobs;

import android.app.Fragment;
import android.app.ListFragment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.UserListAdapter;
import com.calnozo.goldfinger.api.models.ReadItem;
import com.calnozo.goldfinger.fragments.ReadFragment;
import com.calnozo.goldfinger.fragments.ReadListFragment;
import com.calnozo.goldfinger.fragments.SearchResultsFragment;
import com.calnozo.goldfinger.fragments.SuggestedSearchFragment;
import com.calnozo.goldfinger.fragments.UserSearchFragment;
import com.calnozo.goldfinger.testing.AppTest;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchReadTest extends AppTest {

    /**
     * Fires an item click with no row view and id 0, so only the position tells the drawer which
     * entry to open.
     */
    private static void drawer(MainActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, 0);
    }

    /** Clicks a row of a list the way a tap does, with the row view the adapter draws. */
    private static void clickRow(AdapterView<?> list, int position) {
        // A null convertView makes the adapter inflate a fresh row, so the listener gets a real
        // view, as it would from a tap.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /**
     * The query is put into the field before the click, so the submit handler finds it there.
     */
    private static void submitSearch(MainActivity activity, String query) {
        ((EditText) activity.findViewById(R.id.search_text)).setText(query);
        activity.findViewById(R.id.search_submit).performClick();
    }

    private static int gridCount(Fragment fragment) {
        // The grid has no adapter until results arrive, so that case counts as 0 and the waitFor
        // conditions can poll safely.
        AdapterView<?> grid = (AdapterView<?>) fragment.getView().findViewById(R.id.staggered_grid_view);
        // The wrapped adapter's count leaves out the grid's header views, so only result items are
        // counted.
        return grid.getAdapter() == null ? 0 : ((com.etsy.android.grid.HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void suggestedSearchesThenKeepsThenPeopleAndBack() {
        login();
        final MainActivity activity = start(null);
        drawer(activity, 3);
        // Waits until the suggestions list holds at least one row, not merely until the fragment
        // is shown.
        waitFor(() -> current(activity) instanceof SuggestedSearchFragment
                && ((ListFragment) current(activity)).getListAdapter().getCount() > 0);
        submitSearch(activity, "ar");
        waitFor(() -> current(activity) instanceof SearchResultsFragment && gridCount(current(activity)) > 0);
        // Switches the same "ar" query to people; exactly two profiles are expected, cara first
        // and dana second.
        activity.findViewById(R.id.search_people).performClick();
        waitFor(() -> current(activity) instanceof UserSearchFragment
                && ((ListFragment) current(activity)).getListAdapter().getCount() == 2);
        UserListAdapter people = (UserListAdapter) ((ListFragment) current(activity)).getListAdapter();
        assertEquals("cara", people.getProfiles().get(0).username);
        assertEquals("dana", people.getProfiles().get(1).username);
        // After switching back to keeps, one back press is expected to land on the suggestions
        // screen.
        activity.findViewById(R.id.search_keeps).performClick();
        waitFor(() -> current(activity) instanceof SearchResultsFragment);
        activity.onBackPressed();
        waitFor(() -> current(activity) instanceof SuggestedSearchFragment);
    }

    @Test
    public void aFailedPageOfPeopleIsAskedForAgain() {
        login();
        final MainActivity activity = start(null);
        drawer(activity, 3);
        waitFor(() -> current(activity) instanceof SuggestedSearchFragment);
        submitSearch(activity, "ar");
        waitFor(() -> current(activity) instanceof SearchResultsFragment && gridCount(current(activity)) > 0);
        // With the API down, the first page of people fails and the people screen appears with no
        // rows; settle lets that failure finish before the API comes back.
        apiDown();
        activity.findViewById(R.id.search_people).performClick();
        waitFor(() -> current(activity) instanceof UserSearchFragment);
        settle();
        apiUp();
        // What a scroll to the end of the list does.
        ((UserSearchFragment) current(activity)).loadMoreItems();
        // The page asked for again must bring both people, a count of 2.
        waitFor(() -> ((ListFragment) current(activity)).getListAdapter().getCount() == 2);
    }

    @Test
    public void searchFindingNothingShowsEmptyState() {
        login();
        final MainActivity activity = start(null);
        drawer(activity, 3);
        waitFor(() -> current(activity) instanceof SuggestedSearchFragment);
        // "zeppelin" is expected to match nothing, so the test waits for the empty_results view to
        // be shown and then checks that the grid holds zero items.
        submitSearch(activity, "zeppelin");
        waitFor(() -> current(activity) instanceof SearchResultsFragment
                && current(activity).getView().findViewById(R.id.empty_results).getVisibility() == View.VISIBLE);
        assertEquals(0, gridCount(current(activity)));
    }

    @Test
    public void readListThenPost() {
        login();
        final MainActivity activity = start(null);
        ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
        // Draws drawer row 2 directly to read its title, which must also become the activity title
        // once that entry is opened.
        View readRow = drawerList.getAdapter().getView(2, null, drawerList);
        assertEquals("The Journal", ((TextView) readRow.findViewById(R.id.title)).getText().toString());
        drawer(activity, 2);
        waitFor(() -> current(activity) instanceof ReadListFragment
                && ((ListFragment) current(activity)).getListAdapter().getCount() > 0);
        assertEquals("The Journal", activity.getTitle().toString());
        // Tapping the first post opens ReadFragment, but the body fills in later, so the wait
        // checks its length before the headline, author and body are asserted.
        clickRow(((ListFragment) current(activity)).getListView(), 0);
        waitFor(() -> current(activity) instanceof ReadFragment && text(activity, R.id.body).length() > 0);
        assertEquals("A lamp that earns its place", text(activity, R.id.headline));
        assertEquals("Ann Lee", text(activity, R.id.author));
        assertTrue(text(activity, R.id.body).startsWith("Stoneware, a linen shade"));
    }

    private static String text(MainActivity activity, int id) {
        // The id must name a TextView inside the current fragment's view, or the lookup or the
        // cast fails.
        return ((TextView) current(activity).getView().findViewById(id)).getText().toString();
    }

    /** The drawable resource the follow box of the person at that position shows. */
    private static int followBox(ListView list, int position) {
        // Each call inflates a fresh row, so the drawable reflects the adapter's current data;
        // getCreatedFromResId gives the resource the drawable was built from.
        ImageView box = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.checkbox);
        return shadowOf(box.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aFollowOrUnfollowThatFailsLeavesThePeopleAsTheServerHasThem() {
        login();
        final MainActivity activity = start(null);
        drawer(activity, 3);
        waitFor(() -> current(activity) instanceof SuggestedSearchFragment);
        submitSearch(activity, "ar");
        waitFor(() -> current(activity) instanceof SearchResultsFragment);
        activity.findViewById(R.id.search_people).performClick();
        waitFor(() -> current(activity) instanceof UserSearchFragment
                && ((ListFragment) current(activity)).getListAdapter().getCount() == 2);
        ListView list = ((ListFragment) current(activity)).getListView();

        // ann follows cara, not dana; with the server gone, unfollowing cara and following dana fail.
        apiDown();
        // Each tap goes to a newly drawn row's follow box at positions 0 and 1; settle lets both
        // failing calls complete before the boxes are drawn again.
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox).performClick();
        settle();
        // Both boxes must be back at the server's state: cara still checked, dana still empty.
        assertEquals(R.drawable.follow_button_checked, followBox(list, 0));
        assertEquals(R.drawable.follow_button_empty, followBox(list, 1));
    }

    @Test
    public void aRecycledReadRowShowsThePlaceholderForAPostWithoutAnImage() {
        login();
        final MainActivity activity = start(null);
        drawer(activity, 2);
        waitFor(() -> current(activity) instanceof ReadListFragment
                && ((ListFragment) current(activity)).getListAdapter().getCount() > 1);
        ListView list = ((ListFragment) current(activity)).getListView();
        // Keeps the first on-screen row's ImageView, so the same view object can be checked after
        // it is reused for another post.
        final ImageView hero = (ImageView) list.getChildAt(0).findViewById(R.id.image_hero);
        // Picasso fits the cover to the row at the next frame, leaving the view empty until it comes.
        waitFor(() -> {
            // Advancing the main looper 16 ms on each poll lets the frame callback run; the loop
            // ends once the hero holds a drawable other than the placeholder.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return hero.getDrawable() != null
                    && shadowOf(hero.getDrawable()).getCreatedFromResId() != R.drawable.keep_image_placeholder;
        });

        // The second post, without a cover image, drawn into the first row's view.
        ((ReadItem) list.getAdapter().getItem(1)).imageSet = null;
        // Passing row 0's view as convertView makes the adapter rebind it for post 1, whose
        // imageSet is null; the hero must then show the placeholder rather than keep the earlier
        // cover.
        list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals(R.drawable.keep_image_placeholder, shadowOf(hero.getDrawable()).getCreatedFromResId());
    }
}

/*
 * Checks what MainActivity shows at start: the splash screen when logged out, trending when logged
 * in, and the keep screen for a keep link.
 */
package com.calnozo.goldfinger.jobs;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.calnozo.goldfinger.MainActivity;
import com.etsy.android.grid.StaggeredGridView;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.fragments.FeedFragment;
import com.calnozo.goldfinger.fragments.KeepDetailFragment;
import com.calnozo.goldfinger.fragments.SplashFragment;
import com.calnozo.goldfinger.fragments.TrendingFragment;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.responses.UnfilteredKeepResponse;
import com.calnozo.goldfinger.testing.ApiCall;
import com.calnozo.goldfinger.testing.AppTest;
import com.calnozo.goldfinger.utils.outland.OutlandId;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void loggedOutShowsSplash() {
        MainActivity activity = start(null);
        assertTrue(current(activity) instanceof SplashFragment);
    }

    @Test
    public void loggedInShowsTrendingAndDrawerOpensFeed() {
        login();
        final MainActivity activity = start(null);
        assertTrue(current(activity) instanceof TrendingFragment);
        // one keep for each of the seven seeded products, under the grid's header
        StaggeredGridView grid = (StaggeredGridView) current(activity).getView().findViewById(R.id.staggered_grid_view);
        // Header views are subtracted because the grid adapter counts them along with the seven
        // keeps.
        assertEquals(7, grid.getAdapter().getCount() - grid.getHeaderViewsCount());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Drawer position 1 opens the feed.
        drawer.performItemClick(null, 1, 0);
        waitFor(() -> current(activity) instanceof FeedFragment);
    }

    @Test
    public void keepLinkOpensKeep() {
        login();
        ApiCall<UnfilteredKeepResponse> trending = new ApiCall<>();
        OutlandApi.getInstance().fetchTrending(1, 0, trending);
        String keepId = trending.result().results.get(0).keepId;
        String link = "keep://k/" + new OutlandId(keepId).getEncodedId();
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertTrue(current(activity) instanceof KeepDetailFragment);
        assertEquals(keepId, current(activity).getArguments().getString("keepId"));
    }
}

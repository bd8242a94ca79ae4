package com.calnozo.goldfinger.jobs;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.responses.UnfilteredKeepResponse;
import com.calnozo.goldfinger.fragments.LikeTossFragment;
import com.calnozo.goldfinger.testing.ApiCall;
import com.calnozo.goldfinger.testing.AppTest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Like/Toss keeps its state in the "KEEP_QUICKLIKE" preferences; tests seed them to stand for a
 * visit before.
 */
public class LikeTossTest extends AppTest {

    private List<String> myLikedTitles() {
        ApiCall<UnfilteredKeepResponse> call = new ApiCall<>();
        // Fifty covers every like the seed's account has.
        OutlandApi.getInstance().fetchMyLikes(50, 0, call);
        List<String> titles = new ArrayList<>();
        for (Keep k : call.result().results) {
            titles.add(k.getProductTitle());
        }
        return titles;
    }

    /** Like it / Toss it from the drawer; its card's title. */
    private static TextView openLikeToss(MainActivity activity) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 5, 0);
        waitFor(() -> current(activity) instanceof LikeTossFragment);
        return (TextView) current(activity).getView().findViewById(R.id.description);
    }

    /** What Like/Toss draws from for someone with no likes there: Trending less my liked products. */
    private static List<Keep> trendingForLikeToss() {
        ApiCall<UnfilteredKeepResponse> call = new ApiCall<>();
        OutlandApi.getInstance().fetchTrendingForLikeToss(50, 0, call);
        return call.result().results;
    }

    /** Lets the card's slide-out animation run to its end, which brings the next card. */
    private static void animate() {
        // One second of main-looper time is enough for the slide-out to end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void likeReachesTheServerAndTossMovesOn() {
        login();
        final MainActivity activity = start(null);
        final TextView title = openLikeToss(activity);
        waitFor(() -> title.getText().length() > 0);

        final String liked = title.getText().toString();
        activity.findViewById(R.id.like).performClick();
        animate();
        waitFor(() -> !title.getText().toString().equals(liked));
        assertTrue(myLikedTitles().contains(liked));

        final String tossed = title.getText().toString();
        activity.findViewById(R.id.nope).performClick();
        animate();
        waitFor(() -> !title.getText().toString().equals(tossed));
        // Two seeded likes plus this one make 3; the toss added no like.
        assertEquals(3, myLikedTitles().size());
        assertNotEquals(liked, title.getText().toString());
    }

    @Test
    public void tossingGoesOnPastTheFirstPageOfTrending() {
        login();
        // With seven more keeps, Trending less my likes holds twelve products, more than one page
        // of ten.
        keepFinds(7);
        Set<String> all = new HashSet<>();
        for (Keep keep : trendingForLikeToss()) {
            all.add(keep.getProductTitle());
        }
        assertEquals(12, all.size());

        final MainActivity activity = start(null);
        final TextView title = openLikeToss(activity);
        waitFor(() -> title.getText().length() > 0);
        // Like/Toss asks for Trending ten at a time: an eleventh product comes from the next page.
        final Fragment likeToss = current(activity);
        final Set<String> shown = new HashSet<>();
        // add() is false on a repeated title, which ends the loop early and fails below; otherwise
        // it tosses ten times, at sizes 1 to 10, and stops with 11 titles.
        while (shown.add(title.getText().toString()) && shown.size() <= 10) {
            final String tossed = title.getText().toString();
            // A user sees each card slide out before the next toss; here the slide takes no time, so
            // wait until Like/Toss has queued a product not yet shown to draw from.
            waitFor(() -> queued(likeToss).stream().anyMatch(keep -> !shown.contains(keep.getProductTitle())));
            activity.findViewById(R.id.nope).performClick();
            animate();
            waitFor(() -> !title.getText().toString().equals(tossed));
        }
        assertEquals(11, shown.size());
        assertTrue(all.containsAll(shown));
    }

    /** The keeps that Like/Toss draws its next cards from. */
    @SuppressWarnings("unchecked")
    private static List<Keep> queued(Fragment likeToss) throws Exception {
        // Read by name; renaming the fragment's field breaks this and countDraws.
        Field queue = LikeTossFragment.class.getDeclaredField("queuedKeeps");
        queue.setAccessible(true);
        return (List<Keep>) queue.get(likeToss);
    }

    /** A draw that never ends would hang the test: the fragment's queue counts its draws. */
    private static void countDraws(Fragment likeToss) throws Exception {
        Field queue = LikeTossFragment.class.getDeclaredField("queuedKeeps");
        queue.setAccessible(true);
        // The copy starts with the same keeps, and only get(int) is counted, so a draw that uses
        // it is capped.
        queue.set(likeToss, new ArrayList<Keep>(queued(likeToss)) {
            private int mDraws;

            @Override
            public Keep get(int index) {
                // Ten thousand is far more than any draw over the seed's dozen products needs.
                if (++mDraws > 10000) {
                    throw new AssertionError("Like/Toss never stops drawing from its queue");
                }
                return super.get(index);
            }
        });
    }

    @Test
    public void aQueueOfSeenProductsEndsTheDraw() throws Exception {
        login();
        // A visit before left a liked product's card on screen, every product of Trending seen and
        // a keep of one of them still queued.
        List<Keep> trending = trendingForLikeToss();
        Set<String> seen = new HashSet<>();
        for (Keep keep : trending) {
            // Seen ids are product ids, not keep ids, so other keeps of these products count as
            // seen too.
            seen.add(keep.productId);
        }
        ApiCall<UnfilteredKeepResponse> likes = new ApiCall<>();
        OutlandApi.getInstance().fetchMyLikes(1, 0, likes);
        Keep onScreen = likes.result().results.get(0);
        Gson gson = new Gson();
        // The file name and keys must match those the fragment restores from; commit() writes them
        // before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("KEEP_QUICKLIKE", 0).edit()
                .putString("likedIds", "[]")
                .putString("seenIds", gson.toJson(seen))
                .putString("queuedKeeps", gson.toJson(trending.subList(0, 1)))
                .putString("mCurrentKeep", gson.toJson(onScreen))
                .putString("mNextKeep", "null")
                .commit();

        final MainActivity activity = start(null);
        final TextView title = openLikeToss(activity);
        waitFor(() -> title.getText().toString().equals(onScreen.getProductTitle()));
        // The counting queue goes in only after the card is shown, so the fragment's restore from
        // preferences does not replace it.
        countDraws(current(activity));
        activity.findViewById(R.id.nope).performClick();
        animate();
        assertEquals(View.GONE, activity.findViewById(R.id.disliked).getVisibility());
    }

    @Test
    public void aBuyThatFailsAfterLeavingLikeTossIsDropped() throws Exception {
        login();
        // The card on screen is a keep that can be bought.
        Keep onScreen = null;
        for (Keep keep : trendingForLikeToss()) {
            // The first purchasable keep; if the seed had none, onScreen stays null and the next
            // line throws.
            if (onScreen == null && keep.product.source != null && keep.product.source.allowPurchase) {
                onScreen = keep;
            }
        }
        final String shownTitle = onScreen.getProductTitle();
        // Only the current card is seeded; the other keys are left as they are.
        RuntimeEnvironment.getApplication().getSharedPreferences("KEEP_QUICKLIKE", 0).edit()
                .putString("mCurrentKeep", new Gson().toJson(onScreen))
                .commit();

        final MainActivity activity = start(null);
        final TextView title = openLikeToss(activity);
        waitFor(() -> title.getText().toString().equals(shownTitle));
        final LikeTossFragment likeToss = (LikeTossFragment) current(activity);
        // Buy is tapped as the network goes; the user leaves Like/Toss before the call fails.
        try (ServerSocket gone = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // accept() throws after ten seconds if the buy never connects, so the test fails
            // instead of hanging.
            gone.setSoTimeout(10000);
            // Port 0 gave a free loopback port; this socket accepts the buy's connection and never
            // answers, holding the call open.
            System.setProperty("outland.api.url", "http://127.0.0.1:" + gone.getLocalPort() + "/");
            activity.findViewById(R.id.floating_action_button).performClick();
            try (Socket call = gone.accept()) {
                // Leaving while the connection is held; closing the socket at the end of these
                // blocks is what makes the call fail.
                activity.onBackPressed();
                animate();
                assertNull(likeToss.getActivity());
            }
        }
        // The failure then arrives with the fragment detached; the activity must still be open
        // afterwards.
        settle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aNextCardWithoutAnImageIsPassedOver() throws Exception {
        login();
        // A visit before left a card on screen and, preloaded next, a keep that came without images.
        List<Keep> trending = trendingForLikeToss();
        Keep onScreen = trending.get(0);
        Keep next = trending.get(1);
        Gson gson = new Gson();
        JsonObject withoutImages = gson.toJsonTree(next).getAsJsonObject();
        // "img" must be the name Keep's images are serialized under, or the next card keeps them.
        withoutImages.remove("img");
        RuntimeEnvironment.getApplication().getSharedPreferences("KEEP_QUICKLIKE", 0).edit()
                .putString("likedIds", "[]")
                .putString("seenIds", "[]")
                .putString("queuedKeeps", gson.toJson(trending.subList(2, trending.size())))
                .putString("mCurrentKeep", gson.toJson(onScreen))
                .putString("mNextKeep", withoutImages.toString())
                .commit();

        final MainActivity activity = start(null);
        final TextView title = openLikeToss(activity);
        waitFor(() -> title.getText().toString().equals(onScreen.getProductTitle()));
        countDraws(current(activity));
        activity.findViewById(R.id.nope).performClick();
        animate();
        waitFor(() -> !title.getText().toString().equals(onScreen.getProductTitle()));
        // The card shown is one with an image (a keep of the same product may come with one).
        Field shown = LikeTossFragment.class.getDeclaredField("mCurrentKeep");
        shown.setAccessible(true);
        assertTrue(((Keep) shown.get(current(activity))).hasValidLargeGridImageUrl());
    }
}

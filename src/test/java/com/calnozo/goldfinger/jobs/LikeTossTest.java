package com.calnozo.goldfinger.jobs;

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

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class LikeTossTest extends AppTest {

    private List<String> myLikedTitles() {
        ApiCall<UnfilteredKeepResponse> call = new ApiCall<>();
        OutlandApi.getInstance().fetchMyLikes(50, 0, call);
        List<String> titles = new ArrayList<>();
        for (Keep k : call.result().results) {
            titles.add(k.getProductTitle());
        }
        return titles;
    }

    /** Lets the card's slide-out animation run to its end, which brings the next card. */
    private static void animate() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void likeReachesTheServerAndTossMovesOn() {
        login();
        final MainActivity activity = start(null);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 5, 0);
        waitFor(() -> current(activity) instanceof LikeTossFragment);
        final TextView title = (TextView) current(activity).getView().findViewById(R.id.description);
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
        assertEquals(3, myLikedTitles().size());
        assertNotEquals(liked, title.getText().toString());
    }
}

/*
 * Exercises the shared OutlandApi client under Robolectric with ApiServerRule in place: each test
 * makes a call through an ApiCall and then reads its result or error. It covers email login and
 * fetching one's own profile, a refused password, fetching a keep found in trending, liking a
 * keep, and a rejected token. Because the client instance is shared, a login stored through
 * AuthHandler makes the later calls in the same test authenticated.
 */
package com.calnozo.goldfinger.api;

import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.responses.KeepResponse;
import com.calnozo.goldfinger.api.responses.LikeResponse;
import com.calnozo.goldfinger.api.responses.LoginResponse;
import com.calnozo.goldfinger.api.responses.ProfileResponse;
import com.calnozo.goldfinger.api.responses.UnfilteredKeepResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.testing.ApiCall;
import com.calnozo.goldfinger.testing.ApiServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OutlandApiTest {
    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final OutlandApi api = OutlandApi.getInstance();

    /**
     * Logs in with the rule's credentials and saves the returned login through AuthHandler; the
     * Bearer check in logInThenFetchOwnProfile shows this is what sets the client's auth.
     */
    private void logIn() {
        ApiCall<LoginResponse> login = new ApiCall<>();
        api.requestLogin(ApiServerRule.EMAIL, ApiServerRule.PASSWORD, login);
        AuthHandler.getInstance().saveLoginAuthInfo(login.result().login, RuntimeEnvironment.getApplication());
    }

    private Keep fetchKeep(String keepId) {
        ApiCall<KeepResponse> keep = new ApiCall<>();
        api.fetchKeep(keepId, keep);
        return keep.result().results;
    }

    @Test
    public void logInThenFetchOwnProfile() {
        logIn();
        assertTrue(api.getOauthString().startsWith("Bearer "));

        ApiCall<ProfileResponse> me = new ApiCall<>();
        api.fetchMyProfile(false, me);
        assertEquals("ann", me.result().profile.username);
        assertTrue(me.result().profile.isMe);
    }

    @Test
    public void wrongPasswordIsRefusedWithACode() {
        ApiCall<LoginResponse> login = new ApiCall<>();
        api.requestLogin(ApiServerRule.EMAIL, "not-the-password", login);

        assertFalse(login.result().ok);
        assertNull(login.result().login);
        // The second element of the first error entry must be a positive number; it is read from
        // its text, so whether it arrives as an integer or a decimal doesn't matter.
        assertTrue(Float.parseFloat(login.result().errors.get(0).get(1).toString()) > 0);
    }

    @Test
    public void keepFromTrendingIsFetched() {
        ApiCall<UnfilteredKeepResponse> trending = new ApiCall<>();
        api.fetchTrending(50, 0, trending);
        Keep first = trending.result().getResults().get(0);

        // Fetches the same keep by id, so the single-keep response must agree with the trending
        // entry on id and title.
        Keep keep = fetchKeep(first.keepId);
        assertEquals(first.keepId, keep.keepId);
        assertEquals(first.getProductTitle(), keep.getProductTitle());
        assertTrue(keep.hasValidLargeGridImageUrl());
    }

    @Test
    public void likeIsKeptForTheUser() {
        logIn();
        ApiCall<UnfilteredKeepResponse> trending = new ApiCall<>();
        api.fetchTrending(50, 0, trending);
        // Takes the first trending keep the user hasn't liked; the test needs at least one among
        // the first 50.
        Keep unliked = null;
        for (Keep k : trending.result().getResults()) {
            if (!k.isLikedByMe()) {
                unliked = k;
                break;
            }
        }

        ApiCall<LikeResponse> like = new ApiCall<>();
        api.like(unliked.product.productId, unliked.keepId, like);
        assertTrue(like.result().hasData());

        Keep after = fetchKeep(unliked.keepId);
        assertTrue(after.isLikedByMe());
        // Liking raises the product's cached sentiment score by exactly one, e.g. 7 before gives 8
        // after.
        assertEquals(unliked.product.cachedSentimentScore + 1, after.product.cachedSentimentScore);
    }

    @Test
    public void refusedTokenFailsWith401AndLogsOut() {
        // A token the server doesn't recognise, set without logging in first.
        api.setOauthString("Bearer no-such-token");

        ApiCall<ProfileResponse> me = new ApiCall<>();
        api.fetchMyProfile(false, me);
        RetrofitError error = me.error();

        assertEquals(401, error.getResponse().getStatus());
        // Besides failing the call, the 401 must have logged the user out.
        assertFalse(AuthHandler.getInstance().isLoggedIn());
    }
}

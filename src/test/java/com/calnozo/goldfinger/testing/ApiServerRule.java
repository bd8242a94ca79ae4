package com.calnozo.goldfinger.testing;

import com.calnozo.goldfinger.KeepApplication;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.stubserver.StubApiServer;

import org.junit.rules.ExternalResource;

/**
 * Starts a fresh stand-in API server (seeded from stubs/server/seed.json) for each test, points
 * OutlandApi at it through outland.api.url, logs the app out, and stops the server afterwards.
 * Use as: {@code @Rule public ApiServerRule server = new ApiServerRule();}
 */
public class ApiServerRule extends ExternalResource {
    /** The seeded account with a known password. */
    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "keep-it-1";

    private StubApiServer mServer;

    @Override
    protected void before() throws Exception {
        mServer = new StubApiServer(StubApiServer.DEFAULT_SEED);
        System.setProperty("outland.api.url", mServer.start(0));
        OutlandApi.getInstance().setOauthString(null);
        AuthHandler.getInstance().setLoggedInUser(null);
        // The last test's activity is never destroyed here; it must not hear this test's logouts.
        KeepApplication.setLogoutListener(null);
    }

    @Override
    protected void after() {
        mServer.stop();
        System.clearProperty("outland.api.url");
    }

    public String getBaseUrl() {
        return mServer.getBaseUrl();
    }

    /** Stops the server before the test ends, so the app's requests fail as with no network. */
    public void stop() {
        mServer.stop();
    }
}

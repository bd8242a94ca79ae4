package com.calnozo.goldfinger.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnozo.goldfinger.KeepFromWildActivity;
import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.stubserver.StubApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here, with Robolectric as its host: starts the stand-in API server with its
 * seed data, launches MainActivity (with -Dstart.link=URI, that deep link; with -Dstart.share=URL,
 * KeepFromWildActivity sharing that page, and the activity it starts), lets its calls finish, prints the screen's visible
 * texts and writes a screenshot (-Dstart.png, default target/start.png). Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubApiServer server = new StubApiServer(StubApiServer.DEFAULT_SEED);
        // Port 0 takes any free port. The URL goes into outland.api.url before any activity is
        // built, so the app's first calls already reach this server.
        System.setProperty("outland.api.url", server.start(0));
        // The host has no Google ad id service, which the Facebook SDK binds when a LoginButton shows.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            Activity activity;
            String share = System.getProperty("start.share");
            String link = System.getProperty("start.link");
            // When both start.share and start.link are given, the share wins and the link is
            // ignored.
            if (share != null) {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
                activity = Robolectric.buildActivity(KeepFromWildActivity.class, intent).setup().get();
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                if (link != null) {
                    // A deep link replaces the launcher intent entirely: ACTION_VIEW with no
                    // launcher category.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                }
                activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            }
            settle();
            // The host's part: an activity this one started (the log-in it asks for) comes on top.
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Only a started MainActivity is followed, once. Any other started activity is left
            // alone and the first activity is shown.
            if (started != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
                settle();
            }
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The decor view has its size from setup() and the looper runs. Bitmap.createBitmap
            // throws when width or height is 0.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = System.getProperty("start.png", "target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so Android ignores the quality of 100 here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        } finally {
            // The server stops even when the run throws, so its thread and port don't outlive the
            // run.
            server.stop();
        }
    }

    /**
     * This is a fixed wait of 150 rounds of 20 ms, about 3 s. It does not check that the calls
     * actually finished.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void printTexts(View view) {
        // isShown() is false when this view or any ancestor is hidden, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

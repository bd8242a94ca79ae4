/*
 * Lays image bundles out in rows on a bitmap the size of the last known screen, downloading each
 * image through Picasso and drawing it at its downloaded pixel size. The blocking overload does
 * all the drawing; the callback overload runs it on a new thread and turns a null bitmap into a
 * failure callback.
 */
package com.calnozo.goldfinger.utils.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.calnozo.goldfinger.KeepApplication;
import com.calnozo.goldfinger.api.models.ImageBundle;
import com.calnozo.goldfinger.interfaces.CollageCallback;
import com.calnozo.goldfinger.utils.screen.ScreenUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Collection;

public class SimpleUrlCollageCreator implements UrlCollageCreator {
    @Override
    public Bitmap createCollage(Collection<ImageBundle> imageBundleList, String branding) {
        int height = ScreenUtils.getLastKnownScreenHeight(); //TODO: determine what we actually want to use here
        int width = ScreenUtils.getLastKnownScreenWidth();
        Bitmap bitmap = Bitmap.createBitmap(ScreenUtils.getLastKnownScreenWidth(), ScreenUtils.getLastKnownScreenHeight(), Bitmap.Config.ARGB_8888);
        // enumerate through the list and draw the bitmaps
        Canvas canvas = new Canvas(bitmap);
        int x = 0, y = 0;
        int bottomOfRow = 0;
        for (ImageBundle bundle : imageBundleList) {
            double heightOfContent = bundle.height;
            double widthOfContent = bundle.width;
            // The wrap test uses the bundle's declared width, while x later advances by the
            // downloaded width. Example: with screen width 1080, x at 800 and a declared width of
            // 300, 1100 > 1080, so the image starts a new row at x 0, moved down by the tallest
            // image of the finished row.
            if (x + widthOfContent > width) {
                x = 0;
                y += bottomOfRow;
                bottomOfRow = 0;
            }
            try {
                // get() blocks until the download finishes, so this overload belongs on a
                // background thread.
                Bitmap imageBitmap = Picasso.with(KeepApplication.getContext()).load(bundle.url).get();
                heightOfContent = imageBitmap.getHeight();
                widthOfContent = imageBitmap.getWidth();
                canvas.drawBitmap(imageBitmap, x, y, new Paint());
            } catch (IOException e) {
                e.printStackTrace();
                // On the first failed load there is no collage; the async caller reports failure.
                return null;
            }

            x += (int) widthOfContent;
            // bottomOfRow holds the tallest image height in the current row, rounded up, for use
            // at the next wrap.
            if (heightOfContent > bottomOfRow) {
                bottomOfRow = (int) Math.ceil(heightOfContent);
            }
        }
        return bitmap;
    }

    @Override
    public void createCollage(final Collection<ImageBundle> imageBundles, final String branding, final CollageCallback callback) {
        Runnable createRunnable = new Runnable() {
            @Override
            public void run() {
                // Both callbacks fire on this worker thread, not on the caller's thread.
                Bitmap newCollage = createCollage(imageBundles, branding);
                if (newCollage != null) {
                    callback.onCollageCreationSuccess(newCollage);
                } else {
                    callback.onCollageCreationFailed(new Exception("Failed to create bitmap"));
                }
            }
        };
        Thread createThread = new Thread(createRunnable);
        createThread.start();
    }
}

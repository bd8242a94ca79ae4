/*
 * Produces a blurred thumbnail of a view in one call: the view is drawn through a canvas scaled by
 * 1/SCALE into a small ARGB bitmap, its pixels are copied into an array, averaged by a horizontal
 * and then a vertical boxBlur pass over that same array, and written back.
 */
package com.calnozo.goldfinger.utils.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Blurs what a view shows: draws it at an eighth of its size, box-blurs that, and returns the
 * small bitmap (it is stretched back when shown). Null for a null or unmeasured view.
 */
public class FastBlur {
    private static final int SCALE = 8;
    private static final int RADIUS = 2;

    public static Bitmap createBlurredBitmap(View view) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        // Integer division gives 0 for a side shorter than SCALE pixels (e.g. 5 / 8 = 0), so each
        // side is kept at least 1 pixel.
        int w = Math.max(1, view.getWidth() / SCALE);
        int h = Math.max(1, view.getHeight() / SCALE);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / SCALE, 1f / SCALE);
        view.draw(canvas);

        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, w, h, true);
        boxBlur(pixels, w, h, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] pixels, int w, int h, boolean horizontal) {
        // Reads from a copy so that averages already written in this pass don't feed into their
        // neighbours.
        int[] source = pixels.clone();
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the ends of a line, so n varies: at i = 0 on a line at
                // least 3 long, only k = 0, 1, 2 are summed and each channel is divided by 3.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int p = horizontal ? source[line * w + k] : source[k * w + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                pixels[horizontal ? line * w + i : i * w + line] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}

/*
 * Loads the regular, bold, italic and bold-italic font faces from the app's assets and hands them
 * out by Typeface style constant. getInstance builds the single instance on its first call, and
 * the constructor fills each still-empty static face field from that call's context. Later calls
 * return the same instance and ignore the context they pass.
 */
package com.calnozo.goldfinger.utils.text;

import android.content.Context;
import android.graphics.Typeface;

public class ProximaNovaFactory {
    private static Typeface typeface;
    private static Typeface typefaceBold;
    private static Typeface typefaceItalic;
    private static Typeface typefaceBoldItalic;

    private static ProximaNovaFactory instance;

    public static ProximaNovaFactory getInstance(Context context) {
        if(instance == null) {
            instance = new ProximaNovaFactory(context);
        }
        return instance;
    }

    private ProximaNovaFactory(Context context) {
        // Each face is read from assets only while its static field is still null, so repeated
        // construction reuses faces that are already loaded.
        if(typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Proxima Nova Regular.otf");
        }

        if(typefaceBold == null) {
            typefaceBold = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Proxima Nova Bold.otf");
        }

        if(typefaceItalic == null) {
            typefaceItalic = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Proxima Nova Regular Italic.otf");
        }

        if(typefaceBoldItalic == null) {
            typefaceBoldItalic = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Proxima Nova Bold Italic.otf");
        }
    }

    public Typeface getProximaNovaTypeface(int style) {
        switch(style) {
            case Typeface.BOLD:
                return typefaceBold;
            case Typeface.ITALIC:
                return typefaceItalic;
            case Typeface.BOLD_ITALIC:
                return typefaceBoldItalic;
            // Typeface.NORMAL and any value not matched above fall back to the regular face.
            default:
                return typeface;
        }
    }

}

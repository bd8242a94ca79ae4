/*
 * Shows an error screen whose title uses a handwriting font from assets, optionally over a bitmap
 * background passed in as an argument. After the first pause, onCreateView returns no view, so a
 * recreated view is empty.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnozo.goldfinger.R;

public class ErrorFragment extends Fragment {

    /**
     * Parcelled into the arguments by newInstance and read back in onCreate. When it is null, the
     * layout keeps its own background.
     */
    private Bitmap mBackground;
    /**
     * Set in onPause. Once true, onCreateView returns null for every later view creation.
     */
    private boolean mShouldDisappear = false;

    public static ErrorFragment newInstance(Bitmap background) {
        Bundle args = new Bundle();
        args.putParcelable("background", background);
        ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ErrorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(getArguments() != null) {
            // The background is read from the arguments before super.onCreate runs.
            mBackground = getArguments().getParcelable("background");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(mShouldDisappear) {
            return null;
        }
        // Inflated with no parent, so the root's layout parameters from the XML are not applied.
        View parent = inflater.inflate(R.layout.keep_error, null);
        if (parent != null && getActivity() != null) {
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/sample_handwriting.otf");
            TextView title = (TextView) parent.findViewById(R.id.title);
            title.setText(getString(R.string.error_title));
            title.setTypeface(typeface);

            if (mBackground != null) {
                // setBackground exists only from JELLY_BEAN, so older versions use
                // setBackgroundDrawable instead.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    parent.setBackgroundDrawable(new BitmapDrawable(getResources(), mBackground));
                }
                else {
                    parent.setBackground(new BitmapDrawable(getResources(), mBackground));
                }

            }
        }
        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mShouldDisappear = true;
    }
}

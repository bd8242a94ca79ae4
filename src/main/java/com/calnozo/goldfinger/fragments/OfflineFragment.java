/*
 * Shows the offline layout with its title in a handwriting font loaded from assets and, when one
 * was supplied, a bitmap as the whole view's background. The bitmap goes from newInstance to
 * onCreate through the arguments bundle under the "background" key, and onCreateView reads it from
 * the field.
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

/**
 * A fragment to encapsulate what to do when offline.
 *
 */
public class OfflineFragment extends Fragment {


	private Bitmap mBackground;

	public static OfflineFragment newInstance(Bitmap background) {

		// Putting the bitmap in the arguments keeps it with the fragment when the system recreates
		// it; a null bitmap leaves the layout's own background.
		Bundle args = new Bundle();
		args.putParcelable("background", background);
		OfflineFragment fragment = new OfflineFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getArguments() != null) {
			mBackground = getArguments().getParcelable("background");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.offline, null);
		if (v != null && getActivity() != null) {
			Typeface fabioFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fabio_handwriting.otf");
			TextView titleText = (TextView)v.findViewById(R.id.title);
			titleText.setTypeface(fabioFace);
			if (mBackground != null) {
				// Below Jelly Bean (API 16) only setBackgroundDrawable exists.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					v.setBackgroundDrawable(new BitmapDrawable(getResources(), mBackground));
				} else {
					v.setBackground(new BitmapDrawable(getResources(), mBackground));
				}
			}
		}
		return v;
	}
}

package com.calnozo.goldfinger.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnozo.goldfinger.R;

/**
 * Short confirmation shown over a blurred copy of the screen after a rekeep. It goes away by
 * itself after a moment, or sooner when tapped.
 */
public class RekeepConfirmedFragment extends Fragment {

	/**
	 * The confirmation stays 1.5 seconds unless tapped.
	 */
	private static final long DISMISS_DELAY_MS = 1500;

	private Bitmap mBackground;
	/**
	 * Back stack size once this fragment is showing, or -1 before that. The controller puts it
	 * on the back stack, and only while it is still the top entry is that entry popped.
	 */
	private int mBackStackCount = -1;

	private final Runnable mDismissRunnable = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	public static RekeepConfirmedFragment newInstance(Bitmap blurredBackground) {
		Bundle args = new Bundle();
		args.putParcelable("background", blurredBackground);
		RekeepConfirmedFragment fragment = new RekeepConfirmedFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mBackground = getArguments().getParcelable("background");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rekeep_confirmed, container, false);
		// The blurred bitmap is null when there was no measured screen to blur. setBackground
		// needs Jelly Bean; the older call works on every release.
		if (mBackground != null) {
			v.setBackgroundDrawable(new BitmapDrawable(getResources(), mBackground));
		}
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mBackStackCount < 0) {
			// Only the first resume records it, so coming back from a pause keeps the count from
			// when it was first shown.
			mBackStackCount = getFragmentManager().getBackStackEntryCount();
		}
		// Each resume starts the full delay again; onPause removes the callback so it never runs
		// while paused.
		getView().postDelayed(mDismissRunnable, DISMISS_DELAY_MS);
	}

	@Override
	public void onPause() {
		getView().removeCallbacks(mDismissRunnable);
		super.onPause();
	}

	private void dismiss() {
		// A tap and the timer can both call this; the second call returns here.
		if (!isAdded() || isRemoving()) {
			return;
		}
		FragmentManager fm = getFragmentManager();
		// An unchanged count means this fragment's entry is still on top. If another entry was
		// pushed since, popping would remove that one instead, so the fragment is removed
		// directly.
		if (mBackStackCount > 0 && fm.getBackStackEntryCount() == mBackStackCount) {
			fm.popBackStack();
		} else {
			// Allows the removal even after state has been saved, where a plain commit() throws.
			fm.beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}

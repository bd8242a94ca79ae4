/*
 * Shows the splash screen with sign-up and login buttons, passing each click to the hosting
 * activity through SplashListener. It also records a tracking event each time the screen resumes.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

public class SplashFragment extends Fragment {
	
	SplashListener mSplashListener;
	
	@Override
	public void onAttach(Activity activity) {
		// The check runs before super.onAttach, so a host without SplashListener fails at attach
		// and the cast in onViewCreated holds.
		if (!(activity instanceof SplashListener)) {
			throw new IllegalStateException("The activity must implement SplashListener to use this fragment");
		}
		
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.splash_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(final View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		mSplashListener = (SplashListener) getActivity();
		rootView.findViewById(R.id.sign_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSplashListener.showSignup();
			}
		});
		rootView.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSplashListener.showLogin();

			}
		});
	}
	
	/**
	 * Implemented by the hosting activity, which decides which screen each button opens.
	 */
	public interface SplashListener {
		void showSignup();
		void showLogin();
	}

	@Override
	public void onResume() {
		super.onResume();
		KeepTracking.loginOrSignupScreenShown();
	}
}

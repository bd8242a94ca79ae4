/*
 * A web-view screen for a store site's URL, passed in through newInstance and reported to tracking
 * each time the screen resumes.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;
import com.calnozo.goldfinger.views.ObservableWebView;

public class ViewOnStoreSiteFragment extends KeepWebViewFragment {
	/**
	 * The URL must come through here, since onResume reads it from the arguments.
	 */
	public static ViewOnStoreSiteFragment newInstance(String url) {
		ViewOnStoreSiteFragment fragment = new ViewOnStoreSiteFragment();
		Bundle b = new Bundle();
		b.putString("url", url);

		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// mWebView must be assigned once the parent's onCreateView returns; the scroll callback is
		// set to null after that call.
		mWebView.setOnScrollChangedCallback(null);

		return v;
	}

	@Override
	protected View setWebViewLayout(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.store_site_web_view_fragment, null);
		if (v != null) {
			mWebView = (ObservableWebView) v.findViewById(R.id.webview);
		}
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Safe to read getActivity here because super.onAttach has run.
		getActivity().setTitle("Store Site");
		setHasOptionsMenu(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		KeepTracking.storeSiteShown(getArguments().getString("url"));
	}
}

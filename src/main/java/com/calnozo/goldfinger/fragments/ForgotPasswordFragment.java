/*
 * Shows the password-reset page in a web view, given its address through the url argument. Links
 * are loaded in the same view, except the login page, which closes this fragment by popping the
 * back stack.
 */
package com.calnozo.goldfinger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calnozo.goldfinger.utils.tracking.KeepTracking;

public class ForgotPasswordFragment extends KeepWebViewFragment {
    /**
     * Puts the address into the fragment arguments under the key url.
     */
    public static ForgotPasswordFragment newInstance(String url) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();

        Bundle args = new Bundle();
        args.putString("url", url);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Going on to the login page closes this fragment
                if (url.equals("https://store.example/login/") && getActivity() != null) {
                    // This pops synchronously. Returning false then lets the WebView handle the
                    // login address itself. Without an activity, that address is loaded like any
                    // other.
                    getActivity().getFragmentManager().popBackStackImmediate();
                    return false;
                }
                // Any other link is loaded explicitly here, and returning true marks it as
                // handled.
                view.loadUrl(url);

                return true;
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        KeepTracking.forgotPasswordShown();
    }
}

package com.calnozo.goldfinger.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.views.ObservableWebView;

/**
 * Shows the web page given under the "url" argument. Links open in the same view, and scrolling
 * the page shows or hides the action bar the way the grids do.
 */
public class KeepWebViewFragment extends Fragment {

    protected ObservableWebView mWebView;

    public ObservableWebView getWebView() {
        return mWebView;
    }

    /**
     * Inflates the layout, sets mWebView and returns the root; subclasses may give their own.
     */
    protected View setWebViewLayout(LayoutInflater inflater) {
        // Inflated with no parent, so the root's own layout_* attributes are ignored; the fragment
        // manager attaches the returned view later.
        View v = inflater.inflate(R.layout.web_view_fragment, null);
        mWebView = (ObservableWebView) v.findViewById(R.id.webview);
        return v;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = setWebViewLayout(inflater);

        // Pages that need scripts would not run without this.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // false lets this view load the link itself instead of handing it to a browser.
                return false;
            }
        });
        mWebView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                // Also false once the fragment is detached and getActivity() is null, so a late
                // scroll event does nothing.
                if (getActivity() instanceof MainActivity) {
                    // Back at the top always shows the bar; otherwise it follows the direction.
                    ((MainActivity) getActivity()).onActionBarAutoShowOrHide(t <= oldt, t == 0);
                }
            }
        });

        // With no arguments or no "url" string the view stays blank.
        String url = getArguments() != null ? getArguments().getString("url") : null;
        if (url != null) {
            mWebView.loadUrl(url);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pausing and resuming follows the fragment, so the page's JavaScript and other work stop
        // while it is hidden.
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }
}

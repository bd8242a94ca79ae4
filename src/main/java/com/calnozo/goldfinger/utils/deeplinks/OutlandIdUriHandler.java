/*
 * Resolves links that carry an Outland id and dispatches on the id's type. Some types open a
 * screen directly. Others first ask OutlandApi for a blog post, a profile or a product's keep id,
 * then act in the Retrofit callback. handleLink returns true as soon as such a request starts, so
 * a later failure is handled here by fallbackToWebView rather than by DeepLinkHandler. Types not
 * listed return false.
 */
package com.calnozo.goldfinger.utils.deeplinks;

import android.net.Uri;
import android.widget.Toast;

import com.calnozo.goldfinger.KeepApplication;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.responses.ProductIdLookupResponse;
import com.calnozo.goldfinger.api.responses.ProfileResponse;
import com.calnozo.goldfinger.api.responses.ReadItemResponse;
import com.calnozo.goldfinger.interfaces.KeepUserActionListener;
import com.calnozo.goldfinger.interfaces.LoadingListener;
import com.calnozo.goldfinger.interfaces.OnCollectionClickedListener;
import com.calnozo.goldfinger.interfaces.OnKeepClickedListener;
import com.calnozo.goldfinger.interfaces.OnProfileClickedListener;
import com.calnozo.goldfinger.interfaces.OnTrendingClickedListener;
import com.calnozo.goldfinger.interfaces.ReadItemClickedListener;
import com.calnozo.goldfinger.utils.outland.OutlandId;
import com.calnozo.goldfinger.utils.outland.OutlandUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OutlandIdUriHandler implements UriHandler {
    private OnProfileClickedListener mProfileClickedListener;
    private OnKeepClickedListener mKeepClickedListener;
    private OnCollectionClickedListener mCollectionClickedListener;
    private ReadItemClickedListener mReadItemClickedListener;
    private OnTrendingClickedListener mTrendingClickedListener;
    private KeepUserActionListener mUserActionListener;
    private LoadingListener mLoadingListener;

    /**
     * One KeepUserActionListener is stored under each listener interface it is assignable to, so
     * every navigation callback reaches the same object.
     */
    public OutlandIdUriHandler(KeepUserActionListener listener) {
        mProfileClickedListener = listener;
        mKeepClickedListener = listener;
        mCollectionClickedListener = listener;
        mReadItemClickedListener = listener;
        mTrendingClickedListener = listener;
        mUserActionListener = listener;

        // If the listener cannot report loading, a do-nothing LoadingListener is used so the
        // setLoading calls below need no null checks.
        if (listener instanceof LoadingListener) {
            mLoadingListener = (LoadingListener) listener;
        } else {
            mLoadingListener = new LoadingListener() {
                @Override
                public void setLoading(boolean isLoading) {
                }

                @Override
                public void setLoading(int milliseconds) {
                }
            };
        }
    }

    @Override
    public boolean handleLink(final Uri finalDeepLinkUri) {
        // Path segments take priority over the host; the host is tried only when no id is found in
        // the path.
        OutlandId oId = OutlandUtils.findOutlandId(finalDeepLinkUri.getPathSegments());
        if (oId == null) {
            oId = OutlandUtils.findOutlandId(finalDeepLinkUri.getHost());
        }
        if (oId != null) {
            switch (oId.getType()) {
                // Types 4 and 1 need no network call: the unencoded id is passed on as a string,
                // with zeros for keepClicked's other two arguments.
                case 4:
                    mKeepClickedListener.keepClicked(String.valueOf(oId.getUnencodedId()), 0, 0);
                    return true;
                case 1:
                    mCollectionClickedListener.collectionClicked(String.valueOf(oId.getUnencodedId()));
                    return true;
                case 13:
                case 14: // both types are routed to the same place
                    // Loading is switched on before the request and switched off first thing in
                    // both success and failure, so it is cleared whichever way the request ends.
                    mLoadingListener.setLoading(true);
                    OutlandApi.getInstance().fetchBlogPostById(String.valueOf(oId.getUnencodedId()), new Callback<ReadItemResponse>() {
                        @Override
                        public void success(ReadItemResponse readItemResponse, Response response) {
                            mLoadingListener.setLoading(false);
                            // A response counts as failed when it is null, has no read item, or
                            // lists any errors; each of these falls back to the web view.
                            if (readItemResponse == null || readItemResponse.readItem == null || (readItemResponse.errors != null && readItemResponse.errors.size() > 0)) {
                                fallbackToWebView(finalDeepLinkUri);
                            } else {
                                mReadItemClickedListener.readItemClicked(readItemResponse.readItem);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            mLoadingListener.setLoading(false);
                            fallbackToWebView(finalDeepLinkUri);
                        }
                    });
                    return true;
                case 0:
                    mLoadingListener.setLoading(true);
                    OutlandApi.getInstance().fetchProfileById(String.valueOf(oId.getUnencodedId()), new Callback<ProfileResponse>() {
                        @Override
                        public void success(ProfileResponse profileResponse, Response response) {
                            mLoadingListener.setLoading(false);
                            // A successful response without a profile is treated as failure.
                            if (profileResponse == null || profileResponse.profile == null) {
                                fallbackToWebView(finalDeepLinkUri);
                            } else {
                                mProfileClickedListener.profileDeepLinked(profileResponse.profile.username);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            mLoadingListener.setLoading(false);
                            fallbackToWebView(finalDeepLinkUri);
                        }
                    });
                    return true;
                case 2:
                    // Unlike the other lookups, this one sets no loading state. A missing keep id,
                    // from either a null response or a null id, is treated as a nonexistent
                    // product: it shows a toast plus the trending screen rather than the web
                    // fallback. Only a request failure falls back.
                    OutlandApi.getInstance().getKeepIdForProduct(String.valueOf(oId.getUnencodedId()), new Callback<ProductIdLookupResponse>() {
                        @Override
                        public void success(ProductIdLookupResponse productIdLookupResponse, Response response) {
                            String keepId = productIdLookupResponse != null ? productIdLookupResponse.getKeepId() : null;
                            if (keepId != null) {
                                mKeepClickedListener.keepClicked(keepId, 0, 0);
                            } else {
                                Toast.makeText(KeepApplication.getContext(), "Sorry: that product doesn't seem to exist!", Toast.LENGTH_LONG).show();
                                mUserActionListener.showTrendingScreen();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            fallbackToWebView(finalDeepLinkUri);
                        }
                    });
                    return true;
                // Returning false lets DeepLinkHandler apply its own error toast and web fallback,
                // since this handler is the last one it tries.
                default:
                    // not supported yet, fall back to web view
                    return false;
            }

        }
        return false;
    }

    private void fallbackToWebView(Uri finalDeepLinkUri) {
        // The toast shows on every fallback, including non-http links where nothing else happens.
        // For http links, the checked host opens in-app and any other host opens externally.
        Toast.makeText(KeepApplication.getContext(), KeepApplication.getContext().getString(R.string.deep_link_error), Toast.LENGTH_LONG).show();
        if (finalDeepLinkUri != null && finalDeepLinkUri.getScheme() != null && finalDeepLinkUri.getScheme().startsWith("http")) {
            // we were attempting to view a webpage
            if (finalDeepLinkUri.getHost().equals("store.example")) {
                mUserActionListener.onShowWebPageRequested(finalDeepLinkUri.toString());
            } else {
                mUserActionListener.onShowExternalWebpageRequested(finalDeepLinkUri.toString());
            }
        }
    }
}

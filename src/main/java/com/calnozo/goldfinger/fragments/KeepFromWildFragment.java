/*
 * Lets the user pick an image from a web page to keep, while a server call checks whether the page
 * is a product that can be kept or bought. On view creation it either restores a saved image list
 * or loads the page into a WebView. Once the last redirect settles, it injects a script, and the
 * script returns the page's images through a JavaScript bridge that runs on a WebView background
 * thread. In parallel, the product check fills mCanKeep. The keep button's visibility is set by
 * whichever of the two answers arrives once the other is already known, and UI work from other
 * threads is posted to the main looper. The host activity receives the chosen image through
 * KeepFromWildListener.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.KeepFromWildImageAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.KeepFromWildImageBundle;
import com.calnozo.goldfinger.api.models.KeepFromWildImageResponse;
import com.calnozo.goldfinger.api.responses.IsProductResponse;
import com.calnozo.goldfinger.utils.keep.KeepMarkHandler;
import com.calnozo.goldfinger.utils.keep.KeepUtils;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;
import com.calnozo.goldfinger.views.ObservableWebView;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Use newInstance to create an instance, it'll do the bundle and fragment logistics.
 */
public class KeepFromWildFragment extends Fragment implements ErrorHandler {
    private static final String TAG = KeepFromWildFragment.class.getCanonicalName();
    private GridView mGridView;

    private String mUrlString;
    private String mTitleString;
    /**
     * Tri-state: null until the product check answers. Volatile because it is written and read
     * both on the main thread and on the JavaScript bridge thread.
     */
    private volatile Boolean mCanKeep = null;
    /**
     * Null until the injected script reports or saved state restores it. A non-null value makes
     * onViewCreated skip loading the page again.
     */
    private volatile Boolean mHasImages = null;
    /**
     * Replaced only when a product response carries a dimensions map, so an earlier value survives
     * a response without one.
     */
    private Map<String, List<String>> mDimensions;
    private String mHtml;
    /**
     * Supplies the script that is injected into the loaded page to collect its images.
     */
    private KeepMarkHandler mKeepmarkHandler = new KeepMarkHandler();
    private boolean htmlReadyToProcess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys must be present. Otherwise mUrlString stays null and onViewCreated goes
        // straight to the not-a-product error.
        if (getArguments() != null && getArguments().containsKey("originUrl") &&
                getArguments().containsKey("title")) {
            mUrlString = getArguments().getString("originUrl");
            mTitleString = getArguments().getString("title");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_keep_from_wild, container, false);
    }

    /**
     * Records the error for tracking on the calling thread, then posts the view changes to the
     * main looper because callers may run off the main thread. A null error restores the normal
     * state: error text and email button hidden, grid shown. notAProduct hides the grid, and
     * showEmailButton reveals a button that opens a mail intent naming the page URL.
     */
    private void showError(final String error, final boolean notAProduct, final boolean showEmailButton) {
        KeepTracking.keepFromWildError(error, mUrlString);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    View view = getView().findViewById(R.id.email);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent sendMail = KeepUtils.getSendMailIntent("products@store.example", "Hey Keep, take a look!",
                                    "I found this " + mUrlString + " and it's a product. Please look into it.\nThanks Keep!");
                            startActivity(sendMail);
                        }
                    });
                    TextView textView = (TextView) getView().findViewById(R.id.errors);
                    View gridView = getView().findViewById(R.id.gridview);
                    if (error != null) {
                        textView.setText(error);
                        textView.setVisibility(View.VISIBLE);
                        if (showEmailButton) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (notAProduct) {
                            gridView.setVisibility(View.GONE);
                        }
                    } else {
                        textView.setVisibility(View.GONE);
                        view.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGridView = (GridView) view.findViewById(R.id.gridview);
        // All three keys are written together by onSaveInstanceState only when images were shown.
        // Restoring them sets mHasImages, so the page is not reloaded, but the product check below
        // still runs again.
        if (savedInstanceState != null && savedInstanceState.containsKey("mGridViewState")
                && savedInstanceState.containsKey("serializedAdapterItems") && savedInstanceState.containsKey("mHasImages")) {
            Parcelable gridViewState = savedInstanceState.getParcelable("mGridViewState");
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // KeepFromWildImageBundle objects rather than plain maps.
            Type listType = new TypeToken<List<KeepFromWildImageBundle>>() {
            }.getType();
            List<KeepFromWildImageBundle> restoredImages = new Gson().fromJson(savedInstanceState.getString("serializedAdapterItems"), listType);
            mGridView.onRestoreInstanceState(gridViewState);
            populateGridView(restoredImages);
            // selectedPosition is saved only when it is above -1, so a restored grid without a
            // selection keeps the adapter's default.
            if (savedInstanceState.containsKey("selectedPosition") && mGridView.getAdapter() != null) {
                ((KeepFromWildImageAdapter) mGridView.getAdapter()).setSelectedPosition(savedInstanceState.getInt("selectedPosition"));
            }
            mHasImages = savedInstanceState.getBoolean("mHasImages");
        }

        // A null URL or one not starting with "http" (https also matches) goes to the error branch
        // and starts no page load or product check.
        if (mUrlString != null && mUrlString.startsWith("http")) {
            if (mUrlString != null) {
                if (mTitleString == null) {
                    mTitleString = "";
                }
                if (mHasImages == null) {
                    // The argument is not used; the WebView always loads mUrlString.
                    doWebViewStuff(null);
                }
                // Start searching for images while we process this with the api.
                OutlandApi.getInstance().getIsProduct(mUrlString, new Callback<IsProductResponse>() {
                    @Override
                    public void success(IsProductResponse isProductResponse, Response response) {
                        // A response without data is handled like a network failure: error shown,
                        // grid hidden, keeping disabled.
                        if (isProductResponse != null && isProductResponse.hasData()) {
                            KLog.v(TAG, "Success! is_product:" + isProductResponse.results.isProduct);
                            if (isProductResponse.results.dimensions != null) {
                                mDimensions = isProductResponse.results.dimensions;
                            }
                            if (isProductResponse.results.isProduct && isProductResponse.results.allowPurchase) {
                                // Can Keep.
                                if (getView() != null) {
                                    mCanKeep = true;
                                    // If mHasImages is still null, the script has not reported
                                    // yet, and keepmarkResults will show the button when it does.
                                    if (mHasImages != null && mHasImages) {
                                        showBuyKeepButtons(true);
                                    } else if (mHasImages != null) {
                                        showBuyKeepButtons(false);
                                    }
                                }
                            } else { // Can't keep.
                                // A product whose purchase is disallowed still counts as keepable.
                                // Its error passes notAProduct false, so the grid stays visible
                                // under the message.
                                if (!isProductResponse.results.isProduct) {
                                    mCanKeep = false;
                                } else if (!isProductResponse.results.allowPurchase) {
                                    mCanKeep = true;
                                    if (mHasImages != null && mHasImages) {
                                        showBuyKeepButtons(true);
                                    }
                                }
                                // Only show the error while attached to an activity.
                                if (getActivity() != null) {
                                    if (!isProductResponse.results.isProduct) {
                                        showError("Oops! We don't think that's a product.", true, true);
                                    } else if (!isProductResponse.results.allowPurchase) {
                                        showError("Sorry! Purchases are not allowed for this item. It might be sold out, unavailable, or the retailer might not be allowed. You may still be able to keep it, though.", false, false);
                                    }
                                }
                            }
                        } else {
                            if (getActivity() != null) {
                                showError("Oops! Something went wrong, and we can't process that page. Please try again later.", true, false);
                            }
                            mCanKeep = false;
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        mCanKeep = false;
                        if (getActivity() != null) {
                            showError("Oops! Something went wrong, and we can't process that page. Please try again later.", true, false);
                        }
                    }
                });
            }
        } else {
            showError("Oops! That doesn't look like a product.", true, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        KeepTracking.keepFromWildShown(mUrlString, mTitleString);
    }

    public void doWebViewStuff(String url) {
        if (getView() == null) {
            return;
        }
        // Each call configures the same WebView from the layout and replaces its client.
        ObservableWebView webview = (ObservableWebView) getView().findViewById(R.id.webview);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setLoadsImagesAutomatically(true);


        // Lets the injected JS report the found images back to us.
        webview.addJavascriptInterface(new KeepmarkJavascriptInterface(), "android");

        // Here we can allow redirects, so long as we inject our code afterwards.
        webview.setWebViewClient(new WebViewClient() {
            // Counts page loads still in flight, so images are scanned only after the last one in
            // a redirect chain finishes.
            private int running = 0;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // start waiting for multiple redirects.
                running++;
                // Loading the redirect target in this same WebView keeps the whole chain inside
                // the fragment instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // increment running to 1 so we don't let it get to 0 while a load is starting
                running = Math.max(running, 1);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // if this callback corresponds to the most recent redirect:
                if (--running == 0) {
                    KLog.v(TAG, "Finished Loading URL:" + url);
                    // Only http(s) pages are scanned, and the scan runs one second after the final
                    // load finishes.
                    if (url.startsWith("http")) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                injectJavascriptForImages(view);
                            }
                        }, 1000);
                    }
                }
            }
        });

        webview.loadUrl(mUrlString);
    }

    /**
     * The order matters: the first load defines window.__keep__ from the handler's script, and the
     * second calls its data() and passes the result through the bridge.
     */
    private void injectJavascriptForImages(final WebView view) {
        view.loadUrl("javascript:" + mKeepmarkHandler.getKeepmarkJs());
        view.loadUrl("javascript:android.keepmarkResults(window.__keep__.data())");
    }

    private class KeepmarkJavascriptInterface {
        @JavascriptInterface
        public void keepmarkResults(final String data) {
            Gson gson = new Gson();
            // Expects a JSON object whose imgs field holds the image list.
            KeepFromWildImageResponse keepFromWildImageResponse = gson.fromJson(data, KeepFromWildImageResponse.class);
            List<KeepFromWildImageBundle> images = keepFromWildImageResponse.imgs;
            for (KeepFromWildImageBundle imageData : images) {
                KLog.v(TAG, "src: " + imageData.src + " height:" + imageData.height + " width: " + imageData.width);
            }
            populateGridViewFromMainThread(images);

            // With no images, keeping is disabled and no button call is made here. A product
            // answer arriving later then sees mHasImages non-null and hides the button.
            if (images.size() > 0) {
                mHasImages = true;
                if (mCanKeep != null) {
                    showBuyKeepButtons(mCanKeep);
                }
            } else {
                mCanKeep = false;
                mHasImages = false;
            }
        }

        @JavascriptInterface
        public void log(final String data) {
            logLongString(data);
        }
    }

    /**
     * Builds a new map on each call, combining the API's current OAuth string with a fixed client
     * marker.
     */
    public Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", OutlandApi.getInstance().getOauthString());
        headers.put("Client", "Android");
        return headers;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.keep_from_wild));
        }
    }

    /**
     * Retrofit error hook; it only logs the failure and prints the stack trace.
     */
    @Override
    public Throwable handleError(RetrofitError cause) {
        KLog.e(TAG, "Failed to fetch HTML");
        cause.printStackTrace();
        return null;
    }

    /**
     * Logs in 2000-character chunks. A 4500-character string logs parts starting at 0, 2000 and
     * 4000, the last holding 500 characters; an empty string logs nothing.
     */
    public void logLongString(String longString) {
        for (int i = 0; i < longString.length(); i += 2000) {
            KLog.v(TAG, "HTML part " + i + " / " + longString.length() + ": " + longString.substring(i, Math.min(i + 2000, longString.length())));
        }
    }

    /**
     * The bridge thread cannot touch views, so the grid update runs as a main-looper task.
     */
    private void populateGridViewFromMainThread(final List<KeepFromWildImageBundle> images) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                populateGridView(images);
            }
        });
    }

    /**
     * Installs a new adapter on each call, so any earlier selection is lost. Tapping a cell
     * records its position in the adapter as the selection, and the loading indicators are hidden
     * once the grid has content.
     */
    private void populateGridView(final List<KeepFromWildImageBundle> images) {
        if (getView() == null) {
            return;
        }
        mGridView.setAdapter(new KeepFromWildImageAdapter(getActivity(), images));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String clickedImage = ((KeepFromWildImageBundle) mGridView.getItemAtPosition(position)).src;
                KLog.v(TAG, "Clicked: " + clickedImage);
                ((KeepFromWildImageAdapter) mGridView.getAdapter()).setSelectedPosition(position);
            }
        });
        hideLoading();
    }

    private void hideLoading() {
        if (getView() == null) {
            return;
        }
        View progress = getView().findViewById(R.id.progress);
        View loading = getView().findViewById(R.id.loading);
        progress.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }

    private void showBuyKeepButtons(final boolean visible) {
        // The view is checked both before posting and inside the task, because it can be destroyed
        // between the two.
        if (getView() == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                hideLoading();
                View keepFromWildButton = getView().findViewById(R.id.keep_from_wild);
                if (visible) {
                    keepFromWildButton.setVisibility(View.VISIBLE);
                } else {
                    keepFromWildButton.setVisibility(View.GONE);
                }
                keepFromWildButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no selection the position is -1. AdapterView.getItemAtPosition
                        // returns null for a negative position, so the user is asked to select an
                        // image first.
                        int pos = ((KeepFromWildImageAdapter) mGridView.getAdapter()).getSelectedPosition();
                        if (mGridView.getItemAtPosition(pos) != null) {
                            String imageSrc = ((KeepFromWildImageBundle) mGridView.getItemAtPosition(pos)).src;
                            // If the host activity does not implement the listener, the request
                            // cannot be delivered and a generic error with the email button is
                            // shown.
                            if (getActivity() instanceof KeepFromWildListener) {
                                ((KeepFromWildListener) getActivity()).keepFromWildRequested(imageSrc, mUrlString, mTitleString);
                            } else {
                                showError("Sorry! Something went wrong. Try again later.", true, true);
                            }
                        } else {
                            Toast.makeText(getActivity(), "First, select an image.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Implemented by the host activity to receive the chosen image source together with the page
     * URL and title.
     */
    public interface KeepFromWildListener {
        void keepFromWildRequested(String imageSrc, String origin_url, String title);
    }

    /**
     * canonicalUrl is stored in the arguments, but onCreate reads only originUrl and title.
     */
    public static KeepFromWildFragment newInstance(String url, String canonicalUrl, String title) {
        KeepFromWildFragment fragment = new KeepFromWildFragment();
        Bundle args = new Bundle(3);

        args.putString("originUrl", url);
        args.putString("canonicalUrl", canonicalUrl);
        args.putString("title", title);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saves state only while the grid shows images from the adapter. The items are stored as a
     * Gson JSON string under keys that match the restore path in onViewCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mHasImages != null && mHasImages && mGridView.getCount() > 0 && mGridView.getAdapter() != null && mGridView.getAdapter() instanceof KeepFromWildImageAdapter) {
            List<KeepFromWildImageBundle> toLoad = ((KeepFromWildImageAdapter) mGridView.getAdapter()).getAllItems();
            String serialized = new Gson().toJson(toLoad);
            int selectedPosition = ((KeepFromWildImageAdapter) mGridView.getAdapter()).getSelectedPosition();
            if (selectedPosition > -1) {
                outState.putInt("selectedPosition", selectedPosition);
            }
            outState.putString("serializedAdapterItems", serialized);
            outState.putParcelable("mGridViewState", mGridView.onSaveInstanceState());
            outState.putBoolean("mHasImages", true);
        }
    }
}

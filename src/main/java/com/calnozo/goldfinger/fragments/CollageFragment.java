/*
 * Shows an overlay that builds a collage bitmap from image bundles and lets the user rebuild,
 * share or close it. newInstance packs the arguments and onCreate reads them back; onViewCreated
 * shows a collage kept in mCollage or starts a build. The creator reports back on a worker thread,
 * so both callbacks post to the main handler before touching fields or views. mCollage is shared
 * by the build callbacks, showBuilding and shareCollage, and sharing needs a successful build
 * first.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.models.ImageBundle;
import com.calnozo.goldfinger.interfaces.CollageCallback;
import com.calnozo.goldfinger.utils.android.FileProvider;
import com.calnozo.goldfinger.utils.collage.FastLayoutUrlCollageCreator;
import com.calnozo.goldfinger.utils.collage.UrlCollageCreator;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Overlay that builds a collage from image bundles over a blurred copy of the screen. Refresh
 * builds a new layout; share writes the collage as a PNG to the cache directory and offers it,
 * with the share text, to other apps through the FileProvider.
 */
public class CollageFragment extends Fragment implements CollageCallback {

    private static final String TAG = "CollageFragment";
    private static final String FILE_PROVIDER_AUTHORITY = "com.calnozo.goldfinger.fileprovider";

    private String mShareText;
    private Bitmap mBackground;
    private ArrayList<ImageBundle> mImageBundles;
    private String mBrandingText;
    private Bitmap mCollage;
    /**
     * Makes the displayed event fire once per fragment instance, not again on each refresh.
     */
    private boolean mCollageDisplayed = false;

    /**
     * One creator per fragment, with this fragment passed as the callback for each build.
     */
    private final UrlCollageCreator mCollageCreator = new FastLayoutUrlCollageCreator();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The bundles go into the arguments as a serializable list; the blurred bitmap as a
     * parcelable, which may be null.
     */
    public static CollageFragment newInstance(String shareText, Bitmap blurredBackground, Collection<ImageBundle> imageBundles) {
        Bundle args = new Bundle();
        args.putString("shareText", shareText);
        args.putParcelable("background", blurredBackground);
        // A null collection becomes an empty list, and the copy into an ArrayList gives
        // putSerializable a Serializable type.
        args.putSerializable("imageBundles", imageBundles != null ? new ArrayList<>(imageBundles) : new ArrayList<ImageBundle>());
        CollageFragment fragment = new CollageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only if the fragment was made without newInstance; the empty-list
        // fallback below covers that case.
        if (getArguments() != null) {
            mShareText = getArguments().getString("shareText");
            mBackground = getArguments().getParcelable("background");
            mImageBundles = (ArrayList<ImageBundle>) getArguments().getSerializable("imageBundles");
        }
        if (mImageBundles == null) {
            mImageBundles = new ArrayList<>();
        }
        // The creator draws this under the collage and needs it non-null.
        mBrandingText = getString(R.string.app_name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.collage_fragment, container, false);
        // With no blurred copy, the layout keeps its own background.
        if (mBackground != null) {
            v.setBackgroundDrawable(new BitmapDrawable(getResources(), mBackground));
        }
        v.findViewById(R.id.collage_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeepTracking.collageRefreshed();
                createCollage();
            }
        });
        v.findViewById(R.id.collage_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareCollage();
            }
        });
        v.findViewById(R.id.collage_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes by popping the back stack synchronously.
                getFragmentManager().popBackStackImmediate();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A collage kept from before the view was recreated is shown again instead of rebuilt, so
        // returning to the overlay keeps the same layout.
        if (mCollage != null) {
            ((ImageView) view.findViewById(R.id.collage_image)).setImageBitmap(mCollage);
            showBuilding(false);
        } else {
            createCollage();
        }
    }

    private void createCollage() {
        // An empty set would give the creator no tree to lay out.
        if (mImageBundles.isEmpty()) {
            Toast.makeText(getActivity(), "No images to share!", Toast.LENGTH_LONG).show();
            return;
        }
        // Refresh and share stay disabled until this build reports back, so builds never overlap.
        showBuilding(true);
        mCollageCreator.createCollage(mImageBundles, mBrandingText, this);
    }

    private void showBuilding(boolean building) {
        // Does nothing once the view is gone, because a build can finish after the view is
        // destroyed.
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.collage_progress).setVisibility(building ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.collage_refresh).setEnabled(!building);
        // Share needs a finished collage, e.g. after a failed first build, refresh is enabled but
        // share is not.
        getView().findViewById(R.id.collage_share).setEnabled(!building && mCollage != null);
    }

    /**
     * Called on the creator's worker thread.
     */
    @Override
    public void onCollageCreationSuccess(final Bitmap collageImage) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stored before the view check, so a collage that finishes while the view is gone
                // is still shown by onViewCreated later.
                mCollage = collageImage;
                if (getView() == null) {
                    return;
                }
                ((ImageView) getView().findViewById(R.id.collage_image)).setImageBitmap(collageImage);
                showBuilding(false);
                if (!mCollageDisplayed) {
                    mCollageDisplayed = true;
                    KeepTracking.collageDisplayed(mShareText, mImageBundles.size(), mBrandingText, null);
                }
            }
        });
    }

    /**
     * Called on the creator's worker thread.
     */
    @Override
    public void onCollageCreationFailed(final Throwable error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Logged even when there is no view, so a failure after the overlay closed still
                // leaves a trace.
                KLog.e(TAG, "Collage failed: " + error);
                if (getView() == null) {
                    return;
                }
                showBuilding(false);
                Toast.makeText(getActivity(), "Couldn't make the collage.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void shareCollage() {
        // Covers a click before the first collage and a fragment already detached from its
        // activity.
        if (mCollage == null || getActivity() == null) {
            return;
        }
        // The provider serves the cache directory root (xml/file_paths); each share overwrites
        // the same file.
        File collageFile = new File(getActivity().getCacheDir(), "collage.png");
        try {
            FileOutputStream out = new FileOutputStream(collageFile);
            try {
                // PNG is lossless, so the quality value of 100 has no effect.
                mCollage.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // Closed in finally, so the stream is released even when compress throws.
                out.close();
            }
        } catch (IOException e) {
            KLog.e(TAG, "Couldn't write the collage: " + e);
            Toast.makeText(getActivity(), "Couldn't share the collage.", Toast.LENGTH_LONG).show();
            return;
        }
        Uri collageUri = FileProvider.getUriForFile(getActivity(), FILE_PROVIDER_AUTHORITY, collageFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, collageUri);
        // Null or empty share text adds no EXTRA_TEXT, so the receiver gets only the image.
        if (mShareText != null && mShareText.length() > 0) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
        }
        // Lets the chosen app read the content Uri without holding a permission of its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        KeepTracking.collageShared(mShareText);
        startActivity(Intent.createChooser(shareIntent, "Share with..."));
    }
}

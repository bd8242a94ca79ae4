/*
 * Shows a dismissible modal with a feature image, built from one of two argument sets: a title
 * with a bitmap, or a title with an image URL and a link URL. The factories store the values in
 * the arguments bundle, onCreate copies them into fields, and onCreateView loads the image and
 * wires clicks that pop the back stack. When an image URL was given, tapping the image records a
 * tracking event, closes the modal and hands the link to DeepLinkHandler. The title is used only
 * in that tracking call.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.utils.deeplinks.DeepLinkHandler;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;
import com.squareup.picasso.Picasso;

/*
Layout for a simple modal for providing Skywriter
information.
 */

public class SkywriterFragment extends Fragment {

    private String mTitle;
    private String mImageUrl;
    private String mLinkUrl;
    private Bitmap mBitmap;

    public static SkywriterFragment newInstance(String title, Bitmap image) {
        Bundle args = new Bundle();
        args.putString("title", title);
        // The bitmap is stored as a Parcelable in the arguments, so it is restored with the rest
        // of the arguments.
        args.putParcelable("image", image);
        SkywriterFragment fragment = new SkywriterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static SkywriterFragment newInstance(String title, String imageUrl, String linkUrl) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("imageUrl", imageUrl);
        args.putString("linkUrl", linkUrl);
        SkywriterFragment fragment = new SkywriterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each optional key is read only if present, so the other fields keep their null defaults
        // for the unused factory.
        if (getArguments() != null) {
            if (getArguments().containsKey("image")) {
                mBitmap = getArguments().getParcelable("image");
            }
            mTitle = getArguments().getString("title");
            if (getArguments().containsKey("imageUrl")) {
                mImageUrl = getArguments().getString("imageUrl");
            }
            if (getArguments().containsKey("linkUrl")) {
                mLinkUrl = getArguments().getString("linkUrl");
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.skywriter, null);

        // Click on the root view will close it
        if (fragmentView != null && getActivity() != null) {
            // A tap anywhere on the root closes the modal by popping the back stack at once.
            fragmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().getFragmentManager().popBackStackImmediate();
                    }
                }
            });

            ImageView imageView = (ImageView) fragmentView.findViewById(R.id.skywriter_feature_image);
            // When both an image URL and a bitmap are present, the URL wins. Only the URL form
            // makes the image clickable.
            if (mImageUrl != null) {
                // Fetch from remote
                Picasso.with(getActivity()).load(mImageUrl).into(imageView);
                // The feature image is also a link to click on
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The link is handled only under MainActivity, because DeepLinkHandler is
                        // constructed from one.
                        if (getActivity() != null && getActivity() instanceof MainActivity) {
                            KeepTracking.skywriterSelected(mTitle, mLinkUrl, mImageUrl);
                            DeepLinkHandler deepLinkHandler = new DeepLinkHandler((MainActivity) getActivity());
                            // The modal is popped before the link is parsed and handled, so the
                            // deep link opens without the modal on top.
                            getActivity().getFragmentManager().popBackStackImmediate();
                            Uri linkUri = Uri.parse(mLinkUrl);
                            deepLinkHandler.checkDataForDeepLink(linkUri, true);
                        }
                    }
                });
            } else if (mBitmap != null) {
                imageView.setImageBitmap(mBitmap);
            }

            // Larger touch area to close modal
            fragmentView.findViewById(R.id.skywriter_close_hit_area).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().getFragmentManager().popBackStackImmediate();
                    }
                }
            });
        }

        return fragmentView;
    }
}

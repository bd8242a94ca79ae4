/*
 * Shows the user's feed as a staggered grid and opens a tapped item. Pages come from
 * OutlandApi.fetchFeed, using the inherited currentOffset and DEFAULT_OBJECT_GRAB_SIZE. The
 * callback is wrapped so that it advances the offset and toggles the empty-feed placeholder after
 * the caller's callback has run. A tap hands the Keep to mKeepClickedListener in one of two ways:
 * with a bitmap of its thumbnail and the thumbnail's on-screen rectangle when that can be
 * captured, or with only the hero dimensions otherwise.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.StaggeredGridItemListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.interfaces.LoadingListener;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedFragment extends StaggeredItemGridFragment {

    private static final String TAG = "FeedFragment";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Title shown in the action bar
        activity.setTitle("My Feed");
    }

    @Override
    public int getGridViewResource() {
        return R.id.staggered_grid_view;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.my_feed_fragment;
    }

    /**
     * Nothing happens when there is no adapter or no Keep at the tapped position. Otherwise
     * exactly one listener call is made, and the thumbnail path takes precedence.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        if (mAdapter == null) {
            return;
        }

        // Make sure we have a keep to display
        Keep keep = (Keep) mAdapter.getItem(position);
        if (keep == null) {
            return;
        }

        if (view != null) {
            ImageView grabTransitionImageView = (ImageView) view.findViewById(R.id.image_thumb);
            // Both the listener and a thumb view inside the row are needed for the thumbnail path.
            // Without either, control drops to the plain click below, which still needs the
            // listener.
            if (mKeepClickedListener != null && grabTransitionImageView != null) {
                // Bitmap.createBitmap rejects a zero or negative size, so both intrinsic
                // dimensions must be positive before copying.
                if (grabTransitionImageView.getDrawable() != null
                        && grabTransitionImageView.getDrawable().getIntrinsicWidth() > 0
                        && grabTransitionImageView.getDrawable().getIntrinsicHeight() > 0) {
                    Drawable drawable = grabTransitionImageView.getDrawable();
                    // Copies the thumbnail into a bitmap at its intrinsic size so the next screen
                    // can animate from it; a drawable with none, such as a color placeholder,
                    // takes the plain click below.
                    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.draw(canvas);
                    if (bitmap != null) {
                        Rect rect = new Rect();
                        // Fills rect with the part of the thumbnail visible on screen, so the
                        // receiver knows where the image started.
                        grabTransitionImageView.getGlobalVisibleRect(rect);

                        // The hero URL is passed only when the Keep reports it as valid; otherwise
                        // the listener gets null.
                        String heroImageUrl = null;
                        if (keep.hasValidHeroUrl()) {
                            heroImageUrl = keep.getHeroUrl();
                        }
                        mKeepClickedListener.keepClicked(keep.keepId, bitmap, heroImageUrl, rect);
                        // Returning here keeps the plain click below from firing as well.
                        return;
                    }
                }
            }
        }

        if (mKeepClickedListener != null) {
            getView().getWidth();
            // The hero size is a double truncated to int, so 640.9 becomes 640. Note that height
            // is passed before width.
            double heroHeight = keep.getHeroHeight();
            double heroWidth = keep.getHeroWidth();
            mKeepClickedListener.keepClicked(keep.keepId, (int) heroHeight, (int) heroWidth);
        }
    }

    /**
     * Sets the title again and syncs the placeholder with whatever the adapter holds at this
     * point. With no adapter, the placeholder keeps its layout visibility.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.getActivity() != null) {
            // Title shown in the action bar
            this.getActivity().setTitle("My Feed");
        }

        if (this.getView() != null) {
            // Set placeholder depending on if we have any results or not.
            View emptyFeedView = this.getView().findViewById(R.id.empty_feed);
            if (emptyFeedView != null && mAdapter != null) {
                if (mAdapter.isEmpty()) {
                    emptyFeedView.setVisibility(View.VISIBLE);
                } else {
                    emptyFeedView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean isTopLevelItem() {
        return true;
    }

    /**
     * The activity's loading indicator is switched on only for a first page, when the adapter is
     * null or empty, and only if the activity implements LoadingListener. Nothing here switches it
     * off.
     */
    @Override
    public void requestMoreItems(final Callback callback, final StaggeredGridItemListAdapter adapter) {
        if ((adapter == null || adapter.isEmpty()) && getActivity() != null && getActivity() instanceof LoadingListener) {
            ((LoadingListener)getActivity()).setLoading(true);
        }

        Callback cb = new Callback() {
            @Override
            public void success(Object result, Response response) {
                // The offset moves only on success, so after a failure the next request asks for
                // the same page again. With a page size of 20, successive successes request
                // offsets 0, 20, 40.
                currentOffset += DEFAULT_OBJECT_GRAB_SIZE;
                callback.success(result, response);
                // The placeholder is checked after forwarding, so it sees any items the wrapped
                // callback added to the adapter.
                if (getView() != null) {
                    View emptyFeedView = getView().findViewById(R.id.empty_feed);
                    if (adapter == null || adapter.isEmpty()) {
                        if (emptyFeedView != null) {
                            emptyFeedView.setVisibility(View.VISIBLE);
                        }
                    } else if (emptyFeedView != null) {
                        emptyFeedView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the placeholder still follows the adapter, so an empty grid shows it
                // even when the cause was an error.
                callback.failure(error);
                if (getView() != null) {
                    View emptyFeedView = getView().findViewById(R.id.empty_feed);
                    if (adapter == null || adapter.isEmpty()) {
                        if (emptyFeedView != null) {
                            emptyFeedView.setVisibility(View.VISIBLE);
                        }
                    } else if (emptyFeedView != null) {
                        emptyFeedView.setVisibility(View.GONE);
                    }
                }
            }
        };

        // The offset is read when the request starts; the success callback moves it for the next
        // call.
        OutlandApi.getInstance().fetchFeed(DEFAULT_OBJECT_GRAB_SIZE, currentOffset, cb);
    }

    /**
     * Shows the placeholder whatever the adapter holds.
     */
    @Override
    public void onEmptyResults() {
        KLog.v(TAG, "No results.");
        if (getView() != null) {
            View emptyFeedView = getView().findViewById(R.id.empty_feed);
            if (emptyFeedView != null) {
                emptyFeedView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records a feed view each time the fragment resumes, not just on first display.
     */
    @Override
    public void onResume() {
        super.onResume();
        KeepTracking.feedShown();
    }

}

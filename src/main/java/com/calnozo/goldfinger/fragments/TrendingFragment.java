package com.calnozo.goldfinger.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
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

/**
 * A fragment that shows a staggered grid of trending keeps.
 */
public class TrendingFragment extends StaggeredItemGridFragment
{
    //region Member Variables ------------------------------------------------------------------------------------------
    private static final String TAG = "TrendingFragment";
    //endregion

    //region Lifecycle -------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public int getGridViewResource()
    {
        return R.id.staggered_grid_view;
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id)
    {
        // A click can arrive before the adapter exists; ignoring it avoids a null dereference on
        // the item lookup.
        if (mAdapter == null)
        {
            return;
        }

        Keep keep = (Keep) mAdapter.getItem(position);
        if (keep == null)
        {
            return;
        }

        // If we can get a bitmap from the thumb image view, we're also
        // going to try and clone it for our animation.
        if (view != null)
        {
            // The cloned bitmap and its on-screen bounds let the listener animate from the
            // thumbnail; without an image or a drawable with an intrinsic size (a color
            // placeholder has none) we drop to the size-only call below.
            ImageView image = (ImageView) view.findViewById(R.id.image_thumb);
            if (mKeepClickedListener != null && image != null && image.getDrawable() != null
                    && image.getDrawable().getIntrinsicWidth() > 0 && image.getDrawable().getIntrinsicHeight() > 0)
            {
                Drawable draw = image.getDrawable();
                // The copy is sized from the drawable's intrinsic size, so it keeps the source's
                // full resolution rather than the view's scaled size.
                Bitmap cloned = Bitmap.createBitmap(draw.getIntrinsicWidth(), draw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

                // Drawing into a fresh canvas gives the listener its own copy rather than the
                // drawable shown in the grid.
                draw.draw(new Canvas(cloned));

                if (cloned != null)
                {
                    Rect startingBounds = new Rect();
                    // Global visible bounds are in window coordinates, so the animation starts
                    // where the thumbnail is on screen.
                    image.getGlobalVisibleRect(startingBounds);


                    // Stays null when the keep has no valid hero URL, and the listener receives
                    // null.
                    String previewUrl = null;
                    if (keep.hasValidHeroUrl())
                    {
                        previewUrl = keep.getHeroUrl();
                    }

                    mKeepClickedListener.keepClicked(keep.keepId, cloned, previewUrl, startingBounds);
                    // Return so the listener is not called a second time by the fallback below.
                    return;
                }
            }
        }

        if (mKeepClickedListener != null)
        {
            // Fallback onto the usual behavior...
            int columnWidth = getView().getWidth();
            double heroHeight = keep.getHeroHeight();
            double heroWidth = keep.getHeroWidth();

            // The hero height and width are truncated to whole pixels, so 412.9 becomes 412.
            mKeepClickedListener.keepClicked(keep.keepId, (int) heroHeight, (int) heroWidth);
        }
    }

    @Override
    public boolean isTopLevelItem()
    {
        return true;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null)
        {
            getActivity().setTitle("Trending");
        }
    }

    /**
     * This method is responsible for firing off a request for trending keeps
     *
     * @param callback The callback to deliver responses to
     * @param adapter The current adapter instance
     */
    @Override
    public void requestMoreItems(final Callback callback, StaggeredGridItemListAdapter adapter)
    {
        // The loading indicator shows only for the first page, when nothing is shown yet; later
        // pages load silently.
        if ((adapter == null || adapter.isEmpty()) && getActivity() != null && getActivity() instanceof LoadingListener)
        {
            ((LoadingListener) getActivity()).setLoading(true);
        }

        // Pages are fixed at 50 items: offsets go 0, 50, 100, and so on.
        OutlandApi.getInstance().fetchTrending(DEFAULT_OBJECT_GRAB_SIZE, currentOffset, callback);

        // The offset moves forward as soon as the request is sent, before any reply, so a failed
        // page is skipped rather than requested again.
        currentOffset += DEFAULT_OBJECT_GRAB_SIZE;
    }

    @Override
    public void onEmptyResults()
    {
        KLog.v(TAG, "No results.");
    }

    @Override
    public int getLayoutResource()
    {
        return R.layout.trending_fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        KeepTracking.trendingShown();
    }

    @Override
    public void updateNavBarDisplay(final ActionBarDrawerToggle drawerToggle, final ActionBar ab)
    {
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            // Assumes the toggle is non-null whenever the action bar is.
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    //endregion
}

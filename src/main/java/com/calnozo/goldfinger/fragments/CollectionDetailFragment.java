/*
 * Shows the keeps of one collection in a filtered staggered grid, pages them in from the API by
 * collection id, and reports clicks and share requests to the hosting activity. onCreate reads the
 * collection id from the fragment arguments. requestMoreItems uses that id with the shared
 * currentOffset and the selected filters. Each successful page advances the offset and caches the
 * collection's title and author id, which onResume and the share handler read later. After each
 * page the options menu is invalidated, so onPrepareOptionsMenu can show the share item once the
 * adapter holds items. Clicking a keep hands mKeepClickedListener either a bitmap copy of its
 * thumbnail with its screen rectangle, or the keep's hero size.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.StaggeredGridItemListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.ImageBundle;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.responses.FilteredCollectionResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.interfaces.CollageListener;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.outland.OutlandId;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CollectionDetailFragment extends FilteredStaggeredItemGridFragment {

    private static final String TAG = "CollectionDetailFragment";

    /**
     * Read from the "collectionId" argument in onCreate. While it is null, requestMoreItems
     * fetches nothing and the grid stays empty.
     */
    protected String mCollectionId;
    /**
     * Filled only from a successful page response and null until then. So an early onResume sets a
     * null title, and the share text leaves out the attribution and the find line.
     */
    protected String mCollectionTitle;
    /**
     * Author id as reported by the collection response. It is compared with the logged-in user id
     * to decide whether the share text credits that user by name.
     */
    protected String mCollectionAuthorId;


    /**
     * Stores the id under the same "collectionId" key that onCreate reads back. A fragment built
     * without this argument never loads items.
     */
    public static CollectionDetailFragment newInstance(String collectionId) {
        CollectionDetailFragment fragment = new CollectionDetailFragment();
        Bundle args = new Bundle();
        args.putString("collectionId", collectionId);
        fragment.setArguments(args);
        return fragment;
    }

    public CollectionDetailFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // On each resume this reapplies the title cached from the last response and records a
        // collection view through KeepTracking.
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(mCollectionTitle);
        }
        KeepTracking.collectionShown(mCollectionId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCollectionId = (getArguments() != null) ? getArguments().getString("collectionId") : null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without this flag the framework would not call onCreateOptionsMenu, and the share item
        // would never be added.
        setHasOptionsMenu(true);
    }


    /**
     * Looks up the keep at the clicked position, so the adapter item there must be a Keep. The
     * thumbnail path needs all of the following: a listener, an image_thumb view in the row, and a
     * drawable with positive intrinsic width and height. Any other case, including a null row
     * view, goes to the hero-size call below.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        if (mAdapter == null) {
            return;
        }
        Keep keep = (Keep) mAdapter.getItem(position);
        if(keep == null) {
            return;
        }

        if (view != null) {
            ImageView thumb = (ImageView) view.findViewById(R.id.image_thumb);
            if (mKeepClickedListener != null && thumb != null && thumb.getDrawable() != null
                    && thumb.getDrawable().getIntrinsicWidth() > 0 && thumb.getDrawable().getIntrinsicHeight() > 0) {
                Drawable thumbDrawable = thumb.getDrawable();
                // The copy uses the drawable's intrinsic size, so a drawable that reports -1 or 0
                // for either dimension, such as a color placeholder, takes the fallback below.
                Bitmap bitmap = Bitmap.createBitmap(thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Drawing into a canvas over the new bitmap copies the thumbnail at its intrinsic
                // size. For example, a 300x200 drawable yields a 300x200 ARGB_8888 bitmap.
                thumbDrawable.draw(canvas);
                if (bitmap != null) {
                    Rect rect = new Rect();
                    // Fills rect with the thumbnail's visible area in screen coordinates, so the
                    // listener knows where the image sat on screen.
                    thumb.getGlobalVisibleRect(rect);
                    // The hero URL is passed only when the keep reports it as valid; otherwise the
                    // listener gets null.
                    String heroUrl = keep.hasValidHeroUrl() ? keep.getHeroUrl() : null;
                    mKeepClickedListener.keepClicked(keep.keepId, bitmap, heroUrl, rect);
                    return;
                }
            }
        }

        if (mKeepClickedListener != null) {
            getView().getWidth();
            // Hero height and width are truncated from double to int, so 480.7 becomes 480. The
            // listener receives height before width.
            double heroHeight = keep.getHeroHeight();
            double heroWidth = keep.getHeroWidth();
            mKeepClickedListener.keepClicked(keep.keepId, (int) heroHeight, (int) heroWidth);
        }
    }

    /**
     * Fetches the next DEFAULT_OBJECT_GRAB_SIZE keeps starting at currentOffset with the current
     * filters. successCallback is ignored; both outcomes go through
     * onSingleCollectionReceivedCallback for the given adapter.
     */
    @Override
    public void requestMoreItems(Callback successCallback, final StaggeredGridItemListAdapter staggeredGridItemListAdapter) {
        if (mCollectionId == null) {
            return;
        }
        OutlandApi.getInstance().keepsByCollectionId(mCollectionId, DEFAULT_OBJECT_GRAB_SIZE, currentOffset, getSelectedFilters(), new Callback<FilteredCollectionResponse>() {
            @Override
            public void success(FilteredCollectionResponse collection, Response response) {
                // The offset grows by the full page size on every success, whatever number of
                // keeps came back. With a page size of 20 the requests start at 0, 20, 40.
                CollectionDetailFragment.this.currentOffset += DEFAULT_OBJECT_GRAB_SIZE;
                // Title and author are cached only while the fragment is attached and the response
                // carries results.
                if (getActivity() != null && collection != null && collection.getResults() != null) {
                    getActivity().setTitle(collection.getResults().title);
                    mCollectionTitle = collection.getResults().title;
                    mCollectionAuthorId = collection.getResults().authorId;
                }
                onSingleCollectionReceivedCallback(staggeredGridItemListAdapter).success(collection, response);
                if (getActivity() != null) {
                    // Rebuilding the menu runs onPrepareOptionsMenu again, so the share item's
                    // visibility follows the new item count.
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                onSingleCollectionReceivedCallback(staggeredGridItemListAdapter).failure(retrofitError);
            }
        });
    }

    @Override
    public void onEmptyResults() {
        KLog.v(TAG, "No results.");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.collection_share_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides share while the adapter is empty. With no adapter, the item keeps its inflated
        // visibility.
        MenuItem shareItem = menu.findItem(R.id.share);
        if (mAdapter != null && shareItem != null) {
            shareItem.setVisible(mAdapter.getCount() > 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Sharing runs only when the activity implements CollageListener. The item is disabled
        // before the collage request and is not re-enabled here.
        if(menuItem.getItemId() == R.id.share && getActivity() != null && getActivity() instanceof CollageListener) {
            menuItem.setEnabled(false);

            CollageListener collageListener = (CollageListener) getActivity();
            Set<ImageBundle> bundleSet = new HashSet<>();
            // The adapter's items are added to a new list, so removing from it leaves the
            // adapter's own list untouched.
            List<Object> objectList = new ArrayList<>(mAdapter.getCount());
            objectList.addAll(mAdapter.getItems());

            int maxKeeps = 50;
            int keepCount = 0;
            // Draws items at random without replacement until 50 keeps with a large grid bundle
            // have been counted or the copy runs out. Non-Keep items and keeps without a bundle
            // are dropped uncounted. Equal bundles collapse in the HashSet, so the set can end up
            // smaller than keepCount.
            while (keepCount < maxKeeps && !objectList.isEmpty()) {
                // Math.random() lies in [0,1), so the index is always within 0..size-1. For
                // example, size 7 and 0.93 give index 6.
                Object randomObject = objectList.remove((int) (Math.random() * objectList.size()));
                if(randomObject instanceof Keep) {
                    ImageBundle largeBundle = ((Keep) randomObject).getLargeGridImageBundle();
                    if(largeBundle != null) {
                        bundleSet.add(largeBundle);
                        keepCount++;
                    }
                }
            }

            if(!bundleSet.isEmpty()) {
                // metadata stays empty unless a title is cached and the logged-in user has both a
                // name and an id. The "<title> by <username>. " credit is added only when that
                // user id equals the collection's author id. A find line follows, and it carries
                // the encoded id only when OutlandId.looksValid accepts the collection id.
                String metadata = "";
                if (mCollectionTitle != null && AuthHandler.getInstance().getLoggedInUsername() != null && AuthHandler.getInstance().getLoggedInUserId() != null) {
                    String username = AuthHandler.getInstance().getLoggedInUsername();
                    String userId = AuthHandler.getInstance().getLoggedInUserId();
                    if (username != null && userId.equals(this.mCollectionAuthorId)) {
                        metadata += (this.mCollectionTitle + " by " + username + ". ");
                    }
                    if (OutlandId.looksValid(mCollectionId)) {
                        metadata += "Find this collection at https://collections.example/c/" + new OutlandId(mCollectionId).getEncodedId();
                    }
                    else {
                        metadata += "Find this collection at https://collections.example";
                    }
                }
                // "CollectionDetail" tells the listener which screen asked for the collage.
                collageListener.onCollageRequested(bundleSet, metadata, "CollectionDetail");
            }
            else {
                Toast.makeText(getActivity(), "No images to share!", Toast.LENGTH_LONG).show();
            }
        }
        // The share branch does not return early, so the result always comes from the superclass.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public int getGridViewResource() {
        return R.id.staggered_grid_view;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.trending_fragment;
    }

    @Override
    public boolean isTopLevelItem() {
        // Marks this screen as reached from another screen rather than as a top-level destination.
        return false;
    }
}

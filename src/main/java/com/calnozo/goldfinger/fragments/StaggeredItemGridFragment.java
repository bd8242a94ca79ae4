/*
 * Shows a page-by-page list of keeps or collections in a staggered grid, loading more as the user
 * scrolls near the end. The loaded items survive view and instance-state recreation as a JSON
 * string. onCreateView picks an adapter from mAdapterType and refills it from serializedAdapter,
 * or starts the first load when it is empty. onScroll calls loadMoreItems once the last visible
 * row is within DEFAULT_PRELOAD_DISTANCE of the end; that builds a typed callback and passes it to
 * the subclass's requestMoreItems. mRequestActive is shared by scrolling, loading and the
 * callbacks, and keeps a new page from starting while one is pending. onDestroyView and
 * onSaveInstanceState snapshot the items and the stop flag, and setDirty makes the next
 * onCreateView discard them.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.CollectionListAdapter;
import com.calnozo.goldfinger.adapters.KeepListAdapter;
import com.calnozo.goldfinger.adapters.StaggeredGridItemListAdapter;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.KeepCollection;
import com.calnozo.goldfinger.api.responses.CollectionResponse;
import com.calnozo.goldfinger.api.responses.MultiCollectionResponse;
import com.calnozo.goldfinger.api.responses.MultiKeepResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.interfaces.KeepFragment;
import com.calnozo.goldfinger.interfaces.LoadingListener;
import com.calnozo.goldfinger.interfaces.OnCollectionClickedListener;
import com.calnozo.goldfinger.interfaces.OnKeepClickedListener;
import com.calnozo.goldfinger.interfaces.OnNotificationsClickedListener;
import com.calnozo.goldfinger.utils.logging.KLog;

import java.lang.reflect.Type;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Subclasses supply the layout and grid ids, the actual request, the empty-state display and item
 * click handling; scrolling also shows or hides the action bar by direction.
 */
public abstract class StaggeredItemGridFragment extends Fragment implements KeepFragment, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnNotificationsClickedListener {
    private static final String TAG = "StaggeredItemGridFragment";

    StaggeredGridView mGridView;
    /**
     * Copy of the adapter's stop flag kept while no adapter exists, so a rebuilt adapter does not
     * resume paging after the end was already reached.
     */
    boolean stopLoading = false;
    /**
     * True while a page request is pending or the view is being built; onScroll starts no new load
     * while it is set.
     */
    boolean mRequestActive = false;   
    StaggeredGridItemListAdapter mAdapter;
    /**
     * Distance to top seen on the previous onScroll; comparing against it gives the scroll
     * direction.
     */
    long mCurrentDistanceToTop = 0;
    /**
     * Paging position, reset to 0 together with the saved items when the fragment has been marked
     * dirty.
     */
    protected int currentOffset = 0;
    /**
     * Chooses the adapter in onCreateView: "Keep" or "Collection"; any other value shows the empty
     * state and disables loading.
     */
    String mAdapterType = "Keep";
    
    OnKeepClickedListener mKeepClickedListener;
    OnCollectionClickedListener mCollectionClickedListener;
    OnNotificationsClickedListener mNotificationsClickedListener;
    
    /**
     * Grid scroll position captured in onDestroyView and reapplied after the adapter is refilled
     * in onCreateView.
     */
    Parcelable savedGridState;
    
	/**
	 * Rows from the end at which the next page is requested.
	 */
	static final int DEFAULT_PRELOAD_DISTANCE = 20;
	static final int DEFAULT_OBJECT_GRAB_SIZE = 50;
	/**
	 * Set by setDirty and consumed by the next onCreateView, which then ignores saved items.
	 */
	private boolean isDirty;
    /**
     * JSON array of the adapter's items, written when the view is destroyed or state is saved, and
     * decoded when the adapter is rebuilt.
     */
    String serializedAdapter;

    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checking at attach fails early, instead of failing later at the casts in onCreateView.
        if (!(activity instanceof OnKeepClickedListener) || !(activity instanceof OnCollectionClickedListener) || !(activity instanceof OnNotificationsClickedListener))
        	throw new IllegalArgumentException("This Fragment must be added to an activity implementing OnKeepClickedListener, OnCollectionClickedListener, and OnNotificationsClckedListener");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // No state is restored here; onCreateView reads the Bundle.
        if (savedInstanceState == null) {
            return;
		}
    }
    
    public abstract int getLayoutResource();
    public abstract int getGridViewResource();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResource(), container, false);
        // Held true while the view is built so onScroll does not request a page before the adapter
        // exists; every path below clears it again.
        mRequestActive = true;
        if (v == null)
            return null;
        
        mKeepClickedListener = (OnKeepClickedListener) getActivity();
        mCollectionClickedListener = (OnCollectionClickedListener) getActivity();
        mNotificationsClickedListener = (OnNotificationsClickedListener) getActivity();

        // After onDestroyView the field is null, so the new view's grid is looked up.
        if (mGridView == null) {           
            mGridView = (StaggeredGridView) v.findViewById(getGridViewResource());
        }
        mGridView.setOnScrollListener(this);
        // A dirty fragment drops its saved items, stop flag and offset, so the grid reloads from
        // the first page.
        if (isDirty) {
        	serializedAdapter = null;
        	isDirty = false;
        	this.stopLoading = false;
        	this.currentOffset = 0;
        }
        
        else if (savedInstanceState != null && savedInstanceState.containsKey("serializedAdapter")) {
        	serializedAdapter = savedInstanceState.getString("serializedAdapter");
        }

        
        if (savedInstanceState != null && savedInstanceState.containsKey("mAdapterType")) {
            mAdapterType = savedInstanceState.getString("mAdapterType");
        }
        // onDestroyView nulls the adapter, so it is normally rebuilt here on each new view.
        if (mAdapter == null) {
            if ("Keep".equals(mAdapterType))
                mAdapter = new KeepListAdapter(getActivity());
            else if ("Collection".equals(mAdapterType))
                mAdapter = new CollectionListAdapter(getActivity());
            else {
                // Unknown adapter type: nothing can be shown, so the empty state is displayed and
                // paging is stopped before any adapter exists.
                this.onEmptyResults();
                mRequestActive = false;
                this.stopLoading = true;
                return v;
            }
            mAdapter.setOnItemClickListener(this);
            KLog.v(TAG, "Deserializing: " + serializedAdapter);

            Gson gson = new Gson();
            // The anonymous TypeToken subclasses keep the generic element type, so Gson builds
            // Keep and KeepCollection objects rather than generic maps.
            Type keepListType = new TypeToken<ArrayList<Keep>>(){}.getType();
            Type collectionListType = new TypeToken<ArrayList<KeepCollection>>(){}.getType();

            // The list type to decode is chosen by the adapter's item class; an empty string or
            // null skips decoding and leaves the adapter empty.
            if (serializedAdapter != null && serializedAdapter.length() > 0 && Keep.class.equals(mAdapter.getAdapterClass())) {
                final ArrayList<Keep> keeps = gson.fromJson(serializedAdapter, keepListType);
                mAdapter.addItems(keeps);
            }
            else if (serializedAdapter != null && serializedAdapter.length() > 0 && KeepCollection.class.equals(mAdapter.getAdapterClass())) {
                final ArrayList<KeepCollection> collections = gson.fromJson(serializedAdapter, collectionListType);
                mAdapter.addItems(collections);
            }
            // Restores the saved stop flag so a grid that already reached its end does not keep
            // requesting pages.
            mAdapter.setStopLoading(this.stopLoading);
        }

        mRequestActive = false;
        // An empty adapter (first display, or a saved empty list) loads its first page right away
        // instead of waiting for a scroll.
        if (mAdapter.getItems().isEmpty())
            loadMoreItems(mAdapter);
		// Restored after the items are back, so the saved position has rows to refer to.
		if (mGridView != null && savedGridState != null) {
			mGridView.onRestoreInstanceState(savedGridState);
		}

        return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Skipped when onCreateView returned early without creating an adapter.
        if (getActivity() != null && mAdapter != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View headerView = headerForGrid(inflater);
            if (headerView != null)
                mGridView.addHeaderView(headerView);
            mGridView.setAdapter(this.mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    
    @Override
    public void onResume() {
    	super.onResume();
    	// Each resume forces the action bar visible, whatever state scrolling left it in.
    	if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).onActionBarAutoShowOrHide(true, true);
            if (((MainActivity)getActivity()).getSupportActionBar() != null)
            	((MainActivity)getActivity()).getSupportActionBar().show();
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	// Hover overlays are cleared on every scroll event, so none stays over a moved item.
    	if (this.mAdapter != null) {
    		mAdapter.clearHoverOverlays();
    	}
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity && mGridView != null) {
                MainActivity activity = (MainActivity) getActivity();
                // At the very top the bar is always shown; otherwise a growing distance and a
                // shrinking distance call the activity with opposite show flags, and an unchanged
                // distance changes nothing.
                if (mGridView.getDistanceToTop() == 0)
                    activity.onActionBarAutoShowOrHide(true, true);
                else if (mGridView.getDistanceToTop() > mCurrentDistanceToTop)
                    activity.onActionBarAutoShowOrHide(true, false);
                else if (mGridView.getDistanceToTop() < mCurrentDistanceToTop)
                    activity.onActionBarAutoShowOrHide(false, false);
                // Stored for the next comparison, in both branches.
                mCurrentDistanceToTop = mGridView.getDistanceToTop();
            }
            else if (getActivity().getActionBar() != null && mGridView != null) {
                if (mGridView.getDistanceToTop() > mCurrentDistanceToTop) {
                    getActivity().getActionBar().show();
                }
                else if (mGridView.getDistanceToTop() < mCurrentDistanceToTop) {
                    getActivity().getActionBar().hide();
                }
                mCurrentDistanceToTop = mGridView.getDistanceToTop();
            }
        }

        // Example: with 80 items, first visible 55 and 6 visible, 61 >= 80 - 20 = 60, so the next
        // page is requested.
        if (!mRequestActive && mAdapter != null && !mAdapter.stopLoading() && (firstVisibleItem + visibleItemCount >= totalItemCount - DEFAULT_PRELOAD_DISTANCE)) {
            mRequestActive = true;
            loadMoreItems(mAdapter);
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
    /**
     * The stop flag is read from mAdapter, while the callback built here fills the adapter that
     * was passed in; the item class picks the callback type.
     */
    public void loadMoreItems(StaggeredGridItemListAdapter adapter) {        
    	if (!mAdapter.stopLoading()) {
	    	mRequestActive = true;
	        if (Keep.class.equals(mAdapter.getAdapterClass()))
	            requestMoreItems(this.onKeepsReceivedCallback(adapter), adapter);
	        else if (KeepCollection.class.equals(mAdapter.getAdapterClass())) {
	            requestMoreItems(this.onCollectionsReceivedCallback(adapter), adapter);
	        }
    	}
    	else {
    		// Paging is finished, so the pending flag is released for the next check.
    		mRequestActive = false;
    	}
    }
    
    /**
     * The grid and adapter are released here, so their state is first copied into fields that the
     * next onCreateView rebuilds from.
     */
    @Override
    public void onDestroyView() {
    	Gson gson = new Gson();
        if (mGridView != null) {
        	this.savedGridState = mGridView.onSaveInstanceState();
        }
        if (this.mAdapter != null) {
        	this.serializedAdapter = gson.toJson(mAdapter.getItems());
        	this.stopLoading = mAdapter.stopLoading();
            KLog.v(TAG, "Serializing: " + serializedAdapter);
        }
        mGridView = null;
        mKeepClickedListener = null;
        mCollectionClickedListener = null;
        mNotificationsClickedListener = null;
        mAdapter = null;
        KLog.v(TAG, "Destroying Fragment View");
        super.onDestroyView();
    }
    
    
    /**
     * Uses the same Bundle keys that onCreateView reads back.
     */
    @Override 
    public void onSaveInstanceState(Bundle outState) {
    	Gson gson = new Gson();
        if (mAdapter != null) {
        	this.serializedAdapter = gson.toJson(mAdapter.getItems());
        	this.stopLoading = mAdapter.stopLoading();
        }
        // Without a view the items are those onDestroyView serialized.
        if (serializedAdapter != null) {
        	outState.putString("serializedAdapter", serializedAdapter);
        }
        if (mGridView != null) {
            outState.putParcelable("savedGridState", mGridView.onSaveInstanceState());
        }
        if (this.mAdapterType != null) {
            outState.putString("mAdapterType", this.mAdapterType);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean shouldShowMenu() { return true; }

    /**
     * Passes only the keep's id to the activity listener, with both positions.
     */
    private void keepClicked(Keep keep, int position, int listPosition) {
        mKeepClickedListener.keepClicked(keep.keepId, position, listPosition);
    }
    
    /**
     * Builds the callback used for paging keeps and fills the given adapter.
     */
    public Callback<MultiKeepResponse> onKeepsReceivedCallback(final StaggeredGridItemListAdapter adapter) {
        return new Callback<MultiKeepResponse>() {
            @Override
            public void success(MultiKeepResponse keeps, Response response) {
                // Cleared first, so any later branch can start another request.
                mRequestActive = false;
                if (getActivity() != null && getActivity() instanceof LoadingListener)
                    ((LoadingListener)getActivity()).setLoading(false);
                if (keeps.hasData()) {
                    adapter.addItems(keeps.getResults());
                    // If the new page still leaves the last visible row within 20 of the count,
                    // the next page is requested at once; this keeps short pages loading until the
                    // grid can be scrolled.
                    if (mGridView != null && mGridView.getLastVisiblePosition() >= (mGridView.getCount() - DEFAULT_PRELOAD_DISTANCE)) {
                    	mRequestActive = true;
                        loadMoreItems(mAdapter);
                    }
                }
                else {
                    // A response with no data marks the end of paging; the empty state shows only
                    // if nothing was ever loaded.
                    if (adapter != null) {
                        adapter.setStopLoading(true);
                        if (adapter.isEmpty())
                            onEmptyResults();
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A failure stops paging, and shows the empty state when there are no items or no
                // adapter.
                if (mAdapter == null || mAdapter.isEmpty())
                    onEmptyResults();
                if (mAdapter != null) {
                    mAdapter.setStopLoading(true);
                }
                mRequestActive = false;
            }
        };
    }

    /**
     * Fills the adapter with the keeps of one collection; a missing or empty keep list ends
     * paging.
     */
    public Callback<CollectionResponse> onSingleCollectionReceivedCallback(final StaggeredGridItemListAdapter adapter) {
        return new Callback<CollectionResponse>() {
            @Override
            public void success(CollectionResponse collectionResponse, Response response) {
                mRequestActive = false;
                if (collectionResponse != null && collectionResponse.getResults() != null &&
                        collectionResponse.getResults().keeps != null && !collectionResponse.getResults().keeps.isEmpty())
                    adapter.addItems(collectionResponse.getResults().keeps);
                else {
                    if (mAdapter != null) {
                        mAdapter.setStopLoading(true);
                        if (mAdapter.isEmpty())
                            onEmptyResults();
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Unlike the keep callback, a failure here leaves paging enabled and only clears
                // the pending flag.
                if (mAdapter == null || mAdapter.isEmpty())
                    onEmptyResults();
                mRequestActive = false;
            }
        };
    }

    /**
     * Appends a page of collections; an empty page ends paging and shows the empty state if the
     * grid has no items.
     */
    public Callback<MultiCollectionResponse> onCollectionsReceivedCallback(final StaggeredGridItemListAdapter adapter) {
        return new Callback<MultiCollectionResponse>() {
            @Override
            public void success(MultiCollectionResponse collectionResponse, Response response) {
                mRequestActive = false;
                if (!collectionResponse.results.isEmpty())
                    adapter.addItems(collectionResponse.results);
                else {
                    if (mAdapter != null) {
                        mAdapter.setStopLoading(true);
                        if (mAdapter.isEmpty())
                            onEmptyResults();
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (mAdapter == null || mAdapter.isEmpty())
                    onEmptyResults();
                mRequestActive = false;
            }
        };
    }

    
    public abstract void onEmptyResults();
    
    /**
     * The subclass issues the request and must call the callback, since only the callbacks clear
     * mRequestActive.
     */
    public abstract void requestMoreItems(Callback listener, StaggeredGridItemListAdapter adapter);
    
    @Override
    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time: cleared, then the main menu is inflated only for a
        // logged-in user.
        menu.clear();
        if (AuthHandler.getInstance().isLoggedIn() && getActivity() != null)
            getActivity().getMenuInflater().inflate(R.menu.main, menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void notificationsClicked() {
        // After onDestroyView the field is null, so the click falls back to the activity and is
        // only logged if neither can handle it.
        if (mNotificationsClickedListener != null)
            mNotificationsClickedListener.notificationsClicked();
        else if (getActivity() != null && getActivity() instanceof OnNotificationsClickedListener)
            ((OnNotificationsClickedListener)getActivity()).notificationsClicked();
        else
            KLog.e(TAG, "Error: Nothing can handle notifications clicks right now...");
    }
    
    @Override 
    public void onStop() {
        super.onStop();
    	
    }
    
    @Override
    public void onStart() {
        KLog.v(TAG, "Starting fragment");
        super.onStart();
    }
    
    /**
     * Default spacer header; a subclass can return null to add no header, which onViewCreated
     * checks for.
     */
    public View headerForGrid(LayoutInflater inflater) {
        return inflater.inflate(R.layout.blank_spacing_header, null);
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	KLog.v(TAG, "onLowMemory");
    }
    
    
    @Override
    public void updateNavBarDisplay(ActionBarDrawerToggle drawerToggle, ActionBar actionBar) {
        // The up button and home button follow shouldShowMenu, and are set only when an action bar
        // exists.
        drawerToggle.setDrawerIndicatorEnabled(isTopLevelItem());
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(shouldShowMenu());
            actionBar.setHomeButtonEnabled(shouldShowMenu());
        }
    }
    
    /**
     * Makes the next onCreateView reload from scratch instead of restoring saved items.
     */
    public void setDirty() {
    	this.isDirty = true;
    }
}

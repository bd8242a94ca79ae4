/*
 * Pages blog posts into a ListView through one long-lived ReadListAdapter. onCreateView requests
 * the first page when the adapter is empty; after that onScroll asks for the next page once the
 * visible rows come within 20 of the end. Each request asks for 50 posts starting at the adapter's
 * current count, and mRequestActive keeps two requests from overlapping. An empty page or a
 * failure sets stopLoading, which ends paging. Taps go to the host's ReadItemClickedListener, and
 * the options menu appears only for a logged-in user.
 */
package com.calnozo.goldfinger.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.ReadListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.ReadItem;
import com.calnozo.goldfinger.api.responses.MultiReadItemResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.interfaces.KeepFragment;
import com.calnozo.goldfinger.interfaces.LoadingListener;
import com.calnozo.goldfinger.interfaces.ReadItemClickedListener;
import com.calnozo.goldfinger.utils.keep.KeepLabs;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The list of blog posts, paged fifty at a time as the list scrolls. A tapped post goes to the
 * host's ReadItemClickedListener.
 */
public class ReadListFragment extends ListFragment implements KeepFragment, AbsListView.OnScrollListener {

    /**
     * Its item count doubles as the offset of the next page, so items must only be added through
     * loadMoreItems.
     */
    ReadListAdapter mAdapter;

    /**
     * Set once a page comes back empty or a request fails, which stops loading more.
     */
    boolean stopLoading = false;
    /**
     * True from sending a request until its callback runs; checked by both onCreateView and
     * onScroll so a page is never asked for twice.
     */
    boolean mRequestActive = false;

    public ReadListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.read_list_fragment, container, false);
        // The adapter outlives the view while this fragment waits on the back stack, so coming
        // back shows the posts already loaded.
        if (mAdapter == null) {
            mAdapter = new ReadListAdapter(getActivity());
        }
        setListAdapter(mAdapter);
        // Only the first page starts here; later pages come from onScroll. A view recreated while
        // a request is in flight does not send a second one.
        if (mAdapter.getCount() == 0 && !mRequestActive) {
            loadMoreItems();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here rather than in onCreateView because getListView needs the created view.
        getListView().setOnScrollListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(KeepLabs.getBlogTitle());
        }
        KeepTracking.readListShown();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 50 posts loaded and 10 rows visible, scrolling to first row 20 gives 20 + 10 = 30
        // >= 50 - 20, so the next page is requested; at first row 19 it is 29 and nothing happens.
        if (!mRequestActive && !stopLoading && (firstVisibleItem + visibleItemCount >= totalItemCount - 20)) {
            loadMoreItems();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    private void loadMoreItems() {
        // Captured so the callback adds to the adapter this request counted from.
        final ReadListAdapter adapter = mAdapter;
        // The spinner is shown only for the first page; later pages load without it.
        if (adapter.getCount() == 0 && getActivity() instanceof LoadingListener) {
            ((LoadingListener) getActivity()).setLoading(true);
        }
        mRequestActive = true;
        // Offset is the count already shown: after one full page the next call asks for 50 posts
        // from offset 50.
        OutlandApi.getInstance().fetchBlogPosts(50, adapter.getCount(), new Callback<MultiReadItemResponse>() {
            @Override
            public void success(MultiReadItemResponse readItemResponse, Response response) {
                if (getActivity() instanceof LoadingListener) {
                    ((LoadingListener) getActivity()).setLoading(false);
                }
                mRequestActive = false;
                if (readItemResponse != null && readItemResponse.hasData()) {
                    adapter.addItems(readItemResponse.readItems);
                } else {
                    // An empty page is the end of the list.
                    stopLoading = true;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() instanceof LoadingListener) {
                    ((LoadingListener) getActivity()).setLoading(false);
                }
                mRequestActive = false;
                // After a failure scrolling no longer requests pages for this fragment instance.
                stopLoading = true;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position indexes the adapter directly; a null item or a host without the listener makes
        // the tap do nothing more.
        ReadItem item = (ReadItem) mAdapter.getItem(position);
        if (item != null && getActivity() instanceof ReadItemClickedListener) {
            KeepTracking.readItemClicked(item);
            ((ReadItemClickedListener) getActivity()).readItemClicked(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left by the previous screen, so a logged-out user sees no
        // menu at all.
        menu.clear();
        if (AuthHandler.getInstance().isLoggedIn()) {
            inflater.inflate(R.menu.main, menu);
        }
    }

    @Override
    public void updateNavBarDisplay(ActionBarDrawerToggle drawerToggle, ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // As a top-level screen it shows the drawer icon, unlike the detail screens.
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public boolean isTopLevelItem() {
        return true;
    }

    @Override
    public boolean shouldShowMenu() {
        return true;
    }
}

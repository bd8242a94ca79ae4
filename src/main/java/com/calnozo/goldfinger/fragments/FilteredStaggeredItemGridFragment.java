/*
 * Base for grids that show a filter panel as a header above their items. Filter choices are
 * fetched from the server along with the items, and the user's selections are held in
 * mFilterListAdapter. That adapter survives view rebuilds as Gson JSON, either in the saved-state
 * bundle or in a field kept while the fragment object lives. onCreateView restores the adapter and
 * inflates the panel, and onViewCreated attaches it when the grid is filterable. The response
 * callbacks refresh the available filters after the parent has handled the items, and a changed
 * selection restarts paging from offset 0.
 */
package com.calnozo.goldfinger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.FilterListAdapter;
import com.calnozo.goldfinger.adapters.StaggeredGridItemListAdapter;
import com.calnozo.goldfinger.api.models.Filter;
import com.calnozo.goldfinger.api.models.GsonSerializingHashMap;
import com.calnozo.goldfinger.api.responses.CollectionResponse;
import com.calnozo.goldfinger.api.responses.FilteredCollectionResponse;
import com.calnozo.goldfinger.api.responses.FilteredKeepResponse;
import com.calnozo.goldfinger.api.responses.MultiKeepResponse;
import com.calnozo.goldfinger.interfaces.FiltersUpdatedListener;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;
import com.calnozo.goldfinger.views.FilterOptionsView;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class FilteredStaggeredItemGridFragment extends StaggeredItemGridFragment implements FiltersUpdatedListener {

    /**
     * Cleared and refilled in place, never replaced, and the same instance is handed to
     * mFilterListAdapter.
     */
    protected GsonSerializingHashMap<String, List<Filter>> mAvailableFilters = new GsonSerializingHashMap<>();
    protected FilterOptionsView mFilterContent;
    protected View mFilterView;
    FilterListAdapter mFilterListAdapter;
    /**
     * JSON copy of the filter adapter taken in onDestroyView. It is read by the next onCreateView
     * only when no saved-state bundle carries one.
     */
    private String serializedFilterAdapter;

    /**
     * Requires onCreateView to have set mFilterContent. The panel stays visible while a selection
     * exists even if the grid is empty, so a selection that returns nothing can still be changed.
     */
    protected void updateFilterDisplay() {
        if (isFilterable() && mAdapter != null && (mAdapter.getCount() > 0 || getSelectedFilters().size() > 0)) {
            mFilterContent.setVisibility(View.VISIBLE);
        } else {
            mFilterContent.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The adapter is restored from the bundle first, then from the in-memory JSON, and only
        // then built new. Only the last two paths attach mAvailableFilters; a bundle-restored
        // adapter keeps the filters its JSON carried.
        if (savedInstanceState != null && savedInstanceState.containsKey("serializedFilterAdapter")) {
            String serializedString = savedInstanceState.getString("serializedFilterAdapter");
            mFilterListAdapter = new Gson().fromJson(serializedString, FilterListAdapter.class);
        } else {
            if (serializedFilterAdapter != null) {
                mFilterListAdapter = new Gson().fromJson(serializedFilterAdapter, FilterListAdapter.class);
            } else {
                mFilterListAdapter = new FilterListAdapter();
            }
            mFilterListAdapter.setAvailableFilters(mAvailableFilters);
        }

        boolean filterExpanded = false;
        if (savedInstanceState != null && savedInstanceState.containsKey("isFilterExpanded")) {
            filterExpanded = savedInstanceState.getBoolean("isFilterExpanded");
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Inflated unattached, because onViewCreated adds it to the grid as a header rather than
        // to the container.
        mFilterView = inflater.inflate(R.layout.keep_filter_options, container, false);
        mFilterView.setSaveEnabled(true);
        mFilterContent = (FilterOptionsView) mFilterView.findViewById(R.id.filter_content);
        mFilterContent.setSaveEnabled(true);
        mFilterContent.setFilterListAdapter(mFilterListAdapter);
        mFilterContent.setFilterExpanded(filterExpanded);
        mFilterContent.setFiltersUpdatedListener(this);

        if (mAdapter != null) {
            mAdapter.setFilterable(true);
        }
        return view;
    }

    /**
     * The header is added only when isFilterable, which needs a non-null mAdapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isFilterable()) {
            mGridView.addHeaderView(mFilterView);
        }
    }

    @Override
    public Callback<MultiKeepResponse> onKeepsReceivedCallback(final StaggeredGridItemListAdapter adapter) {

        // The parent callback runs first, so the items are in the adapter before
        // updateFilterDisplay counts them.
        final Callback superCallback = super.onKeepsReceivedCallback(adapter);
        return new Callback<MultiKeepResponse>() {
            @Override
            public void success(MultiKeepResponse multiKeepResponse, Response response) {
                // Call our super's method since we are overriding the
                // callback
                superCallback.success(multiKeepResponse, response);

                // Filters change only for a FilteredKeepResponse with a non-null map; any other
                // response leaves the previous filters in place.
                if (multiKeepResponse instanceof FilteredKeepResponse) {
                    Map<String, List<Filter>> availableFilters = ((FilteredKeepResponse) multiKeepResponse).getFilters();
                    if (availableFilters != null) {
                        // Clearing before copying drops categories the new response lacks. If the
                        // map held color and size and the response brings only color, only color
                        // remains.
                        mAvailableFilters.clear();
                        mAvailableFilters.putAll(availableFilters);
                        if (mFilterListAdapter != null) {
                            mFilterListAdapter.setAvailableFilters(mAvailableFilters);
                        }

                        updateFilterDisplay();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                superCallback.failure(error);
            }
        };
    }

    @Override
    public Callback<CollectionResponse> onSingleCollectionReceivedCallback(final StaggeredGridItemListAdapter adapter) {
        // Same pattern as the keep callback, applied to a single collection and to
        // FilteredCollectionResponse.
        final Callback superCallback = super.onSingleCollectionReceivedCallback(adapter);
        return new Callback<CollectionResponse>() {
            @Override
            public void success(CollectionResponse collection, Response response) {
                // Call our super's method since we are overriding this callback
                superCallback.success(collection, response);

                if (collection instanceof FilteredCollectionResponse) {
                    Map<String, List<Filter>> availableFilters = ((FilteredCollectionResponse) collection).getFilters();
                    if (availableFilters != null) {
                        mAvailableFilters.clear();
                        mAvailableFilters.putAll(availableFilters);
                        if (mFilterListAdapter != null) {
                            mFilterListAdapter.setAvailableFilters(mAvailableFilters);
                        }

                        updateFilterDisplay();
                    }
                }
            }

            @Override
            public void failure(RetrofitError e) {
                superCallback.failure(e);
            }
        };
    }

    public boolean isFilterable() {
        return mAdapter != null && mAdapter.isFilterable();
    }

    /**
     * Returns a fresh empty map rather than null when there is no adapter, so callers can call
     * size directly.
     */
    protected GsonSerializingHashMap<String, List<String>> getSelectedFilters() {
        if (mFilterListAdapter != null) {
            return mFilterListAdapter.getSelectedFilters();
        }
        return new GsonSerializingHashMap<>();
    }

    @Override
    public void onFiltersUpdated() {
        // Clears the end-of-data flag and rewinds paging, so the reload starts from the first page
        // of the new selection.
        stopLoading = false;
        currentOffset = 0;
        if (mAdapter != null) {
            // Emptying the grid lays it out and scrolls, which would start a second first page.
            mRequestActive = true;
            mAdapter.reset();
            loadMoreItems(mAdapter);
        }

        // Logs the concrete subclass name together with the selections as a string.
        KeepTracking.filtered(this.getClass().toString(), getSelectedFilters() != null ? getSelectedFilters().toString() : null);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saving Adapter
        Gson gson = new GsonBuilder().create();
        // The two bundle keys written here are the ones onCreateView reads back. They are written
        // before the parent saves its own state.
        String serializedFilters = gson.toJson(mFilterListAdapter);
        bundle.putString("serializedFilterAdapter", serializedFilters);
        if (mFilterContent != null) {
            bundle.putBoolean("isFilterExpanded", mFilterContent.isFilterExpanded());
        }

        super.onSaveInstanceState(bundle);
    }

    /**
     * Keeps a JSON copy when only the view is torn down, so a rebuilt view without a bundle
     * restores the same selections.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Gson gson = new Gson();

        if (mFilterListAdapter != null) {
            // Saving Adapter
            serializedFilterAdapter = gson.toJson(mFilterListAdapter);
        }
    }
}

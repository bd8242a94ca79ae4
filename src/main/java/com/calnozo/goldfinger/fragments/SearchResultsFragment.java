/*
 * Runs a keep search for the query given in the arguments inside the filtered staggered grid base
 * class. Each page request goes through requestMoreItems, which sends the query, page size,
 * currentOffset and the selected filters to OutlandApi with the base class's callback, then
 * advances the offset. onEmptyResults clears the spinner and shows the empty notice, and
 * onFiltersUpdated hides it again before the base class reacts to new filters. Taps pass the keep
 * id and hero size to the keep listener; the header button hands the query to the host's people
 * search.
 */
package com.calnozo.goldfinger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.StaggeredGridItemListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.interfaces.LoadingListener;
import com.calnozo.goldfinger.interfaces.OnSearchListener;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import retrofit.Callback;

/**
 * Grid of the keeps matching a search query, paged fifty at a time and narrowed by the base
 * class's selected filters. A header button runs the same query as a people search.
 */
public class SearchResultsFragment extends FilteredStaggeredItemGridFragment {

    /**
     * Null when no arguments were given; it is then used as is for the title, tracking and the
     * search.
     */
    private String mQuery;

    public static SearchResultsFragment newInstance(String query) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQuery = (getArguments() != null) ? getArguments().getString("query") : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(mQuery);
        }
        KeepTracking.searchShown(mQuery);
    }

    @Override
    public View headerForGrid(LayoutInflater inflater) {
        // Inflated without a parent because the base class places it above the grid.
        View header = inflater.inflate(R.layout.search_results_header, null);
        header.findViewById(R.id.search_people).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof OnSearchListener) {
                    ((OnSearchListener) getActivity()).searchUsers(mQuery);
                }
            }
        });
        return header;
    }

    @Override
    public void requestMoreItems(Callback callback, StaggeredGridItemListAdapter adapter) {
        // The spinner is shown only for the first page, when there is no adapter yet or it holds
        // nothing.
        if ((adapter == null || adapter.isEmpty()) && getActivity() instanceof LoadingListener) {
            ((LoadingListener) getActivity()).setLoading(true);
        }
        // The offset sent is the one before advancing: the first call asks from 0, the next from
        // one page size further.
        OutlandApi.getInstance().searchKeeps(mQuery, DEFAULT_OBJECT_GRAB_SIZE, currentOffset, getSelectedFilters(), callback);
        // Advanced on sending, as in TrendingFragment; onFiltersUpdated sets it back to 0.
        currentOffset += DEFAULT_OBJECT_GRAB_SIZE;
    }

    @Override
    public void onFiltersUpdated() {
        // Hidden first so a notice from the old filters does not stay over the new results.
        showEmptyResults(false);
        super.onFiltersUpdated();
    }

    @Override
    public void onEmptyResults() {
        if (getActivity() instanceof LoadingListener) {
            ((LoadingListener) getActivity()).setLoading(false);
        }
        showEmptyResults(true);
    }

    private void showEmptyResults(boolean show) {
        // Before the view is created or after it is destroyed there is nothing to toggle.
        if (getView() != null) {
            getView().findViewById(R.id.empty_results).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap before the adapter exists is ignored.
        if (mAdapter == null) {
            return;
        }
        Keep keep = (Keep) mAdapter.getItem(position);
        if (keep != null && mKeepClickedListener != null) {
            // Hero height and width are cut to whole pixels by the cast and passed height first.
            mKeepClickedListener.keepClicked(keep.keepId, (int) keep.getHeroHeight(), (int) keep.getHeroWidth());
        }
    }

    /**
     * The base class finds its grid by this id inside the layout below.
     */
    @Override
    public int getGridViewResource() {
        return R.id.staggered_grid_view;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.search_results_fragment;
    }

    @Override
    public boolean isTopLevelItem() {
        return false;
    }
}

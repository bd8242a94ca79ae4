/*
 * Lets the user pick one of their own collections from a grid and reports the pick, or a cancel,
 * to the hosting activity, which must implement OnCollectionSelectedListener. onAttach enforces
 * that requirement and also registers the fragment as its own collection click listener.
 * onCreateView puts a CollectionListAdapter into selection mode and relabels the confirm button,
 * and onViewCreated wires the cancel and confirm buttons. Confirming sends the adapter's selected
 * collection, or null when none is selected, while tapping a collection confirms it at once. Pages
 * are requested with the adapter's current count as the offset.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.CollectionListAdapter;
import com.calnozo.goldfinger.adapters.StaggeredGridItemListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.KeepCollection;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.interfaces.OnCollectionClickedListener;
import com.calnozo.goldfinger.interfaces.OnCollectionSelectedListener;
import com.calnozo.goldfinger.utils.logging.KLog;

import retrofit.Callback;

public class CollectionSelectFragment extends StaggeredItemGridFragment implements OnCollectionClickedListener {

    private static final String TAG = "ProfileFragment";

    /**
     * Set only when the base class created a CollectionListAdapter. While it is null, the confirm
     * button does nothing.
     */
    CollectionListAdapter collectionListAdapter;
    private OnCollectionSelectedListener mCollectionSelectedListener;
    private String mActionButtonTitle;
    private Profile mProfile;
    private String mUserId;
    /**
     * Holds the header visibility requested through showHeader, so onViewCreated can apply it to a
     * view built later.
     */
    private boolean mShowHeader = true;


    /**
     * The title is stored under "mActionButtonTitle". Without arguments, onCreate falls back to
     * the R.string.keep text instead.
     */
    public static CollectionSelectFragment newInstance(String actionButtonTitle) {
        Bundle args = new Bundle();
        args.putString("mActionButtonTitle", actionButtonTitle);
        CollectionSelectFragment fragment = new CollectionSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CollectionSelectFragment() {
        // Set in the constructor, so the value is in place before any lifecycle callback of the
        // base class runs.
        mAdapterType = "Collection";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionButtonTitle = (getArguments() != null) ? getArguments().getString("mActionButtonTitle") : getString(R.string.keep);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity without OnCollectionSelectedListener throws
        // IllegalArgumentException, so the failure shows at attach time rather than on the first
        // click.
        if (activity instanceof OnCollectionSelectedListener) {
            mCollectionSelectedListener = (OnCollectionSelectedListener) activity;
        }
        else {
            throw new IllegalArgumentException("Fragment must be added to an activity implementing OnCollectionSelectedListener");
        }
        mCollectionClickedListener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = super.onCreateView(inflater, container, savedInstanceState);
        if (mAdapter instanceof CollectionListAdapter) {
            collectionListAdapter = (CollectionListAdapter) mAdapter;
            collectionListAdapter.setSelectionEnabled(true);
        }
        // The layout's R.id.keep view must be a TextView, because it is cast and used without a
        // null check.
        if (mActionButtonTitle != null && parent != null) {
            TextView keepText = (TextView) parent.findViewById(R.id.keep);
            keepText.setText(mActionButtonTitle);
        }
        return parent;
    }

    @Override
    public void onViewCreated(View parent, Bundle savedInstanceState) {
        super.onViewCreated(parent, savedInstanceState);
        View cancelButton = parent.findViewById(R.id.cancel);
        View keepButton = parent.findViewById(R.id.keep);

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCollectionSelectedListener.onCollectionSelectCancelled();
                }
            });
        }

        if (keepButton != null) {
            keepButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (collectionListAdapter == null || mCollectionSelectedListener == null) {
                        return;
                    }
                    else if (collectionListAdapter.getSelectedCollection() == -1) {
                        mCollectionSelectedListener.onCollectionSelectConfirmed(null);
                    }
                    else {
                        mCollectionSelectedListener.onCollectionSelectConfirmed((KeepCollection) collectionListAdapter.getItem(collectionListAdapter.getSelectedCollection()));
                    }
                }
            });
        }

        // collection_choose_header must exist in the layout. Its visibility comes from the last
        // value given to showHeader, or visible by default.
        parent.findViewById(R.id.collection_choose_header).setVisibility(mShowHeader? View.VISIBLE : View.GONE);
    }

    @Override
    public void requestMoreItems(Callback successCallback, StaggeredGridItemListAdapter staggeredGridItemListAdapter) {
        // The offset is the adapter's item count, so after 20 collections have loaded the next
        // page starts at 20. The success callback is passed straight to the API.
        OutlandApi.getInstance().fetchMyCollections(DEFAULT_OBJECT_GRAB_SIZE, staggeredGridItemListAdapter.getCount(), successCallback);
    }

    @Override
    public void onEmptyResults() {
        KLog.v(TAG, "No Results");
    }

    @Override
    public void collectionClicked(String collectionId) {

    }

    @Override
    public void collectionClicked(KeepCollection collection) {
        // Tapping a collection confirms it immediately, without waiting for the confirm button.
        mCollectionSelectedListener.onCollectionSelectConfirmed(collection);
    }

    @Override
    public int getGridViewResource() {
        return R.id.staggered_grid_view;
    }

    @Override
    public View headerForGrid(LayoutInflater inflater) {
        // Returning null means the grid gets no header view.
        return null;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.rekeep_collection_select;
    }

    @Override
    public boolean isTopLevelItem() {
        return false;
    }

    /**
     * Both this and onScroll are overridden with empty bodies, so the inherited item-click and
     * scroll handling never runs for this grid.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Updates the header right away when the view exists. The flag is stored in every case, so
     * onViewCreated applies it to a view created afterwards.
     */
    public void showHeader(boolean showHeader) {
        if (getView() != null) {
            getView().findViewById(R.id.collection_choose_header).setVisibility(showHeader ? View.VISIBLE: View.GONE);
        }
        mShowHeader = showHeader;
    }
}

/*
 * Shows a list of user profiles whose rows come from a DataSource that fills a UserListAdapter.
 * onCreateView restores the data source and any saved profiles, attaches the adapter and asks for
 * the first batch. onScroll asks for more as the user nears the end. onSaveInstanceState writes
 * the data source and profiles back to the bundle under the keys onCreateView reads. setDataSource
 * must be called before the view is created, because loadMoreItems does nothing while the data
 * source is null.
 */
package com.calnozo.goldfinger.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.UserListAdapter;
import com.calnozo.goldfinger.api.datasources.DataSource;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.interfaces.KeepFragment;
import com.calnozo.goldfinger.interfaces.OnProfileClickedListener;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * This is a fragment that shows a list of users
 */
public class UserListFragment extends ListFragment implements KeepFragment, AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
    //region Member Variables ------------------------------------------------------------------------------------------

    DataSource mDataSource;
    /**
     * onCreateView creates an adapter only when none has been set, so an adapter passed to
     * setUserListAdapter beforehand is the one that gets used.
     */
    UserListAdapter mUserListAdapter;
    //endregion

    //region Lifecycle -------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Restore information, if it's present
        if (savedInstanceState != null)
        {
            // A data source restored here replaces one set through setDataSource.
            if (savedInstanceState.containsKey("mDataSource"))
            {
                mDataSource = (DataSource) savedInstanceState.getSerializable("mDataSource");
            }
        }

        View rootView = inflater.inflate(R.layout.user_list, container, false);

        if (rootView == null)
        {
            // Without a root view the adapter is neither created nor attached, and no items are
            // requested.
            return null;
        }

        if (mUserListAdapter == null)
        {
            mUserListAdapter = new UserListAdapter(getActivity());
        }

        // Restore the adapter contents, if we can
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("mUserListAdapterItems"))
            {
                Gson gson = new Gson();
                String adapterItems = savedInstanceState.getString("mUserListAdapterItems");
                // The anonymous TypeToken subclass keeps the generic type ArrayList<Profile>, so
                // Gson builds Profile objects rather than plain maps.
                Type listType = new TypeToken<ArrayList<Profile>>()
                {
                }.getType();

                if (adapterItems != null && adapterItems.length() > 0)
                {
                    // Restored profiles go into whichever adapter is current, including one
                    // supplied before the view was built.
                    mUserListAdapter.addItems(gson.fromJson(adapterItems, listType));
                }
            }
        }

        setListAdapter(mUserListAdapter);
        // Requests the first batch right away; it does nothing if no data source has been set.
        loadMoreItems();

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (getListView() != null)
        {
            // The list view only exists once the view is created, so the scroll and click
            // listeners are attached here rather than in onCreateView.
            getListView().setOnScrollListener(this);
            getListView().setOnItemClickListener(this);
        }
    }
    //endregion

    @Override
    public void onResume()
    {
        super.onResume();

        KeepTracking.userListShown(mUserListAdapter.getClass().getSimpleName());
    }

    //region Callbacks -------------------------------------------------------------------------------------------------

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState)
    {
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
    {
        if (view.getAdapter() instanceof UserListAdapter)
        {
            // Loads more once the last visible row is within 20 rows of the end; with first 5,
            // visible 10 and total 30, 15 >= 10 triggers a load. Every scroll callback in that
            // range calls loadMoreItems again.
            if (firstVisibleItem + visibleItemCount >= totalItemCount - 20)
            {
                loadMoreItems();
            }
        }
    }
    //endregion

    //region Getters & Setters -----------------------------------------------------------------------------------------
    public void loadMoreItems()
    {
        if (mDataSource != null && mUserListAdapter != null)
        {
            mDataSource.getMoreItems(mUserListAdapter);
        }
    }

    @Override
    public boolean isTopLevelItem()
    {
        return false;
    }

    public UserListAdapter getUserListAdapter()
    {
        return mUserListAdapter;
    }

    public void setUserListAdapter(final UserListAdapter userListAdapter)
    {
        mUserListAdapter = userListAdapter;
    }

    public DataSource getDataSource()
    {
        return mDataSource;
    }

    public void setDataSource(final DataSource dataSource)
    {
        mDataSource = dataSource;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        if (getActivity() instanceof OnProfileClickedListener)
        {
            // The click position indexes the adapter directly; activities without
            // OnProfileClickedListener ignore clicks.
            Profile profile = (Profile) mUserListAdapter.getItem(position);

            ((OnProfileClickedListener) getActivity()).profileClicked(profile.userId);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // The data source goes into the bundle as a Serializable, and the profiles go in as a JSON
        // string that onCreateView decodes.
        outState.putSerializable("mDataSource", mDataSource);

        if (mUserListAdapter != null && mUserListAdapter.getProfiles() != null)
        {
            outState.putString("mUserListAdapterItems", new Gson().toJson(mUserListAdapter.getProfiles()));
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void updateNavBarDisplay(final ActionBarDrawerToggle drawerToggle, final ActionBar ab)
    {
    }

    @Override
    public boolean shouldShowMenu()
    {
        return false;
    }
    //endregion
}

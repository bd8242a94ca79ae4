package com.calnozo.goldfinger.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.interfaces.OnSearchListener;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

/**
 * The people matching a search query. The adapter and UserSearchDataSource are set by whoever
 * creates it; this adds a button above the list that runs the same query as a keep search.
 */
public class UserSearchFragment extends UserListFragment
{
    private String mQuery;

    public static UserSearchFragment newInstance(String query)
    {
        UserSearchFragment fragment = new UserSearchFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no arguments the query is null, and that null is passed on to both searches.
        mQuery = (getArguments() != null) ? getArguments().getString("query") : null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base list is built first and then placed inside this fragment's own layout.
        View listView = super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.user_search_fragment, container, false);
        // If either view is missing, the base list is returned as is, without the search-keeps
        // button.
        if (listView == null || rootView == null)
        {
            return listView;
        }
        // The list keeps its own layout; the ListFragment finds @android:id/list inside the root.
        ((ViewGroup) rootView.findViewById(R.id.user_list_container)).addView(listView);
        rootView.findViewById(R.id.search_keeps).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getActivity() instanceof OnSearchListener)
                {
                    ((OnSearchListener) getActivity()).search(mQuery);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (getActivity() != null)
        {
            getActivity().setTitle(mQuery);
        }
        KeepTracking.userSearchShown(mQuery);
    }
}

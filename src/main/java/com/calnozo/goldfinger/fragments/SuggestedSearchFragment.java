/*
 * Search screen that lists suggested searches fetched from OutlandApi. It passes a query to an
 * OnSearchListener when the submit button, the keyboard's done action or Enter, or a suggestion
 * row is used. The listener is the hosting activity, which onAttach requires to implement
 * OnSearchListener; setOnSearchListener can replace it. Each search goes through performSearch,
 * which records a tracking event, calls the listener, then hides the soft keyboard.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.SuggestedSearchListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.responses.SuggestedSearchResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.interfaces.KeepFragment;
import com.calnozo.goldfinger.interfaces.OnNotificationsClickedListener;
import com.calnozo.goldfinger.interfaces.OnSearchListener;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SuggestedSearchFragment extends ListFragment implements KeepFragment, OnNotificationsClickedListener {
	
	private static final String TAG = "SuggestedSearchFragment";

	private SuggestedSearchListAdapter mAdapter;
	private OnSearchListener mSearchPerformedListener;
	private OnNotificationsClickedListener mNotificationsClickedListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checked at attach so the cast in onCreateView cannot fail.
		if (!(activity instanceof OnSearchListener))
			throw new IllegalArgumentException("Fragment must be added to an activity implementing onSearchListener");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null)
			getActivity().setTitle("Search");
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.search_fragment, container, false);
		// Taken from the activity each time the view is built, replacing any listener set earlier
		// through setOnSearchListener.
		mSearchPerformedListener = (OnSearchListener) getActivity();
		// The title is set here as well as in onActivityCreated.
		getActivity().setTitle("Search");

		final View searchButton = v.findViewById(R.id.search_submit);
		final EditText searchText = (EditText)v.findViewById(R.id.search_text);

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The field's current text is used as it is, so an empty field still triggers a
				// search.
				if (searchText != null && searchText.getText() != null) {
					performSearch(searchText.getText().toString());
				}	
			}
		});
		
		if (searchText != null) {
			searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Fires on the IME done action or any key event carrying the Enter key code.
					if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						if (searchText.getText() != null) {
							performSearch(searchText.getText().toString());
						 }
					}
					// Returning false leaves the event unconsumed, so the framework's default
					// handling still runs.
					return false;
				}
			});
		}

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new adapter and a new fetch each time the view is created.
		mAdapter = new SuggestedSearchListAdapter(getActivity());
		setListAdapter(mAdapter);

		OutlandApi.getInstance().fetchSuggestedSearches(new Callback<SuggestedSearchResponse>() {
			@Override
			public void success(SuggestedSearchResponse suggestedSearchResponse, Response response) {
				// Suggestions are appended as they arrive.
				mAdapter.addItems(suggestedSearchResponse.suggestedSearches);
			}

			// On failure the list simply stays empty.
			@Override
			public void failure(RetrofitError error) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		KeepTracking.suggestedSearchesShown();
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		super.onListItemClick(lv, v, position, id);
		// The tapped row's body text is copied into the search field and used as the query, then
		// recorded as a featured-search click.
		EditText searchText = (EditText)getView().findViewById(R.id.search_text);
		TextView suggestionBody = (TextView) v.findViewById(R.id.search_body);
		if (searchText != null) {
			searchText.setText(suggestionBody.getText());
			performSearch(suggestionBody.getText().toString());
			KeepTracking.featuredSearchClicked(String.valueOf(suggestionBody.getText()));
		}
	}

	private void performSearch(String query) {
        // The tracking event and the search happen only when a listener is set.
        if (mSearchPerformedListener != null) {
            KeepTracking.searchPerformed(query);
			mSearchPerformedListener.search(query);
        }
        // The keyboard is hidden through the focused view's window token; HIDE_NOT_ALWAYS leaves
        // it open if the user forced it open.
        if (this.getView() != null &&
                getActivity() != null &&
                getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}

	/**
	 * Replaces the listener taken from the activity until the next onCreateView resets it.
	 */
	public void setOnSearchListener(OnSearchListener listener) {
		mSearchPerformedListener = listener;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so only the main menu is shown, and only to a logged-in user.
        menu.clear();
        if (AuthHandler.getInstance().isLoggedIn())
			inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void notificationsClicked() {
        // Falls back to the activity when no listener is held, and only logs when neither can
        // handle the click.
        if (mNotificationsClickedListener != null)
            mNotificationsClickedListener.notificationsClicked();
        else if (getActivity() != null && getActivity() instanceof OnNotificationsClickedListener)
            ((OnNotificationsClickedListener)getActivity()).notificationsClicked();
        else
            KLog.e(TAG, "Error: Nothing can handle notifications clicks right now...");
    }

    @Override
    public void updateNavBarDisplay(ActionBarDrawerToggle drawerToggle, ActionBar actionBar) {
        // Shows the up arrow instead of the drawer indicator; the drawer toggle is left unchanged
        // when there is no action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    @Override
    public boolean isTopLevelItem() {
        return true;
    }

    @Override
    public boolean shouldShowMenu() { return true; }
}

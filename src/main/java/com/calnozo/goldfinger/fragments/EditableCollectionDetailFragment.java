/*
 * Extends the collection detail screen with an edit mode in which taps toggle keep selection, and
 * the selected keeps can be deleted or moved to another collection. The editing flag, flipped by
 * the edit menu item through setEditing, decides whether onItemClick selects keeps or defers to
 * the parent's click handling. setEditing also pushes the flag into a KeepListAdapter and resets
 * the select label and action buttons. Delete sends the adapter's selected keep ids to the API
 * directly. Move asks the activity for a collection selector and finishes in
 * onCollectionSelectConfirmed. A successful delete or move pops the back stack.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.KeepListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.KeepCollection;
import com.calnozo.goldfinger.api.responses.NumberAffectedResponse;
import com.calnozo.goldfinger.interfaces.OnCollectionSelectedListener;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditableCollectionDetailFragment extends CollectionDetailFragment implements OnCollectionSelectedListener {

    private static final String TAG = "EditableCollectionDetailFragment";
    /**
     * Starts false and is changed only through setEditing, which keeps the adapter and views in
     * step with it.
     */
    private boolean editing = false;
    /**
     * Prompt shown while editing with nothing selected; it trades places with mEditButtons once a
     * keep is selected.
     */
    private View mSelectLabel;
    /**
     * Container for the delete and move buttons. Both view fields are looked up again in
     * setEditing.
     */
    private View mEditButtons;

    /**
     * Uses the same "collectionId" argument key that the parent's onCreate reads.
     */
    public static EditableCollectionDetailFragment newInstance(String collectionId) {
        EditableCollectionDetailFragment fragment = new EditableCollectionDetailFragment();
        Bundle args = new Bundle();
        args.putString("collectionId", collectionId);
        fragment.setArguments(args);
        return fragment;
    }

    public EditableCollectionDetailFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() != null) {
            // Clears the activity title. The parent's onResume, which runs later, sets it again
            // from the cached collection title.
            getActivity().setTitle("");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCollectionId = (getArguments() != null) ? getArguments().getString("collectionId") : null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            mSelectLabel = view.findViewById(R.id.select_label);
            mEditButtons = view.findViewById(R.id.edit_actions);
            if(mEditButtons != null) {
                // delete_keeps and move_keeps must exist inside edit_actions, because their
                // lookups are used without null checks.
                mEditButtons.findViewById(R.id.delete_keeps).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteSelectedKeeps();
                    }
                });
                mEditButtons.findViewById(R.id.move_keeps).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveSelectedKeeps();
                    }
                });
            }
        }
    }

    /**
     * Does nothing unless editing is on, the adapter is a KeepListAdapter, and at least one keep
     * is selected. The ids are captured as a final list so the callback can report the same ids to
     * tracking.
     */
    private void deleteSelectedKeeps() {
        if (!isEditing() || mAdapter == null | !(mAdapter instanceof KeepListAdapter) || !((KeepListAdapter) mAdapter).hasSelectedKeeps()) {
            return;
        }
        else {
            final List<String> selectedKeeps = ((KeepListAdapter) mAdapter).getSelectedKeepIds();
            KeepTracking.deleteKeepsClicked(selectedKeeps, mCollectionId);
            OutlandApi.getInstance().deleteKeeps(selectedKeeps, new Callback<NumberAffectedResponse>() {
                @Override
                public void success(NumberAffectedResponse numberAffectedResponse, Response response) {
                    KeepTracking.keepsDeletedSuccess(selectedKeeps);
                    if (getActivity() != null) {
                        getActivity().getFragmentManager().popBackStackImmediate();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Your keeps could not be deleted. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Editing ends as soon as the request is sent, before any response. On success the
            // screen is popped; on failure a toast appears only while attached.
            setEditing(false);
        }
    }


    /**
     * Move tracking is recorded only when keeps are selected, but the selector is requested
     * whenever the activity implements the listener. It passes this fragment as the listener and
     * the "move" string as the button title.
     */
    private void moveSelectedKeeps() {
        if (isEditing() && mAdapter != null & mAdapter instanceof KeepListAdapter && ((KeepListAdapter) mAdapter).hasSelectedKeeps()) {
            final List<String> selectedKeeps = ((KeepListAdapter) mAdapter).getSelectedKeepIds();
            KeepTracking.moveKeepsClicked(selectedKeeps);
        }
        if (getActivity() != null && getActivity() instanceof OnCollectionSelectedListener) {
            ((OnCollectionSelectedListener) getActivity()).onCollectionSelectorRequested(this, getString(R.string.move));
        }

    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {

        // In edit mode a tap toggles the keep's id. The first selection hides the label and shows
        // the buttons, and deselecting the last keep brings the label back.
        if (isEditing()) {
            if (mAdapter == null) {
                return;
            }
            Keep keep = (Keep) mAdapter.getItem(position);
            if (keep == null) {
                return;
            }
            if (mAdapter instanceof KeepListAdapter) {
                ((KeepListAdapter) mAdapter).toggleKeepSelected(keep.keepId);
                if (mSelectLabel != null && mEditButtons != null) {
                    mSelectLabel.setVisibility(((KeepListAdapter) mAdapter).hasSelectedKeeps() ? View.GONE : View.VISIBLE);
                    mEditButtons.setVisibility(!((KeepListAdapter) mAdapter).hasSelectedKeeps() ? View.GONE : View.VISIBLE);
                }

            }
        }
        else {
            // Outside edit mode the parent's thumbnail or hero-size click handling applies.
            super.onItemClick(adapterView, view, position, id);
        }
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Records the start or end of editing, then redraws a KeepListAdapter so its rows reflect the
     * mode. The label shows only while editing, and the buttons are hidden in both cases until
     * onItemClick selects a keep.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        if(editing) {
            KeepTracking.beganEditingCollection(mCollectionId);
        }
        else {
            KeepTracking.finishedEditingCollection(mCollectionId);
        }
        if (mAdapter instanceof KeepListAdapter) {
            ((KeepListAdapter) mAdapter).setEditing(editing);
            mAdapter.notifyDataSetChanged();
        }
        if(getView() != null) {
            mSelectLabel = getView().findViewById(R.id.select_label);
            mEditButtons = getView().findViewById(R.id.edit_actions);
            if (mSelectLabel != null && mEditButtons != null) {
                mSelectLabel.setVisibility(editing ? View.VISIBLE : View.GONE);
                mEditButtons.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu holds the parent's share item plus the edit item.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.collection_edit_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == R.id.edit) {
            // Toggles edit mode and consumes the event; other items fall through to the parent's
            // share handling.
            setEditing(!isEditing());
            return true;
        }
        else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onCollectionSelectConfirmed(KeepCollection selectedCollection) {
        // A null pick returns without doing anything. The move request goes out only while still
        // editing with a selection, and it names the destination by its title. Success pops the
        // screen, while failure is only logged.
        if (selectedCollection != null) {
            KLog.v(TAG, "Collection selected: " + selectedCollection.title);
        }
        else {
            return;
        }
        if (isEditing() && mAdapter != null & mAdapter instanceof KeepListAdapter && ((KeepListAdapter) mAdapter).hasSelectedKeeps()) {
            final List<String> keepIds = ((KeepListAdapter) mAdapter).getSelectedKeepIds();
            OutlandApi.getInstance().moveKeeps(keepIds, selectedCollection.title, new Callback<NumberAffectedResponse>() {
                @Override
                public void success(NumberAffectedResponse numberAffectedResponse, Response response) {
                    KeepTracking.keepsMovedSuccess(keepIds, selectedCollection.title);
                    KLog.v(TAG, "Successfully moved");
                    if(getActivity() != null) {
                        getActivity().getFragmentManager().popBackStackImmediate();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    KLog.v(TAG, "Failed to move");
                }
            });
        }

    }

    @Override
    public void onCollectionSelectCancelled() {
        KLog.v(TAG, "Collection Select Cancelled");
    }

    @Override
    public void onCollectionSelectorRequested(OnCollectionSelectedListener listener, String actionButtonTitle) {
        KLog.v(TAG, "Collection Selector Requested");
        // Only logs and marks the grid with the base class's setDirty.
        setDirty();
    }

    @Override
    public int getLayoutResource() {
        // Uses its own layout, which must contain select_label and edit_actions for edit mode to
        // show any controls.
        return R.layout.editable_collection_fragment;
    }
}

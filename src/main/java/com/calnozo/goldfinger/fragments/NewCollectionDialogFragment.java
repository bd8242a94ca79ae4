/*
 * Shows a bottom-anchored, full-width dialog that asks for a new collection name with the keyboard
 * already open. Pressing Done or the keep button builds a KeepCollection with that title, hands it
 * to the host activity as OnCollectionSelectedListener, and dismisses the dialog. An empty name
 * leaves the dialog open, and cancel simply dismisses it.
 */
package com.calnozo.goldfinger.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.models.KeepCollection;
import com.calnozo.goldfinger.interfaces.OnCollectionSelectedListener;

public class NewCollectionDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {

    private EditText mEditText;
    public NewCollectionDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_collection_dialog, container);
        mEditText = (EditText) view.findViewById(R.id.collection_name);
        // Window features must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Set up window size
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // A MATCH_PARENT width stretches the dialog across the bottom of the screen.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);

        // Show soft keyboard automatically and request focus to field
        mEditText.requestFocus();
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard as the dialog appears, aimed at the name
        // field focused just above.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mEditText.setOnEditorActionListener(this);

        view.findViewById(R.id.keep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // Return input text to activity
            submit();
            // Returning true consumes Done so the editor's default action does not also run.
            return true;
        }
        return false;
    }

    private void submit() {
        // The host activity must implement OnCollectionSelectedListener, or this cast throws.
        OnCollectionSelectedListener listener = (OnCollectionSelectedListener) getActivity();
        KeepCollection collection = new KeepCollection();

        // Any non-empty text is accepted, including text made only of spaces.
        if (mEditText != null
                && mEditText.getText() != null
                && mEditText.getText().length() >= 1) {
            collection.title = mEditText.getText().toString();

            listener.onCollectionSelectConfirmed(collection);
            dismiss();
        }
    }

    private void cancel() {
        dismiss();
    }
}

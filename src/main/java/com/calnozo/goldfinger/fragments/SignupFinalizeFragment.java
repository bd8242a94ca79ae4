package com.calnozo.goldfinger.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.responses.SignupResponse;
import com.calnozo.goldfinger.interfaces.KeepFragment;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Last sign-up step: the new user picks a username. The user and password are the pair the
 * account logs in with (email and password, or "auth:facebook" and the Facebook token); they are
 * sent with the username and handed back to the SignupFinalizeListener on success.
 */
public class SignupFinalizeFragment extends Fragment implements KeepFragment {

	private static final String TAG = "SignupFinalizeFragment";

	/**
	 * Same server code SignupFragment uses for an invalid or taken username.
	 */
	private static final int ERROR_CODE_INVALID_USERNAME = 4011;
	/**
	 * Local code, never sent by the server; any code other than 4011 gets the generic server error
	 * text.
	 */
	private static final int ERROR_CODE_SERVER = -777;

	private SignupFinalizeListener mSignupFinalizeListener;
	private String mUser;
	private String mPassword;

	/**
	 * The "username" argument is the login user (email or "auth:facebook"), not the name being
	 * chosen.
	 */
	public static SignupFinalizeFragment newInstance(String username, String password) {
		SignupFinalizeFragment fragment = new SignupFinalizeFragment();
		Bundle args = new Bundle();
		args.putString("username", username);
		args.putString("password", password);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checked at attach so a wrong host fails at once rather than at the first reply.
		if (!(activity instanceof SignupFinalizeListener)) {
			throw new IllegalArgumentException("Fragment must be added to an activity implementing SignupFinalizeListener");
		}
		mSignupFinalizeListener = (SignupFinalizeListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mUser = getArguments().getString("username");
			mPassword = getArguments().getString("password");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getActivity() != null) {
			getActivity().setTitle("Select Username");
		}
		return inflater.inflate(R.layout.signup_finalize_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		KeepTracking.signupFinalizeShown();
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		final EditText usernameText = (EditText) rootView.findViewById(R.id.username);
		final TextView errorsText = (TextView) rootView.findViewById(R.id.errors);
		final View submit = rootView.findViewById(R.id.select_username);

		usernameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Handles both the keyboard's Done action and a hardware Enter. Returning false
				// leaves the event to the editor's own handling.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Goes through the same click path, so the empty check and button disabling
					// still apply.
					submit.performClick();
				}
				return false;
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Trimmed, so a name of only spaces counts as empty, and the trimmed form is what
				// is sent.
				final String username = usernameText.getText().toString().trim();
				hideKeyboard();
				errorsText.setVisibility(View.GONE);
				// An empty name is refused here; every other check is left to the server.
				if (username.length() == 0) {
					showError(errorsText, ERROR_CODE_INVALID_USERNAME);
					return;
				}
				// Disabled while the request is out so a second tap cannot send it twice; both
				// callbacks enable it again.
				submit.setEnabled(false);
				OutlandApi.getInstance().selectUsername(mUser, mPassword, username, new Callback<SignupResponse>() {
					@Override
					public void success(SignupResponse result, Response response) {
						submit.setEnabled(true);
						if (result.ok) {
							KeepTracking.usernameSelected(username);
							mSignupFinalizeListener.onSignupFinalizeSuccess(result, mUser, mPassword);
						} else {
							try {
								// The code comes as the second element of the first error entry,
								// possibly as a float like "4011.0", as in SignupFragment.
								float errorCode = Float.parseFloat(result.errors.get(0).get(1).toString());
								// The cast drops any fraction: 4011.0 becomes 4011.
								showError(errorsText, (int) errorCode);
							} catch (Exception e) {
								// Missing or malformed error data from the server
								showError(errorsText, ERROR_CODE_SERVER);
							}
							// The host hears of the failure after the error text is shown.
							mSignupFinalizeListener.onSignupFinalizeFailure();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						KLog.v(TAG, "Failed: " + error);
						submit.setEnabled(true);
						showError(errorsText, ERROR_CODE_SERVER);
						mSignupFinalizeListener.onSignupFinalizeFailure();
					}
				});
			}
		});
	}

	/**
	 * Shows the invalid-username text for code 4011 and the server error text for any other code.
	 */
	private void showError(TextView errorsText, int errorCode) {
		// getString needs an attached fragment; a late network callback may come after removal.
		if (!isAdded() || errorsText == null) {
			return;
		}
		if (errorCode == ERROR_CODE_INVALID_USERNAME) {
			errorsText.setText(getString(R.string.sign_up_error_invalid_username));
		} else {
			errorsText.setText(getString(R.string.sign_up_error_server_error));
		}
		errorsText.setVisibility(View.VISIBLE);
	}

	private void hideKeyboard() {
		if (getActivity() != null && getActivity().getCurrentFocus() != null) {
			InputMethodManager keyboard = (InputMethodManager)
					getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
			keyboard.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clears every item, so no menu shows during this step.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Implemented by the host activity; told the outcome of every username request.
	 */
	public interface SignupFinalizeListener {
		/**
		 * username and password here are the login pair from newInstance, not the chosen username.
		 */
		public void onSignupFinalizeSuccess(SignupResponse response, String username, String password);
		public void onSignupFinalizeFailure();
	}

	@Override
	public boolean shouldShowMenu() {
		return false;
	}

	@Override
	public boolean isTopLevelItem() {
		return false;
	}

	@Override
	public void updateNavBarDisplay(ActionBarDrawerToggle drawerToggle, ActionBar actionBar) {
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			drawerToggle.setDrawerIndicatorEnabled(false);
		}
	}
}

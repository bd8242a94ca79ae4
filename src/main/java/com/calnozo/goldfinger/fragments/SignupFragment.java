/*
 * Collects a full name, email and password, or a Facebook login, turns either into a signup
 * request through OutlandApi, and reports the outcome to the hosting activity through
 * SignupListener. onAttach rejects any activity that does not implement the listener, and
 * onViewCreated wires the views. The custom Facebook button forwards its click to the SDK
 * LoginButton, whose results reach fbLoginCallbackManager only because onActivityResult feeds them
 * in. For email signup the submit handler runs isInputValid, then either shows the mapped message
 * through showError or splits the full name and calls signupEmail. For Facebook,
 * onFacebookButtonSuccess checks the email grant, reads the profile names with a Graph request,
 * then calls signupFacebook, and both paths decode server error codes the same way.
 */
package com.calnozo.goldfinger.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Signup;
import com.calnozo.goldfinger.api.responses.SignupResponse;
import com.calnozo.goldfinger.interfaces.KeepFragment;
import com.calnozo.goldfinger.utils.android.FragmentUtils;
import com.calnozo.goldfinger.utils.keep.ProfileUtils;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignupFragment extends Fragment implements KeepFragment {

	private static final String TAG = "SignupFragment";
	private SignupListener mSignupListener;
	/**
	 * Created in onViewCreated and read in onActivityResult, so the view must have been created
	 * before any login result arrives.
	 */
	private CallbackManager fbLoginCallbackManager;

	/**
	 * The positive codes come from isInputValid and from the server's error list, and showError
	 * maps each one to a message. Any code with no case, such as 0 or -1, falls through to the
	 * generic message.
	 */
	private static final int ERROR_CODE_EMAIL_INVALID = 4001;
	private static final int ERROR_CODE_EMAIL_TOO_LONG = 4002;
	private static final int ERROR_CODE_PASSWORD_TOO_SHORT = 4003;
	private static final int ERROR_CODE_PASSWORD_TOO_LONG = 4004;
	private static final int ERROR_CODE_FNAME_TOO_SHORT = 4005;
	private static final int ERROR_CODE_FNAME_TOO_LONG = 4006;
	private static final int ERROR_CODE_LNAME_TOO_SHORT = 4007;
	private static final int ERROR_CODE_LNAME_TOO_LONG = 4008;
	private static final int ERROR_CODE_INVALID_USERNAME = 4011;
	private static final int ERROR_CODE_EMAIL_EXISTS = 4012;
	/**
	 * The negative codes are produced only within this class, for Facebook login problems and for
	 * the fallback when the input views can't be found.
	 */
	private static final int ERROR_CODE_FACEBOOK_EMAIL_PERMISSION = -112;
	private static final int ERROR_CODE_FACEBOOK_PROBLEM = -111;
	private static final int ERROR_CODE_SERVER = -777;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SignupListener) {
			
		} else {
			throw new IllegalArgumentException("Fragment must be added to an activity implementing SignupListener");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getActivity() != null) {
			// The activity may be null if the view is built while detached, so the title is set
			// only when it exists.
			getActivity().setTitle("Sign Up");
		}
		return inflater.inflate(R.layout.signup_fragment, container, false);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		KeepTracking.signupShown();
	}

	/**
	 * Validates input fields.
	 * @return an error code if invalid, or zero if valid
	 * @throws IllegalArgumentException if the given view can't be processed
	 */
	private int isInputValid(View rootView) throws IllegalArgumentException {
		EditText fname = (EditText) rootView.findViewById(R.id.first_name); // Holds the full name
		EditText email = (EditText) rootView.findViewById(R.id.email);
		EditText password = (EditText) rootView.findViewById(R.id.password);
		
		// Throws rather than returning a code, so the caller can tell a broken layout apart from
		// bad input.
		if (fname == null || email == null || password == null) {
			throw new IllegalArgumentException("Cannot find views for input validation.");
		}
		
		if (fname.getText() == null || "".equals(fname.getText()
				.toString())) {
			return ERROR_CODE_FNAME_TOO_SHORT;
		} else if (password.getText() == null || "".equals(password.getText().toString())) {
			return ERROR_CODE_PASSWORD_TOO_SHORT;
		} else if (password.getText().length() > 1000) {
			return ERROR_CODE_PASSWORD_TOO_LONG;
		} else if (email.getText() == null || "".equals(email.getText().toString())) {
			return ERROR_CODE_EMAIL_INVALID;
		} else if (email.getText().length() > 256)  {
			return ERROR_CODE_EMAIL_TOO_LONG;
		} else if (fname.getText().length() > 321) {
			return ERROR_CODE_FNAME_TOO_LONG;
		}
		
		return 0;
	}
	
	/**
	 * Write an error to a text view to display to the user.
	 * @param errorsText - the text view to write in. Can be null.
	 * @param errorCode - the numeric error code
	 */
	private void showError(TextView errorsText, int errorCode) {
		// getString needs the fragment to be attached, so a late callback after detach shows
		// nothing rather than failing.
		if (!isAdded()) {
			return;
		}
		String userFacingText = "";
		switch (errorCode) {
		case ERROR_CODE_EMAIL_INVALID:
			userFacingText = getString(R.string.sign_up_error_invalid_email);
			break;
		case ERROR_CODE_EMAIL_TOO_LONG:
			userFacingText = getString(R.string.sign_up_error_email_too_long);
			break;
		case ERROR_CODE_PASSWORD_TOO_SHORT:
			userFacingText = getString(R.string.sign_up_error_password_too_short);
			break;
		case ERROR_CODE_PASSWORD_TOO_LONG:
			userFacingText = getString(R.string.sign_up_error_password_too_long);
			break;
		case ERROR_CODE_FNAME_TOO_SHORT:
			userFacingText = getString(R.string.sign_up_error_name_too_short);
			break;
		case ERROR_CODE_FNAME_TOO_LONG:
			userFacingText = getString(R.string.sign_up_error_name_too_long);
			break;
		// The last-name codes reuse the full-name messages, because the form has a single name
		// field.
		case ERROR_CODE_LNAME_TOO_SHORT:
			userFacingText = getString(R.string.sign_up_error_name_too_short);
			break;
		case ERROR_CODE_LNAME_TOO_LONG:
			userFacingText = getString(R.string.sign_up_error_name_too_long);
			break;
		case ERROR_CODE_SERVER:
			userFacingText = getString(R.string.sign_up_error_server_error);
			break;
		case ERROR_CODE_EMAIL_EXISTS:
			userFacingText = getString(R.string.sign_up_error_user_exists);
			break;
		case ERROR_CODE_INVALID_USERNAME:
			userFacingText = getString(R.string.sign_up_error_invalid_username);
			break;
		case ERROR_CODE_FACEBOOK_PROBLEM:
			userFacingText = getString(R.string.sign_up_error_facebook_problem);
			break;
		case ERROR_CODE_FACEBOOK_EMAIL_PERMISSION:
			userFacingText = getString(R.string.sign_up_error_facebook_email_permission);
			break;
		default:
			userFacingText = getString(R.string.sign_up_error);
			break;
		}
		// With a null view the message is still resolved, but nothing is shown.
		if (errorsText != null) {
			errorsText.setVisibility(View.VISIBLE);
			errorsText.setText(userFacingText);
		}
	}
	
	
	
	@Override
	public void onViewCreated(final View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		// The cast cannot fail, because onAttach has already rejected hosts that don't implement
		// the listener.
		mSignupListener = (SignupListener) getActivity();
		
		if (rootView != null) {
			final EditText fnameText = (EditText) rootView.findViewById(R.id.first_name); // Holds the full name
			final EditText emailText = (EditText) rootView.findViewById(R.id.email);
			final EditText passwordText = (EditText) rootView.findViewById(R.id.password);
			final View submit = rootView.findViewById(R.id.sign_up);
			final View facebookSignup = rootView.findViewById(R.id.sign_up_facebook);
			final LoginButton facebookLogin = (LoginButton) rootView.findViewById(R.id.login_button);
			
			// The visible sign-up view does not start a login itself. It clicks the SDK
			// LoginButton, so the SDK runs its own login flow.
			facebookSignup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					facebookLogin.performClick();
				}
			});

			// Only the email read permission is requested. onFacebookButtonSuccess checks whether
			// the user denied it.
			List<String> permissions = new ArrayList<String>(1);
			permissions.add("email");
			facebookLogin.setReadPermissions(permissions);
			// Binding the button to this fragment sends the login activity result to this
			// fragment's onActivityResult, which forwards it to the callback manager.
			facebookLogin.setFragment(this);
			fbLoginCallbackManager = CallbackManager.Factory.create();
			facebookLogin.registerCallback(fbLoginCallbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					onFacebookButtonSuccess(loginResult);
				}

				@Override
				public void onCancel() {
					onFacebookButtonCancelled();
				}

				@Override
				public void onError(FacebookException e) {
					onFacebookButtonError(e);
				}
			});
			
			final TextView errorsText = (TextView) rootView.findViewById(R.id.errors);
			if (passwordText != null) {
				passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			        		
					@Override
			        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event){
			            // Done or Search from the keyboard, or an Enter or Search key event,
			            // triggers the same path as tapping submit. Returning false lets the
			            // default editor handling still run.
			            if( (actionId == EditorInfo.IME_ACTION_DONE ||
			                 actionId == EditorInfo.IME_ACTION_SEARCH ||
			                 (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
			                 event.getKeyCode() == KeyEvent.KEYCODE_SEARCH))) &&
			                fnameText != null && passwordText.getText() != null && fnameText.getText() != null){
			            	submit.performClick();
			            }
			            return false;
			        }
			    });
			}
			
			submit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Both values are read before validation, so the tracking call below also
					// records attempts that fail validation.
					final String firstNameValue = fnameText.getText().toString();
					final String email = emailText.getText().toString();


					KeepTracking.emailSignupAttempted(email, firstNameValue);
					hideKeyboard();
					
					
					// Any earlier error is hidden first, so only the result of this attempt stays
					// visible.
					errorsText.setVisibility(View.GONE);
					
					int errorCode = ERROR_CODE_SERVER;
					try {
						errorCode = isInputValid(rootView);
					} catch (IllegalArgumentException invalidViewException) {
						showError(errorsText, ERROR_CODE_SERVER);
						errorCode = 0;
					}
					if (errorCode != 0) {
						errorsText.setVisibility(View.VISIBLE);
						showError(errorsText, errorCode);
					} else {
						// The one name field is split into first and last names. Both halves are
						// sent to the server and passed on to the listener.
						final String firstName = ProfileUtils.firstNameFromFullName(firstNameValue);
						final String lastName = ProfileUtils.lastNameFromFullName(firstNameValue);

						Callback<SignupResponse> callback = new Callback<SignupResponse>() {
							@Override
							public void success(SignupResponse result, Response response) {
								Signup signupResults = result.signupResults;
								KLog.v(TAG, "Response: " + response +
										", Login response: " + signupResults);
								// An ok reply that carries a user name means the account already
								// existed. For email signup this is reported as a failure with the
								// user-exists message.
								if (result.ok) {
									if (result.signupResults.userName != null) {
										// Success, but user already existed!
										showError(errorsText, ERROR_CODE_EMAIL_EXISTS);
										errorsText.setVisibility(View.VISIBLE);
										mSignupListener.onSignupFailure("Email exists");
									} else {
										// Success at sign up!
										final String inputEmail = emailText.getText().toString();
										KeepTracking.signupSuccess(firstName, inputEmail);
										// The typed password is passed in the token slot of
										// onSignupSuccess.
										mSignupListener.onSignupSuccess(result, passwordText.getText().toString(),
												inputEmail,
												firstName,
												lastName);
									}

								} else {
									// Something wrong on the server
									try {
										// The code is the second item of the first error entry,
										// parsed as a float and then truncated. For example,
										// "4012.0" becomes 4012.0f, then 4012, which shows the
										// user-exists message. A missing entry, a too-short entry
										// or a non-number lands in the catch and shows the generic
										// message.
										float errorCode = Float.parseFloat(result.errors.get(0)
												.get(1).toString());
										int intError = (int) errorCode;
										showError(errorsText, intError);
										mSignupListener.onSignupFailure("Got error code: " + String.valueOf(errorCode));
									} catch (Exception e) {
										// Missing or malformed error data from the server
										showError(errorsText, 0);
										mSignupListener.onSignupFailure("Unknown");
									}
									errorsText.setVisibility(View.VISIBLE);
								}
							}

							@Override
							public void failure(RetrofitError error) {
								KLog.v(TAG, "Failed: " + error);
								// -1 matches no case in showError, so network and HTTP failures
								// show the generic sign-up error.
								showError(errorsText, -1);
								errorsText.setVisibility(View.VISIBLE);
								mSignupListener.onSignupFailure("Failed with Retrofit Error: " + error);
							}
						};
						OutlandApi.getInstance().signupEmail(email, firstName, lastName,
									passwordText.getText().toString(), callback);
					}
				}
				
			});
		} // Locating views
	}
	
	  /**
	   * Sends an asynchronous DELETE of /me/permissions with the current access token. The outcome
	   * is only logged, and only when the body reports success and the response has no error.
	   */
	  private void revokeFacebookPermissions() {

	        /* make the API call to revoke permissions*/
	        new GraphRequest(
	                AccessToken.getCurrentAccessToken(),
	                "/me/permissions",
	                null,
	                HttpMethod.DELETE,
	                new GraphRequest.Callback() {
	                    @Override
	                    public void onCompleted(GraphResponse response) {
	                        /* handle the result */

	                        boolean success = false;
	                        try {
	                            // A response with no JSON body, such as an error, is not a success.
	                            success = response.getJSONObject() != null
	                                    && response.getJSONObject().getBoolean("success");
	                        } catch (JSONException e) {
	                            e.printStackTrace();
	                        }

	                         if (success && response.getError() == null){
	                             KLog.i("Revoke Facebook Permissions Complete",response.toString());
	                         }
	                    }
	                }
	        ).executeAsync();
	    }

	/**
	 * Cancelling the Facebook login shows no message and leaves the form as it was.
	 */
	private void onFacebookButtonCancelled() {

	}

	private void onFacebookButtonError(FacebookException e) {
		// The view can be gone by the time the SDK calls back, and there is then nowhere to show
		// the error.
		if (getView() == null) {
			return;
		}
		TextView errorText = (TextView) getView().findViewById(R.id.errors);
		showError(errorText, ERROR_CODE_FACEBOOK_PROBLEM);
	}

	private void onFacebookButtonSuccess(LoginResult loginResult) {
		if (getView() == null) {
			return;
		}

		final TextView errorText = (TextView) getView().findViewById(R.id.errors);
		// If the user just denied email, the error is shown, the granted permissions are revoked,
		// and no profile request or signup is made.
		Set<String> permission = loginResult.getRecentlyDeniedPermissions();
		if (permission != null && permission.contains("email")) {
			// Don't have the email permission, uh oh!
			showError(errorText, ERROR_CODE_FACEBOOK_EMAIL_PERMISSION);

			// TODO: Use deeplinks to open settings to the app permissions?
			revokeFacebookPermissions();

			return;
		}

		// Captured by both nested callbacks. The server receives its token string, while the
		// profile names are used only for tracking and the listener.
		final AccessToken token = loginResult.getAccessToken();

		// Fetch the name and e-mail from the Facebook profile
		GraphRequest request = GraphRequest.newMeRequest(
				token,
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						String firstName = null;
						String lastName = null;
						try {
							// getString throws if either name field is missing, and a failed
							// request gives no profile. Both names then stay null and the failure
							// branch below is taken.
							if (object != null) {
								firstName = object.getString("first_name");
								lastName = object.getString("last_name");
							}
						} catch (JSONException e) {
							// Missing data
						}
						// A missing name or a null token ends the flow as a Facebook problem
						// before any signup call is made.
						if (firstName == null || lastName == null || token == null) {
							// The Graph callback can arrive after the view is destroyed, so the
							// error is shown only while a view exists. The listener is still told
							// in either case.
							if (getView() != null) {
								TextView errorText = (TextView) getView().findViewById(R.id.errors);
								showError(errorText, ERROR_CODE_FACEBOOK_PROBLEM);
								errorText.setVisibility(View.VISIBLE);
							}
							mSignupListener.onSignupFailure("Facebook Error");
							return;
						}
						// Final copies, because the anonymous Retrofit callback can only capture
						// final locals.
						final String firstNameValue = firstName;
						final String lastNameValue = lastName;

						Callback<SignupResponse> callback = new Callback<SignupResponse>() {
							@Override
							public void success(SignupResponse result, Response response) {
								Signup signupResults = result.signupResults;
								KLog.v(TAG, "Response: " + response + ", Login response: " + signupResults);
								if (result.ok) {
									// Unlike the email path, an existing account here goes to
									// onUserExists with the Facebook token, not to a failure.
									if (result.signupResults.userName != null) {
										// Success, but user already existed!
										mSignupListener.onUserExists(result, token.getToken(), "auth:facebook");
									}  else {
										// Success at sign up!
										KeepTracking.signupSuccess(firstNameValue, "Facebook");
										// The token parameter receives the Facebook access token.
										// The email slot receives the literal "auth:facebook".
										mSignupListener.onSignupSuccess(result, token.getToken(), "auth:facebook",
												firstNameValue, lastNameValue);
									}

								} else {
									// Something wrong on the server
									try {
										float errorCode = Float.parseFloat(result.errors.get(0)
												.get(1).toString());
										int intError = (int) errorCode;
										// Writes to the error view looked up when login succeeded,
										// not to the current view.
										showError(errorText, intError);
										mSignupListener.onSignupFailure("Got error code: " + errorCode);
									} catch (Exception e) {
										// Missing or malformed error data from the server
										showError(errorText, 0);
										mSignupListener.onSignupFailure("Unknown Error");
									}
									errorText.setVisibility(View.VISIBLE);
								}
							}

							@Override
							public void failure(RetrofitError error) {
								KLog.v(TAG, "Failed: " + error);
								showError(errorText, -1);
								errorText.setVisibility(View.VISIBLE);
								mSignupListener.onSignupFailure("Got Retrofit Error: " + error.getMessage());
							}
						};
						OutlandApi.getInstance().signupFacebook(token.getToken(), callback);
					}
				});
		Bundle parameters = new Bundle();
		// Email is requested along with the names, but only first_name and last_name are read from
		// the reply.
		parameters.putString(GraphRequest.FIELDS_PARAM, "first_name,last_name,email");
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) { 
	    // The menu is cleared on every prepare, so this screen shows no menu items.
	    menu.clear();
	    super.onPrepareOptionsMenu(menu);
	}	
	
	/**
	 * A listener that should be implemented by any class that can be
	 * attached to this fragment.
	 */
	public interface SignupListener {
		public void onSignupSuccess(SignupResponse signupResult, String token,
				String email, String fname, String lname);
		public void onSignupFailure(String errorDetails);
		public void onUserExists(SignupResponse result, String token, String username);
	}
	
	
	@Override
	public boolean shouldShowMenu() {
		return false;
	}
	
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// When fragment animation is turned off globally, a zero-length animator makes the
		// transition instant.
		if (!FragmentUtils.enableFragmentAnimation) {
			return FragmentUtils.getZeroLengthAnimator();
		}
		return super.onCreateAnimator(transit, enter, nextAnim);
	}

	@Override
	public boolean isTopLevelItem() { return false; }

	@Override
	public void updateNavBarDisplay(ActionBarDrawerToggle drawerToggle, ActionBar actionBar) {
		if (actionBar != null) {
			// Shows an up arrow in place of the drawer icon. The drawer toggle is touched only
			// when an action bar exists.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			drawerToggle.setDrawerIndicatorEnabled(false);
		}
	}

	private void hideKeyboard() {
		// Needs a focused view, because its window token is what the keyboard is hidden from.
		// Without focus nothing happens.
		if (getView() != null && getActivity() != null &&
				getActivity().getCurrentFocus() != null) {
			InputMethodManager keyboard = (InputMethodManager)
					getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(
					getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the Facebook callback manager so the LoginButton callbacks
		// registered in onViewCreated can fire.
		fbLoginCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
}

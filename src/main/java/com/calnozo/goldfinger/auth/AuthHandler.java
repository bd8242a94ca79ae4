/*
 * Keeps the app's signed-in state in a process-wide singleton. OAuth tokens live in the
 * "KEEP_PREFS" shared preferences and in OutlandApi's oauth string, while the user's username, id
 * and email live in the same preferences, in a cached Profile and in the Welmelio SDK's user
 * credentials. saveLoginAuthInfo stores the tokens and pushes them to OutlandApi,
 * initFromPersistentDataIfExists restores them on a later start, and isLoggedIn only reads
 * OutlandApi's oauth string back. setLoggedInUser keeps the cache, the preferences and Welmelio in
 * step, logout clears all of them, and the getters prefer the cached profile over the preferences.
 */
package com.calnozo.goldfinger.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmelio.sdk.EmptyCredentialsException;
import com.welmelio.sdk.IWelmelioUserCredentials;
import com.welmelio.sdk.Welmelio;
import com.calnozo.goldfinger.KeepApplication;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Login;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.utils.logging.KLog;

import java.util.Map;
import java.util.Set;

public class AuthHandler {

	private static final String TAG = AuthHandler.class.getCanonicalName();
	public static final String PREFS_USER_ACCESS_TOKEN_KEY = "user.accessToken";
	public static final String PREFS_USER_REFRESH_TOKEN_KEY = "user.refreshToken";
	public static final String PREFS_USER_SCOPE_KEY = "user.scope";
	public static final String PREFS_USER_TOKEN_TYPE_KEY = "user.tokenType";
	public static final String PREFS_USER_ID_KEY = "user.userId";
	public static final String PREFS_USERNAME_KEY = "user.username";
	public static final String PREFS_USER_EMAIL_KEY = "user.email";
	/**
	 * Created eagerly during class initialization, so getInstance never returns null and never
	 * builds a second handler.
	 */
	private static AuthHandler instance = new AuthHandler();
	/**
	 * Cached profile. It can be null while a username is still stored, in which case
	 * getLoggedInUser rebuilds it from the preferences.
	 */
	private Profile loggedInUser;

	private AuthHandler() {
	};

	public static AuthHandler getInstance() {
		return instance;
	}

	public boolean isLoggedIn() {
		// Logged in means OutlandApi holds a non-empty oauth string; null and "" both count as
		// logged out.
		return ((OutlandApi.getInstance().getOauthString() == null) || "".equals(OutlandApi.getInstance().getOauthString())) ? false : true;
	}

	/**
	 * Returns true at once when a token is already set. It returns false when the stored token
	 * type or access token is missing or empty. Otherwise it pushes both into OutlandApi and
	 * returns true, so a second call is answered by isLoggedIn alone.
	 */
	public boolean initFromPersistentDataIfExists(Context c) {
		if (isLoggedIn()) {
			return true;
		}
		SharedPreferences prefs = c.getSharedPreferences("KEEP_PREFS", Context.MODE_PRIVATE);
		String type = prefs.getString(PREFS_USER_TOKEN_TYPE_KEY, "");
		String token = prefs.getString(PREFS_USER_ACCESS_TOKEN_KEY, "");
		String refresh = prefs.getString(PREFS_USER_REFRESH_TOKEN_KEY, "");

		if ("".equals(type) || "".equals(token)) {
			return false;
		} else {
			OutlandApi.getInstance().setOauthString(type, token);
			return true;
		}
	}

	public void saveLoginAuthInfo(Login loginObj, Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("KEEP_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_USER_ACCESS_TOKEN_KEY, loginObj.accessToken);
		editor.putString(PREFS_USER_REFRESH_TOKEN_KEY, loginObj.refreshToken);
		editor.putString(PREFS_USER_SCOPE_KEY, loginObj.scope);
		editor.putString(PREFS_USER_TOKEN_TYPE_KEY, loginObj.tokenType);
		// commit writes synchronously before the token reaches OutlandApi, so a token the API is
		// using is already on disk for initFromPersistentDataIfExists on the next start.
		editor.commit();
		OutlandApi.getInstance().setOauthString(loginObj.tokenType, loginObj.accessToken);
	}

	/**
	 * The profile is cleared first, which also removes the user keys and logs out of Welmelio; the
	 * keys are removed again here along with the tokens.
	 */
	public void logout() {
		setLoggedInUser(null);
		SharedPreferences prefs = KeepApplication.getContext().getSharedPreferences("KEEP_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PREFS_USER_ACCESS_TOKEN_KEY);
		editor.remove(PREFS_USER_REFRESH_TOKEN_KEY);
		editor.remove(PREFS_USER_SCOPE_KEY);
		editor.remove(PREFS_USER_TOKEN_TYPE_KEY);
		editor.remove(PREFS_USER_ID_KEY);
		editor.remove(PREFS_USERNAME_KEY);
		editor.remove(PREFS_USER_EMAIL_KEY);
		editor.commit();
		// With the oauth string null, isLoggedIn reports false from here on.
		OutlandApi.getInstance().setOauthString(null);

		Welmelio.getInstance().logout();
	}

	/**
	 * Lazily rebuilds the cache from the preferences with only the username filled in; the id and
	 * email getters read their own keys instead. Returns null when no username is stored.
	 */
	public Profile getLoggedInUser() {
		if (loggedInUser == null) {
			SharedPreferences prefs = KeepApplication.getContext().getSharedPreferences("KEEP_PREFS", Context.MODE_PRIVATE);
			if (prefs.contains(PREFS_USERNAME_KEY)) {
				loggedInUser = new Profile();
				loggedInUser.username = prefs.getString(PREFS_USERNAME_KEY, null);
			}
		}
		return loggedInUser;
	}

	/**
	 * Passing null clears the stored user keys and logs out of Welmelio. A non-null profile stores
	 * its fields and logs it into Welmelio.
	 */
	public void setLoggedInUser(Profile loggedInUser) {
		this.loggedInUser = loggedInUser;
		SharedPreferences prefs = KeepApplication.getContext().getSharedPreferences("KEEP_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (loggedInUser != null) {
			editor.putString(PREFS_USERNAME_KEY, loggedInUser.username);
			editor.putString(PREFS_USER_ID_KEY, loggedInUser.userId);
			editor.putString(PREFS_USER_EMAIL_KEY, loggedInUser.email);

			// Welmelio's "username" credential holds the user id, as the add calls below show, so
			// ids are compared against that set and emails against "email". A null set skips its
			// check. Example: a stored id set {"u1"} and an incoming userId "u2" leads to a
			// Welmelio logout before the new login.
			Map<String, Set<String>> credsMap = Welmelio.getInstance().getUserCredentials().getCredentialsAsMap();
			Set<String> loggedInUserIds = credsMap.get("username");
			Set<String> loggedInUserEmails = credsMap.get("email");
			// A Welmelio session that holds a different id or email from the incoming profile is
			// logged out first, so the two users' credentials are not merged into one.
			if ((loggedInUserEmails != null && !loggedInUserEmails.contains(loggedInUser.email)) || (loggedInUserIds != null && !loggedInUserIds.contains(loggedInUser.userId))) {
				KLog.v(TAG, "Something's up with welmelio. Logging out before new credentials. " + "(credentials were " + loggedInUserIds + ", " + loggedInUserEmails + ", " + "and tried to switch to " + loggedInUser.userId + ", " + loggedInUser.email + ".)");
				Welmelio.getInstance().logout();
			}
			IWelmelioUserCredentials creds = Welmelio.getInstance().createUserCredentials();
			creds.add("username", loggedInUser.userId);
			creds.add("email", loggedInUser.email);
			// A failed Welmelio login is only printed; the preference edits are still committed
			// below.
			try {
				Welmelio.getInstance().login(creds);
			} catch (EmptyCredentialsException e) {
				e.printStackTrace();
			}

		} else {
			editor.remove(PREFS_USERNAME_KEY);
			editor.remove(PREFS_USER_ID_KEY);
			editor.remove(PREFS_USER_EMAIL_KEY);
			Welmelio.getInstance().logout();
		}
		editor.commit();
	}

	/**
	 * Each of these three getters returns the cached profile's field when non-null, else the
	 * stored preference, else null.
	 */
	public String getLoggedInUsername() {
		if (loggedInUser != null && loggedInUser.username != null) {
			return loggedInUser.username;
		}
		SharedPreferences prefs = KeepApplication.getContext().getSharedPreferences("KEEP_PREFS", Context.MODE_PRIVATE);
		if (prefs.contains(PREFS_USERNAME_KEY)) {
			return prefs.getString(PREFS_USERNAME_KEY, null);
		}
		return null;
	}

	public String getLoggedInUserId() {
		if (loggedInUser != null && loggedInUser.userId != null) {
			return loggedInUser.userId;
		}
		SharedPreferences prefs = KeepApplication.getContext().getSharedPreferences("KEEP_PREFS", Context.MODE_PRIVATE);
		if (prefs.contains(PREFS_USER_ID_KEY)) {
			return prefs.getString(PREFS_USER_ID_KEY, null);
		}
		return null;
	}

	public String getLoggedInEmail() {
		if (loggedInUser != null && loggedInUser.email != null) {
			return loggedInUser.email;
		}
		SharedPreferences prefs = KeepApplication.getContext().getSharedPreferences("KEEP_PREFS", Context.MODE_PRIVATE);
		if (prefs.contains(PREFS_USER_EMAIL_KEY)) {
			return prefs.getString(PREFS_USER_EMAIL_KEY, null);
		}
		return null;
	}
}

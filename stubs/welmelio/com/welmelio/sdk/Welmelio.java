package com.welmelio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calnozo.goldfinger.KeepApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Welmelio push SDK's main class (the SDK itself is not available here), with
 * only the members the app calls. The logged-in user's credentials and the push switch are kept
 * in the SDK's own preferences file, so they last across runs; user attributes and events are
 * written to the log through WelmelioLogger, as nothing here sends them anywhere.
 */
public class Welmelio {
    private static final String PREFS_NAME = "WELMELIO_PREFS";
    private static final String PREFS_CREDENTIALS_KEY = "credentials";
    private static final String PREFS_PUSH_ENABLED_KEY = "push_enabled";

    private static Welmelio sInstance;

    private final WelmelioLogger mLogger = new WelmelioLogger("[Welmelio] ");

    private Welmelio() {
    }

    public static synchronized Welmelio getInstance() {
        if (sInstance == null) {
            sInstance = new Welmelio();
        }
        return sInstance;
    }

    /**
     * Never null: a user who is not logged in has empty credentials.
     */
    public IWelmelioUserCredentials getUserCredentials() {
        UserCredentials creds = new UserCredentials();
        String saved = getPrefs().getString(PREFS_CREDENTIALS_KEY, null);
        if (saved != null) {
            try {
                JSONObject json = new JSONObject(saved);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray values = json.getJSONArray(key);
                    for (int i = 0; i < values.length(); i++) {
                        creds.add(key, values.getString(i));
                    }
                }
            } catch (JSONException e) {
                mLogger.log(Log.ERROR, "%s", "Stored credentials unreadable: " + e.getMessage());
            }
        }
        return creds;
    }

    public IWelmelioUserCredentials createUserCredentials() {
        return new UserCredentials();
    }

    /**
     * Adds the given values to those of the logged-in user.
     */
    public void login(IWelmelioUserCredentials credentials) throws EmptyCredentialsException {
        if (credentials == null || credentials.getCredentialsAsMap().isEmpty()) {
            throw new EmptyCredentialsException("No credentials to log in with");
        }
        Map<String, Set<String>> merged = getUserCredentials().getCredentialsAsMap();
        for (Map.Entry<String, Set<String>> entry : credentials.getCredentialsAsMap().entrySet()) {
            if (!merged.containsKey(entry.getKey())) {
                merged.put(entry.getKey(), new LinkedHashSet<String>());
            }
            merged.get(entry.getKey()).addAll(entry.getValue());
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Set<String>> entry : merged.entrySet()) {
                json.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
        } catch (JSONException e) {
            mLogger.log(Log.ERROR, "%s", "Credentials not stored: " + e.getMessage());
            return;
        }
        getPrefs().edit().putString(PREFS_CREDENTIALS_KEY, json.toString()).commit();
        mLogger.log(Log.INFO, "%s %s", WelmelioInternalEventKeys.LOGIN, merged);
    }

    public void logout() {
        getPrefs().edit().remove(PREFS_CREDENTIALS_KEY).commit();
        mLogger.log(Log.INFO, "%s", WelmelioInternalEventKeys.LOGOUT);
    }

    /**
     * Push stays on until the user turns it off.
     */
    public boolean getIsPushEnabled() {
        return getPrefs().getBoolean(PREFS_PUSH_ENABLED_KEY, true);
    }

    public void enablePush() {
        getPrefs().edit().putBoolean(PREFS_PUSH_ENABLED_KEY, true).commit();
        mLogger.log(Log.INFO, "%s", WelmelioInternalEventKeys.PUSH_ENABLED);
    }

    public void disablePush() {
        getPrefs().edit().putBoolean(PREFS_PUSH_ENABLED_KEY, false).commit();
        mLogger.log(Log.INFO, "%s", WelmelioInternalEventKeys.PUSH_DISABLED);
    }

    public void setUserAttributes(Map<String, String> attributes) {
        mLogger.log(Log.INFO, "%s %s", WelmelioInternalEventKeys.USER_ATTRIBUTES, attributes);
    }

    public void trackEvent(String eventName) {
        mLogger.log(Log.INFO, "event %s", eventName);
    }

    private SharedPreferences getPrefs() {
        return KeepApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static class UserCredentials implements IWelmelioUserCredentials {
        private final Map<String, Set<String>> mValues = new HashMap<>();

        @Override
        public void add(String key, String value) {
            // A missing value (e.g. a profile without an email) adds nothing.
            if (key == null || value == null) {
                return;
            }
            if (!mValues.containsKey(key)) {
                mValues.put(key, new LinkedHashSet<String>());
            }
            mValues.get(key).add(value);
        }

        @Override
        public Map<String, Set<String>> getCredentialsAsMap() {
            return mValues;
        }
    }
}

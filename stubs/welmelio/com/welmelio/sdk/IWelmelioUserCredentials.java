package com.welmelio.sdk;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Welmelio push SDK's interface of this name (the SDK itself is not available
 * here). A user's credentials: each key may hold several values.
 */
public interface IWelmelioUserCredentials {

    void add(String key, String value);

    Map<String, Set<String>> getCredentialsAsMap();
}

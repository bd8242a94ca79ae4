package com.welmelio.sdk;

/**
 * Stand-in for the Welmelio push SDK's class of this name (the SDK itself is not available here).
 * Thrown by Welmelio.login when the credentials hold no value.
 */
public class EmptyCredentialsException extends Exception {

    public EmptyCredentialsException(String message) {
        super(message);
    }
}

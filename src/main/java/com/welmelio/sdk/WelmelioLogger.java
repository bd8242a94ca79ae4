package com.welmelio.sdk;

import android.util.Log;

/**
 * The Welmelio logger.
 */
class WelmelioLogger {

    // Log Tag
    private final String mTag;

    // Log prefix
    private final String mLogPrefix;

    /**
     * Standard constructor
     * <p>
     * @param   prefix      The prefix to prepend to the message
     *
     */
    WelmelioLogger(String prefix) {
        // Every instance logs under this one tag, so a single Log.isLoggable setting for "Welmelio"
        // controls all SDK output.
        mTag = "Welmelio";
        this.mLogPrefix = prefix;
    }

    /**
     * Writes the formatted message, with the prefix prepended, to the
     * system log if the given level is loggable for the Welmelio tag.
     * <p>
     * @param   logLevel    the level of the message
     * @param   message     the format string of the message
     * @param   args        the arguments for the format string
     */
    protected void log(int logLevel, String message,Object... args) {
        // Formatting runs only when the level is enabled, so disabled messages cost no
        // String.format call. A message holding a stray '%' can throw when formatting does run.
        if (Log.isLoggable(mTag, logLevel)) {
            message = String.format(message, args);
            Log.println(logLevel, mTag, mLogPrefix + message);
        }
    }
}

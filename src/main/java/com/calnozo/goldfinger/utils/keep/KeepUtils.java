/*
 * Builds chooser intents that ask the user to pick a mail app for sending an email.
 */
package com.calnozo.goldfinger.utils.keep;

import android.content.Intent;
import android.net.Uri;

/**
 * Some utility functions.
 */
public class KeepUtils {

    /**
     * Uri.fromParts encodes the address into a mailto URI; the subject and body go in as standard
     * extras.
     */
    public static Intent getSendMailIntent (String emailTo, String subject, String message) {
        Uri uri = Uri.fromParts("mailto", emailTo, null);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        return Intent.createChooser(intent, "Send email...");
    }

    /**
     * Uses the given URI unchanged, so any recipient or fields must already be in it.
     */
    public static Intent getSendMailIntent (Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        return Intent.createChooser(intent, "Send email...");
    }
}

package com.calnozo.goldfinger.utils.keep;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.calnozo.goldfinger.KeepApplication;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.LabValues;
import com.calnozo.goldfinger.api.responses.LabsResponse;
import com.calnozo.goldfinger.utils.logging.KLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The labs values last fetched from the server: the blog title and the queued skywriter message.
 * A message counts as shown once it is cleared; cleared messages are remembered in KEEP_PREFS, so
 * a message the server keeps sending is shown once only.
 */
public class KeepLabs {
    private static final String TAG = KeepLabs.class.getCanonicalName();
    private static final String SHOWN_MESSAGES_PREFS_KEY = "labs.shownMessages";
    private static final String DEFAULT_BLOG_TITLE = "Blog";

    /**
     * Static, so these last only as long as the process. Only the shown set in prefs outlives it.
     */
    private static LabValues sLabValues;
    private static LabValues.KeepMessage sQueuedMessage;

    /**
     * Fetches the labs values; on success they replace the current ones and the first message not
     * shown yet becomes the queued one. finalListener (which may be null) hears either outcome.
     */
    public static void fetchLabValues(@Nullable final Callback<LabsResponse> finalListener) {
        OutlandApi.getInstance().fetchLabs(new Callback<LabsResponse>() {
            @Override
            public void success(LabsResponse labsResponse, Response response) {
                // A response without data leaves the previous values and queued message in place,
                // and the listener still hears success.
                if (labsResponse != null && labsResponse.hasData()) {
                    setLabValues(labsResponse.labValues);
                }
                if (finalListener != null) {
                    finalListener.success(labsResponse, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                KLog.v(TAG, "Failed to fetch labs: " + error);
                if (finalListener != null) {
                    finalListener.failure(error);
                }
            }
        });
    }

    private static void setLabValues(LabValues labValues) {
        sLabValues = labValues;
        // Cleared first, so a fetch whose messages have all been shown leaves nothing queued.
        sQueuedMessage = null;
        List<LabValues.KeepMessage> messages = labValues.getMessages();
        if (messages != null) {
            // Only the first unseen message, in the server's order, is queued. The others wait for
            // a later fetch after this one is cleared.
            Set<String> shown = getPrefs().getStringSet(SHOWN_MESSAGES_PREFS_KEY, new HashSet<String>());
            for (LabValues.KeepMessage message : messages) {
                if (message != null && !shown.contains(keyOf(message))) {
                    sQueuedMessage = message;
                    break;
                }
            }
        }
    }

    public static boolean hasQueuedMessage() {
        return sQueuedMessage != null;
    }

    /**
     * The queued message, or null; with clear the message is also taken off the queue.
     */
    public static LabValues.KeepMessage fetchQueuedMessage(boolean clear) {
        LabValues.KeepMessage message = sQueuedMessage;
        if (clear) {
            clearQueuedMessage();
        }
        return message;
    }

    /**
     * Does nothing when none is queued. Otherwise the message is recorded as shown before it is
     * dropped.
     */
    public static void clearQueuedMessage() {
        if (sQueuedMessage == null) {
            return;
        }
        // getStringSet's set must not be changed in place, so a copy is saved.
        Set<String> shown = new HashSet<>(getPrefs().getStringSet(SHOWN_MESSAGES_PREFS_KEY, new HashSet<String>()));
        shown.add(keyOf(sQueuedMessage));
        // commit writes before returning, on the calling thread.
        getPrefs().edit().putStringSet(SHOWN_MESSAGES_PREFS_KEY, shown).commit();
        sQueuedMessage = null;
    }

    public static String getBlogTitle() {
        // "Blog" until a fetch has succeeded with data.
        return sLabValues != null ? sLabValues.getBlogTitle() : DEFAULT_BLOG_TITLE;
    }

    /**
     * Messages with the same four fields share a key, so a resent message stays shown and a change
     * in any field makes it new. A null field appears as "null".
     */
    private static String keyOf(LabValues.KeepMessage message) {
        return message.type + "|" + message.name + "|" + message.imageUrl + "|" + message.linkUrl;
    }

    private static SharedPreferences getPrefs() {
        return KeepApplication.getContext().getSharedPreferences("KEEP_PREFS", Context.MODE_PRIVATE);
    }
}

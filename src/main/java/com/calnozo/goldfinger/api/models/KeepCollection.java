/*
 * Holds one keep collection that Gson fills from snake_case JSON keys. It decides ownership by
 * comparing the collection's author id with the user that AuthHandler reports as logged in.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.auth.AuthHandler;

import java.util.List;

public class KeepCollection {

    @SerializedName("collection_id")
    public String collectionId;

    @SerializedName("author_id")
    public String authorId;

    public String title;
    public String description;

    @SerializedName("is_system")
    public boolean isSystem;

    @SerializedName("date_created")
    public String dateCreated;

    @SerializedName("date_modified")
    public String dateModified;

    @SerializedName("last_kept")
    public String dateLastKept;

    @SerializedName("cached_total_keeps")
    public int cachedTotalKeeps;

    @SerializedName("cached_sentiment_score")
    public int cachedSentimentScore;

    public List<Keep> keeps;

    /**
     * Returns false, and does not throw, when no user is logged in or either id is null. It
     * returns true only when the two id strings are exactly equal.
     */
    public boolean isMyCollection() {
        Profile loggedInUser = AuthHandler.getInstance().getLoggedInUser();
        if (loggedInUser != null && loggedInUser.userId != null && authorId != null) {

            if (loggedInUser.userId.equals(authorId))
                return true;
        }

        return false;
    }
}

/*
 * Holds a nested results object that carries a count and a list of profiles.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.api.models.Profile;

import java.util.List;

public class MultiProfileResponse extends OutlandResponse {
    public Results results;

    public static class Results {
        @SerializedName("count")
        public int count;
        @SerializedName("users")
        public List<Profile> users;
    }

    /**
     * Only the users list decides the result, so a nonzero count with an empty list still gives
     * false.
     */
    public boolean hasData() {
        return this.results != null && this.results.users != null && this.results.users.size() > 0;
    }
}

/*
 * Holds the user profiles that were found; hasData is false when the list is missing or empty.
 */
package com.calnozo.goldfinger.api.responses;

import com.calnozo.goldfinger.api.models.Profile;

import java.util.List;

public class UserSearchResponse extends OutlandResponse {
    public List<Profile> results;

    public boolean hasData() {
        return (this.results == null || this.results.isEmpty()) ? false : true;
    }
}

/*
 * Maps the JSON results key to a list of suggested searches.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.api.models.SuggestedSearch;

import java.util.List;

public class SuggestedSearchResponse extends OutlandResponse {
    @SerializedName("results")
    public List<SuggestedSearch> suggestedSearches;

    public boolean hasData() {
        // Returns false for a missing or empty list, and true once at least one suggestion is
        // present.
        return (this.suggestedSearches == null || this.suggestedSearches.isEmpty()) ? false : true;
    }
}

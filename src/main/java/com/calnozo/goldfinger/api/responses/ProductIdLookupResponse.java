/*
 * Looks up a keep id nested under results.keep_id; getKeepId and hasData both tolerate a missing
 * wrapper.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;

public class ProductIdLookupResponse extends OutlandResponse {
    @SerializedName("results")
    public ProductLookeupResults results;

    static class ProductLookeupResults {
        @SerializedName("keep_id")
        String keepId;
    }

    public String getKeepId() {
        if (this.results != null) {
            return this.results.keepId;
        }
        return null;
    }

    public boolean hasData() {
        // Needs both the wrapper and the id, so an empty object under results gives false.
        return (this.results == null || this.results.keepId == null) ? false : true;
    }
}

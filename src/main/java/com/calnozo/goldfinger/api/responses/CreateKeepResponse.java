/*
 * Holds the created keep parsed from the JSON results key; hasData reports whether one arrived.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.api.models.CreatedKeep;

public class CreateKeepResponse extends OutlandResponse {
    @SerializedName("results")
    public CreatedKeep results;

    public boolean hasData() {
        return this.results != null;
    }
}

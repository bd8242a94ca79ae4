/*
 * Maps the JSON results key to a single read item; hasData is true when one arrived.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.api.models.ReadItem;

public class ReadItemResponse extends OutlandResponse {
    @SerializedName("results")
    public ReadItem readItem;

    public boolean hasData() {
        return this.readItem != null;
    }
}

/*
 * Maps the JSON results key to a list of read items; hasData is false when that list is null or
 * empty.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.api.models.ReadItem;

import java.util.List;

public class MultiReadItemResponse extends OutlandResponse {
    @SerializedName("results")
    public List<ReadItem> readItems;

    public boolean hasData() {
        return this.readItems != null && this.readItems.size() > 0;
    }
}

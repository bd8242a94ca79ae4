/*
 * Maps the JSON results key to lab values; hasData is true whenever those values were present.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.api.models.LabValues;

public class LabsResponse extends OutlandResponse {
    @SerializedName("results")
    public LabValues labValues;

    public boolean hasData() {
        return this.labValues != null;
    }
}

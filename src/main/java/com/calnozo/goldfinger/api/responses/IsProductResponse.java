/*
 * Holds the product check parsed from the JSON results key; hasData reports whether it arrived.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.api.models.IsProduct;

public class IsProductResponse extends OutlandResponse {
    @SerializedName("results")
    public IsProduct results;

    public boolean hasData() {
        return this.results != null;
    }
}

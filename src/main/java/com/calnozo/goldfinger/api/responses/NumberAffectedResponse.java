/*
 * The results count is a primitive int, so hasData reports only that no errors were returned.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;

public class NumberAffectedResponse extends OutlandResponse {
    @SerializedName("results")
    int results;

    public boolean hasData() {
        return !hasErrors();
    }
}

/*
 * The like total is a primitive int and can never be null, so hasData instead means that no errors
 * were reported.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;

public class LikeResponse extends OutlandResponse {
    @SerializedName("results")
    int totalLikes;

    public boolean hasData() {
        return !hasErrors();
    }
}

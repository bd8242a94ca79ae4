/*
 * Maps the JSON results key to one profile; hasData reports whether it was present.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.api.models.Profile;

public class ProfileResponse extends OutlandResponse {
    @SerializedName("results")
    public Profile profile;

    public boolean hasData() {
        return this.profile != null;
    }
}

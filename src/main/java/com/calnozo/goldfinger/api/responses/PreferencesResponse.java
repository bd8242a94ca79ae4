/*
 * Maps the JSON results key to preferences; hasData is true whenever that object was present.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.api.models.Preferences;

public class PreferencesResponse extends OutlandResponse {
    @SerializedName("results")
    Preferences preferences;

    public boolean hasData() {
        return this.preferences != null;
    }
}

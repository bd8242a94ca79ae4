/*
 * Maps the JSON results key to a login record; hasData reports whether one was present.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.api.models.Login;

public class LoginResponse extends OutlandResponse {
    @SerializedName("results")
    public Login login;

    public boolean hasData() {
        return this.login != null;
    }
}

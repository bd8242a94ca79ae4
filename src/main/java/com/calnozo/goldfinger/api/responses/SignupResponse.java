/*
 * Maps the JSON results key to signup results; hasData reports whether that object was present.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.api.models.Signup;

public class SignupResponse extends OutlandResponse {
    @SerializedName("results")
    public Signup signupResults;

    public boolean hasData() {
        return this.signupResults != null;
    }
}

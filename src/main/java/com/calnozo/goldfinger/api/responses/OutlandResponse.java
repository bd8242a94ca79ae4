/*
 * Defines the envelope fields shared by the response classes; each subclass defines hasData
 * against its own payload.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public abstract class OutlandResponse {
    public ArrayList<ArrayList<Object>> errors;
    public boolean ok;
    @SerializedName("request_time")
    public float requestTime;
    public int status;

    public abstract boolean hasData();

    /**
     * A null error list and an empty one both count as no errors, while any entry counts as an
     * error.
     */
    protected boolean hasErrors() {
        if (this.errors == null) {
            return false;
        }
        if (this.errors.size() > 0) {
            return true;
        }
        return false;
    }
}

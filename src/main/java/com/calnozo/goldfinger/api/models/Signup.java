/*
 * Gson result of an account signup: the new user id, the username and whether an account was
 * created.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;

public class Signup {
    @SerializedName("user_id")
    public String userId;

    @SerializedName("username")
    public String userName;

    @SerializedName("created")
    public boolean created;
}

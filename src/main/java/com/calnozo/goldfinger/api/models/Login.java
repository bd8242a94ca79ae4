/*
 * Gson model of a token response: access and refresh tokens, token type, expiry kept as a string,
 * and a nested Login of the same shape.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;

public class Login {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("token_type")
    public String tokenType;

    @SerializedName("expires_in")
    public String expiresIn;

    public String state;
    public String uri;
    public String extended;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("return_type")
    public String returnType;

    public String scope;

    public Login login;
}

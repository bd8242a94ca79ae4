/*
 * Gson-mapped JSON result holding one flag from the "is_ready" key.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * AvatarCheck.
 */
public class AvatarCheck {
  @SerializedName("is_ready")
  public boolean isReady;
}

/*
 * Gson-mapped result carrying only the id read from the "keep_id" key.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * CreatedKeep.
 */
public class CreatedKeep {
  @SerializedName("keep_id")
  public String keepId;
}

/*
 * Serializable image description with id, URL and size; height and width stay 0 and importance 1
 * when JSON omits them.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * ImageBundle.
 */
public class ImageBundle implements Serializable {
  @SerializedName("image_bundle_id")
  public String imageBundleId;
  public String url;
  public double height = 0;
  public double width = 0;
  public double importance = 1;
}

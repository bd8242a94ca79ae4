/*
 * Gson target for an is_product response: product and availability flags with their reasons, cache
 * and metadata flags, store, URL, description, price and purchase permission.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * A simple class for capturing the contents of an is_product response.
 */
public class IsProduct {
  @SerializedName("is_product")
  public boolean isProduct;

  @SerializedName("status")
  public String status;

  @SerializedName("product_reason")
  public String productReason;

  @SerializedName("from_cache")
  public boolean isFromCache;

  @SerializedName("availability_reason")
  public String availabilityReason;

  @SerializedName("client_name")
  public String clientName;

  @SerializedName("is_available")
  public boolean isAvailable;

  @SerializedName("metadata_considered")
  public boolean metadataConsidered;

  @SerializedName("url")
  public String url;

  @SerializedName("store")
  public String store;

  @SerializedName("description")
  public String description;

  @SerializedName("price")
  public int priceCents;

  @SerializedName("allow_purchase")
  public boolean allowPurchase;

  /**
   * Each dimension key maps to a list of string values.
   */
  @SerializedName("dimensions")
  public Map<String, List<String>> dimensions;

  /**
   * Typed as Object, so Gson builds generic maps, lists and numbers from whatever JSON arrives.
   */
  @SerializedName("configurations")
  public Object configurations;
}

/*
 * String map of cart choices whose setters write the lowercase "color" and "size" keys.
 */
package com.calnozo.goldfinger.api.models;

/**
 * CartOptions.
 */
public class CartOptions extends GsonSerializingHashMap<String, String> {

  public void setColor(String color) {
    this.put("color", color);
  }

  public void setSize(String size) {
    this.put("size", size);
  }

}

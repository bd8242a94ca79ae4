/*
 * HashMap whose toString renders its entries as a JSON object through a new Gson each call.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * GsonSerializingHashMap.
 */
public class GsonSerializingHashMap<T, S> extends HashMap<T, S> {

  @Override
  public String toString() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }
}

/*
 * Name and description pair held in the filtered keep models' filter lists.
 */
package com.calnozo.goldfinger.api.models;

/**
 * Filter.
 */
public class Filter {
  public String name;
  public String description;
}

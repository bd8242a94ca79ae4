/*
 * Pairs a list of Keep items with Filter lists grouped under string keys.
 */
package com.calnozo.goldfinger.api.models;

import java.util.List;
import java.util.Map;

/**
 * FilteredKeepList.
 */
@SuppressWarnings("unused")
public class FilteredKeepList {

  public List<Keep> data;

  public Map<String, List<Filter>> filters;

}

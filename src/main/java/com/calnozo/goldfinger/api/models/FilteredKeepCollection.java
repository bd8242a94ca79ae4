/*
 * Pairs one KeepCollection with Filter lists grouped under string keys.
 */
package com.calnozo.goldfinger.api.models;

import java.util.List;
import java.util.Map;

/**
 * FilteredKeepCollection.
 */
public class FilteredKeepCollection {
  public KeepCollection data;
  public Map<String, List<Filter>> filters;
}

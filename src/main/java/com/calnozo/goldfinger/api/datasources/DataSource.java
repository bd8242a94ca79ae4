package com.calnozo.goldfinger.api.datasources;

import android.widget.Adapter;

import java.io.Serializable;

/**
 * DataSources provide information to our adapters. They represent the source of information
 * to our adapter and call the appropriate API call to retrieve information depending on the
 * adapter (i.e., comments, users) and the fetch size.
 */
public abstract class DataSource implements Serializable {
  /**
   * Page size used for every request; a subclass may change grabSize, which starts at this value.
   */
  private int DEFAULT_GRAB_SIZE = 50;

  protected int grabSize = DEFAULT_GRAB_SIZE;
  /**
   * Offset of the next page to request, advanced by grabSize each time a page arrives.
   */
  protected int mCurrentOffset = 0;
  boolean mRequestActive = false;
  boolean stopLoading = false;

  public abstract void getMoreItems(Adapter adapter);
}

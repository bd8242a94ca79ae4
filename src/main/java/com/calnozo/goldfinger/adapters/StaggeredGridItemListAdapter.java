/*
 * Base adapter for staggered grids. It holds a generic item list, a computed cell width, a click
 * listener, paging and filter flags, and the set of views now showing hover overlays. Subclasses
 * supply getView and read widthPx and hoveredViews. addItems, setItems and reset change the list
 * and call notifyDataSetChanged, while clearHoverOverlays and setHoverEnabled(false) hide every
 * tracked overlay and empty the set.
 */
package com.calnozo.goldfinger.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public abstract class StaggeredGridItemListAdapter<T> extends BaseAdapter implements Serializable {

  List<T> mObjects;
  /**
   * transient, so it is not serialized with the adapter, and a deserialized instance has a null
   * context.
   */
  protected transient Context mContext;
  protected int widthPx;


  protected AdapterView.OnItemClickListener onItemClickListener;
  protected Class mAdapterClass;
  /**
   * Only reset() and setStopLoading change this flag.
   */
  private boolean stopLoading = false;
  public boolean filterable = false;

  protected boolean hoverEnabled = true;

  /**
   * Overlay containers currently shown. Because it is a HashSet, each view is held once.
   */
  protected Collection<View> hoveredViews = new HashSet<>();

  /**
   * Create a new instance of StaggeredGridItemListAdapter
   *
   * @param context - activity context
   */
  public StaggeredGridItemListAdapter(Context context) {
    mContext = context;
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // calculate the appropriate width
    widthPx = (int) ((metrics.densityDpi / 160f) * 150);
  }

  /**
   * Add a collection of items to the adapter
   * @param objects items to be added to the adapter
   */
  public synchronized void addItems(List<T> objects) {
    // The first list is kept by reference and later batches are appended into it, so that list
    // must be mutable.
    if (mObjects == null) {
      mObjects = objects;
      notifyDataSetChanged();
      return;
    } else {
      mObjects.addAll(objects);
    }

    notifyDataSetChanged();
  }

  public int getCount() {
    if (mObjects == null) {
      return 0;
    }
    return mObjects.size();
  }

  public Object getItem(int position) {
    // -1, a null list or an empty list return null. Any other position must be below getCount().
    if (position == -1) {
      return null;
    }
    if (mObjects == null || mObjects.isEmpty()) {
      return null;
    }
    return mObjects.get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  public List<T> getItems() {
    return mObjects;
  }

  public void setItems(List<T> objects) {
    mObjects = objects;
    notifyDataSetChanged();
  }

  public abstract View getView(int position, View convertView, ViewGroup parent);

  public AdapterView.OnItemClickListener getOnItemClickListener() {
    return onItemClickListener;
  }

  public void setOnItemClickListener(
          AdapterView.OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }

  public boolean stopLoading() {
    return stopLoading;
  }

  public void setStopLoading(boolean stopLoading) {
    this.stopLoading = stopLoading;
  }
  
  public Class getAdapterClass() {
    return mAdapterClass;
  }

  public void setmAdapterClass(Class adapterClass) {
    this.mAdapterClass = adapterClass;
  }

  public void setFilterable(boolean filterable) {
    this.filterable = filterable;
  }

  public boolean isFilterable() {
    return filterable;
  }

  public void reset() {
    // Needs a list to be set. It empties that list in place, which also empties the list the
    // caller passed in.
    mObjects.clear();
    stopLoading = false;
    notifyDataSetChanged();
  }

  public void clearHoverOverlays() {
    for (View v: hoveredViews) {
      v.setVisibility(View.GONE);
    }
    hoveredViews.clear();
  }

  public boolean isHoverEnabled() {
    return hoverEnabled;
  }

  public void setHoverEnabled(boolean hoverEnabled) {
    this.hoverEnabled = hoverEnabled;
    // Disabling hides all tracked overlays at once, while enabling changes only the flag.
    if (!hoverEnabled) {
      for(View v: hoveredViews) {
        if (v != null) {
          v.setVisibility(View.GONE);
        }
      }
      hoveredViews.clear();
    }
  }
}

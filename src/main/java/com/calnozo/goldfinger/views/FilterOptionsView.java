/*
 * Shows filter rows built from a FilterListAdapter beneath a clickable ProximaNovaTextView header
 * that toggles between collapsed and expanded. Every adapter change and every expand or collapse
 * runs onFiltersUpdated, which removes all children, re-adds the header and asks the adapter for
 * fresh row views, hiding them unless expanded. Rows whose item is a CategorizedFilter are also
 * recorded by category in views, which setFilterExpanded walks to show or hide them. Collapsing
 * through the header notifies the outer FiltersUpdatedListener.
 */
package com.calnozo.goldfinger.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.FilterListAdapter;
import com.calnozo.goldfinger.interfaces.FiltersUpdatedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterOptionsView extends LinearLayout implements FiltersUpdatedListener {
  private static final String TAG = "FilterOptionsView";
  /**
   * Row views grouped by filter category; entries are appended on each rebuild and read by
   * setFilterExpanded.
   */
  Map<String, List<View>> views;
  TextView header;
  FilterListAdapter mFilterListAdapter;
  /**
   * True while rows are shown; rebuilt rows take their visibility from it.
   */
  private boolean filterExpanded = false;
  /**
   * Outer listener, notified only when a header click collapses the list.
   */
  FiltersUpdatedListener filtersUpdatedListener;

  public FilterOptionsView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FilterOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    header = new ProximaNovaTextView(context);
    header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    header.setTextColor(getContext().getResources().getColor(R.color.keep_green));
    header.setGravity(Gravity.CENTER_HORIZONTAL);
    header.setPadding(50, 50, 50, 50);
    // Resolves the theme's selectableItemBackground to a drawable id so the header gets the
    // standard touch feedback; getResourceId yields 0 if the attribute is absent.
    int attrsArray[] = new int[]{
        android.R.attr.selectableItemBackground,
    };
    TypedArray typedArray = context.obtainStyledAttributes(attrsArray);
    int backgroundResourceId = typedArray.getResourceId(0, 0);
    typedArray.recycle();
    header.setBackgroundDrawable(context.getResources().getDrawable(backgroundResourceId));
    // Stays hidden until the adapter supplies at least one filter.
    header.setVisibility(View.GONE);
    header.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View view) {
        setFilterExpanded(!filterExpanded);
        // When expanded the header reads Apply Filters, so only that click, which collapses,
        // reports to the outer listener; expanding reports nothing.
        if (!filterExpanded     && filtersUpdatedListener != null) {
          filtersUpdatedListener.onFiltersUpdated();
        }
      }
    });
    TypedArray array =
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.FilterOptionsView, 0, 0);

    // The finally block recycles the TypedArray even if reading headerText throws.
    try {
      setHeaderText(array.getString(R.styleable.FilterOptionsView_headerText));
    } finally {
      array.recycle();
    }
    views = new HashMap<>();
    // The header is the first child, and onFiltersUpdated re-adds it first after removeAllViews.
    addView(header);
  }

  public void setHeaderText(String text) {
    if (header != null) {
      header.setText(text);
    }
    invalidate();
    requestLayout();
  }

  public void showFilterHeader(boolean show) {
    if (header != null) {
      header.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Registers this view with the adapter so later adapter changes rebuild the rows, then builds
   * them once right away; a null adapter leaves only the hidden header.
   */
  public void setFilterListAdapter(FilterListAdapter filterListAdapter) {
    this.mFilterListAdapter = filterListAdapter;
    if (this.mFilterListAdapter != null) {
      mFilterListAdapter.addFiltersUpdatedListener(this);
    }
    onFiltersUpdated();
  }

  public void setFilterExpanded(boolean expand) {
    filterExpanded = expand;
    String selectedFilterString =
        mFilterListAdapter != null ? mFilterListAdapter.getSelectedFilterString() : "";
    // The collapsed label falls back to Filter Keeps when the adapter is missing or its selection
    // string is null or empty; e.g. no selection shows Filter Keeps, while expanded always shows
    // Apply Filters.
    selectedFilterString = selectedFilterString != null && selectedFilterString.length() > 0
        ? selectedFilterString
        : "Filter Keeps";
    CharSequence text =
        expand ? "Apply Filters" : selectedFilterString;
    header.setText(text);
    // Toggles categorized rows in place; the onFiltersUpdated call that follows then rebuilds all
    // rows with visibility taken from filterExpanded.
    for (String category : views.keySet()) {
      for (View filterView : views.get(category)) {
        filterView.setVisibility(expand ? View.VISIBLE : View.GONE);
      }
    }
    onFiltersUpdated();
  }

  public boolean isFilterExpanded() {
    return filterExpanded;
  }

  @Override public void onFiltersUpdated() {
    removeAllViews();
    addView(header);
    if (mFilterListAdapter != null && mFilterListAdapter.getCount() > 0) {
      header.setVisibility(View.VISIBLE);
      for (int i = 0; i < mFilterListAdapter.getCount(); i++) {
        // convertView is null, so the adapter builds a new view on every rebuild.
        View view = mFilterListAdapter.getView(i, null, this);
        view.setVisibility(filterExpanded ? View.VISIBLE : View.GONE);
        if (view != null) addView(view);
        Object source = mFilterListAdapter.getItem(i);
        // Only CategorizedFilter items with a non-null category are recorded for later toggling;
        // other items are still added as rows.
        if (source != null && source instanceof FilterListAdapter.CategorizedFilter) {
          String category = ((FilterListAdapter.CategorizedFilter) source).category;
          if (category != null) {
            List<View> viewList = views.get(category);
            if (viewList == null) {
              viewList = new ArrayList<>();
              views.put(category, viewList);
            }
            viewList.add(view);
          }
        }
      }
    } else {
      // With a null or empty adapter only the hidden header remains.
      header.setVisibility(View.GONE);
    }
    invalidate();
    requestLayout();
  }

  public void setFiltersUpdatedListener(FiltersUpdatedListener
      filtersUpdatedListener) {
    this.filtersUpdatedListener = filtersUpdatedListener;
  }
}

/*
 * Lists available filters grouped by category, with a checkbox on each row and at most one
 * selected filter per category. setAvailableFilters flattens the category map into
 * mCategorizedFilterList in key iteration order, records each filter's description by name, drops
 * cached rows, and notifies the FiltersUpdatedListeners and the adapter's observers. getView
 * builds one row per position and caches it, showing the category heading only on the category's
 * first filter. Checkbox clicks update mSelectedFilters, which maps a category to a one-name list.
 * getSelectedFilterString joins the descriptions of the selected filters.
 */
package com.calnozo.goldfinger.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.goldfinger.KeepApplication;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.models.Filter;
import com.calnozo.goldfinger.api.models.GsonSerializingHashMap;
import com.calnozo.goldfinger.interfaces.FiltersUpdatedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterListAdapter extends BaseAdapter {

    /**
     * Flattened rows in the order of the map's key set; getItem indexes into it.
     */
    private List<CategorizedFilter> mCategorizedFilterList;
    protected Map<String, List<Filter>> mFilterMap;
    /**
     * Maps filter name to description. It is never cleared, so names from earlier filter sets keep
     * their entries.
     */
    private Map<String, String> filtersById = new HashMap<String, String>();
    transient List<FiltersUpdatedListener> mFiltersUpdatedListeners;
    /**
     * Maps each category to its selected filter names; the click handler always stores a
     * single-element list, so each category has at most one selection.
     */
    protected GsonSerializingHashMap<String, List<String>> mSelectedFilters = new GsonSerializingHashMap<String, List<String>>();
    protected transient List<View> views = new ArrayList<View>();
    /**
     * Maps each category to the checkbox currently drawn as checked, so choosing another filter in
     * that category can uncheck it.
     */
    protected transient Map<String, View> selectedViews = new HashMap<String, View>();

    public FilterListAdapter() {
        mFiltersUpdatedListeners = new ArrayList<FiltersUpdatedListener>();
    }

    /**
     * Counts the same filters that setAvailableFilters flattens, so the count matches
     * mCategorizedFilterList as long as no category list is null.
     */
    @Override
    public int getCount() {
        // Because we have multiple filters per category
        if (mFilterMap == null) {
            return 0;
        }
        int total = 0;
        for (List<Filter> filters : mFilterMap.values()) {
            total += filters.size();
        }
        return total;
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range positions, or no filters set yet, give null, and getView then returns null.
        if (mCategorizedFilterList != null && mCategorizedFilterList.size() > i) {
            return mCategorizedFilterList.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        // Built rows are cached by position and returned as-is, so convertView recycling is
        // bypassed once a row exists; a recycled row cached for another position is not rebound.
        if (views != null && views.size() > i && views.get(i) != null) {
            return views.get(i);
        }
        // A fresh row is inflated when the offered view is already cached for another position, so
        // one view is never shared by two positions.
        if (convertView == null || views.contains(convertView)) {
            convertView = LayoutInflater.from(KeepApplication.getContext()).inflate(R.layout.keep_filter_row, viewGroup, false);
        }

        if (getItem(i) instanceof CategorizedFilter) {
            final CategorizedFilter filter = (CategorizedFilter) getItem(i);
            TextView categoryName = (TextView) convertView.findViewById(R.id.filter_category_name);

            if (isFirstInCategory(i)) {
                String category = filter.category;
                // For example, "shoe_size" becomes "Shoe_size" and then "Shoe size"; an empty
                // category is left as it is.
                String capitalizedCategory = category.length() > 0
                        ? (String.valueOf(category.charAt(0)).toUpperCase() + category.subSequence(1, category.length())) : category;
                String categoryWithSpaces = capitalizedCategory.replace('_', ' ');
                categoryName.setText(categoryWithSpaces);
                categoryName.setVisibility(View.VISIBLE);
            } else {
                categoryName.setVisibility(View.GONE);
            }
            TextView filterDescription = (TextView) convertView.findViewById(R.id.filter_description);
            filterDescription.setText(filter.description);
            final ImageView checkbox = (ImageView)convertView.findViewById(R.id.checkbox);
            updateCheckbox(filter, checkbox);

            // handle checkbox clicks
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    View prevView = selectedViews.get(filter.category);
                    if (prevView != null) {
                        ImageView prevCheck = (ImageView)prevView.findViewById(R.id.checkbox);
                        // A null filter always counts as not selected, so this only draws the
                        // empty box.
                        updateCheckbox(null, prevCheck);
                    }
                    if (isFilterSelected(filter)) {
                        mSelectedFilters.remove(filter.category);
                    } else {
                        ArrayList<String> value = new ArrayList<String>();
                        value.add(filter.name);
                        mSelectedFilters.put(filter.category, value);
                        selectedViews.put(filter.category, clickedView);
                    }
                    updateCheckbox(filter, checkbox);

                }
            });
            // The row is cached at its position so later getView calls return it without binding
            // again.
            views.add(i, convertView);
        } else {
            return null;
        }
        return convertView;
    }

    /**
     * A row is first in its category when its name equals the name of the first filter in that
     * category's list in the map.
     */
    private boolean isFirstInCategory(int i) {
        Object item = getItem(i);
        if (item != null && item instanceof CategorizedFilter) {
            CategorizedFilter currentFilter = (CategorizedFilter) item;
            String category = currentFilter.category;
            List<Filter> filtersInCategory = mFilterMap.get(category);
            if (filtersInCategory != null && filtersInCategory.size() > 0) {
                Filter firstFilter = filtersInCategory.get(0);
                if (firstFilter != null && firstFilter.name.equals(currentFilter.name)) {
                    return true;
                }
            }

        }
        return false;
    }

    private boolean isFilterSelected(CategorizedFilter filter) {
        if (filter != null && mSelectedFilters != null) {
            List<String> selections = mSelectedFilters.get(filter.category);
            if (selections != null && selections.contains(filter.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A checked box is registered again as the category's selected view, so rebuilt rows stay
     * tracked for later unchecking.
     */
    private void updateCheckbox(CategorizedFilter filter, ImageView checkbox) {
        if (isFilterSelected(filter)) {
            checkbox.setImageResource(R.drawable.follow_button_checked);
            selectedViews.put(filter.category, checkbox);
        } else {
            checkbox.setImageResource(R.drawable.follow_button_empty);
        }
    }


    public Map<String, List<Filter>> getAvailableFilters() {
        return mFilterMap;
    }

    public void setAvailableFilters(Map<String, List<Filter>> filters) {
        // A null map empties the count but leaves the old flattened list and cached rows in place,
        // and no listeners are told.
        if (filters == null) {
            mFilterMap = null;
            return;
        }
        mFilterMap = filters;
        // Rows built for the old filters no longer match their positions.
        views.clear();
        if (mCategorizedFilterList != null) {
            mCategorizedFilterList.clear();
        } else {
            mCategorizedFilterList = new ArrayList<CategorizedFilter>();
        }

        for (String category : mFilterMap.keySet()) {
            List<Filter> list = mFilterMap.get(category);
            if (list != null) {
                for (Filter filter : list) {
                    CategorizedFilter categorizedFilter = new CategorizedFilter(filter, category);
                    mCategorizedFilterList.add(categorizedFilter);
                    filtersById.put(categorizedFilter.name, categorizedFilter.description);
                }
            }

        }
        for (FiltersUpdatedListener listener : mFiltersUpdatedListeners) {
            listener.onFiltersUpdated();
        }
        this.notifyDataSetChanged();
    }

    public GsonSerializingHashMap<String, List<String>> getSelectedFilters() {
        return mSelectedFilters;
    }

    public void addFiltersUpdatedListener(FiltersUpdatedListener listener) {
        mFiltersUpdatedListeners.add(listener);
    }

    public void removeFiltersUpdatedListener(FiltersUpdatedListener listener) {
        mFiltersUpdatedListeners.remove(listener);
    }

    /**
     * For example, selections {color: [red], size: [l]} with descriptions "Red" and "Large" give
     * "Red, Large" in key set order, with the trailing ", " trimmed. No selection gives "", and a
     * name missing from filtersById adds "null".
     */
    public String getSelectedFilterString() {
        String selectedFilterString = "";
        for (String category : mSelectedFilters.keySet()) {
            List<String> filterList = mSelectedFilters.get(category);
            if (filterList != null) {
                for (String filter : filterList) {
                    selectedFilterString += filtersById.get(filter) + ", ";
                }
            }
        }
        if (selectedFilterString.length() > 2) {
            selectedFilterString = selectedFilterString.substring(0, selectedFilterString.length() - 2);
        }
        return selectedFilterString;
    }

    /**
     * A Filter copied together with the category key it was listed under; the one-argument
     * constructor leaves the category as "".
     */
    public static class CategorizedFilter extends Filter {
        public String category = "";

        public CategorizedFilter(Filter filter) {
            this.description = filter.description;
            this.name = filter.name;
        }

        public CategorizedFilter(Filter filter, String category) {
            this.category = category;
            this.description = filter.description;
            this.name = filter.name;
        }
    }
}

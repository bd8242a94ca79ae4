/*
 * Unwraps a filtered keep collection into its data part and its filter map, so the inherited
 * hasData tests only the data part.
 */
package com.calnozo.goldfinger.api.responses;

import com.calnozo.goldfinger.api.models.Filter;
import com.calnozo.goldfinger.api.models.FilteredKeepCollection;
import com.calnozo.goldfinger.api.models.KeepCollection;

import java.util.List;
import java.util.Map;

public class FilteredCollectionResponse extends CollectionResponse {
    public FilteredKeepCollection results;

    public KeepCollection getResults() {
        // Returns null when either the outer results or its data is absent, which makes hasData
        // return false.
        if (this.results == null || this.results.data == null) {
            return null;
        }
        return this.results.data;
    }

    public Map<String, List<Filter>> getFilters() {
        if (this.results != null) {
            return this.results.filters;
        }
        return null;
    }
}

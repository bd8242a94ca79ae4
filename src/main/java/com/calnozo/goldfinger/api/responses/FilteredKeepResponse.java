/*
 * Exposes a filtered keep list as plain keeps for MultiKeepResponse, and keeps the filters
 * reachable separately.
 */
package com.calnozo.goldfinger.api.responses;

import com.calnozo.goldfinger.api.models.Filter;
import com.calnozo.goldfinger.api.models.FilteredKeepList;
import com.calnozo.goldfinger.api.models.Keep;

import java.util.List;
import java.util.Map;

public class FilteredKeepResponse extends MultiKeepResponse {

    private FilteredKeepList results;

    public List<Keep> getResults() {
        if (this.results != null) {
            return this.results.data;
        }
        return null;
    }

    /**
     * Filters are returned even when the keep list is empty; the result is null only when results
     * itself is absent.
     */
    public Map<String, List<Filter>> getFilters() {
        if (this.results != null) {
            return this.results.filters;
        }
        return null;
    }
}

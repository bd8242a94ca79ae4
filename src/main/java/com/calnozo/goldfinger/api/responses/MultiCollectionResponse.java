/*
 * Holds a list of keep collections; hasData needs the list to be non-null and non-empty.
 */
package com.calnozo.goldfinger.api.responses;

import com.calnozo.goldfinger.api.models.KeepCollection;

import java.util.List;

public class MultiCollectionResponse extends OutlandResponse {
    public List<KeepCollection> results;

    public boolean hasData() {
        return this.results != null && this.results.size() > 0;
    }
}

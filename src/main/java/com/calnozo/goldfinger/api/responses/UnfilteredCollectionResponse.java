/*
 * Returns its collection directly, leaving the keeps check to the inherited
 * CollectionResponse.hasData.
 */
package com.calnozo.goldfinger.api.responses;

import com.calnozo.goldfinger.api.models.KeepCollection;

public class UnfilteredCollectionResponse extends CollectionResponse {
    public KeepCollection results;

    public KeepCollection getResults() {
        return this.results;
    }
}

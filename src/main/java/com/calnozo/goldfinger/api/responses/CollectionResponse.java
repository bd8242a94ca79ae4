/*
 * Base for responses that carry one keep collection; each subclass says where the collection
 * lives, and hasData checks that it holds keeps.
 */
package com.calnozo.goldfinger.api.responses;

import com.calnozo.goldfinger.api.models.KeepCollection;

public abstract class CollectionResponse extends OutlandResponse {
    public abstract KeepCollection getResults();

    public boolean hasData() {
        return (getResults() == null || getResults().keeps == null || getResults().keeps.isEmpty()) ? false : true;
    }
}

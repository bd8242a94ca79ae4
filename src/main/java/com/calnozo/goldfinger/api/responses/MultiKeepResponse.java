/*
 * Base for keep-list responses; hasData calls getResults and returns false for a null or empty
 * list.
 */
package com.calnozo.goldfinger.api.responses;

import com.calnozo.goldfinger.api.models.Keep;

import java.util.List;

public abstract class MultiKeepResponse extends OutlandResponse {
    public abstract List<Keep> getResults();

    public boolean hasData() {
        return (getResults() == null || getResults().isEmpty()) ? false : true;
    }
}

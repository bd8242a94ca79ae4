/*
 * Returns its plain keep list as is, so MultiKeepResponse.hasData checks it directly.
 */
package com.calnozo.goldfinger.api.responses;

import com.calnozo.goldfinger.api.models.Keep;

import java.util.List;

public class UnfilteredKeepResponse extends MultiKeepResponse {
    public List<Keep> results;

    public List<Keep> getResults() {
        return this.results;
    }
}

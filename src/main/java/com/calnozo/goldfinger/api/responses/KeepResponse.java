/*
 * Wraps a single keep; hasData is true when results is non-null.
 */
package com.calnozo.goldfinger.api.responses;

import com.calnozo.goldfinger.api.models.Keep;

public class KeepResponse extends OutlandResponse {
    public Keep results;

    public boolean hasData() {
        return this.results != null;
    }
}

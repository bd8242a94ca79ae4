/*
 * Carries only a keep id; hasData is true when that id is set.
 */
package com.calnozo.goldfinger.api.responses;

public class RekeepResponse extends OutlandResponse {
    String keepId;

    public boolean hasData() {
        return this.keepId != null;
    }
}

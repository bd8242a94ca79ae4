/*
 * Envelope-only response with no payload, so hasData is always false.
 */
package com.calnozo.goldfinger.api.responses;

public class SimpleOutlandResponse extends OutlandResponse {
    public boolean hasData() {
        return false;
    }
}

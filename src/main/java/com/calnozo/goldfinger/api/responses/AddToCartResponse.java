/*
 * Response whose untyped results payload only signals its presence through hasData.
 */
package com.calnozo.goldfinger.api.responses;

public class AddToCartResponse extends OutlandResponse {
    Object results;

    public boolean hasData() {
        return this.results != null;
    }
}

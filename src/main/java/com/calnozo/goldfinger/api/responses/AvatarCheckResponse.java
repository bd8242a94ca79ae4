/*
 * Wraps an avatar check result, and hasData is true whenever that result is non-null.
 */
package com.calnozo.goldfinger.api.responses;

import com.calnozo.goldfinger.api.models.AvatarCheck;

public class AvatarCheckResponse extends OutlandResponse {
    public AvatarCheck results;

    public boolean hasData() {
        return this.results != null;
    }
}

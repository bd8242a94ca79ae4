/*
 * Carries a follow record; hasData is true when that record is non-null.
 */
package com.calnozo.goldfinger.api.responses;

import com.calnozo.goldfinger.api.models.Follow;

public class FollowResponse extends OutlandResponse {
    public Follow follow;

    public boolean hasData() {
        return this.follow != null;
    }
}

/*
 * Counts past orders from an untyped results list; hasData and hasOrderHistory always agree.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderHistoryResponse extends OutlandResponse {
    @SerializedName("results")
    List<Object> results;

    public boolean hasOrderHistory() {
        return this.results != null && this.results.size() > 0;
    }

    public int completedOrdersCount() {
        // A missing list reads as zero orders instead of throwing.
        if (this.results == null) {
            return 0;
        }
        return this.results.size();
    }

    public boolean hasData() {
        return hasOrderHistory();
    }
}

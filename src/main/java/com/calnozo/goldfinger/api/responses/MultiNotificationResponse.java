/*
 * Maps the JSON results key to a list of notifications.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.api.models.Notification;

import java.util.List;

public class MultiNotificationResponse extends OutlandResponse {
    @SerializedName("results")
    public List<Notification> notifications;

    /**
     * An empty list counts as no data, the same as a missing one.
     */
    public boolean hasData() {
        return this.notifications != null && this.notifications.size() > 0;
    }
}

/*
 * Reads the new notification count from results.new_count in the JSON.
 */
package com.calnozo.goldfinger.api.responses;

import com.google.gson.annotations.SerializedName;

public class NewNotificationCountResponse extends OutlandResponse {
    @SerializedName("results")
    public NotificationCount notificationsCount;

    public static class NotificationCount {
        @SerializedName("new_count")
        public int newCount;
    }

    /**
     * Only the presence of the wrapper decides, so a new count of zero still counts as data.
     */
    public boolean hasData() {
        return this.notificationsCount != null;
    }
}

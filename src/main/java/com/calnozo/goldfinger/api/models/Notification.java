/*
 * Models one activity notification parsed by Gson and turns it into display text, an icon url and
 * a link id. The raw notification_type string is mapped to the NotificationType enum. getIconUrl,
 * getNotificationString and getOutlandIdForLink each switch on that enum to choose between the
 * actor, the product data and the referenced ids. Price alerts turn cents from the product data
 * into dollar strings.
 */
package com.calnozo.goldfinger.api.models;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.utils.outland.OutlandId;

import java.io.Serializable;
import java.text.DecimalFormat;

public class Notification implements Serializable {

    @SerializedName("actor_id")
    public String actorId;

    @SerializedName("actor")
    public Profile actor;

    @SerializedName("keep")
    public Keep keep;

    @SerializedName("notification_type")
    public String notificationType;

    @SerializedName("referenced_keep_id")
    public String referencedKeepId;

    @SerializedName("referenced_system_notification_id")
    public String referencedSystemNotificationId;

    @SerializedName("data")
    public NotificationData notificationData;

    public static class NotificationData implements Serializable {
        @SerializedName("keep_id")
        public String keepId;

        @SerializedName("keep")
        public Keep keep;

        @SerializedName("product")
        public Keep.KeepProduct product;
    }


    /**
     * Uses the actor's first and last name; a missing actor gives Someone so the sentence still
     * reads.
     */
    public String getUsernameForAction() {

        if (actor != null)
            return actor.getFullName();

        return "Someone";
    }

    /**
     * A null or empty product title falls back to the generic word product.
     */
    private String getProductName() {
        if (notificationData != null && notificationData.product != null)
            if (notificationData.product.title != null && !notificationData.product.title.equals(""))
                return notificationData.product.title;

        return "product";
    }

    /**
     * Divides displayCents by 100 as a float and formats it with the #.00 pattern. For example,
     * 1999 gives 19.99, and 50 gives .50 because the pattern drops a zero integer part. Any
     * exception is swallowed and gives null.
     */
    private String getCurrentPriceString() {
        if (notificationData != null && notificationData.product != null) {

            try {

                float currentPrice = ((float) notificationData.product.displayCents) / 100.0f;
                DecimalFormat df = new DecimalFormat("#.00");
                return df.format(currentPrice);

            } catch (Exception ex) {}

        }

        return null;
    }

    /**
     * Takes displayCents minus priceDelta, with the delta parsed as a float and cut to an int. For
     * example, 1999 with a delta of -500 gives 2499, formatted as 24.99. A delta that fails to
     * parse lands in the catch and yields null.
     */
    private String getPreviousPriceString() {
        if (notificationData != null && notificationData.product != null && notificationData.product.priceChange != null) {

            if (notificationData.product.priceChange.priceDelta != null) {
                try {

                    int previousCents = ((int)notificationData.product.displayCents) - ((int)Float.parseFloat(notificationData.product.priceChange.priceDelta));
                    float previousPrice = previousCents / 100.0f;
                    DecimalFormat df = new DecimalFormat("#.00");
                    return df.format(previousPrice);

                } catch (Exception ex) {}
            }
        }

        return null;
    }

    /**
     * FOLLOW uses the actor's KeepHexTrans avatar. REKEEP, LIKE and PRICE_ALERT share the
     * product's small image. SYSTEM, UNKNOWN and missing images give null.
     */
    public String getIconUrl() {

        switch (getNotificationType()) {
            case FOLLOW:
                if (actor != null && actor.hasValidImage(Profile.ProfileImageType.KeepHexTrans))
                    return actor.getImageUrl(Profile.ProfileImageType.KeepHexTrans);
                break;
            case REKEEP:
            case LIKE:
            case PRICE_ALERT:
                if (notificationData != null && notificationData.product != null && notificationData.product.hasValidSmallImagelUrl())
                    return notificationData.product.getSmallImageUrl();
                break;
        }

        return null;
    }

    /**
     * A null notificationType throws NullPointerException, because a switch on a null String does.
     * Unknown strings become UNKNOWN. getIconUrl and getNotificationString let that exception
     * through, while getOutlandIdForLink catches it and returns null.
     */
    public NotificationType getNotificationType() {
        switch (notificationType) {
            case "rekeep":
                return NotificationType.REKEEP;
            case "follow":
                return NotificationType.FOLLOW;
            case "keep_sentiment":
                return NotificationType.LIKE;
            case "price_alert":
                return NotificationType.PRICE_ALERT;
            case "system":
                return NotificationType.SYSTEM;
            default:
                return NotificationType.UNKNOWN;
        }
    }

    /**
     * Builds HTML for each type and passes it through Html.fromHtml so the strong tags become bold
     * spans, then copies the result into a SpannedString.
     */
    public SpannedString getNotificationString() {
        
        Spanned htmlSpannedText;

        switch (getNotificationType()) {
            case FOLLOW:
                htmlSpannedText = Html.fromHtml("<strong>" + getUsernameForAction() + "</strong> is now following you.");
                break;
            case REKEEP:
                htmlSpannedText = Html.fromHtml("<strong>" + getUsernameForAction() + "</strong> kept your <strong>" + getProductName() + "</strong>");
                break;
            case LIKE:
                htmlSpannedText = Html.fromHtml("<strong>" + getUsernameForAction() + "</strong> liked your <strong>" + getProductName() + "</strong>");
                break;
            case PRICE_ALERT:
                // Returns null rather than a partial sentence when either price cannot be
                // formatted, so callers must handle a null result for price alerts.
                if (getCurrentPriceString() != null && getPreviousPriceString() != null)
                    htmlSpannedText = Html.fromHtml("<strong>$" + getCurrentPriceString() + "</strong> (was $" + getPreviousPriceString() + ") <strong>" + getProductName() + "</strong>");
                else
                    return null;
                break;

            case SYSTEM:
                // TODO: Expound on this a little
                htmlSpannedText = Html.fromHtml("System Notification");
                break;
            default:
                // UNKNOWN reaches this branch, and its text is not passed through Html.fromHtml.
                htmlSpannedText = new SpannedString("+Oops. Something went wrong.+");
        }

        return new SpannedString(htmlSpannedText);
    }

    /**
     * FOLLOW links to the actor, SYSTEM to the system notification, and the three keep types to
     * the referenced keep. UNKNOWN leaves null. Any exception from the type switch or the
     * OutlandId constructor is printed and also leaves null.
     */
    public OutlandId getOutlandIdForLink() {
        
        OutlandId outlandId = null;

        try {

            switch (getNotificationType()) {
                case FOLLOW:
                    outlandId = new OutlandId(actorId);
                    break;
                case REKEEP:
                    outlandId = new OutlandId(referencedKeepId);
                    break;
                case LIKE:
                    outlandId = new OutlandId(referencedKeepId);
                    break;
                case PRICE_ALERT:
                    outlandId = new OutlandId(referencedKeepId);
                    break;
                case SYSTEM:
                    outlandId = new OutlandId(referencedSystemNotificationId);
                    break;
            }

        } catch (Exception ex) { ex.printStackTrace(); }

        return outlandId;
    }


    public enum NotificationType {
        FOLLOW,
        REKEEP,
        LIKE,

        PRICE_ALERT,
        SYSTEM,
        UNKNOWN
    }

}

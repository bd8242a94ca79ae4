/*
 * Serializable description of a keep source that Gson maps from snake_case keys. It includes flags
 * saying whether new keeps and purchases are allowed.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class KeepSource implements Serializable {

    @SerializedName("source_id")
    public String sourceId;

    /**
     * The JSON key is plain name, but the field is named sourceName.
     */
    @SerializedName("name")
    public String sourceName;

    @SerializedName("display_name")
    public String sourceDisplayName;

    @SerializedName("label")
    public String sourceLabel;

    @SerializedName("allow_new_keeps")
    public boolean allowNewKeeps;

    @SerializedName("allow_purchase")
    public boolean allowPurchase;
}

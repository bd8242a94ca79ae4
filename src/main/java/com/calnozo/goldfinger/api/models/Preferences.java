/*
 * Package-private Gson model of a user's account preferences. It holds identity and name fields,
 * contact details, email and posting flags, activity dates kept as strings, and admin, offset and
 * trending numbers. It declares no accessors, so only code in this package or reflection-based
 * readers such as Gson can reach the fields.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;

public class Preferences {

    @SerializedName("user_id")
    String userId;

    @SerializedName("username")
    String userName;

    @SerializedName("fname")
    String fName;

    @SerializedName("lname")
    String lName;

    @SerializedName("description")
    String description;

    @SerializedName("svg_color_hexagon")
    String svgColorHexagon;

    /**
     * All dates in this class stay as raw strings; nothing here parses them.
     */
    @SerializedName("date_created")
    String dateCreated;

    @SerializedName("date_modified")
    String dateModified;

    @SerializedName("date_timeline_last_checked")
    String dateTimelineLastChecked;

    @SerializedName("email")
    String email;

    @SerializedName("referral_code")
    String referralCode;

    @SerializedName("mobile_number")
    String mobileNumber;

    @SerializedName("is_enabled_for_marketing_emails")
    boolean isEnabledForMarketingEmails;

    @SerializedName("is_enabled_for_repost_emails")
    boolean isEnabledForRepostEmails;

    @SerializedName("is_enabled_for_posting_to_facebook")
    boolean isEnabledForPostingToFacebook;

    @SerializedName("is_enabled_for_noindex")
    boolean isEnabledForNoIndex;

    @SerializedName("date_last_emailed")
    String dateLastEmailed;

    /**
     * Parsed as an int rather than a boolean, unlike the other is_ flags, so the JSON must carry a
     * number here.
     */
    @SerializedName("is_admin")
    int isAdmin;

    /**
     * Declared as a double so a non-integer JSON number parses without error.
     */
    @SerializedName("utc_offset")
    double utcOffset;

    @SerializedName("avatar_image_bundle_id")
    String avatarImageBundleId;

    @SerializedName("is_blocked")
    boolean isBlocked;

    @SerializedName("date_last_seen_web")
    String dateLastSeenWeb;

    @SerializedName("date_last_seen_ios")
    String dateLastSeenIos;

    @SerializedName("trending_factor")
    double trendingFactor;

    @SerializedName("is_male")
    boolean isMale;

    @SerializedName("location_name")
    String locationName;

    @SerializedName("birthday")
    String birthday;

    @SerializedName("suggested_bio")
    String suggestedBio;
}

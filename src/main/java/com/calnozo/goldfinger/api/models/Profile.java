/*
 * Gson model of a user profile, plus helpers that build display names and pick avatar urls. The
 * img key fills a ProfileImageSet with one ImageBundle per named variant, and the ProfileImageType
 * enum names the same variants. hasValidImage checks that a variant has a non-empty url, and
 * getImageUrl relies on that check before dereferencing, so both switches must cover the same
 * cases. Notification reads avatars through these methods, while ReadItem reads the image set
 * fields directly.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Profile implements Serializable {

    @SerializedName("user_id")
    public String userId;

    @SerializedName("username")
    public String username;

    @SerializedName("fname")
    public String firstName;

    @SerializedName("lname")
    public String lastName;

    @SerializedName("description")
    public String description;

    @SerializedName("svg_color_hexagon")
    public String svgColorHexagon;

    @SerializedName("img")
    public ProfileImageSet imageSet;

    @SerializedName("date_created")
    public String dateCreated;

    @SerializedName("date_modified")
    public String dateModified;

    @SerializedName("date_timeline_last_checked")
    public String dateTimelineLastChecked;

    @SerializedName("email")
    public String email;

    @SerializedName("referral_code")
    public String referralCode;

    @SerializedName("mobile_number")
    public String mobileNumber;

    @SerializedName("is_enabled_for_marketing_emails")
    public boolean isEnabledForMarketingEmails;

    @SerializedName("is_enabled_for_repost_emails")
    public boolean isEnabledForRepostEmails;

    @SerializedName("is_enabled_for_posting_to_facebook")
    public boolean isEnabledForPostingToFacebook;

    @SerializedName("date_last_emailed")
    public String dateLastEmailed;

    @SerializedName("avatar_image_bundle_id")
    public String avatarImageBundleId;

    @SerializedName("date_last_seen_web")
    public String dateLastSeenWeb;

    @SerializedName("date_last_seen_ios")
    public String dateLastSeenIos;

    @SerializedName("trending_factor")
    public double trendingFactor;

    @SerializedName("location_name")
    public String locationName;

    @SerializedName("birthday")
    public String birthday;

    @SerializedName("suggested_bio")
    public String suggestedBio;

    /**
     * Declared as Object, so Gson fills it with its default types such as a list, map, string or
     * Double, and callers must check the runtime type.
     */
    @SerializedName("suggested_image_bundle_ids")
    public Object suggestedImageBundleIds;

    @SerializedName("is_me")
    public boolean isMe;

    @SerializedName("is_following")
    public boolean isFollowing;

    @SerializedName("followers")
    public int followers;

    @SerializedName("following")
    public int following;

    @SerializedName("is_fb_user")
    public boolean isFacebookUser;

    /**
     * Each field matches one ProfileImageType constant; a variant absent from the JSON stays null.
     */
    public static class ProfileImageSet implements Serializable {

        @SerializedName("original") public ImageBundle original;
        @SerializedName("main_hex_trans") public ImageBundle mainHexTrans;
        @SerializedName("main_hex") public ImageBundle mainHex;
        @SerializedName("activity_hex") public ImageBundle activityHex;
        @SerializedName("navatar_hex") public ImageBundle navatarHex;
        @SerializedName("navatar_hex_trans") public ImageBundle navatarHexTrans;
        @SerializedName("kept_by_hex") public ImageBundle keptByHex;
        @SerializedName("kept_by_hex_trans") public ImageBundle keptByHexTrans;
        @SerializedName("keep_hex") public ImageBundle keepHex;
        @SerializedName("keep_hex_trans") public ImageBundle keepHexTrans;
    }

    public enum ProfileImageType {
        ActivityHex,
        KeepHex,
        KeepHexTrans,
        KeptByHex,
        KeptByHexTrans,
        MainHex,
        MainHexTrans,
        NavatarHex,
        NavatarHexTrans,
        Original
    }

    // First name followed by the last initial, e.g. "Jane D."
    public String getAbbreviatedName() {
        // Null parts become empty strings, so the result never contains the word null.
        String first = firstName != null ? firstName : "";
        String last = lastName != null ? lastName : "";

        // Shortens only when the last name has at least two characters. Doe turns into D., a
        // single-letter name such as X is kept without a period, and a null or empty last name
        // leaves the first name followed by a trailing space.
        if(last.length() > 1) {
            char lastInitialChar = last.charAt(0);
            last = lastInitialChar + ".";
        }

        return first + " " + last;
    }

    // TODO: This is not i18n-friendly
    public String getFullName() {
        // Missing parts become empty strings, so a profile with no names yields a single space
        // rather than null.
        return (firstName!=null ? firstName : "") + " " + (lastName!=null ? lastName : "");
    }

    /**
     * A variant counts as valid only when its bundle exists and its url is non-empty; a null type
     * or a missing image set gives false.
     */
    public boolean hasValidImage(ProfileImageType imageType) {

        if (imageType == null)
            return false;

        if (imageSet == null)
            return false;

        switch (imageType) {

            case Original:
                if (imageSet.original != null && imageSet.original.url != null && imageSet.original.url.length() > 0)
                    return true;
                break;
            case MainHex:
                if (imageSet.mainHex != null && imageSet.mainHex.url != null && imageSet.mainHex.url.length() > 0)
                    return true;
                break;
            case MainHexTrans:
                if (imageSet.mainHexTrans != null && imageSet.mainHexTrans.url != null && imageSet.mainHexTrans.url.length() > 0)
                    return true;
                break;
            case ActivityHex:
                if (imageSet.activityHex != null && imageSet.activityHex.url != null && imageSet.activityHex.url.length() > 0)
                    return true;
                break;
            case NavatarHex:
                if (imageSet.navatarHex != null && imageSet.navatarHex.url != null && imageSet.navatarHex.url.length() > 0)
                    return true;
                break;
            case NavatarHexTrans:
                if (imageSet.navatarHexTrans != null && imageSet.navatarHexTrans.url != null && imageSet.navatarHexTrans.url.length() > 0)
                    return true;
                break;
            case KeptByHex:
                if (imageSet.keptByHex != null && imageSet.keptByHex.url != null && imageSet.keptByHex.url.length() > 0)
                    return true;
                break;
            case KeptByHexTrans:
                if (imageSet.keptByHexTrans != null && imageSet.keptByHexTrans.url != null && imageSet.keptByHexTrans.url.length() > 0)
                    return true;
                break;
            case KeepHex:
                if (imageSet.keepHex != null && imageSet.keepHex.url != null && imageSet.keepHex.url.length() > 0)
                    return true;
                break;
            case KeepHexTrans:
                if (imageSet.keepHexTrans != null && imageSet.keepHexTrans.url != null && imageSet.keepHexTrans.url.length() > 0)
                    return true;
                break;

            default:
                return false;
        }

        return false;
    }

    public String getImageUrl (ProfileImageType imageType) {

        // Passing this check guarantees that imageSet and the chosen bundle are non-null before
        // the switch below dereferences them.
        if (!hasValidImage(imageType))
            return null;

        switch (imageType) {

            case Original:
                return imageSet.original.url;

            case MainHex:
                return imageSet.mainHex.url;

            case MainHexTrans:
                return imageSet.mainHexTrans.url;

            case ActivityHex:
                return imageSet.activityHex.url;

            case NavatarHex:
                return imageSet.navatarHex.url;

            case NavatarHexTrans:
                return imageSet.navatarHexTrans.url;

            case KeptByHex:
                return imageSet.keptByHex.url;

            case KeptByHexTrans:
                return imageSet.keptByHexTrans.url;

            case KeepHex:
                return imageSet.keepHex.url;

            case KeepHexTrans:
                return imageSet.keepHexTrans.url;
        }

        // Reached only if a type passed hasValidImage but has no case below; with the current ten
        // matching cases that does not happen.
        return null;
    }
}

/*
 * Gson model of a blog article with its author and image variants. The image getters read only the
 * phone high-res variant and return null or 0 when it is missing. The article link is built from
 * the slug and an encoded id produced by OutlandId.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;
import com.calnozo.goldfinger.utils.outland.OutlandId;

public class ReadItem {

    @SerializedName("blog_post_id")
    public String blogPostId;

    @SerializedName("date_created")
    public String dateCreated;

    @SerializedName("date_modified")
    public String dateModified;

    @SerializedName("date_published")
    public String datePublished;

    @SerializedName("author_id")
    public String authorId;

    public String title;

    public String slug;

    public String category;

    @SerializedName("collection_id")
    public String collectionId;

    @SerializedName("cover_image_bundle_id")
    public String coverImageBundleId;

    @SerializedName("body")
    public String body;

    @SerializedName("img")
    public ReadItemImageSet imageSet;

    @SerializedName("author")
    public Profile author;

    @SerializedName("snippet")
    public String snippet;

    public static class ReadItemImageSet {

        @SerializedName("web_high_res") public ImageBundle webHighRes;
        @SerializedName("web_low_res") public ImageBundle webLowRes;
        @SerializedName("web_high_res_full_height") public ImageBundle webHighResFullHeight;
        @SerializedName("ipad_high_res") public ImageBundle tabletHighRes;
        @SerializedName("ipad_low_res") public ImageBundle tabletLowRes;
        @SerializedName("iphone_high_res") public ImageBundle phoneHighRes;
        @SerializedName("iphone_low_res") public ImageBundle phoneLowRes;
    }

    /**
     * Joins the fixed read path, the slug and the encoded post id, each followed by a slash. A
     * null slug appears as the text null in the url.
     */
    public String getArticleUrl() {
        OutlandId id = new OutlandId(blogPostId);
        return "https://shop.example/read/" + slug +  "/" + id.getEncodedId() + "/";
    }

    /**
     * Other variants such as the web and tablet ones are ignored, so an article with only those
     * returns null.
     */
    public String getHighResImageUrl() {
        if(imageSet != null && imageSet.phoneHighRes != null) {
            return imageSet.phoneHighRes.url;
        }

        return null;
    }


    /**
     * Returns 0 when the variant is missing, so any ratio computed from height and width must
     * guard against division by zero.
     */
    public double getHighResImageHeight() {
        if(imageSet != null && imageSet.phoneHighRes != null) {
            return imageSet.phoneHighRes.height;
        }

        return 0;
    }

    public double getHighResImageWidth() {
        if(imageSet != null && imageSet.phoneHighRes != null) {
            return imageSet.phoneHighRes.width;
        }

        return 0;
    }

    /**
     * Applies the same conditions as Profile.hasValidImage for NavatarHexTrans but reads the
     * fields directly. Null means there is no usable avatar.
     */
    public String getAuthorImageUrl() {
        String authorImageUrl = null;

        if(author != null && author.imageSet != null && author.imageSet.navatarHexTrans != null
                && author.imageSet.navatarHexTrans.url != null && author.imageSet.navatarHexTrans.url.length() > 0) {
            authorImageUrl = author.imageSet.navatarHexTrans.url;
        }

        return authorImageUrl;
    }
}

/*
 * Gson model for a payload with messaging, config and experiments sections, read through getters
 * that tolerate null. The message list works as a queue whose first entry is the next message. A
 * missing config or blog falls back to a fixed title.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class LabValues implements Serializable {

    @SerializedName("messaging")
    List<KeepMessage> keepMessages;

    @SerializedName("config")
    LabsConfig config;

    @SerializedName("experiments")
    Map<String, Object> experiments;

    /**
     * Returns 0 when the messaging key was absent, so callers need no null check before using the
     * count.
     */
    public int getSkywriterMessageCount() {
        if(keepMessages != null)
            return keepMessages.size();

        return 0;
    }

    /**
     * Returns the parsed list itself, which is null when the messaging key was absent.
     */
    public List<KeepMessage> getMessages() {
        return keepMessages;
    }

    /**
     * Reads the first message without removing it, so repeated calls return the same message until
     * the list changes.
     */
    public KeepMessage getNextQueuedMessage() {
        if(keepMessages != null && keepMessages.size() > 0)
            return keepMessages.get(0);

        return null;
    }

    public String getBlogTitle() {
        if(config != null && config.blog != null)
            return config.blog.title;

        return "Blog";
    }

    /**
     * Returns the parsed map as is, which is null when the experiments key was absent.
     */
    public Map<String, Object> getExperimentValues() {
        return experiments;
    }

    public static class KeepMessage {
        @SerializedName("messaging_skywriter_image_bundle_id")
        String skywriterImageBundleId;

        @SerializedName("pixels")
        double pixels;

        @SerializedName("name")
        public String name;

        @SerializedName("type")
        public String type;

        @SerializedName("url")
        public String linkUrl;

        @SerializedName("width")
        public double width;

        @SerializedName("height")
        public double height;

        @SerializedName("image_url")
        public String imageUrl;
    }

    /**
     * Read only through getBlogTitle, which falls back to Blog when either level is missing.
     */
    private class LabsConfig {
        Blog blog;

        private class Blog {
            String title;
        }
    }


}

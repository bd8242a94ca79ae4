/*
 * Serializable result with a status, page title, url, canonical url and a list of image bundles.
 */
package com.calnozo.goldfinger.api.models;

import java.io.Serializable;
import java.util.List;

public class KeepFromWildImageResponse implements Serializable {

    public String status;
    public String title;
    public String url;
    public String canonicalUrl;
    public List<KeepFromWildImageBundle> imgs;

}

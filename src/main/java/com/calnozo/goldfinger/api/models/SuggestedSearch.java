/*
 * Reads a JSON array of strings by position: index 0 is the search text and index 1 an image url.
 */
package com.calnozo.goldfinger.api.models;

import java.util.ArrayList;

public class SuggestedSearch extends ArrayList<String> {

    public String getSearchText() {
        return get(0);
    }

    public String getImageUrl() {
        return get(1);
    }
}

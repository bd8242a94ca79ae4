/*
 * Serializable holder for one image's pixel height, width and source string.
 */
package com.calnozo.goldfinger.api.models;

import java.io.Serializable;

public class KeepFromWildImageBundle implements Serializable {

    public int height;
    public int width;
    public String src;
}

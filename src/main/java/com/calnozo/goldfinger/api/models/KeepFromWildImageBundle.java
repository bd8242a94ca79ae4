package com.calnozo.goldfinger.api.models;

/**
 * One candidate image with its pixel size and source address.
 */
public class KeepFromWildImageBundle {

    public int height;
    public int width;
    public String src;
}

package com.calnozo.goldfinger.api.models;

import java.util.ArrayList;

/**
 * The error arrives as a list: the text at index 0, the code at index 1.
 */
public class OutlandError {
    ArrayList<Object> error;

    /**
     * Throws when error is null or empty; a non-string entry gives "".
     */
    public String getErrorText() {
        if(error.get(0) instanceof  String)
            return (String) error.get(0);

        return "";
    }

    /**
     * Gson reads JSON numbers in an Object list as Double, so any number is taken and cut to an int.
     */
    public Integer getErrorCode() {
        if(error.get(1) instanceof  Number)
            return ((Number) error.get(1)).intValue();

        return -1;
    }
}

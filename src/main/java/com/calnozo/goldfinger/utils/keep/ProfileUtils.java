/*
 * Splits a full name into a first name and the remaining names.
 */
package com.calnozo.goldfinger.utils.keep;

/**
 * Utility functions for profile info.
 */
public class ProfileUtils {
    /**
     * Trims the name, splits it on single whitespace characters and returns the first token: "Ann
     * Lee" gives "Ann", and null or empty input gives "".
     */
    public static String firstNameFromFullName (String fullName) {
        if (fullName == null || fullName.equals("")) {
            return "";
        }
        fullName = fullName.trim();
        String [] fullNameArray = fullName.split("\\s");
        return fullNameArray[0];
    }

    /**
     * Joins every token after the first with single spaces: "Ann Marie Lee" gives "Marie Lee", and
     * a one-word name gives "".
     */
    public static String lastNameFromFullName (String fullName) {
        if (fullName == null || fullName.equals("")) {
            return "";
        }
        fullName = fullName.trim();
        String [] fullNameArray = fullName.split("\\s");
        if (fullNameArray.length <= 1) {
            return "";
        }
        boolean firstPassGone = false;
        String lastName = "";
        for (String name : fullNameArray) {
            // Two spaces in a row yield an empty token, which ends the loop: "Ann  Lee" splits to
            // "Ann", "", "Lee" and returns "".
            if (name == null || name.equals("")) {
                break;
            }

            if (!firstPassGone) { // First name
                firstPassGone = true;
            } else {
                lastName += name + " ";
            }
        }

        lastName = lastName.trim();

        return lastName;
    }
}

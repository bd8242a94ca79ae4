package com.calnozo.goldfinger.utils.outland;

/**
 * An id of the API, in either of its two forms.
 * <p>
 * The unencoded form is the number the API takes and serves, written in decimal: a sequence
 * number times 100 plus the type in the last two digits (e.g. 1204 is keep number 12). Types: 0
 * user, 1 collection, 2 product, 4 keep, 13/14 blog post.
 * <p>
 * The encoded form is the one links carry (keep://k/&lt;encoded&gt;): "0", the number in base 36,
 * then one check character (e.g. 1204 is "0xg" + check). No base-36 number starts with 0, and the
 * check character keeps words, slugs and usernames in a path from being taken for an id.
 */
public class OutlandId {
    private static final int TYPE_DIGITS = 100;

    private final long mUnencodedId;

    /**
     * Takes either form; throws IllegalArgumentException for anything else (null included).
     */
    public OutlandId(String id) {
        if (isEncoded(id)) {
            // Strips the leading "0" and the check character. For example, "xg" parses as 33*36+16
            // = 1204.
            mUnencodedId = Long.parseLong(id.substring(1, id.length() - 1), 36);
        } else if (isUnencoded(id)) {
            mUnencodedId = Long.parseLong(id);
        } else {
            throw new IllegalArgumentException("Not an Outland id: " + id);
        }
    }

    /**
     * True when the constructor will take the id.
     */
    public static boolean looksValid(String id) {
        return isEncoded(id) || isUnencoded(id);
    }

    /**
     * True only for the encoded form, the one links carry.
     */
    static boolean isEncoded(String id) {
        // Length 3..14 means "0", 1 to 12 digits and the check. Twelve base-36 digits stay below
        // 36^12, which is under Long.MAX_VALUE. A second "0" would be a leading zero, and
        // getEncodedId never writes one.
        if (id == null || id.length() < 3 || id.length() > 14 || id.charAt(0) != '0' || id.charAt(1) == '0') {
            return false;
        }
        String body = id.substring(1, id.length() - 1);
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // Lower-case digits only, as Long.toString(x, 36) writes them.
            if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'z')) {
                return false;
            }
        }
        return id.charAt(id.length() - 1) == checkCharacter(body);
    }

    private static boolean isUnencoded(String id) {
        // At most 18 decimal digits, so parseLong cannot overflow. Barring a leading zero leaves
        // strings starting with "0" to the encoded form.
        if (id == null || id.length() == 0 || id.length() > 18 || id.charAt(0) == '0') {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            if (id.charAt(i) < '0' || id.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    // Each base-36 digit weighted by its position, so swapped or changed digits are caught.
    private static char checkCharacter(String body) {
        // For "xg": 1*33 + 2*16 = 65, and 65 % 36 = 29, which is 't'. So 1204 encodes as "0xgt".
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum += (i + 1) * Character.digit(body.charAt(i), 36);
        }
        return Character.forDigit(sum % 36, 36);
    }

    public int getType() {
        // Last two decimal digits: 1204 % 100 = 4.
        return (int) (mUnencodedId % TYPE_DIGITS);
    }

    public String getEncodedId() {
        // The id is positive, and an 18-digit number needs at most 12 base-36 digits. The result
        // is therefore always accepted back by isEncoded.
        String body = Long.toString(mUnencodedId, 36);
        return "0" + body + checkCharacter(body);
    }

    public long getUnencodedId() {
        return mUnencodedId;
    }
}

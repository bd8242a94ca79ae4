package com.calnozo.goldfinger.utils.outland;

import java.util.List;

/**
 * Finds the id in a link. Only the encoded form counts there, so words such as "k", "read" or a
 * slug are passed over.
 */
public class OutlandUtils {

    /**
     * The first path segment holding an encoded id, or null when none does.
     */
    public static OutlandId findOutlandId(List<String> pathSegments) {
        // A null list gives null, the same as a list with no id.
        if (pathSegments == null) {
            return null;
        }
        for (String segment : pathSegments) {
            // Segments are tried in order, so the earliest encoded one wins.
            OutlandId id = findOutlandId(segment);
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /**
     * The id when the host (e.g. keep://&lt;encoded&gt;) is an encoded id, else null.
     */
    public static OutlandId findOutlandId(String host) {
        // A plain number is not taken as an id here, and null gives null.
        if (OutlandId.isEncoded(host)) {
            return new OutlandId(host);
        }
        return null;
    }
}

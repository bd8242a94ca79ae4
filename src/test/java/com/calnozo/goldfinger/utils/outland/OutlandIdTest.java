/*
 * Checks OutlandId's two directions, from an unencoded numeric id to its encoded string and back,
 * and its looksValid guard against ordinary words and altered ids. It also checks
 * OutlandUtils.findOutlandId, which picks an id out of a link's path segments or host. The test
 * runs under Robolectric, which supplies android.net.Uri for splitting the links.
 */
package com.calnozo.goldfinger.utils.outland;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OutlandIdTest {

    @Test
    public void typeIsTakenFromTheId() {
        // Each expected type equals the id's last two digits: 1204 gives 4, 300 gives 0 and 113
        // gives 13.
        assertEquals(4, new OutlandId("1204").getType());
        assertEquals(0, new OutlandId("300").getType());
        assertEquals(13, new OutlandId("113").getType());
    }

    @Test
    public void encodedAndUnencodedFormsRoundTrip() {
        // The encoded form comes from OutlandId itself, so the test holds whatever encoding it
        // uses.
        String encoded = new OutlandId("1204").getEncodedId();

        OutlandId decoded = new OutlandId(encoded);
        assertEquals(1204L, decoded.getUnencodedId());
        assertEquals(4, decoded.getType());
        // Encoding the decoded id must give back the same string, so the round trip is stable in
        // both directions.
        assertEquals(encoded, decoded.getEncodedId());
    }

    @Test
    public void ordinaryWordsAndAlteredIdsDoNotLookValid() {
        String encoded = new OutlandId("1204").getEncodedId();
        // Swaps the last character for z, or for y when it already ends in z, so the altered
        // string differs from the encoded one in exactly one place.
        String altered = encoded.substring(0, encoded.length() - 1)
                + (encoded.endsWith("z") ? "y" : "z");

        // Covers a single letter, short and hyphenated words, a number with leading zeros, the
        // empty string and null, and none of them may pass.
        for (String word : Arrays.asList("k", "read", "static", "ann", "five-dresses-for-a-warm-week", "007", "", altered, null)) {
            assertFalse(word, OutlandId.looksValid(word));
        }
        // The unaltered encoded id must still pass, which shows the loop above isn't passing only
        // because looksValid refuses everything.
        assertTrue(OutlandId.looksValid(encoded));
    }

    @Test(expected = IllegalArgumentException.class)
    public void constructorRefusesWords() {
        // A plain word is refused with an exception here, while looksValid only answers false for
        // it.
        new OutlandId("static");
    }

    @Test
    public void idIsFoundInLinksAndNothingElseIs() {
        String encoded = new OutlandId("213").getEncodedId();

        // The segments are read, a-slug and the encoded id, with a trailing slash, so
        // findOutlandId must skip the segments that aren't ids.
        OutlandId inPath = OutlandUtils.findOutlandId(Uri.parse("https://shop.example/read/a-slug/" + encoded + "/").getPathSegments());
        assertEquals(213L, inPath.getUnencodedId());
        assertEquals(1204L, OutlandUtils.findOutlandId(Uri.parse("keep://" + new OutlandId("1204").getEncodedId()).getHost()).getUnencodedId());

        // Here static is the host and the segments are trending and 1204, so a bare unencoded
        // number in the path is not taken as an id.
        assertNull(OutlandUtils.findOutlandId(Uri.parse("keep://static/trending/1204").getPathSegments()));
        // The host u is a one-letter word, not an id, so nothing is found.
        assertNull(OutlandUtils.findOutlandId(Uri.parse("keep://u/ann").getHost()));
    }
}

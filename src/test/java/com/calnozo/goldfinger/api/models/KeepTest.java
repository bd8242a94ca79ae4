/*
 * Unit tests for the Keep model and related types, each built from JSON with Gson rather than
 * fetched: display price, option filtering by configuration, empty image lists, Java serialization
 * round trips and reading an error code. No Android runtime or server is involved.
 */
package com.calnozo.goldfinger.api.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public class KeepTest {

    /**
     * Parses a product from a JSON fragment; fields absent from the JSON are left unset, which
     * several tests rely on.
     */
    private static Keep.KeepProduct product(String json) {
        return new Gson().fromJson(json, Keep.KeepProduct.class);
    }

    /** Writes the object with Java serialization and reads it back, as a bundle or extra does. */
    @SuppressWarnings("unchecked")
    private static <T> T serializedCopy(T object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // writeObject throws NotSerializableException if any nested object isn't Serializable,
            // so each round trip checks the whole object graph.
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    public void displayPriceShowsWholeDollarsOrComingSoon() {
        // 1999.7 cents shows as $19: the amount is cut to whole dollars, not rounded, so 19.997
        // becomes 19.
        assertEquals("$19", product("{\"is_available\":true,\"display_cents\":1999.7}").getDisplayPrice("$", "soon"));
        // An unavailable product, a zero price and a keep with no product all give the fallback
        // text.
        assertEquals("soon", product("{\"is_available\":false,\"display_cents\":1999}").getDisplayPrice("$", "soon"));
        assertEquals("soon", product("{\"is_available\":true,\"display_cents\":0}").getDisplayPrice("$", "soon"));
        assertEquals("soon", new Keep().getDisplayPrice("$", "soon"));
    }

    @Test
    public void remainingOptionsFollowAvailableConfigurations() {
        // S red and L blue are available, and M red is not, so M should never be offered.
        Keep.KeepProduct p = product("{\"options\":{\"Size\":[\"S\",\"M\",\"L\"],\"Color\":[\"red\",\"blue\"]},"
                + "\"configurations\":["
                + "{\"configuration\":{\"size\":\"S\",\"color\":\"red\"},\"is_available\":true},"
                + "{\"configuration\":{\"size\":\"M\",\"color\":\"red\"},\"is_available\":false},"
                + "{\"configuration\":{\"size\":\"L\",\"color\":\"blue\"},\"is_available\":true}]}");
        // Option names keep the JSON's order, Size before Color.
        assertEquals(Arrays.asList("Size", "Color"), Arrays.asList(p.getOptionNames().toArray()));
        // With nothing picked, sizes come from available configurations only, so M is dropped.
        assertEquals(Arrays.asList("S", "L"), Arrays.asList(p.getRemainingAvailableOptions("Size", new CartOptions()).toArray()));
        CartOptions blue = new CartOptions();
        blue.setColor("blue");
        // Picking blue leaves only the sizes of available blue configurations; the option is named
        // "Size" while configuration keys are "size", so the lookup must bridge the case.
        assertEquals(Arrays.asList("L"), Arrays.asList(p.getRemainingAvailableOptions("Size", blue).toArray()));
    }

    @Test
    public void optionsWithoutConfigurationsAreListedAsGiven() {
        Keep.KeepProduct p = product("{\"options\":{\"Size\":[\"S\",\"M\"]}}");
        // Without configurations the option's values come back exactly as listed.
        assertEquals(Arrays.asList("S", "M"), p.getRemainingAvailableOptions("Size", new CartOptions()));
        // An option the product lacks gives null, and so does getOptionNames on a product with no
        // options at all.
        assertNull(p.getRemainingAvailableOptions("Color", new CartOptions()));
        assertNull(product("{}").getOptionNames());
    }

    @Test
    public void keepWithoutProductShowsNoStore() {
        // A keep with no product gives an empty store name, not null.
        assertEquals("", new Keep().getDisplayStore());
    }

    @Test
    public void configurationLackingASelectedOptionIsSkipped() {
        // The first configuration has no color, so with blue picked it can't match and is skipped;
        // only L remains.
        Keep.KeepProduct p = product("{\"configurations\":["
                + "{\"configuration\":{\"size\":\"S\"},\"is_available\":true},"
                + "{\"configuration\":{\"size\":\"L\",\"color\":\"blue\"},\"is_available\":true}]}");
        CartOptions blue = new CartOptions();
        blue.setColor("blue");
        assertEquals(Arrays.asList("L"), Arrays.asList(p.getRemainingAvailableOptions("Size", blue).toArray()));
    }

    @Test
    public void emptyProductImageListsHaveNoImage() {
        // The image lists are present but empty, so the getters must cope with zero entries,
        // giving height 0 and null urls.
        Keep keep = new Gson().fromJson("{\"product\":{\"img\":{\"hero\":[],\"small2\":[]}}}", Keep.class);
        assertEquals(0, keep.getHeroHeight());
        assertFalse(keep.product.hasValidHeroImagelUrl());
        assertNull(keep.product.getHeroImageUrl());
        assertNull(keep.product.getSmallImageUrl());
    }

    @Test
    public void keepsNotificationsAndPageImagesSurviveSerialization() throws Exception {
        // One keep JSON takes in nested image, source, price-change and configuration objects, so
        // each of those types must serialize.
        String keepJson = "{\"keep_id\":\"k1\",\"img\":{\"hero\":{\"url\":\"h.jpg\"}},"
                + "\"product\":{\"title\":\"Dress\",\"source\":{\"name\":\"shop\"},"
                + "\"price_change\":{\"delta\":\"-500\"},\"img\":{\"hero\":[{\"url\":\"p.jpg\"}]},"
                + "\"configurations\":[{\"configuration\":{\"size\":\"S\"},\"is_available\":true}]}}";
        Keep keep = serializedCopy(new Gson().fromJson(keepJson, Keep.class));
        assertEquals("h.jpg", keep.getHeroUrl());
        assertEquals("Dress", keep.getProductTitle());

        // The same keep sits inside the notification's data, so the notification's nested keep
        // must survive the round trip too.
        Notification note = serializedCopy(new Gson().fromJson(
                "{\"notification_type\":\"keep_sentiment\",\"data\":{\"keep\":" + keepJson + ",\"product\":{\"title\":\"Dress\"}}}",
                Notification.class));
        assertEquals("k1", note.notificationData.keep.keepId);

        // The image list response is checked the same way.
        KeepFromWildImageResponse page = serializedCopy(new Gson().fromJson(
                "{\"status\":\"ok\",\"imgs\":[{\"src\":\"a.jpg\",\"width\":300,\"height\":200}]}",
                KeepFromWildImageResponse.class));
        assertEquals("a.jpg", page.imgs.get(0).src);
    }

    @Test
    public void serverErrorCodeIsReadFromItsNumber() {
        // The server's error is a two-element array of message and number; getErrorCode gives the
        // number as an Integer, e.g. 4011.
        OutlandError error = new Gson().fromJson("{\"error\":[\"That username is invalid or taken\",4011]}", OutlandError.class);
        assertEquals(Integer.valueOf(4011), error.getErrorCode());
    }
}

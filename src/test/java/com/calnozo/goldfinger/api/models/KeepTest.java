package com.calnozo.goldfinger.api.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;

public class KeepTest {

    private static Keep.KeepProduct product(String json) {
        return new Gson().fromJson(json, Keep.KeepProduct.class);
    }

    @Test
    public void displayPriceShowsWholeDollarsOrComingSoon() {
        assertEquals("$19", product("{\"is_available\":true,\"display_cents\":1999.7}").getDisplayPrice("$", "soon"));
        assertEquals("soon", product("{\"is_available\":false,\"display_cents\":1999}").getDisplayPrice("$", "soon"));
        assertEquals("soon", product("{\"is_available\":true,\"display_cents\":0}").getDisplayPrice("$", "soon"));
        assertEquals("soon", new Keep().getDisplayPrice("$", "soon"));
    }

    @Test
    public void remainingOptionsFollowAvailableConfigurations() {
        Keep.KeepProduct p = product("{\"options\":{\"Size\":[\"S\",\"M\",\"L\"],\"Color\":[\"red\",\"blue\"]},"
                + "\"configurations\":["
                + "{\"configuration\":{\"size\":\"S\",\"color\":\"red\"},\"is_available\":true},"
                + "{\"configuration\":{\"size\":\"M\",\"color\":\"red\"},\"is_available\":false},"
                + "{\"configuration\":{\"size\":\"L\",\"color\":\"blue\"},\"is_available\":true}]}");
        assertEquals(Arrays.asList("Size", "Color"), Arrays.asList(p.getOptionNames().toArray()));
        assertEquals(Arrays.asList("S", "L"), Arrays.asList(p.getRemainingAvailableOptions("Size", new CartOptions()).toArray()));
        CartOptions blue = new CartOptions();
        blue.setColor("blue");
        assertEquals(Arrays.asList("L"), Arrays.asList(p.getRemainingAvailableOptions("Size", blue).toArray()));
    }

    @Test
    public void optionsWithoutConfigurationsAreListedAsGiven() {
        Keep.KeepProduct p = product("{\"options\":{\"Size\":[\"S\",\"M\"]}}");
        assertEquals(Arrays.asList("S", "M"), p.getRemainingAvailableOptions("Size", new CartOptions()));
        assertNull(p.getRemainingAvailableOptions("Color", new CartOptions()));
        assertNull(product("{}").getOptionNames());
    }
}

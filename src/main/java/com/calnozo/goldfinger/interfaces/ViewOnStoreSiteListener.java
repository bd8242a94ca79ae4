/*
 * Opens a store site either from a Keep or directly from a url string.
 */
package com.calnozo.goldfinger.interfaces;

import com.calnozo.goldfinger.api.models.Keep;

public interface ViewOnStoreSiteListener {

    void viewOnStoreSite(Keep keep);

    void viewOnStoreSite(String storeUrl);

}

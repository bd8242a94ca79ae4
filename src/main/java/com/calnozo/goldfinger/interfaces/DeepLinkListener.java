/*
 * Takes a deep-link Uri through one of two handlers: external or internal.
 */
package com.calnozo.goldfinger.interfaces;

import android.net.Uri;

public interface DeepLinkListener {

    void handleDeepLinkExternal(Uri uri);

    void handleDeepLinkInternal(Uri uri);

}

/*
 * Contract for a deep-link handler: true means it handled the link.
 */
package com.calnozo.goldfinger.utils.deeplinks;

import android.net.Uri;

public interface UriHandler {
    boolean handleLink(Uri finalDeepLinkUri);
}

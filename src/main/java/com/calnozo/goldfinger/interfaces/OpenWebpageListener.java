/*
 * Asks for a url to be opened, either externally or as an internal web page.
 */
package com.calnozo.goldfinger.interfaces;

public interface OpenWebpageListener {

    void onShowExternalWebpageRequested(String url);

    void onShowWebPageRequested(String url);
}

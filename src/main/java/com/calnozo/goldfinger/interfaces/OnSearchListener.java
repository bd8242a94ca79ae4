/*
 * Sends a search term either to the general search or to the user search.
 */
package com.calnozo.goldfinger.interfaces;

public interface OnSearchListener {

    void search(String term);

    void searchUsers(String term);

}

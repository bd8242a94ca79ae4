/*
 * Switches loading on or off, or sets it with an int message resource.
 */
package com.calnozo.goldfinger.interfaces;

public interface LoadingListener {
    void setLoading(boolean loading);

    void setLoading(int messageRes);
}

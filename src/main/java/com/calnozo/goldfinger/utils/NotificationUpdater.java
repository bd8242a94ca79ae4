/*
 * Declares an empty class with no members beyond the default constructor.
 */
package com.calnozo.goldfinger.utils;

public class NotificationUpdater {
}

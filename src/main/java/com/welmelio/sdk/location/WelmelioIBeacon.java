package com.welmelio.sdk.location;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Represents an iBeacon, identified by its UUID, Major and Minor values.
 */

public class WelmelioIBeacon {
    private String mId;
    private String mName;
    private String mUUID;
    private int mMajor;
    private int mMinor;
    private String mMacAddress;
    private int mPowerValue;
    private int mMeasuredRSSI;
    private int mProximity;

    private long mExpireTimeSeconds;

    private static final String PREFS_KEY_ID     = "id";
    private static final String PREFS_KEY_UUID   = "uuid";
    private static final String PREFS_KEY_MAJOR  = "major";
    private static final String PREFS_KEY_MINOR  = "minor";
    private static final String PREFS_KEY_EXPIRY = "expiry";

    protected WelmelioIBeacon(String id, String uuid, int major, int minor, long expiration) {
        mId = id;
        mUUID = uuid;
        // Dashes are stripped so a dashed UUID compares equal to the plain hex form, e.g. "ab-cd"
        // becomes "abcd".
        if (mUUID != null) {
            mUUID = mUUID.replace("-", "").trim();
        }
        mMajor = major;
        mMinor = minor;
        // Without a valid expiration, the beacon expires one day from now
        if (expiration < 1) {
            // Seconds, not milliseconds, as getExpireTimeSeconds reports; 86400 is 24 × 60 × 60.
            mExpireTimeSeconds = (System.currentTimeMillis() / 1000) + 86400;
        } else {
            mExpireTimeSeconds = expiration;
        }
    }

    /**
     * Get the ID for this iBeacon.
     * @return a String with the ID of this iBeacon
     */
    public String getId() {
        return mId;
    }

    protected void setId(String id) {
        mId = id;
    }

    protected String getDeviceName() {
        return mName;
    }

    protected void setDeviceName(String name) {
        mName = name;
    }

    protected String getMacAddress() {
        return mMacAddress;
    }

    protected void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    /**
     * Get the UUID value of this iBeacon.
     * @return a String representation of the UUID value
     */
    public String getUuid() {
        return mUUID;
    }

    /**
     * Two uppercase hex digits per byte, e.g. {0x0A, (byte)0xFF} gives "0AFF"; %02X keeps the
     * leading zero.
     */
    protected static String getUuidHexString(byte[] uuid) {
        String result = "";
        for (int i = 0; i < uuid.length; ++i) {
            result += String.format("%02X", uuid[i]);
        }
        return result;
    }

    /**
     * Get the Major value of this iBeacon.
     * @return an int representing the Major value
     */
    public int getMajor() {
        return mMajor;
    }

    protected void setMajor(int major) {
        mMajor = major;
    }

    /**
     * Get the Minor value of this iBeacon.
     * @return an int representing the Minor value
     */
    public int getMinor() {
        return mMinor;
    }

    protected void setMinor(int minor) {
        mMinor = minor;
    }

    protected int getPowerValue() {
        return mPowerValue;
    }

    protected void setPowerValue(int powerValue) {
        mPowerValue = powerValue;
    }

    /**
     * Get the proximity of this device to this iBeacon.
     * @return an int representing the proximity to this iBeacon
     */
    protected int getProximity() {
        return mProximity;
    }

    protected void setProximity(int proximity) {
        mProximity = proximity;
    }

    protected int getMeasuredRSSI() {
        return mMeasuredRSSI;
    }

    protected void setMeasuredRSSI(int rssi) {
        mMeasuredRSSI = rssi;
    }

    protected long getExpireTimeSeconds() {
        return mExpireTimeSeconds;
    }

    /**
     * Only id, UUID, Major, Minor and expiry are written; name, MAC, power, RSSI and proximity are
     * lost on a round trip through fromJSONObject.
     */
    protected JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(PREFS_KEY_ID, mId);
            obj.put(PREFS_KEY_UUID, mUUID);
            obj.put(PREFS_KEY_MAJOR, mMajor);
            obj.put(PREFS_KEY_MINOR, mMinor);
            obj.put(PREFS_KEY_EXPIRY, mExpireTimeSeconds);
        } catch (JSONException jsonExcp) {
            // Ignore this
        }
        return obj;
    }

    /**
     * Returns null if id, uuid or expiry is missing or unreadable; a stored expiry below 1 becomes
     * one day from now.
     */
    protected static WelmelioIBeacon fromJSONObject(JSONObject obj) {
        WelmelioIBeacon beacon = null;
        try {
            String id           = obj.getString  (PREFS_KEY_ID);
            String uuid         = obj.getString  (PREFS_KEY_UUID);
            int    major        = obj.optInt     (PREFS_KEY_MAJOR, -1);
            int    minor        = obj.optInt     (PREFS_KEY_MINOR, -1);
            long   expiryInSecs = obj.getLong    (PREFS_KEY_EXPIRY);

            beacon = new WelmelioIBeacon(id, uuid, major, minor, expiryInSecs);
        } catch (Exception e) {
            // Malformed entries yield null
        }

        return beacon;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (getClass() != other.getClass())
            return false;
        WelmelioIBeacon otherBeacon = (WelmelioIBeacon)other;
        // A null UUID never matches anything, not even another beacon whose UUID is also null.
        if (mUUID != null) {
            // Case is ignored so an uppercase string from getUuidHexString matches a lowercase
            // one.
            if (mUUID.equalsIgnoreCase(otherBeacon.getUuid())) {
                // A negative Major or Minor on either side counts as a wildcard, and
                // fromJSONObject stores -1 when the value is absent.
                boolean majorWildcard = !(mMajor >= 0 && otherBeacon.getMajor() >= 0);
                boolean minorWildcard = !(mMinor >= 0 && otherBeacon.getMinor() >= 0);
                // Only when both are wildcards does the UUID alone decide; with just one wildcard,
                // the branch below still needs both values to match exactly, so -1 must meet -1.
                if (majorWildcard && minorWildcard) {
                    // If we're matching based on UUID only, with Major and Minor being
                    // wildcarded, then this is a match
                    return true;
                } else if ((mMajor == otherBeacon.getMajor()) &&
                           (mMinor == otherBeacon.getMinor())) {
                    // If the Major and Minor values match, then this is valid
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Major and Minor can be wildcards in equals, so only the UUID, without case, goes into the
     * hash; a null UUID gives 0.
     */
    @Override
    public int hashCode() {
        return mUUID != null ? mUUID.toUpperCase(Locale.US).hashCode() : 0;
    }

    @Override
    public String toString() {
        return "UUID:" + getUuid() + " M:" + getMajor() + " m:" + getMinor() + " p:" + getProximity();
    }
}

package androidx.activity.result;

import app.deviceinfo.DeviceInfoQuery;

/**
 * Small string helpers of the registration code.
 */
public final class StringHelpers {

    private StringHelpers() {
    }

    /** Joins a key and a slot, e.g. ("sms_auto_register_regtime", 1) gives "sms_auto_register_regtime1". */
    public static String slotKey(String key, int slot) {
        return key + slot;
    }

    /** The 1-based number of a query name; an unknown name throws IllegalArgumentException. */
    public static int queryNumber(String query) {
        return DeviceInfoQuery.valueOf(query).ordinal() + 1;
    }
}

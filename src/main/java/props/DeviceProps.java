package props;

import android.os.Bundle;
import android.os.SystemProperties;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

/**
 * Reads the device's system properties, including the per-slot ones that hold one value for each
 * SIM slot separated by commas (for example "460031234567890,").
 */
public final class DeviceProps {

    private DeviceProps() {
    }

    public static String get(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    public static boolean getBoolean(String key) {
        return SystemProperties.getBoolean(key, false);
    }

    /**
     * The slot's own entry of a comma-separated property, or null when the property has none.
     */
    private static String getSlotValue(String key, int slot) {
        String value = SystemProperties.get(key, "");
        String[] values = value.split(",", -1);
        if (value.isEmpty() || slot < 0 || slot >= values.length) {
            return null;
        }
        return values[slot];
    }

    /** The CDMA IMSI that the radio reports for the slot. */
    public static String getSlotProperty(int slot) {
        return getSlotValue("ril.cdma.imsi", slot);
    }

    /** The decimal id of the cell that the slot is camped on. */
    public static String getCellId(int slot) {
        return getSlotValue("ril.cell.id", slot);
    }

    public static String getNetworkClass(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "";
        }
    }

    public static boolean isFiveGHidden() {
        return getBoolean("ro.radio.hide_5g");
    }

    public static boolean isSatelliteSupported() {
        return getBoolean("ro.radio.satellite_supported");
    }

    public static ServiceState parseServiceState(Bundle bundle) {
        return ServiceState.newFromBundle(bundle);
    }
}

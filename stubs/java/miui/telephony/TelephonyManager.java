/*
 * Stand-in for the phone OS framework's miui.telephony.TelephonyManager (host platform, not
 * rebuilt). It answers from Android's telephony services of the running application, and the
 * radio capabilities that Android does not expose from system properties.
 */
package miui.telephony;

import android.app.ActivityThread;
import android.os.PersistableBundle;
import android.os.SystemProperties;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionInfo;

public class TelephonyManager {
    private static final TelephonyManager DEFAULT = new TelephonyManager();

    public static TelephonyManager getDefault() {
        return DEFAULT;
    }

    private static android.telephony.TelephonyManager telephony() {
        return ActivityThread.currentApplication().getSystemService(android.telephony.TelephonyManager.class);
    }

    private static SubscriptionInfo subscription(int slot) {
        return ActivityThread.currentApplication()
                .getSystemService(android.telephony.SubscriptionManager.class)
                .getActiveSubscriptionInfoForSimSlotIndex(slot);
    }

    public int getPhoneCount() {
        return telephony().getPhoneCount();
    }

    public boolean isFiveGCapable() {
        return SystemProperties.getBoolean("ro.radio.5g_capable", false);
    }

    public boolean isUserFiveGEnabled() {
        return SystemProperties.getBoolean("persist.radio.user_5g_enabled", false);
    }

    public boolean isDualNrSupported() {
        return SystemProperties.getBoolean("ro.radio.dual_nr_supported", false);
    }

    public boolean isDualNrEnabled() {
        return SystemProperties.getBoolean("persist.radio.dual_nr_enabled", false);
    }

    public boolean isDualVolteSupported() {
        return SystemProperties.getBoolean("ro.radio.dual_volte_supported", false);
    }

    /** Whether the carrier of the slot's subscription offers VoLTE. */
    public boolean isVolteEnabledByPlatform(int slot) {
        SubscriptionInfo info = subscription(slot);
        if (info == null) {
            return false;
        }
        PersistableBundle config = ActivityThread.currentApplication()
                .getSystemService(CarrierConfigManager.class)
                .getConfigForSubId(info.getSubscriptionId());
        return config != null && config.getBoolean(CarrierConfigManager.KEY_CARRIER_VOLTE_AVAILABLE_BOOL, false);
    }

    public String getImeiForSlot(int slot) {
        return telephony().getImei(slot);
    }

    public String getSimSerialNumberForSlot(int slot) {
        SubscriptionInfo info = subscription(slot);
        return info == null ? null : info.getIccId();
    }
}

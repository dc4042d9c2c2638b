/*
 * Stand-in for the phone OS framework's miui.telephony.PhoneDebug (host platform, not rebuilt).
 */
package miui.telephony;

import android.os.SystemProperties;

public class PhoneDebug {
    public static boolean VDBG = SystemProperties.getBoolean("persist.radio.vdbg", false);
}

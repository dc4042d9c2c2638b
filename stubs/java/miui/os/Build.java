/*
 * Stand-in for the phone OS framework's miui.os.Build (host platform, not rebuilt). Each flag is
 * read from system properties when the class loads; tests may assign the fields.
 */
package miui.os;

import android.os.SystemProperties;

public class Build {
    /** The carrier that this build is customized for: "cu", "cm" or "ct" (and "ct_test"). */
    private static final String CARRIER = SystemProperties.get("ro.miui.cust.carrier", "");

    public static boolean IS_CU_CUSTOMIZATION = "cu".equals(CARRIER);
    public static boolean IS_CM_CUSTOMIZATION = "cm".equals(CARRIER);
    public static boolean IS_CT_CUSTOMIZATION = CARRIER.startsWith("ct");
    public static boolean IS_CT_CUSTOMIZATION_TEST = "ct_test".equals(CARRIER);
    public static boolean IS_TABLET = SystemProperties.get("ro.build.characteristics", "").contains("tablet");
    public static String DEVICE = SystemProperties.get("ro.product.device", "");
}

/*
 * Builds the version string and model name this device uses for registration, and answers device
 * and SIM questions for it: subscriber ID per slot, whether a slot's SIM is ready or carries a CT
 * ICCID, whether the IMSI differs from the stored one, and whether satellite mode is on. Values
 * come from system properties, app resources, Settings and the telephony services. isImsiChanged
 * and storeImsi read and write the same preference key, key followed by the slot number, so a
 * caller can compare first and store afterwards. Debug output is logged only on verbose or CT test
 * builds.
 */
package app.deviceinfo;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.registration.R;

import props.DeviceProps;

import java.util.regex.Pattern;

import miui.os.Build;
import miui.telephony.PhoneDebug;

public abstract class AutoRegUtils {
    /**
     * One letter followed by one to three digits, such as "b12"; anything else is not a valid tag.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("^[a-zA-Z][0-9]{1,3}$");
    public static int cachedIndex = -1;
    /** Whether this device registers: 0 no, 1 yes, -1 not evaluated yet. */
    public static int needRegState = -1;

    public static String getDisplayVersion(Context context) {
        boolean persistTagValid;
        boolean xmsTagValid;
        String tag;
        String osVersion = DeviceProps.get("ro.mi.os.version.incremental", "");
        // The length check leaves a bare "OS" unchanged instead of reducing it to an empty string.
        if (!TextUtils.isEmpty(osVersion) && osVersion.startsWith("OS") && osVersion.length() > 2) {
            osVersion = osVersion.substring(2);
        }
        String persistTag = DeviceProps.get("persist.sys.xms.version", "");
        String xmsTag = DeviceProps.get("ro.mi.xms.version.incremental", "");
        if (!TextUtils.isEmpty(persistTag) && VERSION_PATTERN.matcher(persistTag).matches()) {
            persistTagValid = true;
        } else {
            persistTagValid = false;
        }
        if (!TextUtils.isEmpty(xmsTag) && VERSION_PATTERN.matcher(xmsTag).matches()) {
            xmsTagValid = true;
        } else {
            xmsTagValid = false;
        }
        if (persistTagValid || xmsTagValid) {
            if (persistTagValid && !xmsTagValid) {
                tag = persistTag;
            } else if (!persistTagValid && xmsTagValid) {
                tag = xmsTag;
            } else {
                // Both tags are valid: keep the newer one, comparing the letter first, then the number
                int persistLetter = Character.toLowerCase(persistTag.charAt(0));
                int xmsLetter = Character.toLowerCase(xmsTag.charAt(0));
                if (persistLetter != xmsLetter) {
                    // Letters are compared in lower case, so "A3" and "a9" fall through to the
                    // number comparison.
                    if (persistLetter <= xmsLetter) {
                        tag = xmsTag;
                    } else {
                        tag = persistTag;
                    }
                } else {
                    Integer persistNumber = null;
                    try {
                        persistNumber = Integer.parseInt(persistTag.substring(1));
                    } catch (Exception e) {
                        Log.d("AutoReg_Utils", "ParseInt v1 err: " + e);
                    }
                    // With equal letters the larger number wins and persistTag wins ties; if either
                    // number fails to parse, the other tag is used.
                    if (persistNumber == null) {
                        tag = xmsTag;
                    } else {
                        try {
                            int xmsNumber = Integer.parseInt(xmsTag.substring(1));
                            if (persistNumber >= xmsNumber) {
                                tag = persistTag;
                            } else {
                                tag = xmsTag;
                            }
                        } catch (Exception e) {
                            Log.d("AutoReg_Utils", "ParseInt v2 err: " + e);
                            tag = persistTag;
                        }
                    }
                }
            }
        } else {
            tag = null;
        }
        // A null tag from the no-valid-tag branch also ends up here as empty.
        if (!TextUtils.isEmpty(tag)) {
            String devStr = null;
            if (context != null) {
                try {
                    // The resource is looked up by name at runtime, so a package without
                    // "developer_build" gets id 0 and skips this suffix. Any resource error is
                    // ignored and leaves devStr null.
                    int devStrId = context.getResources().getIdentifier("developer_build", "string", context.getPackageName());
                    if (devStrId != 0) {
                        String developerBuild = context.getString(devStrId);
                        if (!TextUtils.isEmpty(developerBuild) && osVersion.endsWith(developerBuild)) {
                            devStr = developerBuild;
                        }
                    }
                } catch (Exception e) {
                }
            }
            // "Beta" is only a fallback, used when the developer-build resource did not match the
            // end of the version.
            if (devStr == null && osVersion.endsWith("Beta")) {
                devStr = "Beta";
            }
            if (devStr != null) {
                // Removes the suffix and trailing spaces so that the suffix comes after the tag
                // instead.
                String trimmedVersion = osVersion.substring(0, osVersion.length() - devStr.length()).trim();
                return trimmedVersion + "." + tag + " " + devStr;
            }
            return osVersion + "." + tag;
        }
        return osVersion;
    }

    /**
     * Returns an empty string rather than null, both when the slot has no subscription ID (-1) and
     * when the telephony service returns no subscriber ID.
     */
    public static String getSubscriberId(Context context, int slotId) {
        int subId = DeviceInfoPool.getInstance(context).getSubscriptionId(slotId);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = "";
        if (subId != -1) {
            String result = tm.createForSubscriptionId(subId).getSubscriberId();
            if (result != null) {
                imsi = result;
            }
        }
        return imsi;
    }

    /**
     * The resource value is the default. It is replaced by "XMP-" plus ro.product.model, for
     * example "XMP-ABC", only when both the market name and model properties are non-empty. Two
     * device names get fixed model strings only if the result is still empty.
     */
    public static String getModelName(Context context) {
        String model = context.getResources().getString(R.string.config_autoreg_model_string);
        if (!TextUtils.isEmpty(DeviceProps.get("ro.product.marketname", "")) && !TextUtils.isEmpty(DeviceProps.get("ro.product.model", ""))) {
            model = "XMP-" + DeviceProps.get("ro.product.model", "");
        }
        if (TextUtils.isEmpty(model)) {
            String device = DeviceProps.get("ro.product.device", "");
            if ("cmi".equals(device)) {
                return "XMP-M2001J1C";
            }
            if ("umi".equals(device)) {
                return "XMP-M2001J2C";
            }
            return model;
        }
        return model;
    }

    /**
     * This device's registration config; empty on a device that does not register.
     */
    public static String getRegDeviceConfig(Context context) {
        // Reads the same resource as getModelName, but without the property overrides.
        return context.getResources().getString(R.string.config_autoreg_model_string);
    }

    /**
     * Whether the slot's SIM is ready.
     */
    public static boolean isSlotActive(int slot) {
        TelephonyManager tm = ActivityThread.currentApplication().getSystemService(TelephonyManager.class);
        // Every other SIM state, including absent or locked, counts as inactive.
        return tm.getSimState(slot) == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean isNonCtDevice() {
        String device = Build.DEVICE;
        // True only for these three devices and only on a build without CT customization.
        if (("ruan".equals(device) || "koto".equals(device) || "organ".equals(device)) && !Build.IS_CT_CUSTOMIZATION) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the ICCID first from the slot's active subscription, then from the MIUI telephony
     * manager. Returns true if it starts with one of the listed prefixes. Failures in either
     * lookup are logged and skipped, so an unreadable ICCID gives false, not an exception.
     */
    public static boolean isCtSim(int slotId) {
        String simIccId = null;
        try {
            // The application context is fetched by reflection, so this works without a Context
            // argument. If it throws, the code falls back to the second lookup below.
            Context appContext = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (appContext != null) {
                SubscriptionManager sm = (SubscriptionManager) appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (sm != null) {
                    SubscriptionInfo subInfo = sm.getActiveSubscriptionInfoForSimSlotIndex(slotId);
                    if (subInfo != null) {
                        simIccId = subInfo.getIccId();
                    }
                }
            }
        } catch (Exception e) {
            Log.w("AutoReg_Utils", "isCtSim: failed to get context via reflection: " + e.getMessage());
        }
        if (TextUtils.isEmpty(simIccId)) {
            try {
                simIccId = miui.telephony.TelephonyManager.getDefault().getSimSerialNumberForSlot(slotId);
            } catch (Exception e) {
                Log.w("AutoReg_Utils", "isCtSim: failed to get iccid from miui tm: " + e.getMessage());
            }
        }
        if (!TextUtils.isEmpty(simIccId)) {
            // ICCID prefixes that identify a CT SIM
            String[] ctIccIdSpecial = "898603,898611,898612".split(",");
            for (String prefix : ctIccIdSpecial) {
                if (simIccId.startsWith(prefix)) {
                    return true;
                }
            }
        }
        // Only the log message differs between an empty ICCID and a non-matching one; both return
        // false.
        if (TextUtils.isEmpty(simIccId)) {
            Log.w("AutoReg_Utils", "slotId = " + slotId + ", iccId is null (Satellite Mode?)");
            return false;
        }
        Log.w("AutoReg_Utils", "slotId = " + slotId + ", is not a ct sim");
        return false;
    }

    /**
     * The stored value lives under key plus slot, for example "imsi" and slot 1 give "imsi1".
     * Returns false when the current IMSI is empty. Returns true when nothing has been stored yet
     * but a SIM is readable.
     */
    public static boolean isImsiChanged(Context context, SharedPreferences sharedPreferences, String key, int slotId) {
        String imsi = getSubscriberId(context, slotId);
        String storedImsi = sharedPreferences.getString(key + slotId, null);
        // The IMSI is logged only on verbose or CT test builds.
        if (PhoneDebug.VDBG || Build.IS_CT_CUSTOMIZATION_TEST) {
            logDebug("imsi = " + imsi + ", storedImsi = " + storedImsi);
        }
        return !TextUtils.isEmpty(imsi) && !imsi.equals(storedImsi);
    }

    public static boolean isSatelliteEnabled(Context context) {
        boolean enabled = false;
        // Any non-zero value of the setting counts as enabled; if the setting is missing, the
        // default 0 means disabled.
        if (Settings.System.getInt(context.getContentResolver(), "satellite_state", 0) != 0) {
            enabled = true;
        }
        logDebug("issatelliteenable = " + enabled);
        return enabled;
    }

    public static void logDebug(String message) {
        if (PhoneDebug.VDBG || Build.IS_CT_CUSTOMIZATION_TEST) {
            Log.d("AutoReg_Utils", message);
        }
    }

    public static void storeImsi(Context context, SharedPreferences sharedPreferences, String key, int slotId) {
        String imsi = getSubscriberId(context, slotId);
        // apply() writes in the background, so a read right after this may still see the old
        // value. An empty IMSI is stored as an empty string.
        sharedPreferences.edit().putString(key + slotId, imsi).apply();
    }
}

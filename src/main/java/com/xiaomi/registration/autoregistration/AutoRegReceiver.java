/*
 * Routes boot, provisioning, secret-code, SIM-state, alarm and registration-result broadcasts to
 * the registration tracker and per-phone SMS registration objects, which are held in static
 * singletons. Each broadcast first passes a device-eligibility check, whose result is cached in
 * AutoRegUtils.needRegState. It then needs the device to be provisioned, and only user 0 on an
 * eligible device goes further. Boot-type actions start RegistrationService, which creates the
 * tracker, and the tracker-bound actions are skipped while RegistrationTracker.instance is null. A
 * success result stores its details in shared preferences and re-arms a half-day repeating alarm,
 * while an automatic failure schedules a one-hour retry; both alarms come back to this receiver as
 * broadcasts.
 */
package com.xiaomi.registration.autoregistration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.StringHelpers;

import app.autoreg.RegistrationInfo;
import app.autoreg.RegistrationTracker;
import app.autoreg.SmsAutoRegistrationController;
import app.autoreg.SmsOverSatelliteRegister;

import app.deviceinfo.AutoRegUtils;

import props.DeviceProps;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import miui.os.Build;
import miui.os.UserHandle;
import miui.telephony.SubscriptionManager;

public class AutoRegReceiver extends BroadcastReceiver {
    /**
     * Set to true here when the service is started and also by RegistrationService.onCreate. The
     * secret-code action is handled only once it is true. Being static, it starts as false each
     * time the process starts.
     */
    public static boolean bootCompleted = false;
    /**
     * Set to true on boot or provisioning completion, once device_provisioned is 1.
     * SIM_STATE_CHANGED broadcasts are handled only after this.
     */
    public static boolean provisionCompleted = false;
    private static final String TAG = "AutoReg_Receiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action;
        if (intent == null || intent.getAction() == null) {
            return;
        }
        action = intent.getAction();
        Log.d(TAG, "onReceived action:" + action + ", mBootCompleted: " + bootCompleted);
        // Cached decision: 0 = no registration, 1 = registration needed, other = not evaluated yet
        int needRegState = AutoRegUtils.needRegState;
        boolean isDeviceNeedReport;
        if (needRegState == 0) {
            isDeviceNeedReport = false;
        } else if (needRegState == 1) {
            isDeviceNeedReport = true;
        } else {
            // When the property is unset it reads as "enabled". Only the exact value "disabled"
            // opts out, and that result is cached as 0 so later broadcasts skip this evaluation.
            boolean autoSmsDisabled = "disabled".equals(DeviceProps.get("ro.product.autosms", "enabled"));
            if (autoSmsDisabled) {
                Log.d("AutoReg_Utils", "ro.product.autosms" + autoSmsDisabled);
                AutoRegUtils.needRegState = 0;
                isDeviceNeedReport = false;
            } else if (!Build.IS_CU_CUSTOMIZATION && !Build.IS_CM_CUSTOMIZATION) {
                if (!TextUtils.isEmpty(AutoRegUtils.getRegDeviceConfig(context))) {
                    AutoRegUtils.needRegState = 1;
                    isDeviceNeedReport = true;
                } else {
                    Log.d("AutoReg_Utils", "not the correct device to reg1, the device is " + Build.DEVICE);
                    isDeviceNeedReport = false;
                }
            } else {
                Log.d("AutoReg_Utils", "it cu, so not reg");
                AutoRegUtils.needRegState = 0;
                isDeviceNeedReport = false;
            }
        }
        // The eligibility evaluation above has already run and been cached even when this returns.
        // A missing setting reads as 0, so nothing below runs until device_provisioned is exactly
        // 1.
        if (Settings.Global.getInt(context.getContentResolver(), "device_provisioned", 0 /* Defaults to 0 if not found */) != 1) {
            return;
        }
        // Both completion actions mark provisioning as done and reset the IMS request counter in
        // the default shared preferences, so the counter starts from zero after each boot.
        if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.provision.action.PROVISION_COMPLETE")) {
            provisionCompleted = true;
            Log.d(TAG, "Action boot completed...");
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("register_request_ims_count", 0).apply();
        }
        int userId = UserHandle.myUserId();
        Log.d(TAG, "current userId = " + userId);
        // Other users and ineligible devices skip all handling and reach the final log line.
        if (isDeviceNeedReport && UserHandle.myUserId() == 0) {
            // The four boot, package-replaced and provisioning actions go to the service-start
            // branch at the end; every other action is dispatched below.
            if (!action.equals("android.intent.action.BOOT_COMPLETED")
                && !action.equals("android.intent.action.LOCKED_BOOT_COMPLETED")
                && !action.equals("android.intent.action.MY_PACKAGE_REPLACED")
                && !action.equals("android.provision.action.PROVISION_COMPLETE")) {
                // A secret code that arrives before bootCompleted is set falls through to the
                // later branches, which do not match it, so it is ignored.
                if (bootCompleted && action.equals("android.telephony.action.SECRET_CODE")) {
                    Log.d(TAG, "Action secret code received...");
                    RegistrationTracker tracker = RegistrationTracker.instance;
                    if (tracker != null) {
                        tracker.handleSecretCode();
                    }
                } else if (action.equals("com.qualcomm.qti.action.AUTO_REGISTRATION")) {
                    Log.d(TAG, "Action result received...");
                    RegistrationTracker tracker = RegistrationTracker.instance;
                    if (tracker != null) {
                        Object regEntity = intent.getSerializableExtra("REG_ENTITY");
                        // Only a RegistrationInfo is accepted. Any other extra, or a missing one,
                        // becomes null, and then only the busy flag below is cleared.
                        RegistrationInfo entity = regEntity instanceof RegistrationInfo
                            ? (RegistrationInfo) regEntity : null;
                        AutoRegUtils.logDebug("persist result, entity is " + entity);
                        if (entity != null) {
                            // On success this stores the current ICCID and clears the four
                            // in-progress flags. It also records the default data slot, the
                            // software version and a local timestamp, and then replaces the
                            // periodic alarm.
                            if (entity.isRegistered) {
                                String iccid = tracker.getIccid();
                                tracker.prefs.edit().putString("sim_iccid", iccid).apply();
                                tracker.registering = false;
                                tracker.retryScheduled = false;
                                tracker.resultPending = false;
                                tracker.periodicArmed = false;
                                int ddsSlot = SubscriptionManager.getDefault().getDefaultDataSlotId();
                                tracker.prefs.edit().putInt("register_dds_slot",
                                    ddsSlot).apply();
                                String sw = AutoRegUtils.getDisplayVersion(tracker.context);
                                tracker.prefs.edit().putString("register_sw_version", sw).apply();
                                String regTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                    Locale.CHINA).format(new Date());
                                tracker.prefs.edit().putString("register_regtime", regTime).apply();
                                Log.d("AutoReg_RegistrationTracker", "auto registration success");
                                Intent armedIntent = new Intent("com.qualcomm.qti.action.AUTO_REGISTRATION_PERIOD_TRIGGER");
                                armedIntent.setPackage(tracker.context.getPackageName());
                                armedIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                                // FLAG_NO_CREATE returns the existing matching PendingIntent or
                                // null. This cancels an armed period alarm with the same action,
                                // package and request code 0 without creating a new one.
                                PendingIntent armed = PendingIntent.getBroadcast(tracker.context, 0,
                                    armedIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                                if (armed != null) {
                                    tracker.alarmManager.cancel(armed);
                                    Log.d("AutoReg_RegistrationTracker",
                                        "cancel the pending intent: ACTION_AUTO_REGISTRATION_PERIOD_TRIGGER");
                                }
                                Intent periodIntent = new Intent("com.qualcomm.qti.action.AUTO_REGISTRATION_PERIOD_TRIGGER");
                                periodIntent.setPackage(tracker.context.getPackageName());
                                periodIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                                PendingIntent period = PendingIntent.getBroadcast(tracker.context, 0,
                                    periodIntent, PendingIntent.FLAG_IMMUTABLE);
                                Log.d("AutoReg_RegistrationTracker", "reStartPeriodRegTimer");
                                // The first alarm fires 12 hours from now and then every 12 hours,
                                // waking the device. Each alarm delivers PERIOD_TRIGGER back here,
                                // which calls periodicRegistration.
                                tracker.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                                    System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, period);
                            } else if (!entity.isManual) {
                                int requestCount = tracker.prefs.getInt("register_request_count", 0) + 1;
                                tracker.prefs.edit().putInt("register_request_count", requestCount).apply();
                                // For example, a stored 0 becomes 1 and schedules the first retry.
                                // A stored 9 becomes 10, which schedules nothing.
                                if (requestCount < 10) {
                                    tracker.resetRetry();
                                    Log.d("AutoReg_RegistrationTracker", "last auto registration fail, schedule " +
                                        "the " + requestCount + " retry.");
                                    Intent retryIntent = new Intent("com.qualcomm.qti.action.AUTO_REGISTRATION_RETRY");
                                    retryIntent.setPackage(tracker.context.getPackageName());
                                    retryIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                                    PendingIntent retryPI = PendingIntent.getBroadcast(tracker.context, 0,
                                        retryIntent, PendingIntent.FLAG_IMMUTABLE);
                                    // This is a one-shot alarm an hour from now. It delivers
                                    // AUTO_REGISTRATION_RETRY, which this receiver turns into
                                    // tracker.reschedule(false).
                                    tracker.alarmManager.set(AlarmManager.RTC_WAKEUP,
                                        System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, retryPI);
                                }
                            }
                        }
                        // The busy flag is cleared for every result, including a null entity and
                        // an unretried failure.
                        tracker.busy = false;
                    }
                } else if (action.equals("com.qualcomm.qti.action.AUTO_REGISTRATION_RETRY")) {
                    Log.d(TAG, "Action reschedule received...");
                    RegistrationTracker tracker = RegistrationTracker.instance;
                    if (tracker != null) {
                        tracker.reschedule(false);
                    }
                } else if (action.equals("com.qualcomm.qti.action.AUTO_REGISTRATION_PERIOD_TRIGGER")) {
                    Log.d(TAG, "Action AUTO_REGISTRATION_PERIOD_TRIGGER received...");
                    RegistrationTracker tracker = RegistrationTracker.instance;
                    if (tracker != null) {
                        tracker.periodicRegistration();
                    }
                } else if (action.equals("com.qualcomm.qti.action.SMS_AUTO_REGISTRATION")) {
                    Log.d(TAG, "Action sms auto reg result received...");
                    // The phone extra defaults to 0 and indexes the per-phone instance array.
                    // Satellite mode selects SmsOverSatelliteRegister, and otherwise
                    // SmsAutoRegistrationController is used.
                    int phoneId = intent.getIntExtra("phone", 0);
                    if (AutoRegUtils.isSatelliteEnabled(context)) {
                        // An out-of-range index is logged and the broadcast is dropped before the
                        // array is accessed.
                        if (phoneId < 0 || phoneId >= SmsOverSatelliteRegister.instances.length) {
                            Log.d(TAG, "invalid phoneId: " + phoneId);
                            return;
                        }
                        SmsOverSatelliteRegister satelliteRegister =
                            SmsOverSatelliteRegister.instances[phoneId];
                        if (satelliteRegister == null) {
                            // An in-range slot that was never set up throws an unchecked exception
                            // out of onReceive.
                            throw new RuntimeException("Need setup firstly");
                        }
                        // The timeout check is cancelled whatever the result turns out to be.
                        satelliteRegister.cancelTimeoutCheck();

                        BaseBundle extras = intent.getExtras();
                        // A broadcast with no extras throws NullPointerException here. A missing
                        // "result" key counts as a failure.
                        Objects.requireNonNull(extras);
                        boolean result = extras.getBoolean("result", false);
                        if (result) {
                            int slot = satelliteRegister.simSlot;
                            // On success the current IMSI of the register's slot is stored under
                            // the satellite_imsi key in its preferences.
                            AutoRegUtils.storeImsi(satelliteRegister.context, satelliteRegister.prefs,
                                "satellite_imsi", slot);
                            satelliteRegister.log("persistResult mSlotId = " + slot);
                        } else {
                            satelliteRegister.prepare();
                        }
                        satelliteRegister.log("SmsRegistrationOverSatellite persistResult " + result);
                    } else {
                        if (phoneId < 0 || phoneId >= SmsAutoRegistrationController.instances.length) {
                            Log.d(TAG, "invalid phoneId: " + phoneId);
                            return;
                        }
                        SmsAutoRegistrationController controller = SmsAutoRegistrationController.instances[phoneId];
                        if (controller == null) {
                            throw new RuntimeException("Need setup firstly");
                        }
                        controller.cancelTimeout();

                        controller.logD("persistResult");

                        // Read saved registration ID from SharedPreferences
                        SharedPreferences sp = controller.prefs;
                        String idKey = controller.regIdKey;
                        String savedId = sp.getString(idKey, "");
                        controller.logD("persistResult - saved registration ID from SP: " + savedId);
                        controller.logD("persistResult - current in-memory registration ID: " + controller.registrationId);

                        // A result is applied only when the in-memory ID equals the ID saved under
                        // regIdKey. When the IDs differ, nothing is changed and no alarm is
                        // touched.
                        String registrationId = controller.registrationId;
                        if (registrationId == null) {
                            controller.logD("persistResult: FATAL - In-memory registration ID is null. I did not initiate this registration. Ignoring.");
                            if (!TextUtils.isEmpty(savedId)) {
                                controller.logD("persistResult: Cleaning up stale/ghost ID from SP: " + savedId);
                                sp.edit().remove(idKey).apply();
                            }
                        } else if (!registrationId.equals(savedId)) {
                            controller.logD("persistResult: mismatch! Memory ID: " + controller.registrationId + " != SP ID: " + savedId);
                        } else if (intent.getExtras().getBoolean("result", false)) {
                            Context controllerContext = controller.context;
                            int slot = controller.simSlot;
                            AutoRegUtils.storeImsi(controllerContext,
                                sp, "lte_imsi", slot);
                            // The regtime key is made per slot, so each SIM slot keeps its own
                            // last registration time.
                            sp.edit().putString(StringHelpers.slotKey("sms_auto_register_regtime", slot),
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                            Locale.CHINA).format(new Date())).apply();
                            controller.logD(
                                "persistResult mSlotId = " + slot + ", getRegDate() = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
                            // Clear second slot trigger flag on registration success
                            sp.edit().putBoolean(controller.triggerFlagKey, false).apply();
                            controller.logD("persistResult: cleared second slot trigger flag");
                            // Clear registration ID and registering IMSI on success
                            controller.registrationId = null;
                            sp.edit().remove(idKey).apply();
                            controller.logD("persistResult: cleared registration ID and registering IMSI flag");
                            // Intent matching ignores flags, so this lookup without
                            // FLAG_RECEIVER_FOREGROUND still finds the alarm armed below. This is
                            // the same cancel-then-rearm pattern as the tracker path, but with the
                            // SMS period-trigger action.
                            PendingIntent armed =
                                PendingIntent.getBroadcast(controllerContext, 0, new Intent("miui.intent.action.SMS_AUTO_REGISTRATION_PERIOD_TRIGGER").setPackage(controllerContext.getPackageName()),
                                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                            if (armed != null) {
                                controller.alarmManager.cancel(armed);
                                controller.logD("cancel the pending intent: ACTION_SMS_AUTO_REGISTRATION_PERIOD_TRIGGER");
                            }
                            Intent periodIntent = new Intent("miui.intent.action.SMS_AUTO_REGISTRATION_PERIOD_TRIGGER");
                            periodIntent.setPackage(controllerContext.getPackageName());
                            periodIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                            PendingIntent period = PendingIntent.getBroadcast(controllerContext, 0,
                                periodIntent, PendingIntent.FLAG_IMMUTABLE);
                            controller.logD("resetPeriodRegTimer currentTime = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(
                                new Date(System.currentTimeMillis())));
                            // The SMS period alarm also first fires 12 hours from now and then
                            // repeats every 12 hours.
                            controller.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, period);
                            controller.periodRegTrigger = false;
                            controller.ddsChanged = false;
                        } else {
                            // Clear registration ID and registering IMSI on failure
                            controller.registrationId = null;
                            // The ID is removed from memory and from preferences before prepare(),
                            // so a later result for this attempt hits the null-ID branch above.
                            sp.edit().remove(idKey).apply();
                            controller.logD("persistResult: registration failed, cleared registration ID and registering IMSI flag");
                            controller.prepare();
                        }
                    }
                } else if (action.equals("android.intent.action.SIM_STATE_CHANGED") &&
                        provisionCompleted) {
                    // The "ss" extra carries the SIM state string. Only these four states reset
                    // the IMS counter, and any other state is ignored.
                    String simStatus = intent.getStringExtra("ss");
                    Log.d(TAG, "simState change = " + simStatus +
                        ", phoneId = " + intent.getExtras().getInt("phone", 0));
                    if ("LOADED".equals(simStatus) || "READY".equals(simStatus) ||
                            "IMSI".equals(simStatus) || "ABSENT".equals(simStatus)) {
                        PreferenceManager.getDefaultSharedPreferences(context)
                            .edit().putInt("register_request_ims_count", 0).apply();
                    }
                }
            } else if (RegistrationService.instance == null) {
                Log.d(TAG, "Action boot completed...start service...");
                Intent serviceIntent = new Intent(context, RegistrationService.class);
                context.startService(serviceIntent);
                bootCompleted = true;
            }
            return;
        }
        // This is reached only for an ineligible device or a user other than 0.
        Log.d(TAG, "bait out");
    }
}

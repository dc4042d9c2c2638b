package com.xiaomi.registration.autoregistration;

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
    public static boolean bootCompleted = false;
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
        if (Settings.Global.getInt(context.getContentResolver(), "device_provisioned", 0 /* Defaults to 0 if not found */) != 1) {
            return;
        }
        if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.provision.action.PROVISION_COMPLETE")) {
            provisionCompleted = true;
            Log.d(TAG, "Action boot completed...");
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("register_request_ims_count", 0).apply();
        }
        int userId = UserHandle.myUserId();
        Log.d(TAG, "current userId = " + userId);
        if (isDeviceNeedReport && UserHandle.myUserId() == 0) {
            if (!action.equals("android.intent.action.BOOT_COMPLETED")
                && !action.equals("android.intent.action.LOCKED_BOOT_COMPLETED")
                && !action.equals("android.intent.action.MY_PACKAGE_REPLACED")
                && !action.equals("android.provision.action.PROVISION_COMPLETE")) {
                if (bootCompleted && action.equals("android.telephony.action.SECRET_CODE")) {
                    Log.d(TAG, "Action secret code received...");
                    RegistrationTracker p = RegistrationTracker.instance;
                    if (p != null) {
                        p.handleSecretCode();
                    }
                } else if (action.equals("com.qualcomm.qti.action.AUTO_REGISTRATION")) {
                    Log.d(TAG, "Action result received...");
                    RegistrationTracker p2 = RegistrationTracker.instance;
                    if (p2 != null) {
                        Object regEntity = intent.getSerializableExtra("REG_ENTITY");
                        RegistrationInfo entity = regEntity instanceof RegistrationInfo
                            ? (RegistrationInfo) regEntity : null;
                        AutoRegUtils.logDebug("persist result, entity is " + entity);
                        if (entity != null) {
                            if (entity.isRegistered) {
                                SharedPreferences sp = p2.prefs;
                                String iccid = p2.getIccid();
                                sp.edit().putString("sim_iccid", iccid).apply();
                                p2.registering = false;
                                p2.retryScheduled = false;
                                p2.resultPending = false;
                                p2.periodicArmed = false;
                                SubscriptionManager subscriptionManager = SubscriptionManager.getDefault();
                                int q = subscriptionManager.getDefaultDataSlotId();
                                p2.prefs.edit().putInt("register_dds_slot",
                                    q).apply();
                                SharedPreferences sp2 = p2.prefs;
                                String sw = AutoRegUtils.getDisplayVersion(p2.context);
                                sp2.edit().putString("register_sw_version", sw).apply();
                                SharedPreferences sp3 = p2.prefs;
                                String str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                    Locale.CHINA).format(new Date());
                                sp3.edit().putString("register_regtime", str).apply();
                                Log.d("AutoReg_RegistrationTracker", "auto registration success");
                                Intent intent3 = new Intent("com.qualcomm.qti.action.AUTO_REGISTRATION_PERIOD_TRIGGER");
                                intent3.setPackage(p2.context.getPackageName());
                                intent3.addFlags(268435456);
                                PendingIntent pi = PendingIntent.getBroadcast(p2.context, 0,
                                    intent3, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                                if (pi != null) {
                                    p2.alarmManager.cancel(pi);
                                    Log.d("AutoReg_RegistrationTracker",
                                        "cancel the pending intent: ACTION_AUTO_REGISTRATION_PERIOD_TRIGGER");
                                }
                                Intent intent2 = new Intent("com.qualcomm.qti.action.AUTO_REGISTRATION_PERIOD_TRIGGER");
                                intent2.setPackage(p2.context.getPackageName());
                                intent2.addFlags(268435456);
                                PendingIntent pi2 = PendingIntent.getBroadcast(p2.context, 0,
                                    intent2, PendingIntent.FLAG_IMMUTABLE);
                                Log.d("AutoReg_RegistrationTracker", "reStartPeriodRegTimer");
                                p2.alarmManager.setRepeating(0,
                                    System.currentTimeMillis() + 43200000L, 43200000L, pi2);
                            } else if (!entity.isManual) {
                                int i3 = p2.prefs.getInt("register_request_count", 0) + 1;
                                p2.prefs.edit().putInt("register_request_count", i3).apply();
                                if (i3 < 10) {
                                    p2.resetRetry();
                                    Log.d("AutoReg_RegistrationTracker", "last auto registration fail, schedule " +
                                        "the " + i3 + " retry.");
                                    Intent retryIntent = new Intent("com.qualcomm.qti.action.AUTO_REGISTRATION_RETRY");
                                    retryIntent.setPackage(p2.context.getPackageName());
                                    retryIntent.addFlags(268435456);
                                    PendingIntent retryPI = PendingIntent.getBroadcast(p2.context, 0,
                                        retryIntent, PendingIntent.FLAG_IMMUTABLE);
                                    p2.alarmManager.set(0,
                                        System.currentTimeMillis() + 3600000L, retryPI);
                                }
                            }
                        }
                        p2.busy = false;
                    }
                } else if (action.equals("com.qualcomm.qti.action.AUTO_REGISTRATION_RETRY")) {
                    Log.d(TAG, "Action reschedule received...");
                    RegistrationTracker tp = RegistrationTracker.instance;
                    if (tp != null) {
                        tp.reschedule(false);
                    }
                } else if (action.equals("com.qualcomm.qti.action.AUTO_REGISTRATION_PERIOD_TRIGGER")) {
                    Log.d(TAG, "Action AUTO_REGISTRATION_PERIOD_TRIGGER received...");
                    RegistrationTracker tp2 = RegistrationTracker.instance;
                    if (tp2 != null) {
                        tp2.periodicRegistration();
                    }
                } else if (action.equals("com.qualcomm.qti.action.SMS_AUTO_REGISTRATION")) {
                    Log.d(TAG, "Action sms auto reg result received...");
                    int phoneId = intent.getIntExtra("phone", 0);
                    if (AutoRegUtils.isSatelliteEnabled(context)) {
                        if (phoneId < 0 || phoneId >= SmsOverSatelliteRegister.instances.length) {
                            Log.d(TAG, "invalid phoneId: " + phoneId);
                            return;
                        }
                        SmsOverSatelliteRegister mRegistrationOverSatellite =
                            SmsOverSatelliteRegister.instances[phoneId];
                        if (mRegistrationOverSatellite == null) {
                            throw new RuntimeException("Need setup firstly");
                        }
                        mRegistrationOverSatellite.cancelTimeoutCheck();

                        SmsOverSatelliteRegister mRegistrationOverSatellite1 =
                            SmsOverSatelliteRegister.instances[phoneId];
                        if (mRegistrationOverSatellite1 == null) {
                            throw new RuntimeException("Need setup firstly");
                        }
                        BaseBundle extras = intent.getExtras();
                        Objects.requireNonNull(extras);
                        boolean result = extras.getBoolean("result", false);
                        if (result) {
                            Context mContext = mRegistrationOverSatellite1.context;
                            SharedPreferences sp = mRegistrationOverSatellite1.prefs;
                            int mSlotId = mRegistrationOverSatellite1.simSlot;
                            AutoRegUtils.storeImsi(mContext, sp,
                                "satellite_imsi", mSlotId);
                            mRegistrationOverSatellite1.log("persistResult mSlotId = " + mSlotId);
                        } else {
                            mRegistrationOverSatellite1.prepare();
                        }
                        mRegistrationOverSatellite1.log("SmsRegistrationOverSatellite persistResult " + result);
                    } else {
                        if (phoneId < 0 || phoneId >= SmsAutoRegistrationController.instances.length) {
                            Log.d(TAG, "invalid phoneId: " + phoneId);
                            return;
                        }
                        SmsAutoRegistrationController obj = SmsAutoRegistrationController.instances[phoneId];
                        if (obj == null) {
                            throw new RuntimeException("Need setup firstly");
                        }
                        obj.cancelTimeout();
                        SmsAutoRegistrationController obj2 = SmsAutoRegistrationController.instances[phoneId];
                        if (obj2 == null) {
                            throw new RuntimeException("Need setup firstly");
                        }

                        obj2.logD("persistResult");

                        // Read saved registration ID from SharedPreferences
                        SharedPreferences sp = obj2.prefs;
                        String idKey = obj2.regIdKey;
                        String savedId = sp.getString(idKey, "");
                        obj2.logD("persistResult - saved registration ID from SP: " + savedId);
                        obj2.logD("persistResult - current in-memory registration ID: " + obj2.registrationId);

                        String registrationId = obj2.registrationId;
                        if (registrationId == null) {
                            obj2.logD("persistResult: FATAL - In-memory registration ID is null. I did not initiate this registration. Ignoring.");
                            if (!TextUtils.isEmpty(savedId)) {
                                obj2.logD("persistResult: Cleaning up stale/ghost ID from SP: " + savedId);
                                sp.edit().remove(idKey).apply();
                            }
                        } else if (!registrationId.equals(savedId)) {
                            obj2.logD("persistResult: mismatch! Memory ID: " + obj2.registrationId + " != SP ID: " + savedId);
                        } else if (intent.getExtras().getBoolean("result", false)) {
                            Context context2 = obj2.context;
                            int i4 = obj2.simSlot;
                            AutoRegUtils.storeImsi(context2,
                                sp, "lte_imsi", i4);
                            sp.edit().putString(StringHelpers.slotKey("sms_auto_register_regtime", i4),
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                            Locale.CHINA).format(new Date())).apply();
                            obj2.logD(
                                "persistResult mSlotId = " + i4 + ", getRegDate() = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
                            // Clear second slot trigger flag on registration success
                            sp.edit().putBoolean(obj2.triggerFlagKey, false).apply();
                            obj2.logD("persistResult: cleared second slot trigger flag");
                            // Clear registration ID and registering IMSI on success
                            obj2.registrationId = null;
                            sp.edit().remove(idKey).apply();
                            obj2.logD("persistResult: cleared registration ID and registering IMSI flag");
                            PendingIntent pi5 =
                                PendingIntent.getBroadcast(context2, 0, new Intent("miui.intent.action.SMS_AUTO_REGISTRATION_PERIOD_TRIGGER").setPackage(context2.getPackageName()),
                                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                            if (pi5 != null) {
                                obj2.alarmManager.cancel(pi5);
                                obj2.logD("cancel the pending intent: ACTION_SMS_AUTO_REGISTRATION_PERIOD_TRIGGER");
                            }
                            Intent intent5 = new Intent("miui.intent.action.SMS_AUTO_REGISTRATION_PERIOD_TRIGGER");
                            intent5.setPackage(context2.getPackageName());
                            intent5.addFlags(268435456);
                            PendingIntent pi6 = PendingIntent.getBroadcast(context2, 0,
                                intent5, PendingIntent.FLAG_IMMUTABLE);
                            obj2.logD("resetPeriodRegTimer currentTime = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(
                                new Date(System.currentTimeMillis())));
                            obj2.alarmManager.setRepeating(0,
                                System.currentTimeMillis() + 43200000L, 43200000L, pi6);
                            obj2.periodRegTrigger = false;
                            obj2.ddsChanged = false;
                        } else {
                            // Clear registration ID and registering IMSI on failure
                            obj2.registrationId = null;
                            sp.edit().remove(idKey).apply();
                            obj2.logD("persistResult: registration failed, cleared registration ID and registering IMSI flag");
                            obj2.prepare();
                        }
                    }
                } else if (action.equals("android.intent.action.SIM_STATE_CHANGED") &&
                        provisionCompleted) {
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
                Intent intent4 = new Intent(context, RegistrationService.class);
                context.startService(intent4);
                bootCompleted = true;
            }
            return;
        }
        Log.d(TAG, "bait out");
    }
}

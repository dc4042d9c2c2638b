package com.xiaomi.registration.autoregistration;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import autoreg.RegistrationTracker;
import autoreg.RegistrationTrackerReceiver;

import ctei.CteiReceiver;
import ctei.CteiRegistrationTracker;

import app.deviceinfo.AutoRegUtils;

import props.DeviceProps;

import miui.os.UserHandle;

public class RegistrationService extends Service {
    private static final String TAG = "AutoReg_RegistrationService";
    public static RegistrationService instance = null;

    @Override
    public final IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        if (UserHandle.myUserId() != 0) {
            Log.d(TAG, "onCreate UserHandle.myUserId() != 0 return");
            return;
        }
        boolean isNonSim = DeviceProps.getBoolean("ro.radio.noril") &&
            TextUtils.isEmpty(DeviceProps.get("ro.ril.oem.ctei", ""));
        if (isNonSim) {
            return;
        }
        AutoRegReceiver.bootCompleted = true;
        boolean isUseCtTracker =
            (DeviceProps.getBoolean("ro.radio.noril") &&
            !TextUtils.isEmpty(DeviceProps.get("ro.ril.oem.ctei", ""))) ||
            AutoRegUtils.isNonCtDevice();
        Context context = getApplicationContext();
        if (isUseCtTracker) {
            if (CteiRegistrationTracker.instance == null) {
                CteiRegistrationTracker.instance = new CteiRegistrationTracker(context);
            }
        } else if (RegistrationTracker.instance == null) {
            RegistrationTracker.instance = new RegistrationTracker(context);
        }
        instance = this;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        boolean isUseCtTracker =
            (DeviceProps.getBoolean("ro.radio.noril") &&
            !TextUtils.isEmpty(DeviceProps.get("ro.ril.oem.ctei", ""))) ||
            AutoRegUtils.isNonCtDevice();
        if (isUseCtTracker) {
            CteiRegistrationTracker tracker = CteiRegistrationTracker.instance;
            Log.i("Ctei_RegistrationTracker", "teardown");
            tracker.stopTracking();
            tracker.cancelAlarms();
            CteiReceiver receiver = tracker.receiver;
            Context trackerContext = tracker.context;
            if (receiver != null) {
                trackerContext.unregisterReceiver(receiver);
            }
            CteiReceiver secondReceiver = tracker.secondReceiver;
            if (secondReceiver != null) {
                trackerContext.unregisterReceiver(secondReceiver);
            }
        } else {
            RegistrationTracker p = RegistrationTracker.instance;
            p.resetRetry();
            RegistrationTrackerReceiver receiver = p.receiver;
            if (receiver != null) {
                p.context.unregisterReceiver(receiver);
                p.receiver = null;
            }
        }
        instance = null;
    }
}

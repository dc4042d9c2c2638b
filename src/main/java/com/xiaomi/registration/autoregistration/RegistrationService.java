/*
 * Background service that, for user 0, creates one registration tracker chosen from device
 * properties. It then publishes itself in the static instance that AutoRegReceiver checks before
 * starting it. onDestroy repeats the same property test so that it tears down the matching tracker
 * by cancelling its pending work and unregistering its receivers. onBind returns null, so the
 * service only runs through startService.
 */
package com.xiaomi.registration.autoregistration;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import app.autoreg.RegistrationReceiver;
import app.autoreg.RegistrationTracker;
import app.autoreg.SmsAutoRegistrationController;

import app.deviceinfo.AutoRegUtils;

import props.DeviceProps;

import miui.os.UserHandle;

public class RegistrationService extends Service {
    private static final String TAG = "AutoReg_RegistrationService";
    /**
     * Set only at the end of a complete onCreate. While it is null, AutoRegReceiver starts the
     * service again on the next boot-type broadcast.
     */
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
        // A device with no radio and no CTEI value has nothing to register, so this returns before
        // instance is set.
        boolean isNonSim = DeviceProps.getBoolean("ro.radio.noril") &&
            TextUtils.isEmpty(DeviceProps.get("ro.ril.oem.ctei", ""));
        if (isNonSim) {
            return;
        }
        AutoRegReceiver.bootCompleted = true;
        // The alternate tracker is used for a no-radio device that has a CTEI value, or when
        // isNonCtDevice is true. Otherwise the standard tracker and the SMS controllers are
        // created. Existing singletons are reused.
        boolean isUseCtTracker =
            (DeviceProps.getBoolean("ro.radio.noril") &&
            !TextUtils.isEmpty(DeviceProps.get("ro.ril.oem.ctei", ""))) ||
            AutoRegUtils.isNonCtDevice();
        Context context = getApplicationContext();
        if (isUseCtTracker) {
            if (app.peldazo.registration.RegistrationTracker.instance == null) {
                app.peldazo.registration.RegistrationTracker.instance = new app.peldazo.registration.RegistrationTracker(context);
            }
        } else if (RegistrationTracker.instance == null) {
            RegistrationTracker.instance = new RegistrationTracker(context);
            SmsAutoRegistrationController.setup(context);
        }
        instance = this;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (instance == null) {
            // onCreate returned early (another user, or no SIM): no tracker to tear down.
            return;
        }
        // This must evaluate the same as in onCreate so that the tracker that was built is the one
        // torn down. It relies on the properties reading the same as they did then.
        boolean isUseCtTracker =
            (DeviceProps.getBoolean("ro.radio.noril") &&
            !TextUtils.isEmpty(DeviceProps.get("ro.ril.oem.ctei", ""))) ||
            AutoRegUtils.isNonCtDevice();
        if (isUseCtTracker) {
            app.peldazo.registration.RegistrationTracker tracker = app.peldazo.registration.RegistrationTracker.instance;
            Log.i("Ctei_RegistrationTracker", "teardown");
            tracker.cancelAutoReg();
            tracker.cancelAutoRegRetry();
            app.peldazo.registration.RegistrationReceiver receiver = tracker.registrationReceiver;
            Context trackerContext = tracker.context;
            if (receiver != null) {
                trackerContext.unregisterReceiver(receiver);
            }
            app.peldazo.registration.RegistrationReceiver connectivityReceiver = tracker.connectivityReceiver;
            if (connectivityReceiver != null) {
                trackerContext.unregisterReceiver(connectivityReceiver);
            }
        } else {
            RegistrationTracker tracker = RegistrationTracker.instance;
            tracker.resetRetry();
            RegistrationReceiver receiver = tracker.receiver;
            if (receiver != null) {
                tracker.context.unregisterReceiver(receiver);
                // The field is cleared after unregistering, so a second teardown does not
                // unregister the same receiver again.
                tracker.receiver = null;
            }
            SmsAutoRegistrationController.teardown(tracker.context);
        }
        // Cleared so that the next boot-type broadcast starts the service again.
        instance = null;
    }
}

/*
 * Routes broadcasts to one of three registration controllers, chosen by mode. Mode 0 drives SMS
 * auto-registration over IMS from periodic triggers, default-data-slot changes, retry and
 * no-result broadcasts, and SIM state changes; mode 1 reacts to game-status changes for the same
 * controller; any other value drives the satellite registrar. Most paths end in tryToRegister,
 * either directly or through a DelayedRegistrationTask posted to the main looper 30 seconds later.
 * Retry counters, the stored registration id and the second-slot trigger flag live in the
 * controller's SharedPreferences, so they persist between broadcasts and are shared with
 * DelayedRegistrationTask.
 */
package app.autoreg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Objects;

import app.deviceinfo.AutoRegUtils;
import props.DeviceProps;

public final class AutoRegistrationReceiver extends BroadcastReceiver {

    /**
     * Selects the branch of onReceive: 0 and 1 use the IMS controller, any other value uses the
     * satellite registrar.
     */
    public final int mode;
    /**
     * Held as the common AutoRegSmsSender type and cast inside each branch, so a controller that
     * does not match mode throws ClassCastException at the first cast.
     */
    public final AutoRegSmsSender controller;

    public AutoRegistrationReceiver(AutoRegSmsSender controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        int mode = this.mode;
        AutoRegSmsSender controller = this.controller;
        switch(mode) {
            case 0:
                // In this mode a null intent or action ends handling without logging, unlike the
                // other two modes, which log an error.
                if (intent == null || intent.getAction() == null) return;

                String action = intent.getAction();
                // The periodic trigger only re-checks the controller's periodic timer; control
                // then passes the remaining action checks, none of which match, and reaches the
                // final return.
                if (intent.getAction().equals("miui.intent.action.SMS_AUTO_REGISTRATION_PERIOD_TRIGGER")) {
                    SmsAutoRegistrationController smsController = (SmsAutoRegistrationController)controller;
                    smsController.logD("register ims receive period trigger");
                    smsController.checkPeriodicTimer();
                }

                // A default data slot change schedules a delayed registration of type 3 only after
                // three gates pass: some SIM is ready, no second-slot trigger is pending, and the
                // stored LTE IMSI for this slot has not changed.
                if (intent.getAction().equals("miui.intent.action.ACTION_DEFAULT_DATA_SLOT_CHANGED")) {
                    SmsAutoRegistrationController smsController = (SmsAutoRegistrationController)controller;
                    smsController.logD("dds change receive");

                    // Check if SIM is ready on any slot
                    smsController.logD("start sim ready check");
                    // Looks for any slot whose SIM is ready and stores the slot count on the
                    // controller. If no slot is ready, the DDS change is
                    // dropped.
                    boolean simReady = true;
                    int slot = 0;
                    int phoneCount = smsController.telephonyManager.getPhoneCount();
                    // slotCount is written on every DDS event before the readiness loop runs, even
                    // when no SIM turns out to be ready.
                    smsController.slotCount = phoneCount;

                    // Example with two phones: slot 0 not ready and slot 1 ready stops at slot 1
                    // with simReady still true; if neither is ready, slot reaches 2, which is >=
                    // 2, and simReady becomes false.
                    while(true) {
                        if (slot >= phoneCount) {
                            smsController.logD("sim not ready");
                            simReady = false;
                            break;
                        }

                        if (smsController.telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY) {
                            smsController.logD("sim ready");
                            break;
                        }

                        ++slot;
                    }

                    if (!simReady) {
                        smsController.logD("sim not ready");
                        return;
                    } else {

                        // triggerFlagKey is set by the second-slot branch below when it posts its
                        // own delayed registration, so a DDS event that arrives meanwhile does not
                        // queue a second one.
                        if (smsController.prefs.getBoolean(smsController.triggerFlagKey, false)) {
                            smsController.logD("Second slot trigger already pending, skip DDS trigger");
                            return;
                        }

                        // Check if IMSI actually changed. If it did, skip this DDS event
                        // because IMSI change event will handle it
                        if (AutoRegUtils.isImsiChanged(smsController.context, smsController.prefs, "lte_imsi", smsController.simSlot)) {
                            smsController.logD("IMSI changed detected, skip DDS trigger (will be handled by IMSI change trigger)");
                            return;
                        }

                        smsController.logD("dds change");
                        // The 30000 ms wait runs on the main looper; when the type 3 task runs, it
                        // checks delayedTaskScheduled and the IMSI again, because either can
                        // change during the wait.
                        Handler handler = new Handler(Looper.getMainLooper());
                        Runnable task = new DelayedRegistrationTask(smsController, 3);
                        handler.postDelayed(task, 30000L);
                        return;
                    }
                }

                // A retry broadcast registers at once and leaves the retry counter unchanged.
                if (intent.getAction().equals("miui.intent.action.SMS_AUTO_REGISTRATION_RETRY")) {
                    SmsAutoRegistrationController smsController = (SmsAutoRegistrationController)controller;
                    smsController.logD("sms auto registration for the retry now...");
                    smsController.tryToRegister();
                } else {
                    if (intent.getAction().equals("miui.intent.action.ACTION_SMS_AUTO_REGISTRATION_IMSSEAULTCHECK")) {
                        SmsAutoRegistrationController smsController = (SmsAutoRegistrationController)controller;
                        smsController.logD("no result back");
                        smsController.logD("noresultretry start");
                        // The registration id is cleared whether or not another attempt follows.
                        smsController.clearRegistrationId();
                        SharedPreferences prefs = smsController.prefs;
                        String retryCountKey = smsController.retryCountKey;
                        // Read, increment, write back: a missing key counts as 0, so the first
                        // no-result check stores 1.
                        int requestCount = prefs.getInt(retryCountKey, 0) + 1;
                        prefs.edit().putInt(retryCountKey, requestCount).apply();
                        smsController.logD("requestCount：" + requestCount);
                        // Attempts continue while the new count is 1, 2 or 3; the check that
                        // brings it to 4 only logs. The second-slot and DDS paths reset the count
                        // to 0.
                        if (requestCount < 4) {
                            smsController.logD("sms auto registration for the retry " + requestCount);
                            smsController.tryToRegister();
                        } else {
                            smsController.logD("sms auto registration achieved max request.");
                        }
                    } else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                        // getExtras() is dereferenced directly, so this branch expects the intent
                        // to carry extras; phone defaults to 0 when absent.
                        int eventPhoneId = intent.getExtras().getInt("phone", 0);
                        String eventState = intent.getStringExtra("ss");
                        SmsAutoRegistrationController smsController = (SmsAutoRegistrationController)controller;

                        // Removing the SIM from this controller's own slot drops the in-memory and
                        // stored registration id and clears delayedTaskScheduled, so a later SIM
                        // can start registration again; the event then continues below, where
                        // same-slot events are ignored.
                        if (eventPhoneId == smsController.simSlot && "ABSENT".equals(eventState)) {
                            smsController.logD("Current slot SIM removed (ABSENT). Force clearing stale registration lock.");
                            smsController.registrationId = null;
                            smsController.prefs.edit().remove(smsController.regIdKey).apply();
                            smsController.delayedTaskScheduled = false;
                        }

                        String state = intent.getStringExtra("ss");
                        int phoneId = intent.getExtras().getInt("phone", 0);
                        smsController.logD("handleSecondSlotChange: state=" + state + ", phoneId=" + phoneId + ", mSlotId="
                                + smsController.simSlot);

                        // Only process if phoneId is NOT current slot (second slot)
                        if (phoneId != smsController.simSlot) {
                            // Second-slot monitoring runs only while this controller's slot is the
                            // primary card, passes isCtSim and is not roaming.
                            if (smsController.isPrimaryCard(smsController.simSlot)) {
                                smsController.logD("handleSecondSlotChange: current slot IS primary card, processing second slot change");

                                // SIM loaded - second slot has SIM card
                                if ("LOADED".equals(state) || "READY".equals(state) || "IMSI".equals(state)) {
                                    // Any of LOADED, READY or IMSI counts as the second slot now
                                    // holding a SIM.
                                    smsController.logD("handleSecondSlotChange: second slot SIM loaded, checking IMSI change");
                                    smsController.logD("handleSimLoaded: checking second slot IMSI change for phoneId=" + phoneId);

                                    if (!AutoRegUtils.isCtSim(smsController.simSlot)) {
                                        smsController.logD("handleSimLoaded: current slot is NOT CT SIM, skip second slot monitoring");
                                        return;
                                    }

                                    if (smsController.isRoaming(smsController.simSlot)) {
                                        smsController.logD("handleSimLoaded: current slot is roaming, skip second slot monitoring");
                                        return;
                                    }

                                    // Registration is triggered only when the second slot's IMSI
                                    // differs from the saved one; the saved value is updated
                                    // before the delayed task is posted.
                                    if (smsController.isSecondSlotImsiChanged(phoneId)) {
                                        smsController.logD("handleSimLoaded: Second slot IMSI CHANGED, triggering registration for primary slot " + smsController.simSlot);
                                        smsController.saveSecondSlotImsi(phoneId);

                                        // Setting triggerFlagKey makes later DDS events skip
                                        // scheduling, and restarting the retry count at 0 gives
                                        // the triggered registration all three no-result retries.
                                        smsController.prefs.edit().putBoolean(smsController.triggerFlagKey, true).apply();
                                        smsController.prefs.edit().putInt(smsController.retryCountKey, 0).apply();

                                        // Type 2 only calls tryToRegister after the 30 s delay,
                                        // without the DDS re-checks.
                                        Runnable task = new DelayedRegistrationTask(smsController, 2);
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        long delayMillis = 30000L;
                                        handler.postDelayed(task, delayMillis);
                                    } else {
                                        smsController.logD("handleSimLoaded: second slot IMSI not changed, no registration needed");
                                    }
                                } else if ("ABSENT".equals(state)) {
                                    smsController.logD("handleSecondSlotChange: second slot SIM removed, saving state");
                                    smsController.logD("handleSimRemoved: second slot SIM removed for phoneId=" + phoneId);

                                    if (!AutoRegUtils.isCtSim(smsController.simSlot)) {
                                        smsController.logD("handleSimRemoved: current slot is NOT CT SIM, skip second slot monitoring");
                                        return;
                                    }

                                    if (smsController.isRoaming(smsController.simSlot)) {
                                        smsController.logD("handleSimRemoved: current slot is roaming, skip second slot monitoring");
                                        return;
                                    }

                                    // A saved second-slot IMSI that is missing or empty means the
                                    // slot held no SIM before, so its removal needs no
                                    // registration; the saved IMSI is refreshed in both cases.
                                    String secondSlotImsi = smsController.prefs.getString(smsController.secondSlotImsiKey, "");
                                    if (!TextUtils.isEmpty(secondSlotImsi)) {
                                        smsController.logD("handleSimRemoved: Second slot had SIM card, triggering registration");
                                        smsController.saveSecondSlotImsi(phoneId);

                                        smsController.prefs.edit().putBoolean(smsController.triggerFlagKey, true).apply();
                                        smsController.prefs.edit().putInt(smsController.retryCountKey, 0).apply();

                                        Runnable task = new DelayedRegistrationTask(smsController, 2);
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        long delayMillis = 30000L;
                                        handler.postDelayed(task, delayMillis);
                                    } else {
                                        smsController.logD("handleSimRemoved: Second slot had no SIM card before, no registration needed");
                                        smsController.saveSecondSlotImsi(phoneId);
                                    }
                                } else {
                                    smsController.logD("handleSecondSlotChange: second slot state=" + state + ", no action needed");
                                }
                            } else {
                                smsController.logD("handleSecondSlotChange: current slot is NOT primary card, skip second slot monitoring");
                            }
                        } else {
                            // Current slot SIM state changed
                            smsController.logD("handleSecondSlotChange: ignore current slot change event");
                        }
                    }

                }
                return;

            // Mode 1 handles only the change-level action and ignores every other action.
            case 1:
                if (intent == null || intent.getAction() == null) {
                    Log.e("AutoReg_OverIms", "received null intent or action");
                    return;
                }

                if (intent.getAction().equals("com.android.phone.intent.action.CHANGE_LEVEL")) {
                    SmsAutoRegistrationController smsController = (SmsAutoRegistrationController)controller;
                    smsController.logD("Game Status Changed Event Received");
                    // The game status property is read into the controller on every event, and
                    // registration is attempted only when game-info registration is enabled and
                    // the status is now false.
                    boolean gameStatus = smsController.gameStatus = DeviceProps.getBoolean("persist.radio.game.status");
                    if (smsController.isGameInfoRegister && !gameStatus) {
                        smsController.tryToRegister();
                    }

                    return;
                }

                return;

            // Every mode other than 0 and 1 treats the controller as the satellite registrar.
            default:
                if (intent == null || intent.getAction() == null) {
                    Log.e("AutoReg_SmsOverSatellite", "received null intent or action");
                    return;
                }

                String satelliteAction = intent.getAction();
                switch (satelliteAction) {
                    case "com.android.app.action.SATELLITE_STATE_CHANGE": {
                        SmsOverSatelliteRegister satellite = (SmsOverSatelliteRegister) controller;
                        satellite.log("satellite Status Changed Event Received");
                        BaseBundle extras = intent.getExtras();
                        // Throws NullPointerException when the state-change intent has no extras.
                        Objects.requireNonNull(extras);
                        // Only events for this registrar's slot are handled; phone_id defaults to
                        // 0 when missing.
                        if (extras.getInt("phone_id", 0) == satellite.simSlot) {
                            boolean satelliteEnabled = intent.getExtras().getBoolean("is_enable", false);
                            ServiceStateCallback callback = satellite.satelliteStateListener;
                            TelephonyManager telephonyManager = satellite.telephonyManager;
                            // Disabling satellite removes the telephony callback; enabling resets
                            // the retry counter to 0 and registers the callback on the main
                            // executor.
                            if (!satelliteEnabled) {
                                telephonyManager.unregisterTelephonyCallback(callback);
                            } else {
                                satellite.log("RETRY_COUNT_SLOT -> 0");
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                String retryCountKey = satellite.requestCountKey;
                                editor.putInt(retryCountKey, 0).apply();
                                telephonyManager.registerTelephonyCallback(satellite.context.getMainExecutor(), callback);
                                satellite.log("currentCount3:" + satellite.prefs.getInt(retryCountKey, 0));
                            }
                        }
                        break;
                    }
                    // A period retry registers immediately without changing the counter.
                    case "miui.intent.action.SATELLITE_AUTO_REGISTRATION_PERIOD_RETRY": {
                        SmsOverSatelliteRegister satellite = (SmsOverSatelliteRegister) controller;
                        satellite.log("result false reset");
                        satellite.tryToRegister();
                        break;
                    }
                    case "miui.intent.action.ACTION_SMS_AUTO_REGISTRATION_SEAULTCHECK": {
                        SmsOverSatelliteRegister satellite = (SmsOverSatelliteRegister) controller;
                        satellite.log("no result back");
                        satellite.log("noreaultretry start");
                        SharedPreferences prefs = satellite.prefs;
                        String retryCountKey = satellite.requestCountKey;
                        // The count rises even when satellite is off, but a retry happens only
                        // while satellite is enabled and the new count is below 4: a stored 2
                        // becomes 3 and retries, a stored 3 becomes 4 and stops.
                        int retryCount = prefs.getInt(retryCountKey, 0) + 1;
                        prefs.edit().putInt(retryCountKey, retryCount).apply();
                        if (AutoRegUtils.isSatelliteEnabled(satellite.context) && retryCount < 4) {
                            satellite.log("satellite sms auto registration for the retry " + retryCount);
                            satellite.tryToRegister();
                        } else {
                            satellite.log("sms auto registration achieved max request.");
                        }
                        break;
                    }
                }

                return;
        }

    }
}

package app.autoreg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.os.SystemClock;
import android.telephony.ims.ImsManager;
import android.util.Log;

import java.util.UUID;

import androidx.activity.result.StringHelpers;
import app.deviceinfo.AutoRegUtils;
import app.deviceinfo.DeviceInfoPool;
import miui.telephony.SubscriptionManager;
import props.DeviceProps;

/**
 * Registers one SIM slot by SMS over IMS: when IMS can carry SMS, a CT SIM whose IMSI changed, or
 * whose period, data-slot or second-slot trigger is set, sends the registration message to the
 * carrier and waits ten minutes for the reply that AutoRegSmsReceiver filters.
 */
public final class SmsAutoRegistrationController extends AutoRegSmsSender {
    /** One entry per SIM slot, filled by setup. */
    public static final SmsAutoRegistrationController[] instances =
        new SmsAutoRegistrationController[AutoRegSmsSender.phoneCount];
    /** How long IMS capability, a data-slot or second-slot change settles before registering. */
    public static final long REGISTER_DELAY = 30000L;

    public final AlarmManager alarmManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Failed attempts, reset on boot, SIM change and data-slot change. */
    public final String retryCountKey = "register_request_ims_count";
    /** The id of the registration under way. */
    public final String regIdKey;
    /** A change in the other slot asks this slot to register. */
    public final String triggerFlagKey;
    /** The other slot's IMSI as last seen. */
    public final String secondSlotImsiKey;
    public String registrationId;
    public boolean delayedTaskScheduled;
    public boolean imsCapable;
    public boolean periodRegTrigger;
    public boolean ddsChanged;
    public boolean gameStatus;
    /** A registration was held back by a game; the game's end retries it. */
    public boolean isGameInfoRegister;
    public int slotCount;
    public AutoRegistrationReceiver receiver;
    public AutoRegistrationReceiver gameReceiver;
    public ImsRegistrationManager imsRegistrationManager;
    public SimStateReceiver simStateReceiver;

    public SmsAutoRegistrationController(Context context, int slot) {
        super(context, slot);
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.regIdKey = StringHelpers.slotKey("sms_auto_register_id", slot);
        this.triggerFlagKey = StringHelpers.slotKey("sms_auto_register_second_slot_trigger", slot);
        this.secondSlotImsiKey = StringHelpers.slotKey("second_slot_imsi", 1 - slot);
    }

    /**
     * Sets up SMS registration for every slot: the controller, its receivers, and the IMS
     * callbacks that report when SMS over IMS is possible; and the satellite path where the
     * device supports it.
     */
    public static void setup(Context context) {
        for (int slot = 0; slot < instances.length; slot++) {
            SmsAutoRegistrationController controller = new SmsAutoRegistrationController(context, slot);
            instances[slot] = controller;
            IntentFilter filter = new IntentFilter("miui.intent.action.SMS_AUTO_REGISTRATION_PERIOD_TRIGGER");
            filter.addAction("miui.intent.action.ACTION_DEFAULT_DATA_SLOT_CHANGED");
            filter.addAction("miui.intent.action.SMS_AUTO_REGISTRATION_RETRY");
            filter.addAction("android.intent.action.SIM_STATE_CHANGED");
            controller.receiver = new AutoRegistrationReceiver(controller, 0);
            context.registerReceiver(controller.receiver, filter, Context.RECEIVER_EXPORTED);
            // The result timeout reaches only its own slot's receiver, which counts it once.
            IntentFilter timeoutFilter = new IntentFilter("miui.intent.action.ACTION_SMS_AUTO_REGISTRATION_IMSSEAULTCHECK");
            timeoutFilter.addDataScheme("slot");
            timeoutFilter.addDataSchemeSpecificPart(String.valueOf(slot), PatternMatcher.PATTERN_LITERAL);
            context.registerReceiver(controller.receiver, timeoutFilter, Context.RECEIVER_EXPORTED);
            controller.gameReceiver = new AutoRegistrationReceiver(controller, 1);
            context.registerReceiver(controller.gameReceiver,
                new IntentFilter("com.android.phone.intent.action.CHANGE_LEVEL"), Context.RECEIVER_EXPORTED);
            ImsRegistrationManager manager = new ImsRegistrationManager();
            manager.slotId = slot;
            manager.context = context;
            manager.imsManager = context.getSystemService(ImsManager.class);
            manager.smsController = controller;
            controller.imsRegistrationManager = manager;
            controller.simStateReceiver = new SimStateReceiver(manager, slot);
            context.registerReceiver(controller.simStateReceiver,
                new IntentFilter("android.intent.action.SIM_STATE_CHANGED"), Context.RECEIVER_EXPORTED);
            manager.tryRegisterStateCallback(DeviceInfoPool.getInstance(context).getSubscriptionId(slot));
            if (DeviceProps.isSatelliteSupported()) {
                SmsOverSatelliteRegister.instances[slot] = new SmsOverSatelliteRegister(context, slot);
            }
        }
    }

    /** Undoes setup: receivers, IMS callbacks and alarms. */
    public static void teardown(Context context) {
        for (int slot = 0; slot < instances.length; slot++) {
            SmsAutoRegistrationController controller = instances[slot];
            if (controller == null) {
                continue;
            }
            context.unregisterReceiver(controller.receiver);
            context.unregisterReceiver(controller.gameReceiver);
            context.unregisterReceiver(controller.simStateReceiver);
            ImsRegistrationManager manager = controller.imsRegistrationManager;
            if (manager.mmTelManager != null) {
                manager.mmTelManager.unregisterImsStateCallback(manager.imsStateCallback);
                manager.mmTelManager.unregisterMmTelCapabilityCallback(manager.capabilityCallback);
            }
            manager.executor.shutdown();
            controller.cancelTimeout();
            controller.handler.removeCallbacksAndMessages(null);
            instances[slot] = null;
        }
    }

    public void logD(String message) {
        Log.d("AutoReg_OverIms", "[" + this.simSlot + "]" + message);
    }

    @Override
    public void log(String message) {
        logD(message);
    }

    /** IMS can carry SMS now: register once that has settled, unless a delayed registration is waiting. */
    public void tryToRegisterDelay() {
        if (!imsCapable) {
            // The first report since setup: the task marks IMS as capable when it runs.
            handler.postDelayed(new DelayedRegistrationTask(this, 0), REGISTER_DELAY);
            return;
        }
        if (delayedTaskScheduled) {
            logD("tryToRegisterDelay: a delayed registration is already scheduled");
            return;
        }
        delayedTaskScheduled = true;
        handler.postDelayed(new DelayedRegistrationTask(this, 1), REGISTER_DELAY);
    }

    /** The 12-hour trigger: register again even though the IMSI did not change. */
    public void checkPeriodicTimer() {
        periodRegTrigger = true;
        tryToRegister();
    }

    public void tryToRegister() {
        logD("tryToRegister");
        int slot = this.simSlot;
        if (!imsCapable) {
            logD("ims can't carry sms yet, cancel registration");
            return;
        }
        if (!AutoRegUtils.isCtSim(slot)) {
            logD("not ct card, cancel registration");
            return;
        }
        if (registrationId != null) {
            logD("registration " + registrationId + " is under way");
            return;
        }
        boolean imsiChanged = AutoRegUtils.isImsiChanged(context, prefs, "lte_imsi", slot);
        boolean secondSlotTrigger = prefs.getBoolean(triggerFlagKey, false);
        if (!imsiChanged && !periodRegTrigger && !ddsChanged && !secondSlotTrigger) {
            logD("imsi not changed and no trigger set");
            return;
        }
        gameStatus = DeviceProps.getBoolean("persist.radio.game.status");
        isGameInfoRegister = gameStatus;
        if (gameStatus) {
            logD("a game is running, register when it ends");
            return;
        }
        registrationId = UUID.randomUUID().toString();
        prefs.edit().putString(regIdKey, registrationId).apply();
        String smsText = buildMessage((byte) 3);
        try {
            sendSms(smsText);
            startTimeout();
        } catch (Exception e) {
            Log.e("AutoReg_OverIms", "send registration sms failed", e);
        }
    }

    private PendingIntent timeoutIntent(int flags) {
        Intent intent = new Intent("miui.intent.action.ACTION_SMS_AUTO_REGISTRATION_IMSSEAULTCHECK");
        intent.setData(Uri.fromParts("slot", String.valueOf(simSlot), null));
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arms the 10-minute wait for the carrier's reply. */
    public void startTimeout() {
        cancelTimeout();
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 600000L, timeoutIntent(0));
    }

    public void cancelTimeout() {
        PendingIntent pendingIntent = timeoutIntent(PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            logD("cancel the pending intent: ACTION_SMS_AUTO_REGISTRATION_IMSSEAULTCHECK");
        }
    }

    public void clearRegistrationId() {
        registrationId = null;
        prefs.edit().remove(regIdKey).apply();
    }

    /** A failed registration: counts it and arms the retry alarm while fewer than 4 failed. */
    @Override
    public void prepare() {
        int requestCount = prefs.getInt(retryCountKey, 0) + 1;
        prefs.edit().putInt(retryCountKey, requestCount).apply();
        if (requestCount < 4) {
            logD("sms auto registration for the retry " + requestCount);
            Intent intent = new Intent("miui.intent.action.SMS_AUTO_REGISTRATION_RETRY");
            intent.setPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            PendingIntent retryIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 600000L, retryIntent);
        } else {
            logD("sms auto registration achieved max request.");
        }
    }

    /** Whether the slot holds the default data SIM. */
    public boolean isPrimaryCard(int slot) {
        return slot == SubscriptionManager.getDefault().getDefaultDataSlotId();
    }

    public boolean isRoaming(int slot) {
        int subId = DeviceInfoPool.getInstance(context).getSubscriptionId(slot);
        return subId != -1 && telephonyManager.createForSubscriptionId(subId).isNetworkRoaming();
    }

    public boolean isSecondSlotImsiChanged(int phoneId) {
        return AutoRegUtils.isImsiChanged(context, prefs, "second_slot_imsi", phoneId);
    }

    public void saveSecondSlotImsi(int phoneId) {
        AutoRegUtils.storeImsi(context, prefs, "second_slot_imsi", phoneId);
    }
}

package app.autoreg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.registration.autoregistration.RegistrationJobService;

import app.deviceinfo.AutoRegUtils;
import app.deviceinfo.DeviceInfoPool;
import miui.telephony.SubscriptionManager;

/**
 * Decides when the device registers over HTTP: on connectivity, service, SIM, provisioning and
 * data-slot events, on the retry and 12-hour alarms, and on the secret code. A registration runs
 * as RegistrationJobService, whose result AutoRegReceiver hands back here.
 */
public final class RegistrationTracker {
    private static final String TAG = "AutoReg_RegistrationTracker";
    /** How long a SIM that just became ready, or a data-slot change, settles before registering. */
    private static final long SETTLE_DELAY = 30000L;
    public static RegistrationTracker instance;
    /** Set when a SIM became ready; cleared by a type-0 RegisterRunnable. */
    public static boolean simReady;

    public final Context context;
    public final SharedPreferences prefs;
    public final AlarmManager alarmManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public RegistrationReceiver receiver;
    public RegistrationReceiver ddsReceiver;
    /** A registration job is running. */
    public boolean busy;
    public boolean registering;
    public boolean retryScheduled;
    public boolean resultPending;
    /** The 12-hour trigger asked for a registration even though nothing changed. */
    public boolean periodicArmed;
    /** The CT slot's data network was 5G at the last attempt. */
    public boolean fiveGActive;
    public boolean simHandled;
    public boolean provisionComplete;
    /** A RegisterRunnable is posted and not run yet. */
    public boolean pending;

    public RegistrationTracker(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Failed automatic registrations are counted from this start on.
        this.prefs.edit().putInt("register_request_count", 0).apply();
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.SERVICE_STATE");
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction("android.provision.action.PROVISION_COMPLETE");
        this.receiver = new RegistrationReceiver(this, 0);
        context.registerReceiver(this.receiver, filter, Context.RECEIVER_EXPORTED);
        this.ddsReceiver = new RegistrationReceiver(this, 1);
        context.registerReceiver(this.ddsReceiver,
            new IntentFilter("miui.intent.action.ACTION_DEFAULT_DATA_SLOT_CHANGED"), Context.RECEIVER_EXPORTED);
        Log.d(TAG, "init");
    }

    /** The first slot holding a CT SIM, or -1 when there is none. */
    public int getSlotId() {
        int phoneCount = context.getSystemService(TelephonyManager.class).getPhoneCount();
        for (int slot = 0; slot < phoneCount; slot++) {
            if (AutoRegUtils.isCtSim(slot)) {
                return slot;
            }
        }
        return -1;
    }

    /** The ICCID of the CT SIM, or null when there is none. */
    public String getIccid() {
        int slot = getSlotId();
        return slot == -1 ? null : DeviceInfoPool.getInstance(context).getIccId(slot);
    }

    /**
     * Starts a registration when the device is provisioned, has a CT SIM and a connected network,
     * no registration is under way, and the SIM, software version or data slot changed since the
     * last success (or the 12-hour trigger asked for one).
     */
    public void tryRegister(boolean serviceStateChanged) {
        Log.d(TAG, "tryRegister, service state changed: " + serviceStateChanged);
        if (!provisionComplete && !"true".equals(prefs.getString("autosms_provision", ""))) {
            Log.d(TAG, "not provisioned yet");
            return;
        }
        if (simReady) {
            // Let a SIM that just became ready settle; the type-0 runnable resets and tries again.
            if (!pending) {
                pending = true;
                handler.postDelayed(new RegisterRunnable(this, 0), SETTLE_DELAY);
            }
            return;
        }
        int slot = getSlotId();
        if (slot == -1) {
            Log.d(TAG, "no ct sim");
            return;
        }
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Log.d(TAG, "network not connected");
            return;
        }
        if (busy) {
            Log.d(TAG, "registration under way");
            return;
        }
        int subId = DeviceInfoPool.getInstance(context).getSubscriptionId(slot);
        fiveGActive = context.getSystemService(TelephonyManager.class).createForSubscriptionId(subId)
            .getDataNetworkType() == TelephonyManager.NETWORK_TYPE_NR;
        int ddsSlot = SubscriptionManager.getDefault().getDefaultDataSlotId();
        boolean changed = !TextUtils.equals(getIccid(), prefs.getString("sim_iccid", null))
            || !TextUtils.equals(AutoRegUtils.getDisplayVersion(context), prefs.getString("register_sw_version", null))
            || ddsSlot != prefs.getInt("register_dds_slot", SubscriptionManager.INVALID_SLOT_ID);
        if (!changed && !periodicArmed) {
            Log.d(TAG, "nothing changed since the last registration");
            return;
        }
        startRegistration(slot, ddsSlot, false);
    }

    /** Schedules the registration job for the CT slot. */
    private void startRegistration(int ctSlot, int primarySlot, boolean manual) {
        busy = true;
        registering = true;
        resultPending = true;
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("ct_slot", ctSlot);
        extras.putInt("primary_slot", primarySlot);
        extras.putBoolean("manual", manual);
        JobInfo job = new JobInfo.Builder(RegistrationJobService.JOB_ID,
                new ComponentName(context, RegistrationJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(extras)
            .build();
        context.getSystemService(JobScheduler.class).schedule(job);
        Log.d(TAG, "registration scheduled for slot " + ctSlot + (manual ? " (manual)" : ""));
    }

    /** A registration asked for with the secret code: it runs whatever changed, and a failure is not counted. */
    public void handleSecretCode() {
        int slot = getSlotId();
        if (slot == -1 || busy) {
            Log.d(TAG, "manual registration not possible now, slot " + slot);
            return;
        }
        startRegistration(slot, SubscriptionManager.getDefault().getDefaultDataSlotId(), true);
    }

    /** Runs after a SIM became ready and settled. */
    public void reset() {
        pending = false;
        simHandled = false;
        tryRegister(false);
    }

    /** The default data slot changed: try again once the change has settled. */
    public void onDdsChanged() {
        if (!pending) {
            pending = true;
            handler.postDelayed(new RegisterRunnable(this, 1), SETTLE_DELAY);
        }
    }

    /** Cancels the retry alarm. */
    public void resetRetry() {
        retryScheduled = false;
        Intent intent = new Intent("com.qualcomm.qti.action.AUTO_REGISTRATION_RETRY");
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            alarmManager.cancel(pi);
            Log.d(TAG, "cancel the pending intent: ACTION_AUTO_REGISTRATION_RETRY");
        }
    }

    /** The retry alarm fired: try again now, or on the handler when not immediate. */
    public void reschedule(boolean immediate) {
        retryScheduled = false;
        if (immediate) {
            tryRegister(false);
        } else if (!pending) {
            pending = true;
            handler.post(new RegisterRunnable(this, 2));
        }
    }

    /** The 12-hour trigger: register again even though nothing changed. */
    public void periodicRegistration() {
        periodicArmed = true;
        tryRegister(false);
    }
}

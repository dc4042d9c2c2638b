/*
 * Holds the system services and preferences used for registration and schedules attempts with
 * exact alarms that also fire while the device is idle. Construction clears the retry counter and
 * registers two RegistrationReceiver instances: a non-exported one for the daily and retry
 * actions, and one for connectivity changes. Both alarm actions lead to
 * onRegistrationActionTriggered, which starts a RegistrationRequester. The requester's result then
 * calls schedulePeriodRegistration, retryRegisterTriggered or resetRetryCount.
 */
package app.peldazo.registration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

public final class RegistrationTracker {
    public static RegistrationTracker instance;

    public final AlarmManager alarmManager;
    public final ConnectivityManager connectivityManager;
    public final Context context;
    public final SharedPreferences preferences;
    /**
     * Written by the connectivity receiver on each change broadcast; false until the first one
     * arrives.
     */
    public boolean connected;
    public RegistrationReceiver connectivityReceiver;
    public RegistrationReceiver registrationReceiver;

    public RegistrationTracker(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each new tracker starts with a zero retry count, so a counter persisted by an earlier
        // process does not carry over.
        resetRetryCount();

        if (this.registrationReceiver == null) {
            this.registrationReceiver = new RegistrationReceiver(this, 0);
            IntentFilter intentFilter = new IntentFilter("miui.intent.action.CTEI_AUTO_REGISTRATION");
            intentFilter.addAction("miui.intent.action.CTEI_AUTO_REGISTRATION_RETRY");
            // Not exported, so only broadcasts from within the app reach the alarm receiver; the
            // alarm intents are also limited to this package.
            this.context.registerReceiver(registrationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        if (this.connectivityReceiver == null) {
            this.connectivityReceiver = new RegistrationReceiver(this, 1);
            IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            this.context.registerReceiver(this.connectivityReceiver, intentFilter);
        }

        Log.i("Ctei_RegistrationTracker", "ctei registration init");
    }

    public static void schedulePeriodRegistration(RegistrationTracker tracker) {
        Log.i("Ctei_RegistrationTracker", "start registration trigger");
        Intent intent = new Intent("miui.intent.action.CTEI_AUTO_REGISTRATION");
        intent.setPackage(tracker.context.getPackageName());
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        // Request code 0 with the same action and package makes this PendingIntent match the one
        // cancelAutoReg looks up. Scheduling again with an equal PendingIntent replaces the
        // earlier alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                tracker.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        try {
            // Fires once, one day of elapsed real time from now, waking the device; it does not
            // repeat, so the next one is booked only by a later result.
            tracker.alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, pendingIntent);
        } catch (Exception e) {
            Log.e("Ctei_RegistrationTracker", "startPeriodRegTriggered catch exception");
            e.printStackTrace();
        }
    }

    public final void cancelAutoRegRetry() {
        Intent intent = new Intent("miui.intent.action.CTEI_AUTO_REGISTRATION_RETRY");
        intent.setPackage(this.context.getPackageName());
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this.context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            this.alarmManager.cancel(pendingIntent);
            Log.d("Ctei_RegistrationTracker", "cancel the pending intent: ACTION_CTEI_AUTO_REGISTRATION_RETRY");
        }
    }

    public final void cancelAutoReg() {
        Intent intent = new Intent("miui.intent.action.CTEI_AUTO_REGISTRATION");
        intent.setPackage(this.context.getPackageName());
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this.context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            this.alarmManager.cancel(pendingIntent);
            Log.d("Ctei_RegistrationTracker", "cancel the pending intent: ACTION_CTEI_AUTO_REGISTRATION");
        }
    }

    void onRegistrationActionTriggered(String action) {
        // The requester starts its own thread in its constructor, so this returns at once; the
        // daily and retry actions both take this path.
        new RegistrationRequester(this, this.context);
        Log.i("Ctei_RegistrationTracker", "try to register for  " + action);
    }

    public final void resetRetryCount() {
        SharedPreferences sharedPreferences = this.preferences;
        if (sharedPreferences != null) {
            // apply writes asynchronously under the key that handleResult increments.
            sharedPreferences.edit().putInt("register_request_count", 0).apply();
        }
    }

    void retryRegisterTriggered() {
        Log.i("Ctei_RegistrationTracker", "retry registration trigger");
        Intent intent = new Intent("miui.intent.action.CTEI_AUTO_REGISTRATION_RETRY");
        intent.setPackage(this.context.getPackageName());
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        try {
            // The retry fires once, half an hour from now; it comes back through the alarm
            // receiver to onRegistrationActionTriggered.
            this.alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        } catch (Exception e) {
            // As with the daily alarm, a failure here is only logged, and no retry is then
            // pending.
            Log.e("Ctei_RegistrationTracker", "retryRegisterTriggered catch exception");
            e.printStackTrace();
        }
    }
}

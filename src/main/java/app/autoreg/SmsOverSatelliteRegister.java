/*
 * Drives satellite SMS registration for one SIM slot. The constructor registers one broadcast
 * receiver for the satellite state, retry and timeout actions. On listed devices with satellite
 * enabled, it also attaches a telephony callback. tryToRegister sends the registration SMS only
 * when isCtSim, satellite enablement and an IMSI change all agree, then arms a ten-minute timeout
 * alarm that cancelTimeoutCheck can remove. prepare counts requests per slot in SharedPreferences
 * and schedules a ten-minute retry alarm for the first three counts.
 */
package app.autoreg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.xiaomi.registration.R;

import java.util.Arrays;
import java.util.concurrent.Executor;

import app.deviceinfo.AutoRegUtils;
import props.DeviceProps;

public final class SmsOverSatelliteRegister extends AutoRegSmsSender {
   /**
    * Indexed by SIM slot; SmsResultReceiver reads the entry for a failed send's slot and throws if
    * it is null, so an instance must be stored here before a send result can arrive.
    */
   public static final SmsOverSatelliteRegister[] instances = new SmsOverSatelliteRegister[AutoRegSmsSender.phoneCount];
   public final AlarmManager alarmManager;
   public final String requestCountKey;
   public final ServiceStateCallback satelliteStateListener;

   public SmsOverSatelliteRegister(Context context, int slot) {
      super(context, slot);
      // Per-slot preference key, e.g. slot 1 gives register_request_satellite_count_1, so each SIM
      // keeps its own retry count in prepare.
      this.requestCountKey = String.format("%s_%d", "register_request_satellite_count", slot);
      String deviceName = DeviceProps.get("ro.product.device", "");
      this.log("SmsRegistrationOverSatellite constructor");
      this.satelliteStateListener = new ServiceStateCallback(this);
      this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      this.log("satelliteRegisterReceiver init! ");
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.android.app.action.SATELLITE_STATE_CHANGE");
      filter.addAction("miui.intent.action.SATELLITE_AUTO_REGISTRATION_PERIOD_RETRY");
      filter.addAction("miui.intent.action.ACTION_SMS_AUTO_REGISTRATION_SEAULTCHECK");
      // One receiver instance handles all three actions, including the retry and timeout alarms
      // that prepare and startTimeout schedule.
      AutoRegistrationReceiver receiver = new AutoRegistrationReceiver(this, 2);
      String[] satelliteBoxes = context.getResources().getStringArray(R.array.satellite_boxes);
      this.log("deviceName" + deviceName);
      // Only listen for satellite service changes on supported devices
      if(AutoRegUtils.isSatelliteEnabled(context) && Arrays.asList(satelliteBoxes).contains(deviceName)) {
         Executor mainExecutor = context.getMainExecutor();
         // Callbacks run on the main thread; tryToRegister detaches this listener after a send
         // attempt.
         this.telephonyManager.registerTelephonyCallback(mainExecutor, this.satelliteStateListener);
      }

      // Registered outside the device check, so the alarm broadcasts are received even where no
      // satellite callback is attached.
      context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
   }

   public void cancelTimeoutCheck() {
      String action = "miui.intent.action.ACTION_SMS_AUTO_REGISTRATION_SEAULTCHECK";
      Intent intent = new Intent(action);
      String packageName = this.context.getPackageName();
      intent.setPackage(packageName);
      intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
      // Rebuilds the same action, package, flags and request code 0 that startTimeout uses, so the
      // lookup matches that PendingIntent; FLAG_NO_CREATE returns null instead of creating one
      // when no timeout is pending.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
      String message = "PendingIntent not found, cannot cancel.";
      if(pendingIntent != null) {
         this.alarmManager.cancel(pendingIntent);
         message = "cancel the pending intent: ACTION_SMS_AUTO_REGISTRATION_SEAULTCHECK";
      }

      this.log(message);
   }

   @Override
   public void log(String message) {
      Log.d("AutoReg_SmsOverSatellite", "[" + this.simSlot + "]" + message);
   }

   public void startTimeout() {
      this.log("Starting 10-minute timeout...");
      // Clears any pending timeout before arming a new one, so only the latest ten-minute window
      // applies.
      this.cancelTimeoutCheck();
      Intent intent = new Intent("miui.intent.action.ACTION_SMS_AUTO_REGISTRATION_SEAULTCHECK");
      String packageName = this.context.getPackageName();
      intent.setPackage(packageName);
      intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

      try {
         AlarmManager alarmManager = this.alarmManager;
         long now = SystemClock.elapsedRealtime();
         // 600000 ms is ten minutes on the elapsed-realtime clock, which keeps counting during
         // sleep; e.g. now = 5000 gives a trigger at 605000.
         long triggerAt = 600000L + now;
         alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
      } catch (Exception e) {
         String message = "startTimeout: setExactAndAllowWhileIdle catch exception";
         this.log(message);
         e.printStackTrace();
      }
   }

   public void tryToRegister() {
      this.log("tryToRegisterBySatellite");
      int slot = this.simSlot;
      // Three gates in order: the slot must pass isCtSim, satellite must be enabled, and
      // isImsiChanged must report a change under the satellite_imsi key; failing either of the
      // last two logs the same message.
      boolean isCtSim = AutoRegUtils.isCtSim(slot);
      if(!isCtSim) {
         this.log("not ct card, cancel satellite registration");
      } else {
         Context context = this.context;
         if(AutoRegUtils.isSatelliteEnabled(context)) {
            SharedPreferences prefs = this.prefs;
            boolean imsiChanged = AutoRegUtils.isImsiChanged(context, prefs, "satellite_imsi", slot);
            if(imsiChanged) {
               String smsText = this.buildMessage((byte)9);

               try {
                  this.sendSms(smsText);
                  // startTimeout runs only if sendSms returned; an exception skips it and is
                  // logged.
                  this.startTimeout();
               } catch (Exception e) {
                  Log.e("AutoReg_SmsOverSatellite", "Default phones haven't been made yet!", e);
               }

               // Runs after any send attempt, whether or not it threw, but not when an earlier
               // gate failed.
               this.telephonyManager.unregisterTelephonyCallback(this.satelliteStateListener);
            } else {
               this.log("tryToRegisterBySatellite imsi is not change or satellite closed");
            }
         } else {
            this.log("tryToRegisterBySatellite imsi is not change or satellite closed");
         }
      }
   }

   @Override
   public void prepare() {
      this.log("scheduleNextIfNeed start");
      SharedPreferences prefs = this.prefs;
      String countKey = this.requestCountKey;
      // The count is incremented and written with apply before the satellite check, so calls made
      // while satellite is off still use up the budget.
      int requestCount = prefs.getInt(countKey, 0) + 1;
      SharedPreferences.Editor editor = prefs.edit().putInt(countKey, requestCount);
      editor.apply();
      Context context = this.context;
      boolean satelliteEnabled = AutoRegUtils.isSatelliteEnabled(context);
      // Stored counts 0, 1 and 2 become 1, 2 and 3 and schedule a retry; from a stored 3 the new
      // count 4 reaches the cap. Nothing here resets the count.
      if(satelliteEnabled && requestCount < 4) {
         this.log("satellite sms auto registration for the retry " + requestCount);
         Intent intent = new Intent("miui.intent.action.SATELLITE_AUTO_REGISTRATION_PERIOD_RETRY");
         String packageName = context.getPackageName();
         intent.setPackage(packageName);
         intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
         // The action and request code 0 are the same on each call, so scheduling with this
         // PendingIntent replaces any earlier retry alarm instead of adding one.
         PendingIntent retryIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

         try {
            AlarmManager alarmManager = this.alarmManager;
            long now = SystemClock.elapsedRealtime();
            long triggerAt = now + 600000L;
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, retryIntent);
         } catch (Exception e) {
            String message = "scheduleNextIfNeed : setExactAndAllowWhileIdle catch exception";
            this.log(message);
            e.printStackTrace();
         }
      } else {
         this.log("sms auto registration achieved max request.");
      }
   }
}

package app.autoreg;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.deviceinfo.DeviceInfoPool;

import miui.os.Build;
import miui.telephony.PhoneDebug;
import miui.telephony.TelephonyManager;

/**
 * Base for a per-SIM registration sender; subclasses supply prepare().
 */
public abstract class AutoRegSmsSender {
    public static final int phoneCount = TelephonyManager.getDefault().getPhoneCount();
    public final Context context;
    public final int simSlot;
    public final SharedPreferences prefs;
    public final android.telephony.TelephonyManager telephonyManager;

    public AutoRegSmsSender(Context context, int simSlot) {
        this.context = context;
        this.simSlot = simSlot;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.telephonyManager = (android.telephony.TelephonyManager) context.getSystemService("phone");
    }

    public abstract void prepare();

    public final void sendSms(String messageText) {
        Context context = this.context;
        DeviceInfoPool deviceInfoPool = DeviceInfoPool.getInstance(context);
        int simSlot = this.simSlot;
        int subscriptionId = deviceInfoPool.getSubscriptionId(simSlot);
        // -1 means the slot has no subscription, and the text is then dropped with no log or
        // callback.
        if (subscriptionId != -1) {
            SmsSender smsSender = new SmsSender(context, this, subscriptionId);
            smsSender.slot = simSlot;
            // 67108864 is PendingIntent.FLAG_IMMUTABLE. Both intents use request code 0 but
            // distinct actions, so they never replace each other, and repeated sends reuse the
            // same two.
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("AUTO_REG_SMS_SEND"), 67108864);
            PendingIntent deliveredPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("AUTO_REG_SMS_DELIVERED"), 67108864);
            // Sending runs on its own thread, so this method returns before the message reaches
            // the radio.
            new Thread(new SmsSendTask(smsSender, messageText, sentPendingIntent, deliveredPendingIntent)).start();
            if (Build.IS_CT_CUSTOMIZATION_TEST || PhoneDebug.VDBG) {
                Log.d("AutoReg_SmsSender", "start sent message".concat(messageText));
            }
        }
    }
}

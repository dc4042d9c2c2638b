/*
 * Base for sending the registration SMS from one SIM slot, with subclasses supplying prepare() and
 * log(). buildMessage() gathers device facts into a tagged text payload behind a 4-byte header.
 * sendSms() resolves the slot's subscription, builds an SmsSender and runs an SmsSendTask on a new
 * thread with sent and delivered PendingIntents.
 */
package app.autoreg;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.deviceinfo.AutoRegUtils;
import app.deviceinfo.DeviceInfoPool;
import props.DeviceProps;

import miui.os.Build;
import miui.telephony.PhoneDebug;
import miui.telephony.TelephonyManager;

public abstract class AutoRegSmsSender {
    /**
     * Read once when the class loads, so a later change in phone count is not seen.
     */
    public static final int phoneCount = TelephonyManager.getDefault().getPhoneCount();
    public final Context context;
    public final int simSlot;
    public final SharedPreferences prefs;
    public final android.telephony.TelephonyManager telephonyManager;

    public AutoRegSmsSender(Context context, int simSlot) {
        this.context = context;
        this.simSlot = simSlot;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.telephonyManager = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public abstract void prepare();

    public abstract void log(String message);

    /**
     * The registration message: a 4-byte header (the service's lead byte, 3 for a request, the
     * message length, 0) followed by the device facts, as text that SmsSendTask turns back into
     * bytes.
     */
    public final String buildMessage(byte lead) {
        int slot = this.simSlot;
        Context context = this.context;
        String modelName = AutoRegUtils.getModelName(context);
        // An absent property yields the text "null", and the zero default below replaces only an
        // empty value.
        String imei3 = DeviceProps.get("ro.vendor.ril.imeitt", "null");
        AutoRegUtils.logDebug("imei3: " + imei3);
        String otherImei = "000000000000000";
        if (TextUtils.isEmpty(imei3)) {
            imei3 = otherImei;
        }

        // 1 - slot picks the other slot, so slot 0 reads slot 1 and slot 1 reads slot 0.
        String imeiForSlot = TelephonyManager.getDefault().getImeiForSlot(1 - slot);
        if (!TextUtils.isEmpty(imeiForSlot)) {
            otherImei = imeiForSlot;
        }

        String subscriberId = AutoRegUtils.getSubscriberId(context, slot);
        String displayVersion = AutoRegUtils.getDisplayVersion(context);
        String message = String.format("<a1><b1>%s<b2>%s<b3>%s<b4>%s<b5>%s</a1>", modelName, imei3, otherImei, subscriberId, displayVersion);
        // This counts chars, not encoded bytes, so multi-byte characters make it smaller than
        // body.length.
        int length = message.length();
        this.log("length is " + length);
        // 4-byte header followed by the message payload
        byte[] header = new byte[]{lead, 3, (byte)length, 0};
        byte[] body = message.getBytes();
        int bodyLength = body.length;
        byte[] fullMessage = new byte[bodyLength + 4];
        System.arraycopy(header, 0, fullMessage, 0, 4);
        System.arraycopy(body, 0, fullMessage, 4, bodyLength);
        if (PhoneDebug.VDBG || Build.IS_CT_CUSTOMIZATION_TEST) {
            this.log("full msg is " + new String(fullMessage));
        }

        // new String uses the platform charset, so the header bytes become control characters in
        // the returned text.
        return new String(fullMessage);
    }

    public final void sendSms(String messageText) {
        Context context = this.context;
        DeviceInfoPool deviceInfoPool = DeviceInfoPool.getInstance(context);
        int simSlot = this.simSlot;
        int subscriptionId = deviceInfoPool.getSubscriptionId(simSlot);
        // A subscription id of -1 means the slot has no usable subscription, and nothing is sent
        // or logged.
        if (subscriptionId != -1) {
            SmsSender smsSender = new SmsSender(context, this, subscriptionId);
            // The slot is set after construction, so it must be assigned before the task thread
            // starts below.
            smsSender.slot = simSlot;
            // Both intents use request code 0 but distinct actions, so they never replace each
            // other, and repeated sends reuse the same two.
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("AUTO_REG_SMS_SEND"), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent deliveredPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("AUTO_REG_SMS_DELIVERED"), PendingIntent.FLAG_IMMUTABLE);
            // The send runs on its own thread, so this method returns before the SMS is handed
            // off.
            new Thread(new SmsSendTask(smsSender, messageText, sentPendingIntent, deliveredPendingIntent)).start();
            if (Build.IS_CT_CUSTOMIZATION_TEST || PhoneDebug.VDBG) {
                Log.d("AutoReg_SmsSender", "start sent message" + messageText);
            }
        }
    }
}

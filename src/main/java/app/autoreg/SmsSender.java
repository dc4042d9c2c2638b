/*
 * Binds an SmsManager to one subscription and registers two SmsResultReceivers: mode 1 for the
 * AUTO_REG_SMS_SEND action and mode 0 for AUTO_REG_SMS_DELIVERED. The PendingIntents given to
 * SmsSendTask must broadcast those actions for these receivers to see them.
 */
package app.autoreg;

import android.content.Context;
import android.content.IntentFilter;
import android.telephony.SmsManager;

public final class SmsSender {
   public final Context context;
   public final SmsResultReceiver deliveredReceiver;
   public AutoRegSmsSender owner;
   public final SmsManager smsManager;
   public final SmsResultReceiver sendReceiver;
   /**
    * Not set by the constructor, so it stays 0 until assigned; SmsResultReceiver uses it to pick
    * the per-slot instance.
    */
   public int slot;

   public SmsSender(Context context, AutoRegSmsSender owner, int subscriptionId) {
      this.context = context;
      SmsManager defaultManager = context.getSystemService(SmsManager.class);
      this.smsManager = defaultManager.createForSubscriptionId(subscriptionId);
      this.owner = owner;
      SmsResultReceiver sendReceiver = new SmsResultReceiver(this, null);
      this.sendReceiver = sendReceiver;
      IntentFilter sendFilter = new IntentFilter("AUTO_REG_SMS_SEND");
      // Not exported, so broadcasts from other apps do not reach it.
      context.registerReceiver(sendReceiver, sendFilter, Context.RECEIVER_NOT_EXPORTED);
      SmsResultReceiver deliveredReceiver = new SmsResultReceiver(this);
      this.deliveredReceiver = deliveredReceiver;
      IntentFilter deliveredFilter = new IntentFilter("AUTO_REG_SMS_DELIVERED");
      context.registerReceiver(deliveredReceiver, deliveredFilter, Context.RECEIVER_NOT_EXPORTED);
   }
}

/*
 * Sends the registration text as a binary data SMS to a fixed destination through the sender's
 * subscription-bound SmsManager. The sent and delivered PendingIntents lead back to SmsSender's
 * result receivers.
 */
package app.autoreg;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.util.Log;

public final class SmsSendTask implements Runnable {
   public final PendingIntent deliveredIntent;
   public final String destinationAddress;
   public final String messageText;
   public final PendingIntent sentIntent;
   public final SmsSender sender;

   public SmsSendTask(SmsSender sender, String messageText, PendingIntent sentIntent, PendingIntent deliveredIntent) {
      this.sender = sender;
      this.destinationAddress = "10659401";
      this.messageText = messageText;
      this.sentIntent = sentIntent;
      this.deliveredIntent = deliveredIntent;
   }

   @Override
   public void run() {
      String destination = this.destinationAddress;
      String text = this.messageText;
      PendingIntent sent = this.sentIntent;
      PendingIntent delivered = this.deliveredIntent;
      SmsSender sender = this.sender;
      SmsManager smsManager = sender.smsManager;

      try {
         Log.d("AutoReg_SmsSender", "start sent message, thread creation");
         // getBytes uses the platform default charset, which is UTF-8 on Android.
         byte[] data = text.getBytes();
         // A null service center address selects the default one, and port 0 is the destination
         // port. A thrown exception is only logged, with no callback to the owner.
         smsManager.sendDataMessage(destination, null, (short)0, data, sent, delivered);
      } catch (Exception e) {
         Log.e("AutoReg_SmsSender", "Send SMS Error", e);
      }
   }
}

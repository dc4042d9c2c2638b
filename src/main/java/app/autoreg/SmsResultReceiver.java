/*
 * Handles the sent and delivered broadcasts for one registration SMS. Mode 0 only logs the
 * delivery result; any other mode checks the send result. On failure it cancels the slot's pending
 * timeout in SmsOverSatelliteRegister or SmsAutoRegistrationController, then calls the owner's
 * prepare. Whichever result arrives first then unregisters both of the sender's receivers.
 */
package app.autoreg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.deviceinfo.AutoRegUtils;
import props.DeviceProps;

public final class SmsResultReceiver extends BroadcastReceiver {
   // 0: delivery status receiver, otherwise: send status receiver
   public int resultMode;
   public final SmsSender sender;

   public SmsResultReceiver(SmsSender sender) {
      this(sender, 0);
   }

   public SmsResultReceiver(SmsSender sender, int resultMode) {
      this.resultMode = resultMode;
      this.sender = sender;
   }

   /**
    * The second argument is not read; this form selects mode 1, which SmsSender uses for its send
    * receiver.
    */
   public SmsResultReceiver(SmsSender sender, Object ignored) {
      this(sender, 1);
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      int mode = this.resultMode;
      SmsSender sender = this.sender;
      switch(mode) {
      case 0:
         Log.d("AutoReg_SmsSender", "SmsDeliveryStatusReceiver result is " + this.getResultCode());
         break;
      default:
         int resultCode = this.getResultCode();
         Log.d("AutoReg_SmsSender", "SmsStatusReceiver result is " + resultCode);
         // Any result other than RESULT_OK counts as a failed send. The pending timeout is dropped and
         // the owner's prepare() runs, which for SmsOverSatelliteRegister schedules a capped
         // retry.
         if(resultCode != Activity.RESULT_OK) {
            Log.d("AutoReg_SmsSender", "SmsStatusReceiver retry...");
            // The satellite path is chosen only when the device supports satellite and it is
            // enabled; otherwise the per-slot controller also has its registration id cleared.
            if(DeviceProps.isSatelliteSupported() && AutoRegUtils.isSatelliteEnabled(sender.context)) {
               int slot = sender.slot;
               SmsOverSatelliteRegister satelliteRegister = SmsOverSatelliteRegister.instances[slot];
               if(satelliteRegister == null) {
                  // A missing instance throws out of onReceive, so prepare and the unregister step
                  // below are not reached.
                  throw new RuntimeException("Need setup firstly");
               }

               satelliteRegister.cancelTimeoutCheck();
            } else {
               int slot = sender.slot;
               SmsAutoRegistrationController imsRegistration = SmsAutoRegistrationController.instances[slot];
               if(imsRegistration == null) {
                  throw new RuntimeException("Need setup firstly");
               }

               imsRegistration.cancelTimeout();
               imsRegistration.clearRegistrationId();
            }

            sender.owner.prepare();
         }
         break;
      }

      Context senderContext = sender.context;

      // Unregistering a receiver that is no longer registered throws; the exception is logged, and
      // if the first call throws the second is skipped.
      try {
         senderContext.unregisterReceiver(sender.sendReceiver);
         senderContext.unregisterReceiver(sender.deliveredReceiver);
      } catch (Exception e) {
         Log.e("AutoReg_SmsSender", "unRegisterReceiver Error", e);
      }
   }
}

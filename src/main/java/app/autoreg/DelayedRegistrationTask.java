/*
 * Runnable, posted to the main looper, that makes a delayed registration attempt on an
 * SmsAutoRegistrationController, with taskType choosing what happens first. Type 0 sets
 * imsCapable, type 1 clears delayedTaskScheduled and type 2 does nothing extra before
 * tryToRegister; any other type is the DDS path, which AutoRegistrationReceiver posts with 3.
 */
package app.autoreg;

import android.content.Context;
import android.content.SharedPreferences;

import app.deviceinfo.AutoRegUtils;

public final class DelayedRegistrationTask implements Runnable {
   public final int taskType;
   public final SmsAutoRegistrationController controller;

   public DelayedRegistrationTask(SmsAutoRegistrationController controller, int taskType) {
      this.taskType = taskType;
      this.controller = controller;
   }

   @Override
   public final void run() {
      int taskType = this.taskType;
      SmsAutoRegistrationController controller = this.controller;
      switch (taskType) {
         case 0:
            controller.imsCapable = true;
            controller.tryToRegister();
            return;
         case 1:
            controller.logD("tryToRegisterDelay: Executing delayed registration check...");
            controller.delayedTaskScheduled = false;
            controller.tryToRegister();
            return;
         case 2:
            controller.tryToRegister();
            return;
         default:
            // The DDS path re-checks state after its delay: it stops if a delayed registration is
            // already scheduled or the stored LTE IMSI changed; otherwise it sets ddsChanged and
            // resets the retry count to 0 before registering.
            if (controller.delayedTaskScheduled) {
               controller.logD("Registration already exists, cancel this registration");
               return;
            } else {
               int simSlot = controller.simSlot;
               Context context = controller.context;
               SharedPreferences prefs = controller.prefs;
               if (AutoRegUtils.isImsiChanged(context, prefs, "lte_imsi", simSlot)) {
                  controller.logD("IMSI changed during DDS delay, skip DDS trigger");
                  return;
               } else {
                  controller.ddsChanged = true;
                  String retryCountKey = controller.retryCountKey;
                  prefs.edit().putInt(retryCountKey, 0).apply();
                  controller.logD("dds start register, currentCount：" + prefs.getInt(retryCountKey, 0));
                  controller.tryToRegister();
                  return;
               }
            }
      }
   }
}

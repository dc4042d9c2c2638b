/*
 * Forwards a registration result to RegistrationJobService by posting handleRegistrationResult to
 * the service's handler, so the result is handled on that handler's thread rather than the
 * caller's. kind records which constructor built the callback; both branches post the same call.
 */
package app.autoreg;

import android.content.Context;

import com.xiaomi.registration.autoregistration.RegistrationJobService;

import app.registration.RegistrationCallbackBase;

public final class RegistrationCallback extends RegistrationCallbackBase {
   public final int kind;
   public final RegistrationJobService service;

   public RegistrationCallback(RegistrationJobService service, Context context, int first, int second) {
      super(context, first, second);
      this.kind = 0;
      this.service = service;
   }

   public RegistrationCallback(RegistrationJobService service, String source) {
      super(source);
      this.kind = 1;
      this.service = service;
   }

   @Override
   public final void onRegistrationResult(String data, String description, boolean success) {
      int kind = this.kind;
      RegistrationJobService service = this.service;
      switch(kind) {
         case 0:
            // The arguments are reordered here: success moves ahead of data and description.
            service.handler.post(() -> RegistrationJobService.handleRegistrationResult(service, success, data, description));
            return;
         default:
            service.handler.post(() -> RegistrationJobService.handleRegistrationResult(service, success, data, description));
            return;
      }
   }
}

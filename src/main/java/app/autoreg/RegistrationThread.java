/*
 * Builds the device payload for the default data slot, POSTs it synchronously, maps the status and
 * body to REGISTERED, REJECTED or FAILED, and passes that to the requester; types other than 1 do
 * nothing.
 */
package app.autoreg;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import app.peldazo.registration.RegistrationRequester;
import app.registration.RegistrationCallbackBase;
import call.RealCall;
import miui.telephony.SubscriptionManager;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends a registration request on its own thread and hands the outcome to the requester. Type 1
 * is the CTEI request: the device's payload, sent at once.
 */
public final class RegistrationThread extends Thread {
    public final int type;
    public final RegistrationRequester requester;
    public final Context context;

    public RegistrationThread(int type, RegistrationRequester requester, Context context) {
        this.type = type;
        this.requester = requester;
        this.context = context;
    }

    @Override
    public void run() {
        if (type != 1) {
            return;
        }
        int dataSlot = SubscriptionManager.getDefault().getDefaultDataSlotId();
        // The default data slot serves as both CT slot and data slot, so slot 0 gives DATASIM "1";
        // a negative slot leaves out ICCID and IMSI.
        String payload = RegistrationCallbackBase.buildPayload(context, dataSlot, dataSlot);
        int state;
        try (Response response = new RealCall(RealCall.Client.DEFAULT,
                RegistrationCallbackBase.newRequest(payload)).execute()) {
            ResponseBody body = response.body();
            // A missing body reads as empty, which resultState turns into FAILED unless the status
            // is 400.
            state = RegistrationCallbackBase.resultState(response.code(), body == null ? "" : body.string());
        } catch (IOException e) {
            Log.e("Ctei_RegistrationTracker", "ctei registration request failed", e);
            // The requester still gets an outcome when the call throws.
            state = RegistrationCallbackBase.FAILED;
        }
        requester.handleResult(state);
    }
}

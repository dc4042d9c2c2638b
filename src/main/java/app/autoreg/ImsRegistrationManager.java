/*
 * Holds the per-slot IMS state used to detect SMS-over-IMS capability. context, imsManager and
 * mmTelManager are assigned from outside, and tryRegisterStateCallback attaches ImsStateListener,
 * which then attaches SmsCapabilityCallback on the single-thread executor. smsCapable keeps the
 * last reported capability, so SmsCapabilityCallback requests registration only on a change from
 * false to true, serialized by capabilityLock.
 */
package app.autoreg;

import android.content.Context;
import android.telephony.ims.ImsException;
import android.telephony.ims.ImsManager;
import android.telephony.ims.ImsMmTelManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import miui.telephony.SubscriptionManager;

public final class ImsRegistrationManager {
    public int slotId = SubscriptionManager.INVALID_SLOT_ID;
    public Context context;
    public ImsManager imsManager;
    public ImsMmTelManager mmTelManager;
    public SmsAutoRegistrationController smsController = null;
    public volatile boolean smsCapable;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Object capabilityLock = new Object();
    public final ImsStateListener imsStateCallback = new ImsStateListener(this);
    public final SmsCapabilityCallback capabilityCallback = new SmsCapabilityCallback(this);

    public ImsRegistrationManager() {
    }

    public final void log(String message) {
        Log.d("AutoReg_ImsCallBack", "[" + this.slotId + "]" + message);
    }

    /**
     * An invalid subscription id leaves mmTelManager unchanged and registers nothing; imsManager
     * and context must already be set. A registration failure is only logged.
     */
    public final void tryRegisterStateCallback(int subId) {
        if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            this.mmTelManager = this.imsManager.getImsMmTelManager(subId);
            try {
                this.mmTelManager.registerImsStateCallback(this.context.getMainExecutor(), this.imsStateCallback);
            } catch (ImsException e) {
                log("tryRegisterImsStateCallback Error" + e);
            }

        }
    }
}

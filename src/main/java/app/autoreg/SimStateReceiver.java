/*
 * Keeps the IMS state callback and the remembered SMS capability in step with SIM changes on the
 * manager's slot. On LOADED for that slot, it looks up the subscription id, refreshes the
 * manager's ImsMmTelManager, removes the old ImsStateListener and registers it again through
 * tryRegisterStateCallback. On ABSENT, it clears smsCapable, so the next capability report of true
 * counts as a change and SmsCapabilityCallback requests registration again.
 */
package app.autoreg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.ims.ImsMmTelManager;

import app.deviceinfo.DeviceInfoPool;
import miui.telephony.SubscriptionManager;

public final class SimStateReceiver extends BroadcastReceiver {
    public final ImsRegistrationManager manager;
    public final int slotId;

    public SimStateReceiver(ImsRegistrationManager manager, int slotId) {
        this.manager = manager;
        this.slotId = slotId;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
            String state = intent.getStringExtra("ss");
            if ("LOADED".equals(state)) {
                // phone defaults to the invalid slot id, so events without it are ignored unless
                // the manager's slotId is still that invalid default.
                int phoneId = intent.getIntExtra("phone", SubscriptionManager.INVALID_SLOT_ID);
                if (phoneId == this.manager.slotId) {
                    this.manager.log("slot" + phoneId + " is ready to registerImsStateCallback");
                    DeviceInfoPool deviceInfoPool = DeviceInfoPool.getInstance(this.manager.context);
                    int subId = deviceInfoPool.getSubscriptionId(this.slotId);
                    if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                        // Unregister an earlier state callback before registering it again
                        ImsMmTelManager mmTelManager = this.manager.mmTelManager = this.manager.imsManager.getImsMmTelManager(subId);
                        ImsStateListener callback = this.manager.imsStateCallback;
                        if (callback != null) {
                            try {
                                // Any exception is caught and logged so that the re-registration
                                // below still runs.
                                mmTelManager.unregisterImsStateCallback(callback);
                            } catch (Exception e) {
                                this.manager.log("Exception when unregistering ImsStateCallback: " + e);
                            }
                        }
                    }
                    // Called even when subId is invalid; tryRegisterStateCallback then does
                    // nothing.
                    this.manager.tryRegisterStateCallback(subId);
                }
            } else if ("ABSENT".equals(state)) {
                int phoneId = intent.getIntExtra("phone", SubscriptionManager.INVALID_SLOT_ID);
                if (phoneId == this.manager.slotId) {
                    this.manager.smsCapable = false;
                    this.manager.log("sim is removed, reset sms capability");
                } else {
                    this.manager.log("ignore ABSENT event for other slot: " + phoneId);
                }
            }
        }
    }
}

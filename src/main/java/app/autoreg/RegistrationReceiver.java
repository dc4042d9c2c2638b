/*
 * Forwards broadcasts to a RegistrationTracker, with the type code choosing one of two roles. Type
 * 0 handles several actions: connectivity change and provisioning complete lead to
 * tryRegister(false), an in-service state without 5G leads to tryRegister(true), and a ready SIM
 * only sets flags. Any other type reacts only to the default data slot change action by calling
 * onDdsChanged.
 */
package app.autoreg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.ServiceState;
import android.util.Log;
import props.DeviceProps;

public final class RegistrationReceiver extends BroadcastReceiver {
    /** 0: connectivity, service, SIM and provisioning events; otherwise default data slot changes. */
    public final int type;
    public final RegistrationTracker tracker;

    public RegistrationReceiver(RegistrationTracker tracker, int type) {
        this.type = type;
        this.tracker = tracker;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.type) {
            case 0:
                if (!intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    if (intent.getAction().equals("android.intent.action.SERVICE_STATE")) {
                        // The state is parsed from the intent extras, and any state other than
                        // STATE_IN_SERVICE returns without a retry.
                        int state = DeviceProps.parseServiceState(intent.getExtras()).getState();
                        Log.d("AutoReg_RegistrationTracker", "receive ACTION_SERVICE_STATE_CHANGED, service state:" + state);
                        // Registration is tried only when 5G is not active, and this is the only
                        // path that passes true to tryRegister.
                        if (state == ServiceState.STATE_IN_SERVICE && !this.tracker.fiveGActive) {
                            Log.d("AutoReg_RegistrationTracker", "Try to register since non-FiveG service change");
                            this.tracker.tryRegister(true);
                            return;
                        }
                        return;
                    } else if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
                        String stringExtra = intent.getStringExtra("ss");
                        // Only READY, LOADED and IMSI count as ready; a missing extra fails all
                        // three equals calls on the literals and returns with no change.
                        if ("READY".equals(stringExtra) || "LOADED".equals(stringExtra) || "IMSI".equals(stringExtra)) {
                            Log.d("AutoReg_RegistrationTracker", "Try to register since ACTION_SIM_STATE_CHANGED state:" + stringExtra);
                            // This branch never calls tryRegister despite its log; it marks the
                            // SIM ready once, so after a READY broadcast a later LOADED one
                            // returns here because the flags are already set.
                            if (RegistrationTracker.simReady || this.tracker.simHandled) {
                                return;
                            }
                            RegistrationTracker.simReady = true;
                            this.tracker.simHandled = true;
                            return;
                        }
                        return;
                    } else if (!intent.getAction().equals("android.provision.action.PROVISION_COMPLETE")) {
                        return;
                    } else {
                        Log.d("AutoReg_RegistrationTracker", "Try to register since PROVISION_COMPLETE");
                        // After the provision flag is stored in preferences and in memory, control
                        // falls through to the tryRegister(false) call below.
                        this.tracker.prefs.edit().putString("autosms_provision", "true").apply();
                        this.tracker.provisionComplete = true;
                    }
                } else {
                    Log.d("AutoReg_RegistrationTracker", "Try to register since CONNECTIVITY_ACTION");
                }
                // Reached only by connectivity change and provisioning complete; every other
                // action returns earlier.
                this.tracker.tryRegister(false);
                return;
            default:
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                Log.d("AutoReg_RegistrationTracker", "receive DDS change broadcast");
                if (intent.getAction().equals("miui.intent.action.ACTION_DEFAULT_DATA_SLOT_CHANGED")) {
                    this.tracker.onDdsChanged();
                    return;
                }
                return;
        }
    }
}

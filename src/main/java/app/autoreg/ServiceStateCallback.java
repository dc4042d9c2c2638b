/*
 * Watches telephony service state for SmsOverSatelliteRegister. When the state changes into
 * in-service while satellite mode is enabled, it posts a RegistrationRunnable with code 1 to the
 * main looper after a 3-second delay.
 */
package app.autoreg;

import android.os.Handler;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;

import app.deviceinfo.AutoRegUtils;

import common.RegistrationRunnable;

public final class ServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {
    public final SmsOverSatelliteRegister controller;
    /**
     * Starts out of service, so a first in-service report counts as a change.
     */
    public int lastState = ServiceState.STATE_OUT_OF_SERVICE;

    public ServiceStateCallback(SmsOverSatelliteRegister controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onServiceStateChanged(ServiceState serviceState) {
        SmsOverSatelliteRegister controller = this.controller;
        controller.log("service state change -> " + serviceState.getState());
        // Repeated in-service reports do not post again, because lastState already equals the new
        // state.
        if (this.lastState != serviceState.getState() && serviceState.getState() == ServiceState.STATE_IN_SERVICE && AutoRegUtils.isSatelliteEnabled(controller.context)) {
            new Handler(Looper.getMainLooper()).postDelayed(new RegistrationRunnable(1, controller), 3000L);
        }
        // The state is recorded after the check, whether or not anything was posted, so the next
        // report is compared with this one.
        this.lastState = serviceState.getState();
    }
}

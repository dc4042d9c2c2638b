/*
 * Ties the MmTel capability callback to IMS availability: it registers on the manager's executor
 * when IMS becomes available and unregisters on error or unavailability. Each method uses
 * manager.mmTelManager, which tryRegisterStateCallback sets before registering this listener.
 */
package app.autoreg;

import android.telephony.ims.ImsException;
import android.telephony.ims.ImsStateCallback;

public final class ImsStateListener extends ImsStateCallback {
    public final ImsRegistrationManager manager;

    public ImsStateListener(ImsRegistrationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onAvailable() {
        ImsRegistrationManager manager = this.manager;
        manager.log("ImsStateCallback.onAvailable");
        try {
            manager.mmTelManager.registerMmTelCapabilityCallback(manager.executor, manager.capabilityCallback);
        } catch (ImsException e) {
            manager.log("registerMmTelCapabilityCallback Error" + e);
        }

    }

    @Override
    public final void onError() {
        ImsRegistrationManager manager = this.manager;
        manager.mmTelManager.unregisterMmTelCapabilityCallback(manager.capabilityCallback);
    }

    @Override
    public final void onUnavailable(int reason) {
        ImsRegistrationManager manager = this.manager;
        manager.mmTelManager.unregisterMmTelCapabilityCallback(manager.capabilityCallback);
    }
}

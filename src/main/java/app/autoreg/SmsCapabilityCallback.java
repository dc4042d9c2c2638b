package app.autoreg;

import android.telephony.ims.ImsMmTelManager;
import android.telephony.ims.feature.MmTelFeature;

import miui.os.Build;

public final class SmsCapabilityCallback extends ImsMmTelManager.CapabilityCallback {
    public final ImsRegistrationManager manager;

    public SmsCapabilityCallback(ImsRegistrationManager manager) {
        this.manager = manager;
    }

    /**
     * Registration is requested only when SMS capability changes from false to
     * true, and never on tablets. The lock keeps the read, compare and write of smsCapable
     * together when reports overlap.
     */
    @Override
    public final void onCapabilitiesStatusChanged(MmTelFeature.MmTelCapabilities capabilities) {
        ImsRegistrationManager manager = this.manager;
        synchronized(manager.capabilityLock) {
            boolean capable = capabilities.isCapable(MmTelFeature.MmTelCapabilities.CAPABILITY_TYPE_SMS);
            this.manager.log("current sms capability: " + capable + ", last sms capability: " + this.manager.smsCapable);
            if (capable && !this.manager.smsCapable && !Build.IS_TABLET) {
                this.manager.log("try to register over ims");
                this.manager.smsController.tryToRegisterDelay();
            }

            this.manager.smsCapable = capable;
        }
    }
}

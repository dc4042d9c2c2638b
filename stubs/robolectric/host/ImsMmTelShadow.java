/*
 * Part of the Robolectric host that stands in for the phone (not rebuilt): the phone's IMS
 * service, which Robolectric's own ImsMmTelManager shadow leaves out. IMS is up on this device,
 * and the user's VoLTE switch is set per subscription by the device state.
 */
package host;

import android.telephony.ims.ImsMmTelManager;
import android.telephony.ims.ImsStateCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowImsMmTelManager;

@Implements(ImsMmTelManager.class)
public class ImsMmTelShadow extends ShadowImsMmTelManager {
    /** The user's VoLTE switch, by subscription id. */
    public static final Map<Integer, Boolean> advancedCalling = new HashMap<>();

    @Resetter
    public static void resetSwitches() {
        advancedCalling.clear();
    }

    /** The IMS service is available: the callback hears so on its executor. */
    @Implementation
    protected void registerImsStateCallback(Executor executor, ImsStateCallback callback) {
        executor.execute(callback::onAvailable);
    }

    @Implementation
    protected void unregisterImsStateCallback(ImsStateCallback callback) {
    }

    @Implementation
    protected boolean isAdvancedCallingSettingEnabled() {
        return advancedCalling.getOrDefault(getSubscriptionId(), false);
    }
}

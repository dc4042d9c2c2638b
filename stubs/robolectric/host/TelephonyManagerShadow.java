/*
 * Part of the Robolectric host that stands in for the phone (not rebuilt): whether a SIM card is
 * in a slot, which the phone's radio answers and Robolectric's TelephonyManager shadow leaves out.
 */
package host;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class TelephonyManagerShadow extends ShadowTelephonyManager {

    /** A card is in the slot unless the slot's SIM state is absent or unknown. */
    @Implementation
    protected boolean hasIccCard(int slotIndex) {
        int state = getSimState(slotIndex);
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }
}

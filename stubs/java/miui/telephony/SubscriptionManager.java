/*
 * Stand-in for the phone OS framework's miui.telephony.SubscriptionManager (host platform, not
 * rebuilt). It answers from Android's subscription service of the running application.
 */
package miui.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.SubscriptionInfo;

public class SubscriptionManager {
    public static final int INVALID_SLOT_ID = -1;
    public static final int INVALID_SUBSCRIPTION_ID = -1;

    private static final SubscriptionManager DEFAULT = new SubscriptionManager();

    public static SubscriptionManager getDefault() {
        return DEFAULT;
    }

    /** The slot of the default data subscription, or INVALID_SLOT_ID when there is none. */
    public int getDefaultDataSlotId() {
        int subId = android.telephony.SubscriptionManager.getDefaultDataSubscriptionId();
        android.telephony.SubscriptionManager manager = ActivityThread.currentApplication()
                .getSystemService(android.telephony.SubscriptionManager.class);
        SubscriptionInfo info = manager.getActiveSubscriptionInfo(subId);
        return info == null ? INVALID_SLOT_ID : info.getSimSlotIndex();
    }
}

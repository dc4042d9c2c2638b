/*
 * Serializable value object for one registration attempt: the slots it concerns, whether it was
 * manual, and the outcome with its raw data and description. Slot ids default to -1, and both
 * constructors overwrite them.
 */
package app.autoreg;

import java.io.Serializable;

public final class RegistrationInfo implements Serializable {
    public boolean isManual = false;
    public int ctSlotId = -1;
    public int primarySimSlotId = -1;
    public boolean isRegistered = false;
    public String rawData = null;
    public String resDesc = null;

    public RegistrationInfo(int ctSlotId, int primarySimSlotId) {
        this.ctSlotId = ctSlotId;
        this.primarySimSlotId = primarySimSlotId;
    }

    /**
     * Only this three-argument form sets isManual to true.
     */
    public RegistrationInfo(int ctSlotId, int primarySimSlotId, int mode) {
        this(ctSlotId, primarySimSlotId);
        this.isManual = true;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("isManual = ").append(this.isManual).append(" ctSlotId = ").append(this.ctSlotId).append(" primarySimSlotId = ").append(this.primarySimSlotId).append(" isRegistered = ").append(this.isRegistered).append(" rawData = ").append(this.rawData).append(" resDesc = ").append(this.resDesc);
        return sb.toString();
    }
}

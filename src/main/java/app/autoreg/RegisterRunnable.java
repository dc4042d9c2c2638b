/*
 * Runs one of three tracker actions chosen by the type code: 0 clears the shared static simReady
 * flag and resets the tracker, 1 logs a default data slot change before retrying, and any other
 * value retries silently, with both retry paths clearing pending before tryRegister(false).
 */
package app.autoreg;

import android.util.Log;

public final class RegisterRunnable implements Runnable {
    /** Selects which registration task this runnable performs. */
    public final int type;
    public final RegistrationTracker tracker;

    public RegisterRunnable(RegistrationTracker tracker, int type) {
        this.type = type;
        this.tracker = tracker;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                // simReady is static, so clearing it affects every tracker instance.
                RegistrationTracker.simReady = false;
                this.tracker.reset();
                return;
            case 1:
                this.tracker.pending = false;
                Log.d("AutoReg_RegistrationTracker", "Try to register since dds changed");
                this.tracker.tryRegister(false);
                return;
            default:
                this.tracker.pending = false;
                this.tracker.tryRegister(false);
                return;
        }
    }
}

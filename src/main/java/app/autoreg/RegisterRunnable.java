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
        // Types 1 and the default both clear pending before calling tryRegister(false); type 1
        // only adds a log line.
        switch (this.type) {
            case 0:
                RegistrationTracker registrationTracker = this.tracker;
                registrationTracker.getClass();
                // simReady is static, so clearing it affects every tracker, not just this one. It
                // is cleared before reset() runs.
                RegistrationTracker.simReady = false;
                registrationTracker.reset();
                return;
            case 1:
                RegistrationTracker registrationTracker2 = this.tracker;
                registrationTracker2.pending = false;
                Log.d("AutoReg_RegistrationTracker", "Try to register since dds changed");
                registrationTracker2.tryRegister(false);
                return;
            default:
                RegistrationTracker registrationTracker3 = this.tracker;
                registrationTracker3.pending = false;
                registrationTracker3.tryRegister(false);
                return;
        }
    }
}

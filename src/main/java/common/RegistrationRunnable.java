package common;

import app.autoreg.SmsOverSatelliteRegister;

/**
 * A registration posted to the main thread. Type 1 registers over satellite.
 */
public final class RegistrationRunnable implements Runnable {
    public final int type;
    public final SmsOverSatelliteRegister controller;

    public RegistrationRunnable(int type, SmsOverSatelliteRegister controller) {
        this.type = type;
        this.controller = controller;
    }

    @Override
    public void run() {
        if (type == 1) {
            controller.tryToRegister();
        }
    }
}

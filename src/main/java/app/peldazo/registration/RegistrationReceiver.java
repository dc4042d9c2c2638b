/*
 * Routes system broadcasts into one shared RegistrationTracker, and the kind set at construction
 * decides how an intent is read: as a registration alarm or as a network change. On a network
 * change it records connectivity on the tracker. It then either starts a new registration request
 * or cancels both pending alarms.
 */
package app.peldazo.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public final class RegistrationReceiver extends BroadcastReceiver {
    // 0: registration alarms, otherwise: connectivity changes
    public final int kind;
    public final RegistrationTracker tracker;

    public RegistrationReceiver(RegistrationTracker tracker, int kind) {
        this.kind = kind;
        this.tracker = tracker;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // With kind 0 the intent action is passed on unchanged; any other kind ignores the intent
        // and queries the active network instead.
        switch (this.kind) {
            case 0:
                final String action = intent.getAction();
                this.tracker.onRegistrationActionTriggered(action);
                return;
            default:
                final RegistrationTracker tracker = this.tracker;
                final ConnectivityManager connectivityManager = tracker.connectivityManager;
                if (connectivityManager == null) return;
                NetworkInfo active = connectivityManager.getActiveNetworkInfo();
                // A null active network counts as disconnected, so having no network at all sets
                // connected to false.
                tracker.connected = active != null && active.isConnected();
                Log.i("Ctei_RegistrationTracker", "network is connect: " + tracker.connected);
                if (tracker.connected) {
                    new RegistrationRequester(tracker, tracker.context);
                    return;
                }
                // Losing the network drops both the daily and the retry alarm, so nothing fires
                // while offline; the next connection starts a fresh request.
                tracker.cancelAutoReg();
                this.tracker.cancelAutoRegRetry();
        }
    }
}

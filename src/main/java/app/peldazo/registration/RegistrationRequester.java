/*
 * Starts one registration attempt on a background RegistrationThread and turns a numeric state
 * into follow-up scheduling. State 1 stores the time and books the daily alarm, and state 2 stops.
 * State 3 counts a retry in preferences and books a half-hour retry while the count stays at 3 or
 * below. Every handled state except a booked retry clears the counter.
 */
package app.peldazo.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.autoreg.RegistrationThread;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;

public final class RegistrationRequester {
    public static final int DEFAULT_STATE;

    static {
        DEFAULT_STATE = 0;
        MediaType.parse("application/json");
    }

    private final RegistrationTracker tracker;

    public RegistrationRequester(RegistrationTracker tracker, Context context) {
        this.tracker = tracker;

        // The thread starts inside the constructor, so creating a requester is what launches the
        // attempt; callers keep no reference to it.
        RegistrationThread registrationThread = new RegistrationThread(1, this, context);
        registrationThread.start();
    }

    public final void handleResult(int state) {
        if (state == 1) {
            Log.i("Ctei_RegistrationTracker", "ctei registration success");
            SharedPreferences.Editor editor = this.tracker.preferences.edit();
            editor.putString(
                    "register_regtime",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())).apply();
            RegistrationTracker.schedulePeriodRegistration(this.tracker);
        } else if (state == 2) {
            Log.i("Ctei_RegistrationTracker", "400 error fail, stop report");
        } else if (state == 3) {
            // The stored count is read, incremented and written back. For example, a stored 3
            // becomes 4, which exceeds 3, so the daily alarm is booked instead of a retry and the
            // counter is then reset to 0.
            int requestCount = this.tracker.preferences.getInt("register_request_count", 0) + 1;
            this.tracker.preferences.edit().putInt("register_request_count", requestCount).apply();
            Log.i("Ctei_RegistrationTracker", "retry count is " + requestCount);
            if (requestCount <= 3) {
                this.tracker.retryRegisterTriggered();
                return;
            } else {
                RegistrationTracker.schedulePeriodRegistration(this.tracker);
            }
        } else {
            // Any other state leaves alarms and the counter untouched.
            return;
        }
        // Reached after success, state 2 or exhausted retries, so the next run of failures counts
        // from 1 again.
        this.tracker.resetRetryCount();
    }
}

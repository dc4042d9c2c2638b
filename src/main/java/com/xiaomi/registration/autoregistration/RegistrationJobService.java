/*
 * Runs one registration as a job. onStartJob reads the slots and the manual flag from the job's
 * extras into a RegistrationInfo, starts a RegistrationCallback for them and keeps the job
 * running. handleRegistrationResult later writes the outcome into that same info, broadcasts it to
 * AutoRegReceiver and ends the job. params and info carry state between the two steps, so the
 * result must reach the instance that started the job.
 */
package com.xiaomi.registration.autoregistration;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Log;

import app.autoreg.RegistrationCallback;
import app.autoreg.RegistrationInfo;

/**
 * Runs one registration over HTTP for the slots in its extras, and hands the outcome to
 * AutoRegReceiver as a RegistrationInfo.
 */
public class RegistrationJobService extends JobService {
    private static final String TAG = "AutoReg_RegistrationJobService";
    public static final int JOB_ID = 1001;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public JobParameters params;
    public RegistrationInfo info;

    @Override
    public boolean onStartJob(JobParameters params) {
        this.params = params;
        PersistableBundle extras = params.getExtras();
        // Both slots are -1 when the extras lack them.
        int ctSlot = extras.getInt("ct_slot", -1);
        int primarySlot = extras.getInt("primary_slot", -1);
        // A manual run takes the three-argument constructor with 1.
        this.info = extras.getBoolean("manual", false)
            ? new RegistrationInfo(ctSlot, primarySlot, 1) : new RegistrationInfo(ctSlot, primarySlot);
        Log.d(TAG, "onStartJob " + info);
        new RegistrationCallback(this, this, ctSlot, primarySlot).send();
        // Returning true keeps the job alive until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /** Sends the outcome to AutoRegReceiver and ends the job. */
    public static void handleRegistrationResult(RegistrationJobService service, boolean success, String data,
            String description) {
        RegistrationInfo info = service.info;
        info.isRegistered = success;
        info.rawData = data;
        info.resDesc = description;
        Log.d(TAG, "registration result " + info);
        Intent intent = new Intent("com.qualcomm.qti.action.AUTO_REGISTRATION");
        // setClass makes the broadcast explicit, so only AutoRegReceiver receives it.
        intent.setClass(service, AutoRegReceiver.class);
        intent.putExtra("REG_ENTITY", info);
        service.sendBroadcast(intent);
        service.jobFinished(service.params, false);
    }
}

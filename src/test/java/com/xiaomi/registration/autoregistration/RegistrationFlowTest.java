package com.xiaomi.registration.autoregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import app.autoreg.RegistrationThread;
import app.autoreg.RegistrationTracker;
import app.autoreg.SmsAutoRegistrationController;
import app.deviceinfo.AutoRegUtils;
import app.deviceinfo.DeviceInfoPool;
import host.AppHost;
import host.DeviceState;
import miui.os.Build;

/** Boot → RegistrationService → tracker → job or CTEI thread → the server (here, on the app's 127.0.0.1:8080) → stored result. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFlowTest {
    /**
     * Body returned for a successful registration, with resultCode "0".
     */
    private static final String OK = "{\"resultCode\":\"0\",\"resultDesc\":\"success\"}";
    private static HttpServer server;
    /**
     * The handler runs on a server thread while the test sets the reply and reads the request, so
     * these fields are volatile.
     */
    private static volatile int status;
    private static volatile String answer;
    private static volatile String request;
    private Application context;
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is fixed at 8080 because the app posts there; binding is retried once a second,
        // and after 60 retries the bind error is thrown.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            } catch (BindException e) {
                if (tries == 60) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        server.createContext("/", exchange -> {
            // Keeps the last request body so tests can check the fields that were sent.
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        // Clearing the field lets the next startServer loop bind again.
        server = null;
    }

    @Before
    public void setUp() {
        // Each of these statics would otherwise carry one test's device, decisions or singletons
        // into the next; Build is reset to a non-customized "cmi" device.
        AutoRegUtils.needRegState = -1;
        AutoRegReceiver.bootCompleted = false;
        RegistrationService.instance = null;
        RegistrationTracker.instance = null;
        RegistrationTracker.simReady = false;
        app.peldazo.registration.RegistrationTracker.instance = null;
        DeviceInfoPool.instance = null;
        Build.IS_CU_CUSTOMIZATION = Build.IS_CM_CUSTOMIZATION = Build.IS_CT_CUSTOMIZATION = false;
        Build.DEVICE = "cmi";
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void answer(int code, String body) {
        status = code;
        answer = body;
    }

    /** Boots the device, lets the ready SIM settle and runs the registration job it scheduled. */
    private static void bootAndRegister(String device) throws Exception {
        DeviceState.apply(DeviceState.read(device));
        AppHost.boot(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        AppHost.runJobs();
    }

    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Matches alarms by the action of the intent saved in their PendingIntent, returning
            // the first match or null when none matches.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static void awaitCteiRequest() throws InterruptedException {
        // The CTEI request is sent from a RegistrationThread; joining every live one, up to ten
        // seconds each, waits for the server exchange to finish.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof RegistrationThread) {
                thread.join(10000);
            }
        }
    }

    @Test
    public void bootRegistersAndStoresWhatItRegistered() throws Exception {
        answer(200, OK);
        bootAndRegister("stubs/device-ct.properties");
        // The body must carry the ICCID from the stub, the same value that is then stored as
        // sim_iccid.
        assertTrue(request, request.contains("\"REGICCID\":\"89860321245678901234\""));
        assertEquals("89860321245678901234", prefs.getString("sim_iccid", null));
        assertEquals("1.0.5.A12", prefs.getString("register_sw_version", null));
        assertEquals(0, prefs.getInt("register_dds_slot", -1));
        assertNotNull(prefs.getString("register_regtime", null));
        ScheduledAlarm period = alarm("com.qualcomm.qti.action.AUTO_REGISTRATION_PERIOD_TRIGGER");
        // 43200000 ms is the 12-hour period.
        assertEquals(43200000L, period.getIntervalMs());
        // Nothing changed since: a new connection registers nothing, the 12-hour trigger does.
        AppHost.broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(period);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void missingFieldFailsCountsAndRetriesInAnHour() throws Exception {
        answer(200, "{\"resultCode\":\"1\",\"resultDesc\":\"missing SWVER\"}");
        bootAndRegister("stubs/device-noversion.properties");
        // The stub has no software version, so SWVER is sent empty and the server rejects the
        // request with resultCode "1".
        assertTrue(request, request.contains("\"SWVER\":\"\""));
        assertNull(prefs.getString("sim_iccid", null));
        // The rejection is counted once, and the retry alarm is about one hour away, with five
        // seconds of slack for the run time.
        assertEquals(1, prefs.getInt("register_request_count", 0));
        ScheduledAlarm retry = alarm("com.qualcomm.qti.action.AUTO_REGISTRATION_RETRY");
        assertEquals(3600000L, retry.triggerAtTime - System.currentTimeMillis(), 5000L);
        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(retry);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void secretCodeRegistersAgainAndItsFailureIsNotCounted() throws Exception {
        answer(200, OK);
        bootAndRegister("stubs/device-ct.properties");
        answer(500, "");
        request = null;
        AppHost.secretCode();
        // The secret code schedules job 1001 with the manual extra set to true; the 500 response
        // from that manual run is neither counted nor given a retry alarm.
        assertTrue(context.getSystemService(JobScheduler.class).getPendingJob(1001).getExtras().getBoolean("manual"));
        AppHost.runJobs();
        assertNotNull(request);
        assertEquals(0, prefs.getInt("register_request_count", 0));
        assertNull(alarm("com.qualcomm.qti.action.AUTO_REGISTRATION_RETRY"));
    }

    @Test
    public void cteiDeviceRegistersOnConnectionStopsOn400AndRetriesOtherFailures() throws Exception {
        // A 400 response ends the CTEI attempt: the count stays 0 and no alarm is scheduled.
        answer(400, "");
        DeviceState.apply(DeviceState.read("stubs/device-ctei.properties"));
        AppHost.boot(false);
        awaitCteiRequest();
        assertNotNull(request);
        // Only the app's own alarms reach the registration receiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction("miui.intent.action.CTEI_AUTO_REGISTRATION_RETRY")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags);
            }
        }
        assertEquals(0, prefs.getInt("register_request_count", 0));
        assertTrue(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());

        // A 500 response on a new connection is counted once and schedules the CTEI retry alarm.
        answer(500, "");
        AppHost.broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        awaitCteiRequest();
        assertEquals(1, prefs.getInt("register_request_count", 0));
        assertNotNull(alarm("miui.intent.action.CTEI_AUTO_REGISTRATION_RETRY"));

        answer(200, OK);
        AppHost.broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        awaitCteiRequest();
        assertNotNull(prefs.getString("register_regtime", null));
        // The default of -1 shows that the count is written back as 0 rather than removed.
        assertEquals(0, prefs.getInt("register_request_count", -1));
        assertNotNull(alarm("miui.intent.action.CTEI_AUTO_REGISTRATION"));
    }

    @Test
    public void bootStartsTheServiceOnlyWhereTheDeviceRegisters() throws Exception {
        DeviceState.apply(DeviceState.read("stubs/device-ct.properties"));
        int uid = Process.myUid();
        // 0 autosms disabled, 1 CU build, 2 CM build, 3 not provisioned, 4 user 10, 5 none of these.
        for (int condition = 0; condition <= 5; condition++) {
            // Reset each round so the previous condition's outcome is not reused.
            AutoRegUtils.needRegState = -1;
            ShadowSystemProperties.override("ro.product.autosms", condition == 0 ? "disabled" : "enabled");
            Build.IS_CU_CUSTOMIZATION = condition == 1;
            Build.IS_CM_CUSTOMIZATION = condition == 2;
            Settings.Global.putInt(context.getContentResolver(), "device_provisioned", condition == 3 ? 0 : 1);
            // A user-10 uid is 10 × 100000 plus the app id, so an app uid of 10123 becomes
            // 1010123.
            ShadowProcess.setUid(condition == 4 ? 1000000 + uid % 100000 : uid);
            AppHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Only condition 5, where none of the blocking conditions holds, starts a service.
            assertEquals("condition " + condition, condition == 5, shadowOf(context).getNextStartedService() != null);
        }
    }

    @Test
    public void serviceChoosesTheTrackerAndTearsItDown() throws Exception {
        DeviceState.apply(DeviceState.read("stubs/device-ct.properties"));
        ServiceController<RegistrationService> service = Robolectric.buildService(RegistrationService.class).create();
        // On the CT stub device the tracker registers its receiver and the controller for slot 1
        // exists, while the other tracker is not created.
        assertNotNull(RegistrationTracker.instance.receiver);
        assertNotNull(SmsAutoRegistrationController.instances[1]);
        assertNull(app.peldazo.registration.RegistrationTracker.instance);
        service.destroy();
        // Destroying the service unregisters the receiver and clears the controller in slot 0.
        assertNull(RegistrationTracker.instance.receiver);
        assertNull(SmsAutoRegistrationController.instances[0]);

        // 0 CTEI device, 1 non-CT device model, 2 no radio and no CTEI.
        for (int kind = 0; kind <= 2; kind++) {
            // setUp clears the singletons left by the previous kind.
            setUp();
            ShadowSystemProperties.override("ro.radio.noril", kind == 1 ? "false" : "true");
            ShadowSystemProperties.override("ro.ril.oem.ctei", kind == 0 ? "86123456789012" : "");
            Build.DEVICE = kind == 1 ? "ruan" : "cmi";
            ServiceController<RegistrationService> created = Robolectric.buildService(RegistrationService.class).create();
            assertNull(RegistrationTracker.instance);
            // CTEI and non-CT devices get the other tracker, and a device with neither radio nor
            // CTEI gets neither tracker nor a service instance.
            assertEquals("kind " + kind, kind != 2, app.peldazo.registration.RegistrationTracker.instance != null);
            assertEquals(kind != 2, RegistrationService.instance != null);
            created.destroy();
        }
    }
}

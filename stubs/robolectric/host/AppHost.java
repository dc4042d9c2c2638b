/*
 * Part of the Robolectric host that stands in for the phone (not rebuilt): starts the app as
 * Android starts it and prints what it did. Run (see README):
 *   mvn -B -ntp -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=host.AppHost -Ddevice=stubs/device-ct.properties
 * with the registration server replacement (stubs/RegistrationServer.java) listening on 127.0.0.1:8080.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.ims.ImsMmTelManager;
import android.telephony.ims.feature.MmTelFeature;
import android.telephony.ims.stub.ImsRegistrationImplBase;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadow.api.Shadow;

/**
 * The phone's part around the app: applies the device file named by -Ddevice (see DeviceState; its
 * key provisioned.now=true means the setup has just finished), sends the boot broadcasts, creates
 * the started service, reports the SIMs, network and IMS, runs the scheduled jobs (again after the
 * user dials the secret code when -Dsecret is set), and prints the app's log, its stored values,
 * its alarms and the SMS it sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** How long the host waits for the app's threads (HTTP, SMS) to settle. */
    private static final long SETTLE_MS = 15000L;
    private static boolean printing;
    private static int printed;

    public static void main(String[] args) {
        // Robolectric traces each broadcast's matching receivers on stderr: left out.
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = ") ? this : super.format(format, args);
            }
        });
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("device", "stubs/device-ct.properties");
        printing = true;
        System.out.println("== device " + file);
        Properties device = DeviceState.read(file);
        DeviceState.apply(device);
        boot("true".equals(device.getProperty("provisioned.now")));
        reportIms();
        step("30 s later", () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)));
        runJobs();
        if (System.getProperty("secret") != null) {
            secretCode();
            runJobs();
        }
        settle();
        printLog();
        printStored();
    }

    /**
     * Boot: BOOT_COMPLETED to the manifest receivers, the services they started created, then
     * what the phone reports once up: each SIM loaded, the network connected, and
     * PROVISION_COMPLETE when the setup has just finished.
     */
    public static void boot(boolean provisionedNow) {
        Application app = RuntimeEnvironment.getApplication();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        startServices();
        for (SubscriptionInfo sub : app.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList()) {
            broadcast(new Intent(Intent.ACTION_SIM_STATE_CHANGED).putExtra("ss", "LOADED")
                .putExtra("phone", sub.getSimSlotIndex()).putExtra("slot", sub.getSimSlotIndex())
                .putExtra("subscription", sub.getSubscriptionId()));
            ServiceState inService = new ServiceState();
            inService.setState(ServiceState.STATE_IN_SERVICE);
            Bundle state = new Bundle();
            inService.fillInNotifierBundle(state);
            broadcast(new Intent(Intent.ACTION_SERVICE_STATE).putExtras(state)
                .putExtra("phone", sub.getSimSlotIndex()).putExtra("subscription", sub.getSubscriptionId()));
        }
        if (app.getSystemService(android.net.ConnectivityManager.class).getActiveNetworkInfo() != null) {
            broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        }
        if (provisionedNow) {
            broadcast(new Intent("android.provision.action.PROVISION_COMPLETE"));
        }
        settle();
    }

    /**
     * The user dials the app's secret code. Android's intent carries the code as an
     * android_secret_code:// URI, but Robolectric registers manifest receivers without their
     * data filters, so the host sends the action alone.
     */
    public static void secretCode() {
        broadcast(new Intent("android.telephony.action.SECRET_CODE"));
    }

    /** Sends a broadcast as the system would and lets the receivers run. */
    public static void broadcast(Intent intent) {
        step("broadcast " + intent.getAction(), () -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }

    /** Creates and starts each service the app asked to start. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Intent started = intent;
            step("start service " + started.getComponent().getShortClassName(), () -> {
                try {
                    Class<? extends Service> type =
                        Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, started).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** The IMS service reports that each SIM with VoLTE can carry SMS over IMS. */
    public static void reportIms() {
        Application app = RuntimeEnvironment.getApplication();
        MmTelFeature.MmTelCapabilities caps =
            new MmTelFeature.MmTelCapabilities(MmTelFeature.MmTelCapabilities.CAPABILITY_TYPE_SMS);
        for (SubscriptionInfo sub : app.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList()) {
            if (ImsMmTelShadow.advancedCalling.getOrDefault(sub.getSubscriptionId(), false)) {
                step("IMS: registered over LTE, SMS capable, on subscription " + sub.getSubscriptionId(), () -> {
                    ImsMmTelShadow ims = Shadow.extract(ImsMmTelManager.createForSubscriptionId(sub.getSubscriptionId()));
                    ims.setImsRegistered(ImsRegistrationImplBase.REGISTRATION_TECH_LTE);
                    ims.setMmTelCapabilitiesAvailable(caps);
                    settle();
                });
            }
        }
    }

    /** Runs each pending job as JobScheduler would once its constraints hold, until it finishes. */
    public static void runJobs() {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            step("run job " + job.getId() + " " + job.getService().getShortClassName(), () -> {
                try {
                    Class<? extends JobService> type =
                        Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
                    ServiceController<? extends JobService> controller = Robolectric.buildService(type).create();
                    JobService service = controller.get();
                    JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(),
                        job.getTransientExtras(), job.getClipData(), job.getClipGrantFlags(), false, false, false,
                        null, null, null);
                    if (service.onStartJob(params)) {
                        long end = System.currentTimeMillis() + SETTLE_MS;
                        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) {
                            idleAndWait();
                        }
                    }
                    controller.destroy();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** Lets the app's threads finish: runs the main looper until the app logs nothing new for a second. */
    public static void settle() {
        long end = System.currentTimeMillis() + SETTLE_MS;
        int size = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            idleAndWait();
            if (ShadowLog.getLogs().size() != size) {
                size = ShadowLog.getLogs().size();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private static void idleAndWait() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs one of the host's steps and idles the main looper; a run prints it with the log it caused. */
    private static void step(String what, Runnable action) {
        if (printing) {
            printLog();
            System.out.println("== " + what);
        }
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        if (printing) {
            printLog();
        }
    }

    /** Prints the app's log lines not printed yet. */
    public static void printLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printed < logs.size(); printed++) {
            ShadowLog.LogItem item = logs.get(printed);
            if (item.tag.startsWith("AutoReg") || item.tag.startsWith("Ctei")) {
                System.out.println("  " + "VDIWE".charAt(Math.max(0, item.type - 2)) + "/" + item.tag + ": " + item.msg
                    + (item.throwable == null ? "" : " (" + item.throwable + ")"));
            }
        }
    }

    /** The bytes as text, those outside printable ASCII as \\xNN. */
    private static String printable(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(b >= 0x20 && b < 0x7f ? String.valueOf((char) b) : String.format("\\x%02x", b));
        }
        return text.toString();
    }

    /** Prints the app's stored values, its alarms and the last SMS each subscription sent. */
    public static void printStored() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== stored values");
        new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(app).getAll())
            .forEach((key, value) -> System.out.println("  " + key + " = " + value));
        System.out.println("== alarms");
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            boolean elapsed = alarm.getType() == AlarmManager.ELAPSED_REALTIME
                || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            long in = alarm.getTriggerAtMs() - (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis());
            System.out.println("  " + shadowOf(alarm.operation).getSavedIntent().getAction() + " in " + Duration.ofMillis(in)
                + (alarm.getIntervalMs() > 0 ? ", every " + Duration.ofMillis(alarm.getIntervalMs()) : ""));
        }
        System.out.println("== SMS sent");
        for (SubscriptionInfo sub : app.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList()) {
            ShadowSmsManager.DataMessageParams sms =
                shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(sub.getSubscriptionId())).getLastSentDataMessageParams();
            if (sms != null) {
                System.out.println("  subscription " + sub.getSubscriptionId() + ": data SMS to " + sms.getDestinationAddress()
                    + " port " + sms.getDestinationPort() + ": " + printable(sms.getData()));
            }
        }
    }
}

/*
 * Drives SMS auto-registration under Robolectric. A device properties stub sets the SIM and radio
 * state. Shadows record the data SMS sent, the alarms set and the receivers registered. The tests
 * cover the IMS path from capability report to stored reply, timeout retries and failed sends,
 * which slot and trigger may register, and the satellite path. Controllers, trackers and the
 * service are held in static fields, so setUp and tearDown clear them to keep tests independent.
 * The helpers build the expected message, wait for the send made on another thread, report send
 * results as the radio would, and deliver carrier replies as raw SMS PDUs.
 */
package app.autoreg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsManager;
import android.telephony.ims.feature.MmTelFeature;
import android.telephony.ims.stub.ImsRegistrationImplBase;

import com.xiaomi.registration.autoregistration.RegistrationService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowImsMmTelManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemProperties;

import app.deviceinfo.AutoRegUtils;
import app.deviceinfo.DeviceInfoPool;
import host.DeviceState;

@RunWith(RobolectricTestRunner.class)
public class SmsAutoRegistrationControllerTest {
    /**
     * The registration payload. message() frames it, and the framed bytes are compared with what
     * was sent.
     */
    private static final String BODY =
        "<a1><b1>XMP-M2001J1C<b2>861234567890146<b3>861234567890138<b4>460031234567890<b5>1.0.5.A12</a1>";
    /**
     * Action of the alarm that waits for the carrier's reply after an IMS send.
     */
    private static final String TIMEOUT = "miui.intent.action.ACTION_SMS_AUTO_REGISTRATION_IMSSEAULTCHECK";

    private Application app;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    private ShadowSmsManager sms;

    @Before
    public void setUp() throws Exception {
        setUpDevice(DeviceState.read("stubs/device-ct.properties"));
    }

    private void setUpDevice(Properties device) {
        DeviceState.apply(device);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // sentData and the send-result helpers read the data SMS recorded for subscription 1.
        sms = shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1));
        DeviceInfoPool.instance = null;
        RegistrationTracker.instance = null;
        RegistrationService.instance = null;
        // The static singletons are reset so that this test builds its own controllers and
        // trackers.
        AutoRegUtils.needRegState = -1;
    }

    @After
    public void tearDown() {
        SmsAutoRegistrationController.teardown(app);
        Arrays.fill(SmsOverSatelliteRegister.instances, null);
        ShadowImsMmTelManager.clearExistingInstancesAndStates();
        RegistrationTracker.instance = null;
        RegistrationService.instance = null;
        DeviceInfoPool.instance = null;
    }

    @Test
    public void imsSmsCapabilitySendsTheRegistrationSmsAndTheCarrierReplyStoresIt() throws Exception {
        // Creating the service, then idling the main looper, sets up the controller that is read
        // below.
        ServiceController<RegistrationService> service = Robolectric.buildService(RegistrationService.class).create();
        idle(0);
        ShadowImsMmTelManager ims = Shadow.extract(app.getSystemService(ImsManager.class).getImsMmTelManager(1));
        ims.setImsRegistered(ImsRegistrationImplBase.REGISTRATION_TECH_LTE);
        MmTelFeature.MmTelCapabilities smsCapable =
            new MmTelFeature.MmTelCapabilities(MmTelFeature.MmTelCapabilities.CAPABILITY_TYPE_SMS);
        // With IMS registered over LTE and SMS reported as available, the controller has what it
        // needs to send.
        ims.setMmTelCapabilitiesAvailable(smsCapable);
        SmsAutoRegistrationController controller = SmsAutoRegistrationController.instances[0];
        // An empty task, waited for up to five seconds, lets the manager's executor catch up with
        // the capability report before the main looper runs the delayed register step.
        controller.imsRegistrationManager.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        idle(SmsAutoRegistrationController.REGISTER_DELAY);

        // Lead byte 3 is the form every IMS send in these tests carries; the satellite test
        // expects 9.
        assertArrayEquals(message(3), sentData());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("AUTO_REG_SMS_SEND")).size());
        // Only the radio's answer to the app's own PendingIntents reaches them.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, flags("AUTO_REG_SMS_SEND") | flags("AUTO_REG_SMS_DELIVERED"));
        // Sending arms the reply timeout and stores a registration id under slot 0.
        assertNotNull(alarm(TIMEOUT));
        String id = prefs.getString("sms_auto_register_id0", null);
        assertNotNull(id);

        // Each of these replies is ignored: a sender other than 10659401, a second byte of 5, and
        // the satellite lead 9.
        reply("10086", 3, 4);
        reply("10659401", 3, 5);
        reply("10659401", 9, 4);
        assertEquals(id, prefs.getString("sms_auto_register_id0", null));
        assertNull(prefs.getString("lte_imsi0", null));

        // A matching reply stores the IMSI and a registration time, clears the id and the timeout,
        // and sets a repeating trigger every 43200000 ms, which is 12 hours.
        reply("10659401", 3, 4);
        assertEquals("460031234567890", prefs.getString("lte_imsi0", null));
        assertNotNull(prefs.getString("sms_auto_register_regtime0", null));
        assertNull(prefs.getString("sms_auto_register_id0", null));
        assertNull(alarm(TIMEOUT));
        assertEquals(43200000L, alarm("miui.intent.action.SMS_AUTO_REGISTRATION_PERIOD_TRIGGER").interval);

        service.destroy();
        // Reporting the capability again after the service is destroyed must throw nothing for the
        // test to pass.
        ims.setMmTelCapabilitiesAvailable(smsCapable);
    }

    @Test
    public void aMissingReplyRetriesThreeTimesAndAFailedSendRetriesLater() throws Exception {
        SmsAutoRegistrationController controller = startController();
        // Each firing of the timeout sends again, raises the stored count to 1, 2 and then 3, and
        // gives the controller a new id.
        for (int retry = 1; retry <= 3; retry++) {
            String id = controller.registrationId;
            sms.clearLastSentDataMessageParams();
            alarms.fireAlarm(alarm(TIMEOUT));
            idle(0);
            assertArrayEquals(message(3), sentData());
            sendResult(Activity.RESULT_OK);
            assertEquals(retry, prefs.getInt("register_request_ims_count", 0));
            assertNotNull(controller.registrationId);
            assertNotEquals(id, controller.registrationId);
        }
        // A fourth timeout, with the count already at 3, sends nothing, clears the id and sets no
        // further timeout.
        alarms.fireAlarm(alarm(TIMEOUT));
        idle(0);
        assertNull(controller.registrationId);
        assertNull(alarm(TIMEOUT));

        prefs.edit().putInt("register_request_ims_count", 0).apply();
        controller.tryToRegister();
        // A failed send arms no reply timeout and stores no id, but it still counts the attempt,
        // as the 1 below shows, and schedules a retry alarm.
        sendResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertNull(alarm(TIMEOUT));
        assertNull(prefs.getString("sms_auto_register_id0", null));
        assertEquals(1, prefs.getInt("register_request_ims_count", 0));
        sms.clearLastSentDataMessageParams();
        // The retry alarm sends the same message again.
        alarms.fireAlarm(alarm("miui.intent.action.SMS_AUTO_REGISTRATION_RETRY"));
        idle(0);
        assertArrayEquals(message(3), sentData());
    }

    @Test
    public void onlyACtSimWithAChangeOrTriggerRegistersAndAGameHoldsItBack() throws Exception {
        SmsAutoRegistrationController.setup(app);
        SmsAutoRegistrationController other = SmsAutoRegistrationController.instances[1];
        other.imsCapable = true;
        // Slot 1's controller does not register even when it is IMS-capable.
        other.tryToRegister();
        assertNull(other.registrationId);

        SmsAutoRegistrationController controller = SmsAutoRegistrationController.instances[0];
        controller.imsCapable = true;
        prefs.edit().putString("lte_imsi0", "460031234567890").apply();
        // Slot 0 already holds this stored IMSI, so a plain attempt sends nothing.
        controller.tryToRegister();
        assertNull(controller.registrationId);

        ShadowSystemProperties.override("persist.radio.game.status", "true");
        // While the game status property is true, the period trigger does not start a
        // registration.
        app.sendBroadcast(new Intent("miui.intent.action.SMS_AUTO_REGISTRATION_PERIOD_TRIGGER"));
        idle(0);
        assertNull(controller.registrationId);
        ShadowSystemProperties.override("persist.radio.game.status", "false");
        // Once the property is false, the change-level broadcast starts a send on slot 0.
        app.sendBroadcast(new Intent("com.android.phone.intent.action.CHANGE_LEVEL"));
        idle(0);
        assertArrayEquals(message(3), sentData());
        assertNotNull(controller.registrationId);
    }

    @Test
    public void theSatelliteServiceSendsTheSatelliteSmsAndItsReplyStoresIt() throws Exception {
        Properties device = DeviceState.read("stubs/device-ct.properties");
        device.setProperty("prop.ro.radio.satellite_supported", "true");
        device.setProperty("prop.ro.product.device", "satbox");
        // Satellite support, a product device of "satbox" and a satellite state of 1 select the
        // satellite path.
        device.setProperty("system.satellite_state", "1");
        setUpDevice(device);
        Robolectric.buildService(RegistrationService.class).create();
        idle(0);
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(inService);
        // Idling 3000 ms after the service state turns in-service lets the delayed satellite send
        // run.
        idle(3000);

        assertArrayEquals(message(9), sentData());
        assertNotNull(alarm("miui.intent.action.ACTION_SMS_AUTO_REGISTRATION_SEAULTCHECK"));
        // The failed send cancels the satellite check alarm and counts one attempt under slot 0.
        sendResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertNull(alarm("miui.intent.action.ACTION_SMS_AUTO_REGISTRATION_SEAULTCHECK"));
        assertEquals(1, prefs.getInt("register_request_satellite_count_0", 0));
        sms.clearLastSentDataMessageParams();
        alarms.fireAlarm(alarm("miui.intent.action.SATELLITE_AUTO_REGISTRATION_PERIOD_RETRY"));
        idle(0);
        assertArrayEquals(message(9), sentData());
        sms.clearLastSentDataMessageParams();
        // Firing the check alarm, which the retry send set again, sends once more and raises the
        // count to 2.
        alarms.fireAlarm(alarm("miui.intent.action.ACTION_SMS_AUTO_REGISTRATION_SEAULTCHECK"));
        idle(0);
        assertArrayEquals(message(9), sentData());
        assertEquals(2, prefs.getInt("register_request_satellite_count_0", 0));

        // An IMS-form reply does not complete a satellite registration; only lead 9 stores
        // satellite_imsi0 and cancels the check alarm.
        reply("10659401", 3, 4);
        assertNull(prefs.getString("satellite_imsi0", null));
        reply("10659401", 9, 4);
        assertEquals("460031234567890", prefs.getString("satellite_imsi0", null));
        assertNull(alarm("miui.intent.action.ACTION_SMS_AUTO_REGISTRATION_SEAULTCHECK"));
    }

    /** Sets up SMS registration and sends the first message, as the capability report would. */
    private SmsAutoRegistrationController startController() throws Exception {
        SmsAutoRegistrationController.setup(app);
        SmsAutoRegistrationController controller = SmsAutoRegistrationController.instances[0];
        controller.imsCapable = true;
        controller.tryToRegister();
        assertArrayEquals(message(3), sentData());
        sendResult(Activity.RESULT_OK);
        return controller;
    }

    /**
     * Frame: lead byte, 3, BODY's length, 0, then BODY. BODY has 95 characters, so an IMS message
     * starts 3, 3, 95, 0. write keeps only the low 8 bits, which is enough for this length.
     */
    private static byte[] message(int lead) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(lead);
        out.write(3);
        out.write(BODY.length());
        out.write(0);
        out.writeBytes(BODY.getBytes());
        return out.toByteArray();
    }

    /** The data SMS sent to the carrier, waited for since the send runs on its own thread. */
    private byte[] sentData() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, before reading the recorded send.
        for (int i = 0; i < 100 && sms.getLastSentDataMessageParams() == null; i++) {
            Thread.sleep(50);
        }
        ShadowSmsManager.DataMessageParams params = sms.getLastSentDataMessageParams();
        assertEquals("10659401", params.getDestinationAddress());
        assertEquals(0, params.getDestinationPort());
        return params.getData();
    }

    /** The radio reports the result of sending the last data SMS. */
    private void sendResult(int result) throws Exception {
        sentData();
        // Fires the send's PendingIntent with the given result code, as the radio would report it.
        sms.getLastSentDataMessageParams().getSentIntent().send(app, result, null);
        idle(0);
    }

    /** A 3GPP SMS-DELIVER PDU with 8-bit data, delivered as the phone hands it to the app. */
    private void reply(String from, int... body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // No SMSC address, then a first octet of 4, which marks an SMS-DELIVER.
        pdu.write(0);
        pdu.write(4);
        // The sender's digit count, then type-of-address 0x81.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte, low nibble first, with F padding an odd count. For
        // example, "10086" becomes 0x01, 0x80, 0xF6.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        // Protocol id 0, data coding 4 for 8-bit data, a seven-byte timestamp, then the user data
        // length and the body bytes.
        pdu.write(0);
        pdu.write(4);
        pdu.writeBytes(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0});
        pdu.write(body.length);
        for (int b : body) {
            pdu.write(b);
        }
        // The reply arrives through the broadcast that carries the raw PDU in the "pdu" extra.
        app.sendBroadcast(new Intent("com.xiaomi.autoreg.receivesms").putExtra("pdu", pdu.toByteArray()));
        idle(0);
    }

    /** The flags that the receivers of the action were registered with, together. */
    private int flags(String action) {
        int flags = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // ORs together the flags of every receiver whose filter includes the action.
            flags |= wrapper.intentFilter.hasAction(action) ? wrapper.flags : 0;
        }
        return flags;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Returns the first scheduled alarm whose PendingIntent holds the action, or null if none
        // does.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (operation != null && action.equals(shadowOf(operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due by then.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }
}

/*
 * Drives DeviceInfoService through a Messenger built from its onBind binder, the way a client app
 * would. Each query is sent as a QueryMessage carrying a reply Message whose replyTo handler, on
 * the main looper, collects the returned Bundle. The device is set up from a stub properties file
 * through DeviceState, sometimes edited before it is applied, and Build values are set through
 * Robolectric shadows. The pool and tracker singletons are cleared before and after each test, so
 * every service rebuilds them from the device applied at that point.
 */
package app.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.autoreg.RegistrationTracker;
import host.DeviceState;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** A client bound to the device-info service asks each query of devices the test sets up. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoServiceTest {
    /**
     * The main-looper handler adds replies here, and ask removes the oldest one, so each call
     * reads only its own reply.
     */
    private final List<Bundle> replies = new ArrayList<>();

    @Before
    @After
    public void reset() {
        // Clears the cached pool and tracker so that no state from an earlier test or device
        // carries over.
        DeviceInfoPool.instance = null;
        RegistrationTracker.instance = null;
    }

    /** Binds to the service as another app does and sends one query; returns the reply's result. */
    private String ask(int what, String query) throws RemoteException {
        // Every ask creates a new service instance, so its answers reflect the device state
        // applied just before.
        Messenger service = new Messenger(Robolectric.buildService(DeviceInfoService.class).create().get()
            .onBind(new Intent()));
        Message reply = Message.obtain();
        reply.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add((Bundle) m.obj)));
        service.send(Message.obtain(null, what, new QueryMessage(reply, query)));
        // Drains the main looper, where the reply handler runs, before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // When the service sends no reply the list stays empty, and that shows as "no reply".
        return replies.isEmpty() ? "no reply" : replies.remove(0).getString("result");
    }

    @Test
    public void answersEachQueryFromTheDevice() throws Exception {
        DeviceState.apply(DeviceState.read("stubs/device-ct.properties"));
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setVersionRelease("15");
        RegistrationTracker.instance = new RegistrationTracker(RuntimeEnvironment.getApplication());
        // The expected answers are indexed by query ordinal, so their order must follow the
        // declaration order of DeviceInfoQuery.
        String[] expected = {"12.0", "A1000012345678", "XMP-M2001J1C", "1.0.5.A12", "460031234567890", "FF", "5",
            "89860321245678901234", "89860012345678905678", "460031234567890", "460001234567891", "2",
            "02:11:22:33:44:55", "Xiaomi", "android15", "128G", "8GB", "2", "date", "861234567890120",
            "861234567890138", "1", "2", "1", "5", "4", "2", "1e240", "", "1234", "", "FF",
            "89860321245678901234", "460031234567890", "861234567890146", "1", "1", "2", "FF", "FF", "80", "1", "1"};
        for (DeviceInfoQuery query : DeviceInfoQuery.values()) {
            String answer = ask(1, query.name());
            // The registration date depends on when the test runs, so only its format is checked.
            if (query == DeviceInfoQuery.REGDATE) {
                assertTrue(answer, answer.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            } else {
                assertEquals(query.name(), expected[query.ordinal()], answer);
            }
        }
    }

    @Test
    public void aSecondDeviceGivesOtherAnswers() throws Exception {
        Properties device = DeviceState.read("stubs/device-ct.properties");
        // Key and value pairs that are written over the stub device before it is applied.
        String[] changes = {"prop.ro.product.model", "M2102J2SC", "prop.ro.mi.xms.version.incremental", "B3",
            "memory", "3500000000", "storage", "250000000000", "network", "cellular", "dds.slot", "1",
            "sim.0.networkType", "3", "sim.0.tac", "43981", "sim.1.volte", "true", "sim.1.euicc", "true",
            "sim.1.meid", "A1000098765432", "sim.0.meid", "0", "battery", "15", "prop.ril.cell.id", "-1,",
            "prop.ro.radio.satellite_supported", "true", "system.satellite_state", "1", "system.pref_rcs_enable_cm", "0"};
        for (int i = 0; i < changes.length; i += 2) {
            device.setProperty(changes[i], changes[i + 1]);
        }
        DeviceState.apply(device);
        // Pairs of query name and expected answer; for example, storage of 250000000000 is
        // answered "256G", memory of 3500000000 is answered "4GB", and a sim.0.tac of 43981 is
        // answered "abcd".
        String[] expected = {"MEID", "A1000098765432", "MODEL", "XMP-M2102J2SC", "SWVER", "1.0.5.B3", "ROM", "256G",
            "RAM", "4GB", "ACCESSTYPE", "1", "DATASIM", "2", "SIM1VOLTESW", "2", "SIM2VOLTESW", "1",
            "SIM1NETWORKTYPE", "3", "SIM1CELLID", "", "SIM1TAC", "abcd", "SIM15GSW", "2", "SIM25GSW", "1",
            "SIM1SATELLITESW", "1", "SIM2SATELLITESW", "FF", "BATTERYLEVEL", "15", "SIM2CARDTYPE", "2",
            "RCSSW5G", "0", "REGICCID", "", "REGIMSI", ""};
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i], expected[i + 1], ask(1, expected[i]));
        }
    }

    @Test
    public void otherMessagesAndNamesFallBack() throws Exception {
        Properties device = DeviceState.read("stubs/device-ct.properties");
        DeviceState.apply(device);
        // A message with what = 2 gets no reply at all; only what = 1 is answered in these tests.
        assertEquals("no reply", ask(2, "MODEL"));
        // With the stub device an unknown name is answered "FF", but once phones is set to 1 the
        // same name returns a null result and the SIM2 query returns an empty string.
        assertEquals("FF", ask(1, "NOSUCH"));
        assertEquals("1", ask(1, "5GRCSSW"));
        device.setProperty("phones", "1");
        DeviceState.apply(device);
        assertEquals(null, ask(1, "NOSUCH"));
        assertEquals("", ask(1, "SIM2CDMAIMSI"));
    }
}

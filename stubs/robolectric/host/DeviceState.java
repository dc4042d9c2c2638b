/*
 * Part of the Robolectric host that stands in for the phone (not rebuilt): a device state read
 * from a properties file (see stubs/device-*.properties) and applied to Robolectric's shadows, as
 * the phone's own services would report it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;
import android.telephony.UiccPortInfo;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Keys: phones; sim.N.subId, .iccid, .imsi, .imei, .meid, .state (TelephonyManager SIM state,
 * 5 ready), .euicc, .networkType, .roaming, .volte (carrier and user VoLTE); dds.slot; network (wifi, cellular or none);
 * provisioned; memory (bytes); battery (percent); wifi.mac; prop.NAME (system properties);
 * global.NAME and system.NAME (integer settings); sim.N.tac (of the registered cell: NR on network
 * type 20, else LTE); storage (bytes of primary storage).
 */
public final class DeviceState {

    private DeviceState() {
    }

    public static Properties read(String path) throws IOException {
        Properties device = new Properties();
        try (Reader reader = new FileReader(path)) {
            device.load(reader);
        }
        return device;
    }

    public static void apply(Properties device) {
        Application app = RuntimeEnvironment.getApplication();
        for (String key : device.stringPropertyNames()) {
            String value = device.getProperty(key);
            if (key.startsWith("prop.")) {
                ShadowSystemProperties.override(key.substring(5), value);
            } else if (key.startsWith("global.")) {
                Settings.Global.putInt(app.getContentResolver(), key.substring(7), Integer.parseInt(value));
            } else if (key.startsWith("system.")) {
                Settings.System.putInt(app.getContentResolver(), key.substring(7), Integer.parseInt(value));
            }
        }
        Settings.Global.putInt(app.getContentResolver(), "device_provisioned",
            Integer.parseInt(device.getProperty("provisioned", "1")));

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        int phones = Integer.parseInt(device.getProperty("phones", "2"));
        shadowOf(telephony).setPhoneCount(phones);
        shadowOf(telephony).setActiveModemCount(phones);
        List<SubscriptionInfo> subscriptions = new ArrayList<>();
        List<UiccCardInfo> cards = new ArrayList<>();
        for (int slot = 0; slot < phones; slot++) {
            String sim = "sim." + slot + ".";
            String imei = device.getProperty(sim + "imei");
            if (imei != null) {
                shadowOf(telephony).setImei(slot, imei);
            }
            String meid = device.getProperty(sim + "meid");
            if (meid != null) {
                shadowOf(telephony).setMeid(slot, meid);
            }
            String iccid = device.getProperty(sim + "iccid");
            if (iccid == null) {
                shadowOf(telephony).setSimState(slot, TelephonyManager.SIM_STATE_ABSENT);
                continue;
            }
            shadowOf(telephony).setSimState(slot,
                Integer.parseInt(device.getProperty(sim + "state", String.valueOf(TelephonyManager.SIM_STATE_READY))));
            int subId = Integer.parseInt(device.getProperty(sim + "subId", String.valueOf(slot + 1)));
            subscriptions.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(subId).setIccId(iccid).setSimSlotIndex(slot).buildSubscriptionInfo());
            cards.add(new UiccCardInfo(Boolean.parseBoolean(device.getProperty(sim + "euicc", "false")), slot,
                null, slot, true, false, Collections.singletonList(new UiccPortInfo(iccid, 0, slot, true))));
            TelephonyManager forSub = new TelephonyManager(app, subId);
            shadowOf(forSub).setSubscriberId(device.getProperty(sim + "imsi"));
            shadowOf(forSub).setDataNetworkType(Integer.parseInt(device.getProperty(sim + "networkType", "13")));
            shadowOf(forSub).setIsNetworkRoaming(Boolean.parseBoolean(device.getProperty(sim + "roaming", "false")));
            String tac = device.getProperty(sim + "tac");
            if (tac != null) {
                int t = Integer.parseInt(tac);
                // Each subscription gets at most one cell, marked registered, with only its TAC
                // set. A phone's TelephonyManager.getAllCellInfo can list several cells, including
                // neighbouring cells that are not registered.
                shadowOf(forSub).setAllCellInfo(Collections.singletonList(device.getProperty(sim + "networkType", "13")
                    .equals("20") ? CellInfoNrBuilder.newBuilder().setRegistered(true)
                    .setCellIdentity(CellIdentityNrBuilder.newBuilder().setTac(t).build()).build()
                    : CellInfoLteBuilder.newBuilder().setRegistered(true)
                    .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(t).build()).build()));
            }
            shadowOf(telephony).setTelephonyManagerForSubscriptionId(subId, forSub);
            PersistableBundle config = new PersistableBundle();
            config.putBoolean(CarrierConfigManager.KEY_CARRIER_VOLTE_AVAILABLE_BOOL,
                Boolean.parseBoolean(device.getProperty(sim + "volte", "false")));
            shadowOf(app.getSystemService(CarrierConfigManager.class)).setConfigForSubId(subId, config);
            // One key, volte, sets both the carrier's VoLTE availability and the user's VoLTE
            // switch, so the two always agree here. On a phone, the carrier config and the user's
            // setting are separate and can differ.
            ImsMmTelShadow.advancedCalling.put(subId, Boolean.parseBoolean(device.getProperty(sim + "volte", "false")));
            if (String.valueOf(slot).equals(device.getProperty("dds.slot", "0"))) {
                ShadowSubscriptionManager.setDefaultDataSubscriptionId(subId);
            }
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(subscriptions);
        shadowOf(telephony).setUiccCardsInfo(cards);

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        String network = device.getProperty("network", "wifi");
        if ("none".equals(network)) {
            shadowOf(connectivity).setActiveNetworkInfo(null);
        } else {
            boolean wifi = "wifi".equals(network);
            // The active network is always reported as connected, with subtype 0. On a phone, a
            // mobile network's NetworkInfo subtype gives its radio network type.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        }

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = Long.parseLong(device.getProperty("memory", "8000000000"));
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        StorageManagerShadow.primaryStorageSize = Long.parseLong(device.getProperty("storage", "128000000000"));
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY,
            Integer.parseInt(device.getProperty("battery", "50")));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress(device.getProperty("wifi.mac", "02:00:00:00:00:00"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
    }
}

/*
 * Answers device-information queries on the thread of the given Looper. Each message whose what is
 * 1 carries a QueryMessage; its query string is turned into a number, and the switch runs on
 * EnumUnboxing.ordinal of that number. The switch builds a string reply, such as a version, model,
 * slot identifiers, storage or RAM size, network type, time or battery level. Many cases break to
 * one shared infoPool.sendResult call at the end, while others send and return early. The MEID is
 * cached in shared preferences, and the storage estimate is cached in the static
 * DeviceInfoPool.idleSince, so later queries reuse earlier work.
 */
package app.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.StringHelpers;

import com.xiaomi.registration.R;

import props.DeviceProps;

import app.autoreg.RegistrationTracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import enums.EnumUnboxing;

import miui.os.Build;
import miui.telephony.SubscriptionManager;
import miui.util.HardwareInfo;

public final class DeviceInfoHandler extends Handler
{
	
	/**
	 * Supplies everything the cases read: readyAsyncCalls cast to Context, runningAsyncCalls cast
	 * to SharedPreferences, the telephony manager, per-slot lookups, and sendResult for the reply.
	 */
	public final DeviceInfoPool infoPool;
	
	public DeviceInfoHandler(DeviceInfoPool pool, Looper looper)
	{
		// Binding to the given looper makes handleMessage run on that looper's thread, not the
		// sender's.
		super(looper);
		infoPool = pool;
	}
	
	@Override
	public final void handleMessage(Message message)
	{
		// Any other message code is dropped without a reply.
		if (message.what != 1)
		{
			return;
		}
		QueryMessage queryMessage = (QueryMessage)message.obj;
		Message replyTo = queryMessage.replyTo;
		String query = queryMessage.query;
		int queryType;
		try
		{
			// This literal skips queryNumber and uses the number 36, which goes through the same
			// ordinal lookup as any other number.
			if ("5GRCSSW".equals(query)) {
				queryType = 36;
			} else {
				queryType = StringHelpers.queryNumber(query);
			}
		}
		catch (Exception e)
		{
			// If the query can't be mapped, the number 32 is used, so the caller still gets a
			// reply through the switch instead of an exception.
			queryType = 32;
		}
		// Cases that break without assigning, such as slot 0 or 1 with no subscription, reply with
		// this empty string.
		String infoStr = "";
		switch (EnumUnboxing.ordinal(queryType))
		{
		case 0:
			infoStr = "12.0";
			break;
		case 1:
		{
			String strMeid = "null";
			// The cached "pref_meid" value is tried first; the telephony scan below runs only when
			// that value is blank.
			SharedPreferences sharedPreferences = (SharedPreferences)infoPool.runningAsyncCalls;
			String meid = sharedPreferences.getString("pref_meid", "");
			// Blank means empty, "0" or fourteen zeros.
			boolean bBlankMeid = TextUtils.isEmpty(meid) || meid.equals("0") || meid.equals("00000000000000");
			if (bBlankMeid)
			{
				// Slots are scanned in order until one gives a non-blank MEID; if every slot is
				// blank, meid keeps the last slot's value.
				for (int slot = 0; slot < infoPool.telephonyManager.getPhoneCount(); slot++)
				{
					meid = infoPool.telephonyManager.getMeid(slot);
					bBlankMeid = TextUtils.isEmpty(meid) || meid.equals("0") || meid.equals("00000000000000");
					if (!bBlankMeid)
					{
						AutoRegUtils.logDebug("Meid: " + meid);
						break;
					}
				}
				// A null from telephony is stored as the text "null", which is not blank, so later
				// queries return it from the cache without rescanning; a cached "0" is rescanned
				// each time.
				if (meid != null)
				{
					strMeid = meid;
				}
				sharedPreferences.edit().putString("pref_meid", strMeid).apply();
				meid = strMeid;
			}
			else
			{
				AutoRegUtils.logDebug("Meid = " + meid);
			}
			infoPool.sendResult(replyTo, meid);
			return;
		}
		case 2:
			infoStr = AutoRegUtils.getModelName((Context) infoPool.readyAsyncCalls);
			break;
		case 3:
			infoStr = AutoRegUtils.getDisplayVersion((Context) infoPool.readyAsyncCalls);
			break;
		case 4:
			// no subscription in this slot: reply with an empty string
			if (infoPool.getSubscriptionId(0) == -1)
			{
				break;
			}
			// An inactive slot gives null, which is sent as the text "null"; an active slot sends
			// its property value.
			infoStr = AutoRegUtils.isSlotActive(0) ? DeviceProps.getSlotProperty(0) : null;
			if (infoStr == null)
			{
				infoStr = "null";
			}
			break;
		case 5:
			if (infoPool.getSubscriptionId(1) == -1)
			{
				break;
			}
			infoStr = AutoRegUtils.isSlotActive(1) ? DeviceProps.getSlotProperty(1) : null;
			if (infoStr == null)
			{
				infoStr = "null";
			}
			break;
		case 6:
			// Tablets are checked first, so a 5G-capable tablet still reports "10".
			if (Build.IS_TABLET)
			{
				infoStr = "10";
			}
			else if (miui.telephony.TelephonyManager.getDefault().isFiveGCapable())
			{
				infoStr = "5";
			}
			else
			{
				infoStr = "1";
			}
			break;
		case 7:
			infoStr = infoPool.getIccId(0);
			break;
		case 8:
			infoStr = infoPool.getIccId(1);
			break;
		case 9:
			infoStr = infoPool.getImsi(0);
			break;
		case 10:
			infoStr = infoPool.getImsi(1);
			break;
		case 11:
			infoStr = DeviceInfoPool.getCardPresence(infoPool, 0);
			break;
		case 12:
		{
			String macAddress = null;
			WifiInfo connectionInfo = ((WifiManager)((Context) infoPool.readyAsyncCalls).getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			if (connectionInfo != null)
			{
				macAddress = connectionInfo.getMacAddress();
			}
			// A missing or empty MAC is sent as a single space, never as an empty string.
			if (macAddress == null || macAddress.isEmpty())
			{
				macAddress = " ";
			}
			infoPool.sendResult(replyTo, macAddress);
			return;
		}
		case 13:
			infoStr = android.os.Build.MANUFACTURER;
			break;
		case 14:
			infoStr = "android" + android.os.Build.VERSION.RELEASE;
			break;
		case 15:
		{
			Context context = (Context) infoPool.readyAsyncCalls;
			ArrayList<File> fileList = new ArrayList<>();
			// The data directory is always counted; external storage is added only when
			// ro.boot.sdcard.type is not "mixed" (the default when unset) and the volume is
			// mounted or mounted read-only.
			fileList.add(Environment.getDataDirectory());
			if (!"mixed".equals(DeviceProps.get("ro.boot.sdcard.type", "mixed"))) {
				String externalStorageState = Environment.getExternalStorageState();
				if ("mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState)) {
					fileList.add(Environment.getExternalStorageDirectory());
				}
			}
			long totalDataSpace = 0;
			for (File file : fileList)
			{
				totalDataSpace += file.getTotalSpace();
			}
			// The estimate is computed once per process and kept in a static field; later queries
			// reuse it even if storage changes.
			if (DeviceInfoPool.idleSince == 0L)
			{
				long space = totalDataSpace;
				// Example: 60,000,000,000 bytes gives 60, and ceil(log2 60) is 6, so the estimate
				// is 64,000,000,000; below 8 GB, 5,500,000,000 gives 5, so (1+5)·10^9.
				totalDataSpace /= 1000000000L;
				if (space >= 8000000000L) {
					DeviceInfoPool.idleSince = 1000000000L *
						(long) Math.pow(2D, Math.ceil(Math.log(totalDataSpace) / Math.log(2D)));
				} else {
					DeviceInfoPool.idleSince = (1L + totalDataSpace) * 1000000000L;
				}
			}
			long estimatedSize = DeviceInfoPool.idleSince;
			long primaryStorageSize = -1L;
			long romSize;
			try
			{
				StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
				// Called by reflection, so a missing method or failed call lands in the catch
				// below.
				primaryStorageSize = ((Long) storageManager.getClass()
					.getDeclaredMethod("getPrimaryStorageSize").invoke(storageManager)).longValue();
				primaryStorageSize -= 1000000000L * DeviceInfoPool.getEuaSupportSize(context);
				// Rounds the whole-GB count up to a power of two, e.g. 120,000,000,000 gives 120,
				// so 128·10^9; integer division can leave the result below the real size.
				romSize = 1000000000L * (long) Math.pow(2D, Math.ceil(Math.log(primaryStorageSize / 1000000000L) / Math.log(2D)));
				// Example: 128,500,000,000 gives exactly 128·10^9, which is too small, so the loop
				// steps 1…512, 1000…512000 and so on up to 256,000,000,000.
				if (romSize < primaryStorageSize) {
					// round up to the next 1, 2, 4 ... 512 times a power of 1000
					long unit = 1L;
					long multiplier = 1L;
					while ((romSize = unit * multiplier) < primaryStorageSize) {
						unit <<= 1;
						if (unit > 512L) {
							multiplier *= 1000L;
							unit = 1L;
						}
					}
				}
			}
			catch (Exception ex)
			{
				Log.e("AutoReg_DeviceInfoPool", "getTotalRomBytes Error", ex);
				// When the reflective call itself failed this is still -1, which the check below
				// rejects.
				romSize = primaryStorageSize;
			}
			Log.d("AutoReg_DeviceInfoPool", "rom sz1:" + estimatedSize + " sz2:" + romSize);
			// Values of 1000 or less, including the -1 failure value, fall back to the cached
			// estimate.
			if (romSize > 1000L)
			{
				estimatedSize = romSize;
			}
			if (context != null)
			{
				float size = estimatedSize;
				int unitId;
				// Each step divides by 1000 while the value exceeds 900, e.g. 256·10^9 becomes 256
				// with the giga unit; 950·10^9 becomes 0.95 with the tera unit.
				if (size > 900F)
				{
					unitId = R.string.size_kilo_byte;
					size /= 1000F;
				}
				else
				{
					unitId = R.string.size_byte;
				}
				if (size > 900F)
				{
					size /= 1000F;
					unitId = R.string.size_mega_byte;
				}
				if (size > 900F)
				{
					size /= 1000F;
					unitId = R.string.size_giga_byte;
				}
				if (size > 900F)
				{
					size /= 1000F;
					unitId = R.string.size_tera_byte;
				}
				if (size > 900F)
				{
					size /= 1000F;
					unitId = R.string.size_peta_byte;
				}
				String number;
				// Values under 1 keep two decimals and values under 10 keep one; both larger
				// ranges print whole numbers.
				if (size < 1.0F) {
					number = String.format("%.2f", size);
				} else if (size < 10F) {
					number = String.format("%.1f", size);
				} else if (size < 100F) {
					number = String.format("%.0f", size);
				} else {
					number = String.format("%.0f", size);
                }
				int length = number.length();
				// Strips a trailing ".00" or ".0", so "2.0" becomes "2" while "0.95" stays.
				if (length > 3 && number.charAt(length - 3) == '.' && number.charAt(length - 2) == '0' && number.charAt(length - 1) == '0') {
					number = number.substring(0, length - 3);
				} else if (length > 2 && number.charAt(length - 2) == '.' && number.charAt(length - 1) == '0') {
					number = number.substring(0, length - 2);
				}
				infoStr = context.getResources().getString(R.string.size_suffix, number, context.getString(unitId));
			}
			// The last character of the formatted string is dropped before replying.
			infoStr = infoStr.substring(0, infoStr.length() - 1);
			break;
		}
		case 16:
		{
			Context context = (Context) infoPool.readyAsyncCalls;
			long size = HardwareInfo.getTotalPhysicalMemory();
			if (context != null)
			{
				float f = size;
				int unitId;
				// Binary scaling with a 0.9·1024 threshold: 8,000,000,000 becomes 7,812,500, then
				// 7,629.39, then 7.45 with the giga unit.
				if (f > 921.6)
				{
					unitId = R.string.size_kilo_byte;
					f /= 1024F;
				}
				else
				{
					unitId = R.string.size_byte;
				}
				if (f > 921.6)
				{
					f /= 1024F;
					unitId = R.string.size_mega_byte;
				}
				if (f > 921.6)
				{
					f /= 1024F;
					unitId = R.string.size_giga_byte;
				}
				if (f > 921.6)
				{
					f /= 1024F;
					unitId = R.string.size_tera_byte;
				}
				if (f > 921.6)
				{
					f /= 1024F;
					unitId = R.string.size_peta_byte;
				}
				// Rounding up turns 7.45 into 8, so the reply shows a whole number.
				float rounded = (float)Math.ceil(f);
				Log.d("AutoReg_DeviceInfoPool", "formatSizeWith1024" + rounded);
				infoStr = context.getResources().getString(R.string.size_suffix, Integer.toString((int)Math.floor(rounded)), context.getString(unitId));
			}
			Log.d("AutoReg_DeviceInfoPool", "getRAMCapability: " + infoStr);
			infoPool.sendResult(replyTo, infoStr);
			return;
		}
		case 17:
		{
			// "1" is kept when there is no active network or no capabilities; Wi-Fi is tested
			// first, so a network with both transports reports "2".
			infoStr = String.valueOf(1);
			ConnectivityManager connMgr = (ConnectivityManager)((Context) infoPool.readyAsyncCalls).
				getSystemService(Context.CONNECTIVITY_SERVICE);
			Network network = connMgr.getActiveNetwork();
			NetworkCapabilities netCaps;
			if (network != null)
			{
				netCaps = connMgr.getNetworkCapabilities(network);
				if (netCaps != null)
				{
					// Wi-Fi replies "2", cellular "1".
					if (netCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
					{
						infoStr = String.valueOf(2);
					}
					else if (netCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
					{
						infoStr = String.valueOf(1);
					}
				}
			}
			break;
		}
		case 18:
			// Uses the default time zone; the locale only sets the formatting symbols.
			infoStr = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)).format
				(new Date());
			break;
		case 19:
			infoStr = miui.telephony.TelephonyManager.getDefault().getImeiForSlot(0);
			break;
		case 20:
			infoStr = miui.telephony.TelephonyManager.getDefault().getImeiForSlot(1);
			break;
		case 21:
			infoStr = DeviceInfoPool.getVolteState(infoPool, 0);
			break;
		case 22:
			infoStr = DeviceInfoPool.getVolteState(infoPool, 1);
			break;
		case 23:
			// Adds one to the zero-based slot, so data on slot 0 reports "1".
			infoStr = String.valueOf(SubscriptionManager.getDefault().
				getDefaultDataSlotId() + 1);
			break;
		case 24:
			infoStr = infoPool.getNetworkType(0);
			break;
		case 25:
			infoStr = infoPool.getNetworkType(1);
			break;
		case 26:
			infoStr = DeviceInfoPool.getCardPresence(infoPool, 1);
			break;
		case 27:
			infoStr = infoPool.getCellId(0);
			break;
		case 28:
			infoStr = infoPool.getCellId(1);
			break;
		case 29:
			infoStr = DeviceInfoPool.getTac(infoPool, 0);
			break;
		case 30:
			infoStr = DeviceInfoPool.getTac(infoPool, 1);
			break;
		case 32:
		{
			String iccid = "null";
			// Uses the slot chosen by RegistrationTracker; with no tracker or slot -1 the reply is
			// the text "null".
			RegistrationTracker tracker = RegistrationTracker.instance;
			if (tracker != null) {
				int slotId = tracker.getSlotId();
				if (-1 != slotId) {
					iccid = infoPool.getIccId(slotId);
                }
			}
			infoPool.sendResult(replyTo, iccid);
			return;
		}
		case 33:
		{
			String imsi = "null";
			RegistrationTracker tracker = RegistrationTracker.instance;
			if (tracker != null) {
				int slotId = tracker.getSlotId();
				if (-1 != slotId) {
					imsi = infoPool.getImsi(slotId);
                }
			}
			infoPool.sendResult(replyTo, imsi);
			return;
		}
		case 34:
		{
			// The property's value is returned as is, or "null" when it is unset.
			String systemProperty = DeviceProps.get("ro.vendor.ril.imeitt","null");
			AutoRegUtils.logDebug("imei3: " + systemProperty);
			infoStr = systemProperty;
			break;
		}
		case 35:
		{
			// The reply is "0" when the setting is off, "1" when it equals 1, and "2" when reading
			// fails, e.g. because getInt without a default throws when the setting is absent.
			String strRCSSW = "0";
			Log.d("AutoReg_DeviceInfoPool", "Start get5GRcsSwitch status");
			try
			{
				if (Settings.System.getInt(((Context) infoPool.readyAsyncCalls).getContentResolver(), "pref_rcs_enable_cm") == 1)
				{
					strRCSSW = "1";
				}
			}
			catch (Exception e)
			{
				Log.d("AutoReg_DeviceInfoPool", "get5GRcsSwitch: read setting failed, treat as not supported", e);
				strRCSSW = "2";
			}
			infoPool.sendResult(replyTo, strRCSSW);
			return;
		}
		case 36:
			infoStr = DeviceInfoPool.getFiveGState(infoPool, 0);
			break;
		case 37:
			infoStr = DeviceInfoPool.getFiveGState(infoPool, 1);
			break;
		case 38:
			infoStr = DeviceInfoPool.getSatelliteSwitch(infoPool, 0);
			break;
		case 39:
			infoStr = DeviceInfoPool.getSatelliteSwitch(infoPool, 1);
			break;
		case 40:
		{
			infoStr = "0";
			BatteryManager batteryManager = (BatteryManager)((Context) infoPool.readyAsyncCalls).
				getSystemService(Context.BATTERY_SERVICE);
			if (batteryManager != null) {
				// The charge level in percent; "0" without a battery service.
				infoStr = Integer.toString(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
			}
			Log.d("AutoReg_DeviceInfoPool", "getBatteryLevel =" + infoStr);
			break;
		}
		case 41:
		{
			String cardType = DeviceInfoPool.getCardType(infoPool, 0);
			infoPool.sendResult(replyTo, cardType);
			return;
		}
		case 42:
		{
			String cardType = DeviceInfoPool.getCardType(infoPool, 1);
			infoPool.sendResult(replyTo, cardType);
			return;
		}
		default:
			// Unmatched ordinals reply with null rather than an empty string.
			infoPool.sendResult(replyTo, null);
			return;
		}
		// Shared reply for each case that ends with break.
		infoPool.sendResult(replyTo, infoStr);
	}
}

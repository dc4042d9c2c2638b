/*
 * Reports per-SIM-slot telephony facts as short string codes and hands a result back to a caller
 * through sendResult. The same class also runs a call queue: promoteAndExecute moves AsyncCalls
 * from readyAsyncCalls to runningAsyncCalls within the maxRequests and maxRequestsPerHost limits
 * and submits them to a thread pool it creates lazily, and finished removes a call and promotes
 * again. The Object-typed fields serve both roles. The Context constructor stores a Context,
 * SharedPreferences and a handler in the three deque fields, while the queue code casts those
 * fields to ArrayDeque, keeps its executor in subscriptionManager and reads telephonyManager as a
 * Runnable. The telephony getters dereference telephonyManager and subscriptionManager, so they
 * need an instance built with a Context, normally through getInstance.
 */
package app.deviceinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;
import android.telephony.ims.ImsManager;
import android.text.TextUtils;
import android.util.Log;

import call.AsyncCall;
import call.RealCall;

import props.DeviceProps;

import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import util.Checks;

import net.Address;

import threads.NamedThreadFactory;
import threads.ThreadDefaults;

public final class DeviceInfoPool {

    private static final String LOG_TAG = "AutoReg_DeviceInfoPool";

    public static long idleSince;
    /**
     * Global cap on the size of runningAsyncCalls, checked in promoteAndExecute; the no-argument
     * constructor sets 64.
     */
    public int maxRequests;
    /**
     * Cap compared with each call's callsPerHost counter before the call may start; the
     * no-argument constructor sets 5.
     */
    public int maxRequestsPerHost;
    /**
     * Declared as Object so each constructor can store a different type here; every use casts it
     * back.
     */
    public final Object readyAsyncCalls;
    public final Object runningAsyncCalls;
    public final Object runningSyncCalls;
    /**
     * Holds the SubscriptionManager when built with a Context and is cast to it in
     * getSubscriptionId; promoteAndExecute stores a ThreadPoolExecutor here when it finds null.
     */
    public Object subscriptionManager;

    /**
     * Read by the telephony getters; finished casts the same field to Runnable and runs it when
     * the queue goes idle.
     */
    public TelephonyManager telephonyManager;
    /**
     * Shared instance cached by getInstance.
     */
    public static DeviceInfoPool instance;
    /**
     * Queue-only form: telephonyManager and subscriptionManager stay null, so the first promotion
     * creates the thread pool.
     */
    public DeviceInfoPool() {
        maxRequests = 64;
        maxRequestsPerHost = 5;
        readyAsyncCalls = new ArrayDeque<AsyncCall>();
        runningAsyncCalls = new ArrayDeque<AsyncCall>();
        runningSyncCalls = new ArrayDeque<RealCall>();
    }

    /**
     * Creates the instance on first call; later calls return it and ignore their Context argument.
     */
    public static DeviceInfoPool getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoPool(context);
        }
        return instance;
    }

    /**
     * In this constructor, readyAsyncCalls holds the Context (later cast back in
     * getSatelliteSwitch and getVolteState), runningAsyncCalls holds the default SharedPreferences
     * and runningSyncCalls holds a DeviceInfoHandler on the main looper. Both limits are set to 0, and
     * getCardPresence reads them as slot indices.
     */
    public DeviceInfoPool(Context context) {
        this.maxRequests = 0;
        this.maxRequestsPerHost = 0;
        this.runningSyncCalls = new DeviceInfoHandler(this, Looper.getMainLooper());
        this.readyAsyncCalls = context;
        this.runningAsyncCalls = PreferenceManager.getDefaultSharedPreferences(context);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        subscriptionManager = context.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }


    /**
     * Returns "1" for a physical card, "2" for an eUICC, "" when the slot has no subscription, and
     * "3" for an invalid slot, a missing UICC list, an unmatched slot or a negative card id. The
     * subscription check runs before the UICC lookup, so an empty slot gives "" rather than "3".
     * Example: slot 1 on a two-phone device with a subscription and a UiccCardInfo for slot 1 with
     * isEuicc true returns "2".
     */
    public static String getCardType(DeviceInfoPool pool, int slot) {
        Log.d(LOG_TAG, "getCardType for slot " + slot);
        if (slot < 0 || slot >= pool.telephonyManager.getPhoneCount()) {
            Log.e(LOG_TAG, "getCardType: invalid slot id " + slot);
            return String.valueOf(3);
        }
        int subId = pool.getSubscriptionId(slot);

        if (subId == -1) {
            Log.d(LOG_TAG, "getCardType: slot " + slot + " has no card");
            return "";
        }
        List<UiccCardInfo> allUiccCardsInfo = pool.telephonyManager.getUiccCardsInfo();
        if (allUiccCardsInfo == null || allUiccCardsInfo.isEmpty()) {
            Log.d(LOG_TAG, "getCardType: uiccCardInfos is null or empty");
            return String.valueOf(3);
        }
        for (UiccCardInfo cardInfo : allUiccCardsInfo) {
            if (cardInfo.getSlotIndex() == slot) {
                if (cardInfo.isEuicc()) {
                    Log.d(LOG_TAG, "getCardType: slot " + slot + " is eSIM");
                    return String.valueOf(2);
                } else if (cardInfo.getCardId() >= 0) {
                    Log.d(LOG_TAG, "getCardType: slot " + slot + " is physical card");
                    return String.valueOf(1);
                } else {
                    Log.d(LOG_TAG, "getCardType: slot " + slot + " is other type");
                    return String.valueOf(3);
                }
            }
        }

        Log.d(LOG_TAG, "getCardType: no card info found for slot " + slot);
        return String.valueOf(3);
    }

    /**
     * Returns "" with no subscription and "2" when the device is not 5G-capable, or when the slot
     * is not the default data slot and dual NR is unsupported. Otherwise it gives "0" for a
     * disabled switch, "3" for an enabled but hidden switch and "1" for an enabled visible one.
     * Example: slot 1 with data on slot 0, dual NR supported and enabled, not hidden, returns "1".
     */
    public static String getFiveGState(DeviceInfoPool pool, int slot) {
        if (pool.getSubscriptionId(slot) == -1) {
            return "";
        }
        // The default data slot selects which switch is read: the user 5G switch for that slot,
        // the dual-NR switch for any other slot.
        int ddsSlot = miui.telephony.SubscriptionManager.getDefault().getDefaultDataSlotId();
        if (miui.telephony.TelephonyManager.getDefault().isFiveGCapable()) {
            boolean is5GAvailable;
            if (ddsSlot == slot) {
                AutoRegUtils.logDebug("card" + (slot + 1) + " is master card");
                is5GAvailable = miui.telephony.TelephonyManager.getDefault().isUserFiveGEnabled();
            } else {
                if (miui.telephony.TelephonyManager.getDefault().isDualNrSupported()) {
                    AutoRegUtils.logDebug("card" + (slot + 1) + " is secondary card and SupportDualNr");
                    is5GAvailable = miui.telephony.TelephonyManager.getDefault().isDualNrEnabled();
                } else {
                    AutoRegUtils.logDebug("card" + (slot + 1) + " is secondary card and notSupportDualNr");
                    return "2";
                }
            }
            AutoRegUtils.logDebug("card" + (slot + 1) + " 5G switch is " + is5GAvailable);
            if (!is5GAvailable) {
                return "0";
            }
            // Checked only after the switch is known to be on, so an off switch reports "0" even
            // when hidden.
            if (DeviceProps.isFiveGHidden()) {
                AutoRegUtils.logDebug("card" + (slot + 1) + " 5G switch is hide");
                return "3";
            }
            return "1";
        }
        return "2";
    }

    /**
     * The checks run in a fixed order: an invalid slot gives "FF", then a missing subscription, a
     * SIM that is not ready and a non-isCtSim slot each give "", with device support ("FF") tested
     * between them. A device without satellite support and no card therefore returns "", not "FF".
     */
    public static String getSatelliteSwitch(DeviceInfoPool pool, int slot) {
        Log.d(LOG_TAG, "getSatelliteSwitch for slot " + slot);
        if (slot < 0 || slot >= pool.telephonyManager.getPhoneCount()) {
            Log.e(LOG_TAG, "getSatelliteSwitch: invalid slot id " + slot);
            return "FF";
        }
        int subId = pool.getSubscriptionId(slot);
        if (subId == -1) {
            Log.d(LOG_TAG, "getSatelliteSwitch: slot " + slot + " has no card");
            return "";
        }
        if (pool.telephonyManager.getSimState(slot) != TelephonyManager.SIM_STATE_READY) {
            Log.d(LOG_TAG, "getSatelliteSwitch: slot " + slot + " SIM not ready");
            return "";
        }
        if (!DeviceProps.isSatelliteSupported()) {
            Log.d(LOG_TAG, "getSatelliteSwitch: device does not support satellite");
            return "FF";
        }
        if (!AutoRegUtils.isCtSim(slot)) {
            Log.d(LOG_TAG, "getSatelliteSwitch: slot " + slot + " is not CT SIM (non-CT network)");
            return "";
        }
        // The cast holds only for an instance built with the Context constructor.
        boolean isEnabled = AutoRegUtils.isSatelliteEnabled((Context) pool.readyAsyncCalls);
        String result = isEnabled ? "1" : "0";
        Log.d(LOG_TAG, "getSatelliteSwitch: slot " + slot + " satellite switch is " + result);
        return result;
    }

    /**
     * The slot argument only decides readiness (SIM_STATE_READY) and returns "FF" otherwise.
     * The slot actually queried comes from maxRequests and maxRequestsPerHost. For example, with
     * maxRequestsPerHost 0, no ICCID and 2 phones, the query slot is (0 + 1) % 2 = 1. The result
     * is "2" when that slot has an ICC card and "1" when it does not.
     */
    public static String getCardPresence(DeviceInfoPool pool, int slot) {
        TelephonyManager telephonyManager;
        String result;
        int queryCardSlot;
        telephonyManager = pool.telephonyManager;
        if (telephonyManager.getSimState(slot) != TelephonyManager.SIM_STATE_READY) {
            result = "FF";
        } else {
            if (pool.maxRequests >= 0) {
                String iccId = pool.getIccId(pool.maxRequestsPerHost);
                if (iccId == null) {
                    queryCardSlot = (pool.maxRequestsPerHost + 1) % telephonyManager.getPhoneCount();
                } else {
                    // Only cardArray[0] is compared. An ICCID starting with that prefix keeps slot
                    // maxRequestsPerHost, and any other ICCID switches to slot maxRequests.
                    String virtualCardList = "898603,898611,898612";
                    String[] cardArray = virtualCardList.split(",");
                    if (cardArray.length <= 0) {
                        queryCardSlot = -1;
                    } else if (!iccId.startsWith(cardArray[0])) {
                        queryCardSlot = pool.maxRequests;
                    } else {
                        queryCardSlot = pool.maxRequestsPerHost;
                    }
                }
            } else {
                queryCardSlot = pool.maxRequestsPerHost;
            }
            // Queried through a per-subscription manager; a slot with no subscription passes -1
            // from getSubscriptionId.
            result = telephonyManager.createForSubscriptionId(pool.getSubscriptionId(queryCardSlot)).hasIccCard()
                    ? "2" : "1";
        }
        return result;
    }

    /**
     * Returns "1" only when every condition passes, else "2": the SIM is ready, dual VoLTE is
     * supported or the slot is the default data slot, the subscription id is valid, the platform
     * allows VoLTE on the slot, and the advanced-calling setting is on. The short-circuit order
     * means ImsManager is queried only after the cheaper checks pass. Example: dual VoLTE
     * unsupported, slot 1, data slot 0 gives "2".
     */
    public static String getVolteState(DeviceInfoPool pool, int slot) {
        boolean volteEnabled = true;
        boolean isSimInserted = pool.telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY;
        if (!isSimInserted || (!miui.telephony.TelephonyManager.getDefault().isDualVolteSupported() && slot != miui.telephony.SubscriptionManager.getDefault().getDefaultDataSlotId()) || !android.telephony.SubscriptionManager.isValidSubscriptionId(pool.getSubscriptionId(slot)) || !miui.telephony.TelephonyManager.getDefault().isVolteEnabledByPlatform(slot) || !((Context) pool.readyAsyncCalls).getSystemService(ImsManager.class).getImsMmTelManager(
                pool.getSubscriptionId(slot)).isAdvancedCallingSettingEnabled()) {
            volteEnabled = false;
        }
        return String.valueOf(volteEnabled ? 1 : 2);
    }




    /**
     * Returns "" with no subscription, and "null" for a non-isCtSim slot or a cell id that is null
     * or "-1". An empty id is returned as is, and any other value is parsed as a decimal long and
     * rendered in lowercase hex, so "12345" becomes "3039". A non-numeric id makes Long.parseLong
     * throw NumberFormatException. sendResult later turns "null" into "".
     */
    public final String getCellId(int i) {
		if (getSubscriptionId(i) == -1) {
			return "";
		}
		if (!AutoRegUtils.isCtSim(i)) {
			return "null";
		}
		String cellId = DeviceProps.getCellId(i);
		AutoRegUtils.logDebug("getCellId cellId:" + cellId + ", slot:" + i);
		return (cellId == null || cellId.equals("-1")) ? "null" : ("".equals(cellId) ? cellId : Long.toHexString(Long.parseLong(cellId)));
	}

    /**
     * Validates the slot, subscription, isCtSim and SIM presence in that order, then prefers the
     * TAC of a registered NR cell and falls back to a registered LTE cell. The TAC is returned in
     * lowercase hex, so a TAC of 4660 gives "1234", and "null" is returned when none is usable.
     */
    public static String getTac(DeviceInfoPool pool, int slot) {
        Log.d(LOG_TAG, "getTac for slot " + slot);
        if (slot < 0 || slot >= pool.telephonyManager.getPhoneCount()) {
            Log.e(LOG_TAG, "getTac: invalid slot id " + slot);
            return "null";
        }
        int subId = pool.getSubscriptionId(slot);
        if (subId == -1) {
            Log.d(LOG_TAG, "getTac: slot " + slot + " has no valid subscription");
            return "";
        }
        if (!AutoRegUtils.isCtSim(slot)) {
            Log.d(LOG_TAG, "getTac: slot " + slot + " is not CT SIM");
            return "null";
        }
        if (pool.telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_ABSENT) {
            Log.d(LOG_TAG, "getTac: slot " + slot + " SIM absent");
            return "";
        }
        // -1 marks not found; Integer.MAX_VALUE is the platform value for an unavailable TAC, so
        // both are rejected below.
        int tac = -1;
        String cellType = "";
        try {
            TelephonyManager slotTm = pool.telephonyManager.createForSubscriptionId(pool.getSubscriptionId(slot));
            List<CellInfo> cellInfoList = slotTm.getAllCellInfo();
            if (cellInfoList != null && !cellInfoList.isEmpty()) {
                for (CellInfo cellInfo : cellInfoList) {
                    if (cellInfo.isRegistered() && cellInfo.getCellIdentity() instanceof CellIdentityNr) {
                        tac = ((CellIdentityNr) cellInfo.getCellIdentity()).getTac();
                        cellType = "NR";
                        Log.d(LOG_TAG, "getTac: found registered NR cell, raw TAC=" + tac);
                        break;
                    }
                }
                // fall back to LTE when no usable NR TAC was found
                if (tac == -1 || tac == Integer.MAX_VALUE) {
                    for (CellInfo cellInfo : cellInfoList) {
                        if (cellInfo.isRegistered() && cellInfo.getCellIdentity() instanceof CellIdentityLte) {
                            tac = ((CellIdentityLte) cellInfo.getCellIdentity()).getTac();
                            cellType = "LTE";
                            Log.d(LOG_TAG, "getTac: found registered LTE cell, raw TAC=" + tac);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getTac: failed to get cell info", e);
        }
        String result = "null";
        if (tac != -1 && tac != Integer.MAX_VALUE) {
            result = Integer.toHexString(tac);
            Log.d(LOG_TAG, "getTac: slot=" + slot + " type=" + cellType + " tac=" + tac + " hex=" + result);
        } else {
            Log.d(LOG_TAG, "getTac: failed to get valid TAC for slot " + slot);
        }
        return result;
    }

    /**
     * Calls a StorageManager method by reflection. Any failure, such as a missing method or a
     * non-int return, leaves -1, and any negative value is reported as 0.
     */
    public static int getEuaSupportSize(Context context) {
        int i = -1;
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            i = (int) sm.getClass().getDeclaredMethod("getEUASupportSize").invoke(sm);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getEUASupportSize Error", e);
        }
        if (i < 0) {
            i = 0;
        }
        Log.i(LOG_TAG, "EUA_SupportSize is " + i);
        return i;
    }

    /**
     * Returns the first subscription id for the slot, or -1 when there is none; every getter
     * treats -1 as no card.
     */
    public final int getSubscriptionId(int slot) {
        int[] subIds = ((SubscriptionManager) subscriptionManager).getSubscriptionIds(slot);
        if (subIds != null && subIds.length > 0) {
            return subIds[0];
        }
        return -1;
    }

    /**
     * Searches the running calls before the ready ones and returns the first whose request host
     * equals host, or null when none match.
     */
    public final AsyncCall findCall(String host) {
        for (AsyncCall asyncCall : (ArrayDeque<AsyncCall>) this.runningAsyncCalls) {
            if (Checks.areEqual(((Address) asyncCall.call.originalRequest.url).host, host)) {
                return asyncCall;
            }
        }
        for (AsyncCall asyncCall2 : (ArrayDeque<AsyncCall>) this.readyAsyncCalls) {
            if (Checks.areEqual(((Address) asyncCall2.call.originalRequest.url).host, host)) {
                return asyncCall2;
            }
        }
        return null;
    }

    /**
     * Returns null when the SIM is not ready and a single space when it is ready but the
     * subscriber id is null or empty, so callers can tell the two cases apart.
     */
    public final String getImsi(int slot) {
        TelephonyManager fromSubId;
        AutoRegUtils.logDebug("card" + (slot + 1) + " getSimState is : " + this.telephonyManager.getSimState(slot));
        if (this.telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY) {
            fromSubId = this.telephonyManager.createForSubscriptionId(getSubscriptionId(slot));
        } else {
            AutoRegUtils.logDebug("getSimIMSI: sim" + slot + " is not ready, imsi is null");
            return null;
        }
        String subscriberId = fromSubId.getSubscriberId();
        if (subscriberId == null || subscriberId.isEmpty()) {
            return " ";
        } else {
            return subscriberId;
        }
    }

    /**
     * Returns the ICCID of the first UiccCardInfo whose slot index matches, or null when the list
     * is null or no entry matches.
     */
    public final String getIccId(int i) {
        List<UiccCardInfo> uiccCardsInfo = this.telephonyManager.getUiccCardsInfo();
        if (uiccCardsInfo == null) {
            return null;
        }
        for (UiccCardInfo next : uiccCardsInfo) {
            if (next.getSlotIndex() == i) {
                return next.getIccId();
            }
        }
        return null;
    }

    /**
     * Maps the network class of the data network type to a digit string: "2G" becomes "2" and so
     * on up to "5G" as "5", any other class becomes "0", and no subscription gives "".
     */
    public final String getNetworkType(int slot) {
        int subId = getSubscriptionId(slot);
        if (subId == -1) {
            return "";
        }
        
        TelephonyManager tm = telephonyManager.createForSubscriptionId(subId);
        int networkType = tm.getDataNetworkType();
        
        String networkTypeStr = DeviceProps.getNetworkClass(networkType);
        int networkTypeId = 0;
        
        switch (networkTypeStr) {
            case "2G":
                networkTypeId = 2;
                break;
            case "3G":
                networkTypeId = 3;
                break;
            case "4G":
                networkTypeId = 4;
                break;
            case "5G":
                networkTypeId = 5;
                break;
            default:
                networkTypeId = 0;
                break;
        }
        
        Log.d(LOG_TAG, "getCdmaNetworkType dds slot id = " + slot + "; networkTypeClass = " + networkTypeId);
        return String.valueOf(networkTypeId);
    }

    /**
     * Normalises the result before delivery. On a two-phone device an empty result becomes "FF",
     * and "null" becomes "", so getTac's "null" arrives as "". On a single-phone device an empty
     * result stays "". The result goes into a Bundle under "result"; the old message obj is kept
     * under "userobj" only if it is Parcelable and is otherwise dropped. Delivery tries replyTo
     * first, then the target handler, and only logs when neither exists.
     */
    public final void sendResult(Message message, String result) {
        if (message == null) {
            return;
        }
        if (TextUtils.isEmpty(result) && this.telephonyManager.getPhoneCount() == 2) {
            result = "FF";
        }
        // This runs after the empty check, so "null" becomes "" and is never turned into "FF".
        if ("null".equals(result)) {
            result = "";
        }
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        if (message.obj instanceof Parcelable) {
            bundle.putParcelable("userobj", (Parcelable) message.obj);
        }
        // obj is replaced before sending so the receiver always gets the Bundle.
        message.obj = bundle;
        Messenger replyTo = message.replyTo;
        if (replyTo != null) {
            try {
                replyTo.send(message);
                return;
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "failed to response result", e);
                return;
            }
        } 

        Handler handler = message.getTarget();
        if(handler != null) {
            message.sendToTarget();
            return;
        }
        Log.w(LOG_TAG, "can't response the result, replyTo and target are all null!");
    }


    /**
     * Under the lock it walks the ready queue in order, moves each eligible call to the running
     * queue and increments that call's per-host counter. Outside the lock it submits the moved
     * calls. The return value is whether any async or sync calls were running when promotion
     * finished. Example: with maxRequestsPerHost 5, a call whose host already has 5 running stays
     * queued while later calls for other hosts can start.
     */
    public final boolean promoteAndExecute() {

        // 创建一个内存接收，将要执行的异步任务放在里面
        List<AsyncCall> executableCalls = new ArrayList<AsyncCall>();

        // 定义一个布尔{表示}，这个是表示是否正在运行
        boolean isRunning;
        synchronized (this) {

            // 创建一个迭代器iterator
            Iterator i = ((ArrayDeque)readyAsyncCalls).iterator();
            Checks.checkNotNullExpressionValue(i, "readyAsyncCalls.iterator()");
            while(i.hasNext()) {
                AsyncCall asyncCall = (AsyncCall)i.next();
                // The global limit ends the scan because no further call could start, whereas the
                // per-host limit only skips this call and leaves it queued.
                if (((ArrayDeque)runningAsyncCalls).size() >= maxRequests) break;
                if (asyncCall.callsPerHost.get() >= maxRequestsPerHost) continue;
                i.remove();
                asyncCall.callsPerHost.incrementAndGet();
                executableCalls.add(asyncCall);
                ((ArrayDeque) runningAsyncCalls).add(asyncCall);
            }
            synchronized (this) {
                isRunning = ((ArrayDeque) runningAsyncCalls).size() + ((ArrayDeque) runningSyncCalls).size() > 0;
            }
        }

        int size = executableCalls.size();
        for (int i = 0; i < size; i++) {
            AsyncCall call = executableCalls.get(i);
            Executor executor;
            synchronized (this) {
                // 判断一下 线程池是否为空，如果为空，那就创建线程池
                if (subscriptionManager == null) {
                    TimeUnit unit = TimeUnit.SECONDS;
                    SynchronousQueue<Runnable> synchronousQueue = new SynchronousQueue<Runnable>();
                    String threadName = ThreadDefaults.threadNamePrefix + " Dispatcher";
                    Checks.checkNotNullParameter(threadName, "name");
                    // Zero core threads, no practical maximum and a 60-second keep-alive; the
                    // SynchronousQueue hands each call straight to a thread, reusing an idle one
                    // or creating a new one.
                    subscriptionManager = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, unit, synchronousQueue, new NamedThreadFactory(threadName, false));
                }
                executor = (ExecutorService) subscriptionManager;
                Checks.checkNotNull(executor);
            }

            RealCall realCall = call.call;
            DeviceInfoPool dispatcher = realCall.client.dispatcher;
            try {
                try {
                    // After a successful submit the loop moves on, and the call stays in
                    // runningAsyncCalls.
                    executor.execute(call);
                    continue;
                } catch (RejectedExecutionException e) {
                    InterruptedIOException interruptedIOException = new InterruptedIOException("executor rejected");
                    interruptedIOException.initCause(e);
                    realCall.reportFailure(interruptedIOException);
                    call.callback.onFailure(interruptedIOException);
                }
            } catch (Throwable th) {
                realCall.client.dispatcher.finished(call);
                throw th;
            }
            // only reached when the executor rejected the call
            realCall.client.dispatcher.finished(call);
        }
        return isRunning;
    }

    /**
     * Decrements the per-host counter, then removes the call from the running queue under the
     * lock. A call that is not there raises AssertionError after the counter has already dropped.
     * Afterwards it promotes waiting calls.
     */
    public final void finished(AsyncCall call) {
        Checks.checkNotNullParameter(call, "call");
        call.callsPerHost.decrementAndGet();
        Deque deque = (ArrayDeque)runningAsyncCalls;
        Runnable idleCallback;
        synchronized (this) {
            if (!deque.remove(call)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
            // the telephonyManager field doubles as the idle callback here
            idleCallback = (Runnable) telephonyManager;
        }
        // The idle callback runs outside the lock and only when promotion reports that no calls
        // are running.
        if (!promoteAndExecute() && idleCallback != null) {
            idleCallback.run();
        }
    }
}

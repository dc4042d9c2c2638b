package app.registration;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Log;

import com.xiaomi.registration.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.deviceinfo.AutoRegUtils;
import app.deviceinfo.DeviceInfoPool;
import app.deviceinfo.DeviceInfoQuery;
import call.AsyncCall;
import call.RealCall;
import miui.telephony.TelephonyManager;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One registration request: the payload of device facts for the given slots (or a given payload),
 * POSTed as JSON to the registration server through the app's dispatcher. The server's answer is
 * reported through onRegistrationResult.
 */
public abstract class RegistrationCallbackBase implements AsyncCall.Callback {
    private static final String TAG = "AutoReg_Registration";
    public static final MediaType JSON = MediaType.parse("application/json");
    /** The outcomes that RegistrationRequester.handleResult takes. */
    public static final int REGISTERED = 1;
    public static final int REJECTED = 2;
    public static final int FAILED = 3;

    public final String payload;

    public RegistrationCallbackBase(Context context, int ctSlot, int primarySlot) {
        this(buildPayload(context, ctSlot, primarySlot));
    }

    public RegistrationCallbackBase(String payload) {
        this.payload = payload;
    }

    public abstract void onRegistrationResult(String data, String description, boolean success);

    /** The device facts under their query names: model, software version, IMEIs, the CT SIM, the data SIM, the date. */
    public static String buildPayload(Context context, int ctSlot, int primarySlot) {
        DeviceInfoPool pool = DeviceInfoPool.getInstance(context);
        JSONObject payload = new JSONObject();
        try {
            payload.put(DeviceInfoQuery.MODEL.name(), AutoRegUtils.getModelName(context));
            payload.put(DeviceInfoQuery.SWVER.name(), AutoRegUtils.getDisplayVersion(context));
            payload.put(DeviceInfoQuery.MANUFACTURER.name(), android.os.Build.MANUFACTURER);
            payload.put(DeviceInfoQuery.IMEI1.name(), TelephonyManager.getDefault().getImeiForSlot(0));
            payload.put(DeviceInfoQuery.IMEI2.name(), TelephonyManager.getDefault().getImeiForSlot(1));
            if (ctSlot >= 0) {
                payload.put(DeviceInfoQuery.REGICCID.name(), pool.getIccId(ctSlot));
                payload.put(DeviceInfoQuery.REGIMSI.name(), pool.getImsi(ctSlot));
            }
            payload.put(DeviceInfoQuery.DATASIM.name(), String.valueOf(primarySlot + 1));
            payload.put(DeviceInfoQuery.REGDATE.name(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return payload.toString();
    }

    /** The POST of a payload to the server address that the app is configured with. */
    public static Request newRequest(String payload) {
        Context context = ActivityThread.currentApplication();
        return new Request.Builder()
            .url(context.getString(R.string.config_autoreg_server_url))
            .post(RequestBody.create(payload, JSON))
            .build();
    }

    /**
     * HTTP 200 with resultCode "0" is registered, 400 is a rejected request, anything else
     * (another result code, another status, a body that can't be read) is a failure to retry.
     */
    public static int resultState(int code, String body) {
        if (code == 400) {
            return REJECTED;
        }
        if (code == 200 && "0".equals(readField(body, "resultCode"))) {
            return REGISTERED;
        }
        return FAILED;
    }

    /** A field of the server's JSON answer, or null. */
    public static String readField(String body, String name) {
        try {
            return new JSONObject(body).optString(name, null);
        } catch (JSONException e) {
            return null;
        }
    }

    /** POSTs the payload through the dispatcher; the answer comes back in onResponse or onFailure. */
    public void send() {
        Log.d(TAG, "send " + payload);
        new RealCall(RealCall.Client.DEFAULT, newRequest(payload)).enqueue(this);
    }

    @Override
    public void onResponse(int code, String body) {
        Log.d(TAG, "response " + code + " " + body);
        String description = code == 200 ? readField(body, "resultDesc") : "HTTP " + code;
        onRegistrationResult(body, description, resultState(code, body) == REGISTERED);
    }

    @Override
    public void onFailure(IOException e) {
        onRegistrationResult(null, String.valueOf(e), false);
    }
}

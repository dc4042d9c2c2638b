package app.deviceinfo;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The service other apps bind to for device facts: its binder is a Messenger on the pool's
 * DeviceInfoHandler, which answers each query message.
 */
public final class DeviceInfoService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Handler handler = (Handler) DeviceInfoPool.getInstance(this).runningSyncCalls;
        return new Messenger(handler).getBinder();
    }
}

/*
 * Stand-in for the phone OS framework's miui.util.HardwareInfo (host platform, not rebuilt). It
 * answers from Android's activity service of the running application.
 */
package miui.util;

import android.app.ActivityManager;
import android.app.ActivityThread;

public class HardwareInfo {
    public static long getTotalPhysicalMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityThread.currentApplication().getSystemService(ActivityManager.class).getMemoryInfo(info);
        return info.totalMem;
    }
}

/*
 * Part of the Robolectric host that stands in for the phone (not rebuilt): the size of the
 * phone's primary storage, set by the device state instead of this machine's disk.
 */
package host;

import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class StorageManagerShadow extends ShadowStorageManager {
    /** The primary storage size in bytes. */
    public static long primaryStorageSize;

    @Implementation
    protected long getPrimaryStorageSize() {
        return primaryStorageSize;
    }
}

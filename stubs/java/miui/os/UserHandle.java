/*
 * Stand-in for the phone OS framework's miui.os.UserHandle (host platform, not rebuilt).
 */
package miui.os;

public class UserHandle {
    public static int myUserId() {
        return android.os.UserHandle.myUserId();
    }
}

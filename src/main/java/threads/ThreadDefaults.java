package threads;

/**
 * Names shared by the app's worker threads.
 */
public final class ThreadDefaults {
    public static final String threadNamePrefix = "AutoReg";

    private ThreadDefaults() {
    }
}

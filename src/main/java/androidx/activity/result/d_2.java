package androidx.activity.result;

/**
 * Holds a received SMS (e) and its decoded body (f) while the reply filter reads them.
 */
public final class d_2 {
    public final int kind;
    public Object e;
    public Object f;

    public d_2(int kind) {
        this.kind = kind;
    }
}

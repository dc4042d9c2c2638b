package emoji;

/**
 * Room for up to a fixed number of spare objects kept for reuse. kind tells the pools of the
 * loader's layouts apart: 0 for the three pools of the default layout, 1 for layout 1's pool.
 */
public final class ObjectPool {
    public final Object[] pool;
    public final int kind;

    public ObjectPool(int maxPoolSize, int kind) {
        this.pool = new Object[maxPoolSize];
        this.kind = kind;
    }
}

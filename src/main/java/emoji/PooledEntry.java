package emoji;

/**
 * An entry of the default layout's pending array; the array starts empty.
 */
public final class PooledEntry {
}

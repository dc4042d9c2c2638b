package androidx.emoji2.text;

import android.util.SparseArray;

/**
 * A node of the emoji trie: its children by codepoint, and the emoji whose sequence ends here, if
 * any.
 */
public final class t_2 {
    public final SparseArray children;
    public n_2 metadata;

    public t_2(int capacity) {
        this.children = new SparseArray(capacity);
    }

    /**
     * Puts metadata below this node at the path of its codepoints start to end, both included.
     */
    public void a(n_2 metadata, int start, int end) {
        int codepoint = metadata.a(start);
        t_2 child = (t_2) this.children.get(codepoint);
        if (child == null) {
            child = new t_2(1);
            this.children.put(codepoint, child);
        }
        if (start < end) {
            child.a(metadata, start + 1, end);
        } else {
            child.metadata = metadata;
        }
    }
}

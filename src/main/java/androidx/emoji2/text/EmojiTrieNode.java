package androidx.emoji2.text;

import android.util.SparseArray;

/**
 * A node of the emoji trie: its children by codepoint, and the emoji whose sequence ends here, if
 * any.
 */
public final class EmojiTrieNode {
    public final SparseArray children;
    public EmojiMetadata metadata;

    public EmojiTrieNode(int capacity) {
        this.children = new SparseArray(capacity);
    }

    /**
     * Puts metadata below this node at the path of its codepoints start to end, both included.
     */
    public void put(EmojiMetadata metadata, int start, int end) {
        int codepoint = metadata.getCodepointAt(start);
        EmojiTrieNode child = (EmojiTrieNode) this.children.get(codepoint);
        if (child == null) {
            child = new EmojiTrieNode(1);
            this.children.put(codepoint, child);
        }
        if (start < end) {
            child.put(metadata, start + 1, end);
        } else {
            child.metadata = metadata;
        }
    }
}

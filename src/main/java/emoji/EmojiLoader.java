/*
 * Holds one of several container layouts chosen by an integer, or an emoji metadata index built
 * from a typeface and a metadata list. The metadata constructor reads the list's codepoint vector
 * into a char array, with two slots per entry, and inserts each entry into a trie. visit performs
 * a depth-first topological sort over the dependency lists kept in the mode-1 map, and detects
 * cycles as it goes.
 */
package emoji;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.emoji2.text.EmojiMetadata;
import androidx.emoji2.text.EmojiTrieNode;

import callbacks.MainHandlerCallback;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import support.collections.LongSparseArray;

import metadata.MetadataItem;
import metadata.MetadataList;

import util.Checks;

import java.util.ArrayList;
import java.util.HashSet;

public final class EmojiLoader {
    public static EmojiLoader instance;
    public Object pending;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;

    /**
     * The argument selects a layout: 1, 4, 5 or anything else. With 5, pending is never assigned
     * and tertiary is null. visit needs mode 1, because it casts secondary to SimpleArrayMap.
     */
    public EmojiLoader(int layout) {
        if (layout != 1) {
            if (layout == 4) {
                this.primary = new ArrayMap();
                this.secondary = new SparseArray();
                this.tertiary = new LongSparseArray();
                this.pending = new ArrayMap();
                return;
            } else if (layout != 5) {
                this.primary = new ObjectPool(256, 0);
                this.secondary = new ObjectPool(256, 0);
                this.tertiary = new ObjectPool(256, 0);
                this.pending = new PooledEntry[32];
                return;
            } else {
                this.primary = new Object();
                this.secondary = new Handler(Looper.getMainLooper(), new MainHandlerCallback(this));
                this.tertiary = null;
                return;
            }
        }
        this.primary = new ObjectPool(10, 1);
        this.secondary = new SimpleArrayMap();
        this.tertiary = new ArrayList();
        this.pending = new HashSet();
    }

    public EmojiLoader(Typeface typeface, MetadataList metadataList) {
        int length;
        int count;
        this.pending = typeface;
        this.primary = metadataList;
        this.tertiary = new EmojiTrieNode(1024);
        // Field 6 holds a vector; the int stored at its position points to the vector, whose first
        // int is the element count. An absent field (offset 0) means there are no entries.
        int listOffset = metadataList.fieldOffset(6);
        if (listOffset != 0) {
            int vectorPos = listOffset + metadataList.position;
            length = metadataList.buffer.getInt(metadataList.buffer.getInt(vectorPos) + vectorPos);
        } else {
            length = 0;
        }
        // Two chars per entry, because a codepoint outside the BMP needs a surrogate pair. For
        // example, 0x1F600 fills slots 2i and 2i+1, while a BMP codepoint fills only 2i.
        this.secondary = new char[length * 2];
        int listOffset2 = metadataList.fieldOffset(6);
        if (listOffset2 != 0) {
            int vectorPos2 = listOffset2 + metadataList.position;
            count = metadataList.buffer.getInt(metadataList.buffer.getInt(vectorPos2) + vectorPos2);
        } else {
            count = 0;
        }
        for (int index = 0; index < count; index++) {
            EmojiMetadata metadata = new EmojiMetadata(this, index);
            MetadataItem item = metadata.getMetadataItem();
            int codepointOffset = item.fieldOffset(4);
            // A missing codepoint field writes codepoint 0.
            Character.toChars(codepointOffset != 0 ? item.buffer.getInt(codepointOffset + item.position) : 0, (char[]) this.secondary, index * 2);
            // The trie insert below uses getCodepointsLength() - 1 as its end index, so a zero
            // length is rejected here first.
            Checks.checkArgument("invalid metadata codepoint length", metadata.getCodepointsLength() > 0);
            ((EmojiTrieNode) this.tertiary).put(metadata, 0, metadata.getCodepointsLength() - 1);
        }
    }

    /**
     * Appends each dependency before the node itself. For example, with A→[B] and B→[C], visit(A)
     * leaves sorted as [C, B, A]. Nodes already in sorted return at once, so a shared dependency
     * is added only once.
     */
    public void visit(Object node, ArrayList sorted, HashSet marked) {
        int i = 0;
        if (sorted.contains(node)) {
            return;
        }
        if (!marked.contains(node)) {
            marked.add(node);
            ArrayList dependencies = (ArrayList) ((SimpleArrayMap) this.secondary).getOrDefault(node, null);
            if (dependencies != null) {
                int size = dependencies.size();
                while (i < size) {
                    visit(dependencies.get(i), sorted, marked);
                    i++;
                }
            }
            // The node leaves marked once its dependencies are done. Reaching a node that is still
            // marked therefore means it lies on the current path, as with A→B→A, which throws
            // below.
            marked.remove(node);
            sorted.add(node);
            return;
        }
        throw new RuntimeException("This graph contains cyclic dependencies");
    }
}

/*
 * Tests EmojiLoader built in two ways. Built from a layout number, it is checked for the holder
 * types it puts in primary, secondary, tertiary and pending. Built from a typeface with flatbuffer
 * metadata, it is checked for the codepoint trie in tertiary and the char array in secondary. The
 * metadata helper writes a full metadata buffer byte by byte, one item per given sequence. The
 * graph test fills the SimpleArrayMap that layout 1 puts in secondary and calls visit directly.
 */
package emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.Handler;
import android.util.SparseArray;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.emoji2.text.EmojiTrieNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import metadata.MetadataList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.collections.LongSparseArray;

@RunWith(RobolectricTestRunner.class)
public class EmojiLoaderTest {

    /**
     * Emoji metadata in flatbuffer form, laid out as the emoji metadata schema (MetadataList:
     * version, list; MetadataItem: id, emojiStyle, sdkAdded, compatAdded, width, height,
     * codepoints), with one item per codepoint sequence; item i has id 0xF0000 + i. Both vtables
     * sit before the tables: the list's at 4, the one the items share at 12.
     */
    public static MetadataList metadata(int[]... emojis) {
        // The 44-byte header is followed by a 4-byte offset per item, and each item takes 28 bytes
        // plus 4 per codepoint. Sequences of lengths 1, 2 and 2 therefore end at byte 56 + 32 + 36
        // + 36 = 160, well inside 1024.
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // Root offset 32 points at the list table. The list vtable at 4 gives 8 bytes of vtable
        // and 8 of table, field 0 (version) absent, and field 1 (list) at table offset 4.
        b.putInt(32).putShort((short) 8).putShort((short) 8).putShort((short) 0).putShort((short) 4);
        // The shared item vtable at 12 has 18 bytes for seven fields and a 24-byte inline table,
        // then each field's offset in schema order; codepoints sit at offset 8.
        for (int offset : new int[] {18, 24, 4, 20, 12, 14, 16, 18, 8}) {
            b.putShort((short) offset);
        }
        // The list table at 32 points back 28 bytes to its vtable at 4, and its field at 36 points
        // 4 bytes on to the vector length at 40.
        b.putInt(32, 28).putInt(36, 4).putInt(40, emojis.length);
        int item = 44 + 4 * emojis.length;
        for (int i = 0; i < emojis.length; i++) {
            // Vector entries are offsets from their own position, so the first entry, at 44 in a
            // three-item list, stores 56 - 44 = 12.
            b.putInt(44 + 4 * i, item - 44 - 4 * i);
            // The soffset item - 12 leads back to the shared vtable at 12, and the codepoint
            // offset 16 counts from item + 8, landing on the length at item + 24.
            b.putInt(item, item - 12).putInt(item + 4, 0xF0000 + i).putInt(item + 8, 16).putShort(item + 12, (short) 23)
                .putShort(item + 14, (short) 1).putShort(item + 16, (short) 136).putShort(item + 18, (short) 128)
                .put(item + 20, (byte) 1).putInt(item + 24, emojis[i].length);
            for (int k = 0; k < emojis[i].length; k++) {
                b.putInt(item + 28 + 4 * k, emojis[i][k]);
            }
            item += 28 + 4 * emojis[i].length;
        }
        // Rewinding returns the position to 0, where the root offset lies.
        return new MetadataList(b.rewind());
    }

    @Test
    public void eachLayoutBuildsItsHolders() {
        // The layout number alone decides which holder classes the constructor puts into the
        // fields; only their types are checked here.
        EmojiLoader graph = new EmojiLoader(1);
        assertTrue(graph.primary instanceof ObjectPool && graph.secondary instanceof SimpleArrayMap && graph.pending instanceof HashSet);
        EmojiLoader maps = new EmojiLoader(4);
        assertTrue(maps.primary instanceof ArrayMap && maps.secondary instanceof SparseArray && maps.tertiary instanceof LongSparseArray);
        assertTrue(new EmojiLoader(5).secondary instanceof Handler);
        EmojiLoader pools = new EmojiLoader(0);
        assertTrue(pools.tertiary instanceof ObjectPool && pools.pending instanceof PooledEntry[]);
    }

    @Test
    public void visitPutsDependenciesFirstAndSharedOnesOnceAndThrowsOnACycle() {
        EmojiLoader loader = new EmojiLoader(1);
        SimpleArrayMap graph = (SimpleArrayMap) loader.secondary;
        graph.put("app", new ArrayList(Arrays.asList("ui", "net")));
        graph.put("ui", new ArrayList(Arrays.asList("base")));
        graph.put("net", new ArrayList(Arrays.asList("base")));
        ArrayList sorted = new ArrayList();
        // Trace: app visits ui, ui visits base and appends it, then ui is appended. net finds base
        // already visited and appends only itself, and app comes last.
        loader.visit("app", sorted, new HashSet());
        assertEquals(Arrays.asList("base", "ui", "net", "app"), sorted);

        // base -> app closes the loop app -> ui -> base -> app, so the next visit must throw.
        graph.put("base", new ArrayList(Arrays.asList("app")));
        try {
            loader.visit("app", new ArrayList(), new HashSet());
            throw new AssertionError("cycle not found");
        } catch (RuntimeException expected) {
            assertEquals("This graph contains cyclic dependencies", expected.getMessage());
        }
    }

    @Test
    public void metadataBuildsTheTrieAndTheGlyphChars() {
        // The first two sequences share the prefix 0x1F44D, so the second hangs below the first
        // one's node; indices follow item order.
        EmojiLoader loader = new EmojiLoader(Typeface.DEFAULT, metadata(new int[] {0x1F44D}, new int[] {0x1F44D, 0x1F3FB}, new int[] {0x31, 0x20E3}));
        EmojiTrieNode root = (EmojiTrieNode) loader.tertiary;
        EmojiTrieNode thumb = (EmojiTrieNode) root.children.get(0x1F44D);
        assertEquals(0, thumb.metadata.index);
        assertEquals(1, ((EmojiTrieNode) thumb.children.get(0x1F3FB)).metadata.index);
        EmojiTrieNode one = (EmojiTrieNode) root.children.get(0x31);
        // 0x31 only starts a sequence and is not one itself, so its node carries no metadata.
        assertNull(one.metadata);
        assertEquals(2, ((EmojiTrieNode) one.children.get(0x20E3)).metadata.index);
        // Each item's id takes two chars: here a surrogate pair.
        char[] glyphs = (char[]) loader.secondary;
        // Three items at two chars each; item 2's id 0xF0002 starts at char 4.
        assertEquals(6, glyphs.length);
        assertEquals(0xF0002, Character.codePointAt(glyphs, 4));
    }

    @Test
    public void missingListGivesNoEmojiAndAnEmptySequenceIsRejected() {
        // A list whose vtable ends before field 1 holds no items.
        ByteBuffer empty = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Root offset 8 leads to the table, whose soffset 4 points to a vtable at 4 that gives 4
        // bytes for itself and 4 for the table, so no field is present.
        empty.putInt(8).putShort((short) 4).putShort((short) 4).putInt(4);
        EmojiLoader loader = new EmojiLoader(Typeface.DEFAULT, new MetadataList(empty.rewind()));
        assertEquals(0, ((char[]) loader.secondary).length);
        assertEquals(0, ((EmojiTrieNode) loader.tertiary).children.size());
        try {
            // The second item has a zero-length codepoint vector, and the loader must reject it
            // with an IllegalArgumentException.
            new EmojiLoader(Typeface.DEFAULT, metadata(new int[] {0x1F600}, new int[0]));
            throw new AssertionError("empty sequence accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("invalid metadata codepoint length", expected.getMessage());
        }
    }
}

package androidx.emoji2.text;

import emoji.EmojiLoader;

import metadata.MetadataItem;
import metadata.MetadataList;

/**
 * One emoji of a loader's metadata, by its index in the loader's MetadataList.
 */
public final class n_2 {
    public final EmojiLoader loader;
    public final int index;

    public n_2(EmojiLoader loader, int index) {
        this.loader = loader;
        this.index = index;
    }

    /** The codepoint at position i of this emoji's sequence. */
    public int a(int i) {
        return c().codepoint(i);
    }

    /** The number of codepoints in this emoji's sequence. */
    public int b() {
        return c().codepointCount();
    }

    public MetadataItem c() {
        return ((MetadataList) this.loader.primary).item(this.index);
    }
}

package androidx.emoji2.text;

import emoji.EmojiLoader;

import metadata.MetadataItem;
import metadata.MetadataList;

/**
 * One emoji of a loader's metadata, by its index in the loader's MetadataList.
 */
public final class EmojiMetadata {
    public final EmojiLoader loader;
    public final int index;

    public EmojiMetadata(EmojiLoader loader, int index) {
        this.loader = loader;
        this.index = index;
    }

    /** The codepoint at position i of this emoji's sequence. */
    public int getCodepointAt(int i) {
        return getMetadataItem().codepoint(i);
    }

    /** The number of codepoints in this emoji's sequence. */
    public int getCodepointsLength() {
        return getMetadataItem().codepointCount();
    }

    public MetadataItem getMetadataItem() {
        return ((MetadataList) this.loader.primary).item(this.index);
    }
}

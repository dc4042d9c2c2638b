package metadata;

import java.nio.ByteBuffer;

/**
 * One emoji's metadata table: id, emojiStyle, sdkAdded, compatAdded, width, height, codepoints.
 * Field 0 (vtable offset 4) is its id, the codepoint of its glyph in the emoji font. Field 6
 * (vtable offset 16) is the vector of ints holding the codepoints of the emoji's sequence.
 */
public final class MetadataItem extends FlatTable {

    MetadataItem(ByteBuffer buffer, int position) {
        super(buffer, position);
    }

    public int codepointCount() {
        int vector = vector(16);
        return vector == 0 ? 0 : this.buffer.getInt(vector);
    }

    public int codepoint(int index) {
        return this.buffer.getInt(vector(16) + 4 + index * 4);
    }
}

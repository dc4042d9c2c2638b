package metadata;

import java.nio.ByteBuffer;

/**
 * One emoji's metadata table. Field 0 (vtable offset 4) is its id, the codepoint of its glyph in
 * the emoji font. Field 1 (vtable offset 6), chosen here as the standard flatbuffer next field, is
 * the vector of ints holding the codepoints of the emoji's sequence.
 */
public final class MetadataItem extends FlatTable {

    MetadataItem(ByteBuffer buffer, int position) {
        super(buffer, position);
    }

    public int codepointCount() {
        int vector = vector(6);
        return vector == 0 ? 0 : this.buffer.getInt(vector);
    }

    public int codepoint(int index) {
        return this.buffer.getInt(vector(6) + 4 + index * 4);
    }
}

package metadata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The root table of emoji metadata in flatbuffer form. Its field 1 (vtable offset 6) is the vector
 * of MetadataItem tables, each element holding its table's distance from the element.
 */
public final class MetadataList extends FlatTable {

    /**
     * Reads the root table of the flatbuffer that starts at buffer's position; the buffer is set
     * to little-endian, as flatbuffers are.
     */
    public MetadataList(ByteBuffer buffer) {
        super(buffer.order(ByteOrder.LITTLE_ENDIAN), buffer.getInt(buffer.position()) + buffer.position());
    }

    public MetadataItem item(int index) {
        int element = vector(6) + 4 + index * 4;
        return new MetadataItem(this.buffer, element + this.buffer.getInt(element));
    }
}

package metadata;

import java.nio.ByteBuffer;

/**
 * A flatbuffer table read in place: position is where the table starts in buffer. The table
 * begins with the signed distance back to its vtable, whose shorts are the vtable's size, the
 * table's size, then each field's offset within the table (0 when the field is absent).
 */
public class FlatTable {
    public final ByteBuffer buffer;
    public final int position;

    FlatTable(ByteBuffer buffer, int position) {
        this.buffer = buffer;
        this.position = position;
    }

    /**
     * The offset within this table of the field at vtableOffset (4 for the first field, 6 for the
     * second, and so on), or 0 when the field is absent or past the end of the vtable.
     */
    public int fieldOffset(int vtableOffset) {
        int vtable = this.position - this.buffer.getInt(this.position);
        return vtableOffset < this.buffer.getShort(vtable) ? this.buffer.getShort(vtable + vtableOffset) : 0;
    }

    /**
     * Where the vector held by the field at vtableOffset starts (at its length), or 0 when the
     * field is absent. The field holds the vector's distance from the field itself.
     */
    int vector(int vtableOffset) {
        int offset = fieldOffset(vtableOffset);
        if (offset == 0) {
            return 0;
        }
        int field = this.position + offset;
        return field + this.buffer.getInt(field);
    }
}

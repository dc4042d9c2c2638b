/*
 * Holds a fixed public table of twelve integer attribute identifiers in one static array.
 */
package app.attributes;

public abstract class AttrIds {

    public static final int[] attrIds = {
        0x010100c4,
        0x010100eb,
        0x010100f1,
        0x7f04017a,
        0x7f04017b,
        0x7f04017c,
        0x7f04017d,
        0x7f04017e,
        0x7f040202,
        0x7f0402f2,
        0x7f040319,
        0x7f04031f
    };
}

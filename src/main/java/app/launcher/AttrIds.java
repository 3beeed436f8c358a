/*
 * Groups constant attribute-id arrays of two, three, six, ten and twelve entries with int
 * constants that serve as positions into them. An index means something only against the array it
 * was written for. Several names share a value (0x2 appears four times), so a value alone does not
 * tell which array it belongs to.
 */
package app.launcher;

/**
 * Attribute id arrays for styleables and the indices into them.
 */
public final class AttrIds {

    /**
     * Valid positions are 0 and 1; the entries in every array here are in ascending order, and new
     * ids should keep that order.
     */
    public static final int[] ATTRS_PAIR = new int[]{
            16843173,
            16844052,
    };

    public static final int ATTR_ID_03 = 0x0;

    public static final int ATTR_ID_01 = 0x1;

    public static final int ATTR_ID_02 = 0x2;

    /**
     * Positions 0–2. Id 16843173 also opens ATTRS_PAIR, so the same attribute sits at index 0 in
     * both arrays.
     */
    public static final int[] ATTRS_TRIPLE = new int[]{
            16843173,
            16843551,
            2130968616,
    };

    /**
     * Six consecutive ids at positions 0–5; 0x5, as in ATTR_ID_04, is the highest index that fits
     * this array.
     */
    public static final int[] ATTRS_SIX = new int[]{
            2130968936,
            2130968937,
            2130968938,
            2130968939,
            2130968940,
            2130968941,
    };

    public static final int ATTR_ID_08 = 0x2;

    public static final int ATTR_ID_04 = 0x5;

    public static final int ATTR_ID_06 = 0x4;

    public static final int ATTR_ID_21 = 0x2;

    public static final int ATTR_ID_17 = 0x0;

    public static final int ATTR_ID_07 = 0x3;

    public static final int ATTR_ID_32 = 0x2;

    /**
     * Positions 0–9. An index of 0x9, such as ATTR_ID_23 or ATTR_ID_16, is the last slot here and
     * is also in range for ATTRS_TWELVE.
     */
    public static final int[] ATTRS_TEN = new int[]{
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968934,
            2130968942,
            2130968943,
            2130968944,
            2130969439,
    };

    public static final int ATTR_ID_23 = 0x9;

    public static final int ATTR_ID_13 = 0x4;

    public static final int ATTR_ID_19 = 0x7;

    public static final int ATTR_ID_16 = 0x9;

    public static final int ATTR_ID_11 = 0x0;

    public static final int ATTR_ID_27 = 0x6;

    /**
     * Positions 0–11. Index 0xb (ATTR_ID_28) and 0xa (ATTR_ID_31) fit no other array in this
     * class.
     */
    public static final int[] ATTRS_TWELVE = new int[]{
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051,
    };

    public static final int ATTR_ID_24 = 0x8;

    public static final int ATTR_ID_18 = 0x1;

    public static final int ATTR_ID_29 = 0x1;

    public static final int ATTR_ID_28 = 0xb;

    public static final int ATTR_ID_14 = 0x3;

    public static final int ATTR_ID_15 = 0x0;

    public static final int ATTR_ID_25 = 0x0;

    public static final int ATTR_ID_22 = 0x6;

    public static final int ATTR_ID_05 = 0x1;

    public static final int ATTR_ID_20 = 0x5;

    public static final int ATTR_ID_26 = 0x8;

    public static final int ATTR_ID_30 = 0x1;

    public static final int ATTR_ID_12 = 0x3;

    public static final int ATTR_ID_10 = 0x7;

    public static final int ATTR_ID_31 = 0xa;

    public static final int ATTR_ID_33 = 0x5;

    public static final int ATTR_ID_09 = 0x4;

}

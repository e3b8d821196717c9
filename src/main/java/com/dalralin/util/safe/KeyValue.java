/*
 * Pairs a numeric type id with a string value that can be stored as MIME Base64 text and read back
 * as bytes. typeName maps the ids in KNOWN_IDS to entries of the NAMES table, and isKnown tests
 * whether an id is in that list. Both read the static RsaKeyUtil.altPathEnabled flag, which
 * changes their results. toString joins the type name, NAMES[4] and the raw value.
 */
package com.dalralin.util.safe;

import java.io.IOException;

import java.util.Base64;

public class KeyValue implements Activatable {
    protected long id;
    protected String value;
    /**
     * Five entries filled in the static block. Index 0 is for unknown ids, 1 to 3 are for the
     * three known ids in reverse order, and 4 is the separator used by toString.
     */
    private static final String[] NAMES;
    public static final long[] KNOWN_IDS = { 3974881762L, 3974881763L, 3974881764L };

    public static int instanceCount = 0;

    public KeyValue(long id, String value) {
        this.id = id;
        this.value = value;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * setEncodedValue followed by getDecodedValue returns the same bytes, because the MIME decoder
     * skips the line breaks that the encoder inserts.
     */
    public void setEncodedValue(byte[] bytes) {
        this.setValue(encode(bytes));
    }

    public byte[] getDecodedValue() {
        return decode(this.getValue());
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        String typeName = typeName(this.id);
        buffer.append(typeName);
        buffer.append(NAMES[4]).append(this.value);
        return buffer.toString();
    }

    public String getTypeName() {
        return typeName(this.id);
    }

    public static String encode(byte[] bytes) {
        // Output lines hold at most 76 characters and are split with "\n"; for example, 3 input
        // bytes give a single 4-character line.
        Base64.Encoder encoder = Base64.getMimeEncoder(76, "\n".getBytes());
        return encoder.encodeToString(bytes);
    }

    public static byte[] decode(String text) {
        Base64.Decoder decoder = Base64.getMimeDecoder();

        try {
            return decoder.decode(text);
        } catch (IllegalArgumentException e) {
            // Malformed Base64 yields an empty array instead of an exception, so callers can't
            // tell it apart from an empty value.
            return new byte[0];
        }
    }

    public static String typeName(long id) {
        // With the flag clear, the id is compared with each known id in turn: 3974881762 gives
        // NAMES[3], 3974881763 gives NAMES[2], 3974881764 gives NAMES[1], and any other id gives
        // NAMES[0]. With the flag set only the first comparison is made, so 3974881762 yields
        // NAMES[1] and every other id yields NAMES[0].
        int cmp = id < 3974881762L ? -1 : (id == 3974881762L ? 0 : 1);
        if (!RsaKeyUtil.altPathEnabled) {
            if (cmp == 0) {
                return NAMES[3];
            }

            cmp = id < 3974881763L ? -1 : (id == 3974881763L ? 0 : 1);
        }

        if (!RsaKeyUtil.altPathEnabled) {
            if (cmp == 0) {
                return NAMES[2];
            }

            cmp = id < 3974881764L ? -1 : (id == 3974881764L ? 0 : 1);
        }

        return cmp == 0 ? NAMES[1] : NAMES[0];
    }

    public static boolean isKnown(long id) {
        boolean altPath = RsaKeyUtil.altPathEnabled;
        // With the flag clear, returns true only for an id equal to an entry of KNOWN_IDS. With
        // the flag set, the first pass returns at once: a cmp of -1 or 1 has its low bit set, so
        // any id except 3974881762 gives true and that id gives false.
        for (int i = 0; i < KNOWN_IDS.length; i++) {
            long knownId = KNOWN_IDS[i];
            int cmp = id < knownId ? -1 : (id == knownId ? 0 : 1);
            if (altPath) {
                return (cmp & 1) != 0;
            }

            if (cmp == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Position-cycled XOR with five fixed values, which undoes itself when applied twice. It fills
     * NAMES at class load.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] names = new String[5];
        names[0] = unmask("");
        names[1] = unmask("");
        names[2] = unmask("");
        names[3] = unmask("");
        names[4] = unmask("");
        NAMES = names;
    }
}

package com.zalmerix.crl.der;

import java.io.ByteArrayOutputStream;

/**
 * The object identifiers the certificate and CRL code knows, by number: 1 to 7 name attributes
 * (CN, C, L, ST, O, OU, EMAIL), 8 to 13 and 27, 28 key and signature algorithms, the others
 * extensions. 0 stands for an identifier that is not known.
 */
public final class ObjectIdentifier {

    private static final String[] TABLE = {
        null, "2.5.4.3", "2.5.4.6", "2.5.4.7", "2.5.4.8", "2.5.4.10", "2.5.4.11",
        "1.2.840.113549.1.9.1", "1.2.840.10040.4.1", "1.2.840.10040.4.3", "1.2.840.113549.1.1.1",
        "1.2.840.113549.1.1.2", "1.2.840.113549.1.1.4", "1.2.840.113549.1.1.5", "2.5.29.14",
        "2.5.29.15", "2.5.29.18", "2.5.29.20", "2.5.29.24", "2.5.29.19", "2.5.29.29", "2.5.29.31",
        "2.5.29.37", "2.16.840.1.113730.1.1", "2.5.29.17", "2.5.29.32", "2.5.29.35",
        "1.2.840.10045.2.1", "1.2.840.10045.4.1", "2.5.29.27", "2.5.29.28", "2.5.29.36",
        "2.5.29.33", "2.5.29.30", "2.5.29.46", "2.5.29.21"
    };

    private ObjectIdentifier() {
    }

    /** The number of an encoded identifier (its content bytes), or 0 if it is not known. */
    public static int lookup(byte[] encoded) {
        String dotted = toDottedString(encoded);
        for (int i = 1; i < TABLE.length; i++)
            if (TABLE[i].equals(dotted))
                return i;
        return 0;
    }

    /** The content bytes of the identifier with the given number, or null if there is none. */
    public static byte[] encode(int id) {
        if (id <= 0 || id >= TABLE.length)
            return null;
        String[] parts = TABLE[id].split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeArc(out, Long.parseLong(parts[0]) * 40 + Long.parseLong(parts[1]));
        for (int i = 2; i < parts.length; i++)
            writeArc(out, Long.parseLong(parts[i]));
        return out.toByteArray();
    }

    private static void writeArc(ByteArrayOutputStream out, long arc) {
        int shift = 0;
        while ((arc >> (shift + 7)) != 0)
            shift += 7;
        for (; shift > 0; shift -= 7)
            out.write((int) (0x80 | (arc >> shift) & 0x7f));
        out.write((int) (arc & 0x7f));
    }

    /** The dotted form, such as "2.5.29.15", of an identifier's content bytes. */
    public static String toDottedString(byte[] encoded) {
        StringBuffer sb = new StringBuffer();
        long arc = 0;
        boolean first = true;
        for (int i = 0; i < encoded.length; i++) {
            arc = (arc << 7) | (encoded[i] & 0x7f);
            if ((encoded[i] & 0x80) != 0)
                continue;
            if (first) {
                int top = arc < 80 ? (int) (arc / 40) : 2;
                sb.append(top).append('.').append(arc - 40 * top);
                first = false;
            } else {
                sb.append('.').append(arc);
            }
            arc = 0;
        }
        return sb.toString();
    }
}

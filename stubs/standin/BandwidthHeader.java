/*
 * Part of the session server stand-in (`bandwidth` input line): reads the bandwidth header in
 * front of each client packet, as the client's bandwidth layer writes it, and prints its fields
 * when any is set: the flag byte (0x80 marked, 0x40 probe, 0x20 timing answer, 0x10 measured
 * rate, 0x08 delay), then the 2-byte rate (11-bit mantissa below its implied top bit, 5-bit
 * shift count) and the 2-byte delay in milliseconds.
 */
package standin;

class BandwidthHeader {

    /** Prints the header at the start of b; returns its length. */
    static int read(byte[] b) {
        int flags = b[0] & 0xFF, at = 1;
        StringBuilder s = new StringBuilder(String.format("client> bandwidth header flags %02x", flags));
        if ((flags & 0x10) != 0) {
            int packed = SessionServer.readShort(b, at);
            at += 2;
            s.append(", rate ").append(((packed & 2047) | 2048L) << 20 >>> (packed >> 11));
        }
        if ((flags & 0x08) != 0) {
            s.append(", delay ").append(SessionServer.readShort(b, at));
            at += 2;
        }
        if (flags != 0) System.out.println(s);
        return at;
    }
}

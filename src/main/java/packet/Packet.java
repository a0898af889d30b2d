/*
 * Parses and builds IPv4 packets, and its u16 and u32 read big-endian fields for the UDP, TCP and
 * DNS code.
 */
package packet;

import java.nio.ByteBuffer;

public class Packet {
    public final byte[] bytes;
    public final int sourceIp, destIp, protocol, headerLength, length;

    private Packet(byte[] b, int len) {
        bytes = b;
        headerLength = (b[0] & 15) * 4;
        length = u16(b, 2);
        // Rejects buffers under 20 bytes, versions other than 4, headers under 20 bytes, and total
        // lengths below the header or beyond len.
        if (len < 20 || (b[0] & 0xf0) != 0x40 || headerLength < 20 || length < headerLength || length > len) throw new IllegalArgumentException("bad IPv4");
        protocol = b[9] & 255;
        sourceIp = u32(b, 12);
        destIp = u32(b, 16);
    }

    public static Packet parse(byte[] bytes, int len) {
        return new Packet(bytes, len);
    }

    public static byte[] build(int src, int dst, int protocol, byte[] segment, int sumAt) {
        int n = segment.length;
        // Version 4 with a 5-word header, total length 20 + n and TTL 64; id, flags and checksum
        // stay zero until the checksum is set below.
        ByteBuffer b = ByteBuffer.allocate(20 + n).putInt(0x45 << 24 | 20 + n).putInt(0).putInt(64 << 24 | protocol << 16);
        byte[] p = b.putInt(src).putInt(dst).put(segment).putShort(10, (short) ~sum(b.array(), 0, 20, 0)).array();
        // Pseudo-header sum of the addresses at bytes 12–19 plus protocol and segment length,
        // stored at sumAt in the segment: 6 for UDP, 16 for TCP.
        b.putShort(20 + sumAt, (short) ~sum(p, 20, n, sum(p, 12, 8, protocol + n)));
        return p;
    }

    private static int sum(byte[] b, int off, int len, int s) {
        for (int i = 0; i < len; i += 2) s += (b[off + i] & 255) << 8 | (i + 1 < len ? b[off + i + 1] & 255 : 0);
        // Folds carries back into 16 bits: 0x1fffe becomes 0xffff.
        return s > 0xffff ? sum(b, 0, 0, (s & 0xffff) + (s >>> 16)) : s;
    }

    public static int u16(byte[] b, int i) {
        return (b[i] & 255) << 8 | b[i + 1] & 255;
    }

    public static int u32(byte[] b, int i) {
        return u16(b, i) << 16 | u16(b, i + 2);
    }
}

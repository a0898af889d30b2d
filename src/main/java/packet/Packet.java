package packet;

// An IPv4 packet: the header fields that the VPN routes by, over the bytes it was read from.
public class Packet {
    public final byte[] bytes;
    public final int sourceIp, destIp, protocol, headerLength, length;

    private Packet(byte[] bytes, int len) {
        if (len < 20 || (bytes[0] & 0xf0) != 0x40) throw new IllegalArgumentException("not an IPv4 packet");
        this.bytes = bytes;
        headerLength = (bytes[0] & 15) * 4;
        length = u16(bytes, 2);
        if (headerLength < 20 || length < headerLength || length > len) throw new IllegalArgumentException("truncated IPv4 packet");
        protocol = bytes[9] & 255;
        sourceIp = u32(bytes, 12);
        destIp = u32(bytes, 16);
    }

    public static Packet parse(byte[] bytes, int len) {
        return new Packet(bytes, len);
    }

    // A packet from src to dst carrying the segment, whose checksum at sumAt is filled in unless sumAt is -1.
    public static byte[] build(int src, int dst, int protocol, byte[] segment, int sumAt) {
        byte[] b = new byte[20 + segment.length];
        put32(b, 0, 0x45 << 24 | b.length);
        put32(b, 8, 64 << 24 | protocol << 16);
        put32(b, 12, src);
        put32(b, 16, dst);
        put16(b, 10, ~sum(b, 0, 20, 0));
        System.arraycopy(segment, 0, b, 20, segment.length);
        if (sumAt >= 0) put16(b, 20 + sumAt, ~sum(b, 20, segment.length, sum(b, 12, 8, protocol + segment.length)));
        return b;
    }

    private static int sum(byte[] b, int off, int len, int s) {
        for (int i = 0; i < len; i += 2) s += (b[off + i] & 255) << 8 | (i + 1 < len ? b[off + i + 1] & 255 : 0);
        while (s >> 16 != 0) s = (s & 0xffff) + (s >> 16);
        return s;
    }

    public static int u16(byte[] b, int i) {
        return (b[i] & 255) << 8 | b[i + 1] & 255;
    }

    public static int u32(byte[] b, int i) {
        return u16(b, i) << 16 | u16(b, i + 2);
    }

    public static void put16(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 8);
        b[i + 1] = (byte) v;
    }

    public static void put32(byte[] b, int i, int v) {
        put16(b, i, v >> 16);
        put16(b, i + 2, v);
    }
}

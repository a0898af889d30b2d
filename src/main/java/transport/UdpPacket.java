/*
 * Reads the UDP header that follows an IPv4 header, and builds UDP datagrams wrapped in IPv4.
 */
package transport;

import java.nio.ByteBuffer;
import java.util.Arrays;
import packet.Packet;

public class UdpPacket {
    public final int sourcePort, destPort;
    public final byte[] payload;

    private UdpPacket(Packet p, int o) {
        int length = Packet.u16(p.bytes, o + 4);
        // The UDP length must cover its 8-byte header and fit in the IPv4 total length past the IP
        // header.
        if (length < 8 || length > p.length - o) throw new IllegalArgumentException("truncated UDP");
        sourcePort = Packet.u16(p.bytes, o);
        destPort = Packet.u16(p.bytes, o + 2);
        payload = Arrays.copyOfRange(p.bytes, o + 8, o + length);
    }

    public static UdpPacket parse(Packet p) {
        return new UdpPacket(p, p.headerLength);
    }

    public static byte[] build(int src, int srcPort, int dst, int dstPort, byte[] data) {
        // Ports first, then the length, with a zero checksum that Packet.build fills at offset 6
        // under protocol 17.
        ByteBuffer u = ByteBuffer.allocate(8 + data.length).putInt(srcPort << 16 | dstPort).putInt(8 + data.length << 16);
        return Packet.build(src, dst, 17, u.put(data).array(), 6);
    }
}

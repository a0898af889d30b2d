package transport;

import java.util.Arrays;

import packet.Packet;

// The UDP datagram that an IPv4 packet carries.
public class UdpPacket {
    public final int sourcePort, destPort;
    public final byte[] payload;

    private UdpPacket(Packet p, int o) {
        int length = p.length - o < 8 ? 0 : Packet.u16(p.bytes, o + 4);
        if (length < 8 || length > p.length - o) throw new IllegalArgumentException("truncated UDP datagram");
        sourcePort = Packet.u16(p.bytes, o);
        destPort = Packet.u16(p.bytes, o + 2);
        payload = Arrays.copyOfRange(p.bytes, o + 8, o + length);
    }

    public static UdpPacket parse(Packet p) {
        return new UdpPacket(p, p.headerLength);
    }

    // A packet carrying data from src:srcPort to dst:dstPort, with no UDP checksum.
    public static byte[] build(int src, int srcPort, int dst, int dstPort, byte[] data) {
        byte[] u = new byte[8 + data.length];
        Packet.put32(u, 0, srcPort << 16 | dstPort);
        Packet.put16(u, 4, u.length);
        System.arraycopy(data, 0, u, 8, data.length);
        return Packet.build(src, dst, 17, u, -1);
    }
}

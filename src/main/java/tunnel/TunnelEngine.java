/*
 * Terminates tun traffic in user space. inject parses each IPv4 packet. A UDP datagram goes to a
 * worker that relays it through a new protected DatagramSocket; a TCP segment updates its flow's
 * Connection, each backed by a real Socket read on its own worker. Answers are built as IPv4
 * packets for the PacketWriter. start must precede inject, and stop interrupts the workers and
 * closes every connection.
 */
package tunnel;

import java.io.IOException;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.*;
import packet.Packet;
import transport.UdpPacket;

// No TCP retransmission or windowing: the tun loses nothing.
public class TunnelEngine {
    private static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;
    private static final byte[] NONE = {};
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private TunnelConfig config;
    private PacketWriter writer;
    private SocketProtector protector;
    private ExecutorService workers;

    public void start(TunnelConfig config, PacketWriter writer, SocketProtector protector) {
        this.config = config;
        this.writer = writer;
        this.protector = protector;
        workers = Executors.newCachedThreadPool();
    }

    public void stop() {
        workers.shutdownNow();
        connections.values().forEach(Connection::close);
    }

    /**
     * Malformed IPv4 or UDP headers throw IllegalArgumentException; protocols other than UDP (17)
     * and TCP (6) are dropped.
     */
    public void inject(byte[] packet, int len) {
        Packet p = Packet.parse(packet, len);
        if (p.protocol == 17) {
            UdpPacket u = UdpPacket.parse(p);
            workers.execute(() -> relay(p, u));
        } else if (p.protocol == 6) {
            segment(p);
        }
    }

    private void relay(Packet p, UdpPacket u) {
        try (DatagramSocket socket = new DatagramSocket()) {
            if (!protector.protect(socket)) return;
            // Replies are forwarded until none arrives within this timeout; the
            // SocketTimeoutException that follows is an IOException and ends the relay.
            socket.setSoTimeout((int) config.udpReplyTimeoutMillis());
            socket.send(new DatagramPacket(u.payload, u.payload.length, address(p.destIp), u.destPort));
            // Leaves room for 20 IPv4 and 8 UDP header bytes: an MTU of 1500 allows 1472 bytes.
            for (DatagramPacket reply = new DatagramPacket(new byte[config.mtu() - 28], config.mtu() - 28); ; ) {
                socket.receive(reply);
                write(UdpPacket.build(p.destIp, u.destPort, p.sourceIp, u.sourcePort, Arrays.copyOf(reply.getData(), reply.getLength())));
            }
        } catch (IOException timedOut) { }
    }

    private void segment(Packet p) {
        byte[] b = p.bytes;
        // flags keeps FIN, SYN, RST, PSH and ACK; data is the payload offset, the header-length
        // nibble times four, so byte 0x50 gives o + 20.
        int o = p.headerLength, seq = Packet.u32(b, o + 4), ack = Packet.u32(b, o + 8), flags = b[o + 13] & 31, data = o + (b[o + 12] >> 2 & 60);
        String key = p.sourceIp + ">" + p.destIp + ":" + Packet.u32(b, o);
        Connection c = connections.get(key);
        if ((flags & RST) != 0) {
            if (c != null) c.close();
        } else if ((flags & SYN) != 0) {
            if (c == null) {
                connections.put(key, c = new Connection());
                c.syn = p;
                c.theirSeq = seq + 1;
                workers.execute(c::run);
            }
        } else if (c == null) {
            // Unknown flows get RST|ACK numbered from their ack: seq 50 with one byte and ack 9
            // gives seq 9, ack 51.
            reply(p, ack, seq + p.length - data + (flags & FIN), RST | ACK, NONE, 0);
        } else {
            c.receive(seq, ack, flags, b, data, p.length - data);
        }
    }

    // A TCP segment back to where p came from.
    private void reply(Packet p, int seq, int ack, int flags, byte[] data, int n) {
        // Rotating the port word by 16 swaps the ports, so 4000→p becomes p→4000.
        ByteBuffer t = ByteBuffer.allocate(20 + n).putInt(Integer.rotateLeft(Packet.u32(p.bytes, p.headerLength), 16)).putInt(seq);
        // 0x5000ffff gives a 20-byte header and a 65535 window, the flags land in byte 13, and the
        // checksum is filled at offset 16.
        write(Packet.build(p.destIp, p.sourceIp, 6, t.putInt(ack).putInt(0x5000ffff | flags << 16).putInt(0).put(data, 0, n).array(), 16));
    }

    private void write(byte[] packet) {
        writer.write(packet, packet.length);
    }

    private static InetAddress address(int ip) throws IOException {
        return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(ip).array());
    }

    private final class Connection {
        final Socket socket = new Socket();
        Packet syn;
        int mySeq = (int) System.nanoTime(), theirSeq;
        boolean appFin, finSent;

        /**
         * SYN|ACK goes out only after the upstream connect succeeds, so a refused connect yields
         * RST instead; server data then goes out in MTU-sized chunks, followed by FIN.
         */
        void run() {
            try {
                if (!protector.protect(socket)) throw new IOException();
                InetSocketAddress server = new InetSocketAddress(address(syn.destIp), Packet.u16(syn.bytes, syn.headerLength + 2));
                socket.connect(server, (int) config.connectTimeoutMillis());
                send(SYN | ACK, NONE, 0);
                byte[] buffer = new byte[config.mtu() - 40];
                for (int n; (n = socket.getInputStream().read(buffer)) > 0; ) send(PSH | ACK, buffer, n);
                send(FIN | ACK, NONE, 0);
            } catch (IOException e) {
                reset();
            }
        }

        /**
         * Synchronized because the reader thread and the packet thread both send; SYN and FIN each
         * take one sequence number.
         */
        synchronized void send(int flags, byte[] data, int n) {
            reply(syn, mySeq, theirSeq, flags, data, n);
            mySeq += n + ((flags & (SYN | FIN)) != 0 ? 1 : 0);
            finSent |= (flags & FIN) != 0;
        }

        void receive(int seq, int ack, int flags, byte[] b, int off, int n) {
            try {
                // The payload reaches the server before it is acknowledged, and FIN only
                // half-closes the socket, so server data can still come back.
                if (n > 0) socket.getOutputStream().write(b, off, n);
                if ((flags & FIN) != 0) socket.shutdownOutput();
            } catch (IOException e) {
                reset();
                return;
            }
            synchronized (this) {
                // FIN is bit 1, so it adds one: seq 105 with FIN and no data gives 106.
                theirSeq = seq + n + (flags & FIN);
                appFin |= (flags & FIN) != 0;
                if (n > 0 || (flags & FIN) != 0) send(ACK, NONE, 0);
                // The flow ends once both sides have sent FIN and the app has acknowledged ours.
                if (appFin && finSent && ack == mySeq) close();
            }
        }

        void reset() {
            // Removal succeeds only while the flow is still registered, so at most one RST goes
            // out, and none after close.
            if (connections.values().remove(this)) send(RST | ACK, NONE, 0);
            close();
        }

        void close() {
            connections.values().remove(this);
            try {
                socket.close();
            } catch (IOException ignored) { }
        }
    }
}

/*
 * Robolectric tests that drive the VPN end to end. connect launches MainActivity with node and DNS
 * extras from system properties, answers the consent request and builds the service that was
 * started. Packets enter the tun through TunDevice.device, and exchange reads back what the app
 * writes. shown joins the Builder settings, the service state and the foreground notification into
 * one string.
 */
package com.nortenex.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import packet.Packet;
import stubs.TunDevice;
import transport.UdpPacket;

@RunWith(RobolectricTestRunner.class)
public class NortenexVpnServiceTest {
    static final int TUN = 0x0a62000c, LOCAL = 0x7f000001, OTHER = 0x7f0000c8; // 10.98.0.12; 127.0.0.1, routed; 127.0.0.200
    MainActivity activity;
    NortenexVpnService service;

    /**
     * Consent -1 is RESULT_OK and 0 is RESULT_CANCELED; clearing settings keeps only this call's
     * Builder settings, and declining returns null.
     */
    NortenexVpnService connect(int consent) {
        Intent launch = new Intent();
        for (String extra : new String[] {"nodeIp", "primaryDns", "secondaryDns"}) launch.putExtra(extra, System.getProperty(extra));
        TunDevice.settings.clear();
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), consent, null);
        Intent started = shadowOf(activity).getNextStartedService();
        return service = started == null ? null : Robolectric.buildService(NortenexVpnService.class, started).create().get();
    }

    static String shown(NortenexVpnService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return TunDevice.settings + " " + NortenexVpnService.state + ", notification " + shadowOf(service).getLastForegroundNotificationId()
                + " on " + n.getChannelId() + ": " + n.extras.getString(Notification.EXTRA_TEXT) + " [" + n.actions[0].title + "]";
    }

    /**
     * A 12-byte header with one question, then each label prefixed by its length, a zero, and type
     * and class 1.
     */
    static byte[] dns(String name) {
        String q = "\0\1\1\0\0\1\0\0\0\0\0\0";
        for (String label : name.split("\\.")) q += (char) label.length() + label;
        return (q + "\0\0\1\0\1").getBytes();
    }

    static void write(byte[] packet) throws Exception {
        TunDevice.device.write(ByteBuffer.wrap(packet));
    }

    /**
     * Waits up to five seconds for the app's next tun packet; a null packet only listens.
     */
    static Packet exchange(byte[] packet) throws Exception {
        if (packet != null) write(packet);
        DatagramPacket d = new DatagramPacket(new byte[2000], 2000);
        TunDevice.device.socket().setSoTimeout(5000);
        TunDevice.device.socket().receive(d);
        return Packet.parse(d.getData(), d.getLength());
    }

    // From the tun's port 4000 to 127.0.0.1's port; tcp gives the answer's flags, seq and ack.
    static byte[] segment(int port, int seq, int ack, int flags, String data) {
        // Data offset of 5 words, flags in byte 13, zero window; the checksum is filled at offset
        // 16.
        ByteBuffer t = ByteBuffer.allocate(20 + data.length()).putInt(4000 << 16 | port).putInt(seq).putInt(ack).putInt(0x50000000 | flags << 16);
        return Packet.build(TUN, LOCAL, 6, t.putInt(0).put(data.getBytes()).array(), 16);
    }

    /**
     * Byte 33 holds the TCP flags after a 20-byte IPv4 header; bytes 24 and 28 hold seq and ack.
     */
    static String tcp(int port, int seq, int ack, int flags, String data) throws Exception {
        byte[] p = exchange(segment(port, seq, ack, flags, data)).bytes;
        return p[33] + " " + Packet.u32(p, 24) + " " + Packet.u32(p, 28);
    }

    @Test
    public void connectsUnlessDeclined() {
        assertEquals("[10.98.0.12/32, dns 8.8.4.4, dns 8.8.8.8, disallowed com.nortenex.pro, route 0.0.0.0/0] eConnected, notification 2 "
                + "on com.nortenex.pro: Nortenex VPN is connected [Disconnect]", shown(connect(-1)));
        assertEquals("10.98.0.12", App.context.getSharedPreferences("nortenex", 0).getString("tunnel_ip", null));
        assertNull(connect(0));
        NortenexVpnService.tunnelAddress = "10.98.0.x";
        // A malformed tunnel address is expected to make the service stop itself during create.
        assertTrue(shadowOf(Robolectric.buildService(NortenexVpnService.class).create().get()).isStoppedBySelf());
    }

    @Test
    public void splitsRoutedAndAllowedTrafficFromTheRest() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            connect(-1);
            write(UdpPacket.build(TUN, 4000, LOCAL, echo.getLocalPort(), "hi".getBytes()));
            DatagramPacket got = new DatagramPacket(new byte[2], 2);
            echo.setSoTimeout(5000);
            echo.receive(got);
            echo.send(new DatagramPacket("ho".getBytes(), 2, got.getSocketAddress()));
            UdpPacket reply = UdpPacket.parse(exchange(null));
            assertEquals("hi ho 4000", new String(got.getData()) + " " + new String(reply.payload) + " " + reply.destPort);
        }
        byte[] other = UdpPacket.build(TUN, 4000, OTHER, 9, "x".getBytes()), v6 = java.util.Arrays.copyOf(new byte[] {0x60}, 40);
        // Not polled: the loop's first poll must return the next packet, so this matching query
        // must not be queued.
        write(UdpPacket.build(TUN, 4000, OTHER, 53, dns("www.Example.com")));
        // Each must reach the queue unchanged: a non-matching name, a non-DNS datagram, an IPv6
        // header (0x60), and 25 bytes of a 29-byte packet.
        for (byte[] p : new byte[][] {UdpPacket.build(TUN, 4000, OTHER, 53, dns("badexample.com")), other, v6,
                java.util.Arrays.copyOf(other, 25)}) {
            write(p);
            assertEquals(ByteBuffer.wrap(p), service.getPacketQueue().poll(5, TimeUnit.SECONDS));
        }
        assertEquals("true false", service.routeTable.contains(0x7f00007f) + " " + service.routeTable.contains(0x7f000080));
    }

    @Test
    public void relaysTcpAndResetsWhatItCannot() throws Exception {
        connect(-1);
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // A SYN (2) at seq 100 must get SYN|ACK (18) acknowledging 101; that answer's seq plus one
        // is acknowledged from then on.
        int port = server.getLocalPort(), seq = Integer.parseInt(tcp(port, 100, 0, 2, "").replaceAll("^18 (.*) 101$", "$1")) + 1;
        Socket peer = server.accept();
        // ping at 101 gets ACK (16) for 105; the following FIN|ACK (17) at 105 gets 106.
        assertEquals("16 " + seq + " 105", tcp(port, 101, seq, 24, "ping"));
        assertEquals("16 " + seq + " 106", tcp(port, 105, seq, 17, ""));
        assertEquals("ping", new String(peer.getInputStream().readAllBytes()));
        peer.getOutputStream().write("pong".getBytes());
        peer.shutdownOutput();
        // The server's data follows 40 header bytes, and its end of stream arrives as FIN|ACK.
        assertEquals("pong", new String(exchange(null).bytes, 40, 4));
        assertEquals(17, exchange(null).bytes[33]);
        write(segment(port, 106, seq + 5, 16, "")); // closes without a reset
        server.close();
        // A refused connect answers RST|ACK (20) acknowledging 8; the random seq in the middle is
        // cut out.
        assertEquals("20 8", tcp(port, 7, 0, 2, "").replaceAll(" .* ", " "));
        // An unknown flow gets RST|ACK at seq 9, its ack, acknowledging 50 plus one byte.
        assertEquals("20 9 51", tcp(port, 50, 9, 16, "x"));
    }

    void assertStopped() throws Exception {
        // Up to 200 rounds of 50 ms, running main-looper tasks, until the service stops itself.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        service.onDestroy(); // what the host does once the service stopped itself
        shadowOf(Looper.getMainLooper()).idle();
        String shown = shadowOf(service).isStoppedBySelf() + " " + NortenexVpnService.state + " " + activity.screen.getText();
        assertEquals("true eDisconnected {\"ret\":0,\"message\":\"\"}", shown);
    }

    @Test
    public void disconnectsFromTheNotificationButNotFromTheReceiversOwnIntent() throws Exception {
        connect(-1);
        // A broadcast marked isFromReceiver must queue no disconnect work; the notification's
        // first action must then stop the service.
        activity.sendBroadcast(new Intent(activity, NotificationClickReceiver.class).putExtra("isFromReceiver", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(androidx.work.WorkManager.getInstance(activity).getWorkInfosByTag(DisconnectVPNWorker.requestTag).get().isEmpty());
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        assertStopped();
    }

    @Test
    public void disconnectsOnAClockChange() throws Exception {
        connect(-1);
        // A system clock change alone is expected to stop the service.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertStopped();
    }
}

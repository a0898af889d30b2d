package com.nortenex.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.Arrays;
import netutil.IpUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import packet.Packet;
import stubs.TunDevice;
import transport.UdpPacket;

@RunWith(RobolectricTestRunner.class)
public class NortenexVpnServiceTest {
    static final int TUN = IpUtils.toInt("10.98.0.12"), LOCAL = IpUtils.toInt("127.0.0.1"), OTHER = IpUtils.toInt("127.0.0.200");
    MainActivity activity;
    ServiceController<NortenexVpnService> vpn;

    NortenexVpnService connect() {
        TunDevice.settings.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        return (vpn = Robolectric.buildService(NortenexVpnService.class, shadowOf(activity).getNextStartedService()).create()).get();
    }

    static void send(byte[] packet) throws IOException {
        TunDevice.device.write(ByteBuffer.wrap(packet));
    }

    static Packet receive() throws IOException {
        DatagramPacket d = new DatagramPacket(new byte[2000], 2000);
        TunDevice.device.socket().setSoTimeout(5000);
        TunDevice.device.socket().receive(d);
        return Packet.parse(d.getData(), d.getLength());
    }

    static byte[] tcp(int port, int seq, int ack, int flags, String data) {
        byte[] t = Arrays.copyOf(new byte[20], 20 + data.length());
        Packet.put32(t, 0, 4000 << 16 | port);
        Packet.put32(t, 4, seq);
        Packet.put32(t, 8, ack);
        Packet.put32(t, 12, 0x50000000 | flags << 16);
        System.arraycopy(data.getBytes(), 0, t, 20, data.length());
        return Packet.build(TUN, LOCAL, 6, t, 16);
    }

    @Test
    public void connectsFromMainActivity() {
        NortenexVpnService service = connect();
        assertEquals(Arrays.asList("address 10.98.0.12/32", "dns 8.8.4.4", "dns 8.8.8.8", "disallowed com.nortenex.pro",
                "route 0.0.0.0/0", "mtu 1499", "session NortenexVPN"), TunDevice.settings);
        assertEquals("10.98.0.12", App.context.getSharedPreferences("nortenex", 0).getString(config.PrefsStore.KEY_TUNNEL_IP, null));
        assertEquals(NortenexVpnService.VpnState.eConnected, NortenexVpnService.state);
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("com.nortenex.pro", n.getChannelId());
        assertEquals("Nortenex VPN is connected", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Disconnect", n.actions[0].title);
        assertEquals(NotificationClickReceiver.class.getName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void decliningConsentStartsNoService() {
        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(declined).receiveResult(shadowOf(declined).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(declined).getNextStartedService());
    }

    @Test
    public void splitsRoutedAndAllowedTrafficFromTheRest() throws Exception {
        NortenexVpnService service = connect();
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            send(UdpPacket.build(TUN, 4000, LOCAL, echo.getLocalPort(), "hi".getBytes()));
            DatagramPacket got = new DatagramPacket(new byte[9], 9);
            echo.setSoTimeout(5000);
            echo.receive(got);
            echo.send(new DatagramPacket("ho".getBytes(), 2, got.getSocketAddress()));
            UdpPacket reply = UdpPacket.parse(receive());
            assertEquals("hi ho 4000", new String(got.getData(), 0, got.getLength()) + " " + new String(reply.payload) + " " + reply.destPort);
        }
        byte[] denied = UdpPacket.build(TUN, 4000, OTHER, 53, RulesTest.dns("badexample.com")), v6 = new byte[40];
        byte[] other = UdpPacket.build(TUN, 4000, OTHER, 9, "x".getBytes()), truncated = Arrays.copyOf(other, 25);
        v6[0] = 0x60;
        send(UdpPacket.build(TUN, 4000, OTHER, 53, RulesTest.dns("www.example.com")));
        for (byte[] p : new byte[][] {denied, other, truncated, v6}) {
            send(p);
            assertArrayEquals(p, ((ByteBuffer) service.getPacketQueue().poll(5, java.util.concurrent.TimeUnit.SECONDS)).array());
        }
        NortenexVpnService.enqueuePacket(other, other.length);
        assertEquals(ByteBuffer.wrap(other), service.getPacketQueue().poll());
        assertTrue(service.getPacketQueue().isEmpty());
    }

    @Test
    public void relaysTcpBothWays() throws Exception {
        connect();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = server.getLocalPort();
            send(tcp(port, 100, 0, 2, ""));
            Packet synAck = receive();
            assertEquals(0x12, synAck.bytes[33]);
            assertEquals(101, Packet.u32(synAck.bytes, 28));
            int seq = Packet.u32(synAck.bytes, 24) + 1;
            Socket peer = server.accept();
            send(tcp(port, 101, seq, 0x18, "ping"));
            byte[] ping = new byte[4];
            peer.getInputStream().read(ping);
            peer.getOutputStream().write("pong".getBytes());
            peer.shutdownOutput();
            String data = "";
            for (Packet p = receive(); (p.bytes[33] & 1) == 0; p = receive()) {
                data += new String(p.bytes, 40, p.length - 40);
            }
            assertEquals("ping pong", new String(ping) + " " + data);
            send(tcp(port, 105, seq + 5, 0x11, ""));
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void answersRstForRefusedOrUnknownConnections() throws Exception {
        connect();
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        send(tcp(port, 7, 0, 2, ""));
        Packet refused = receive();
        assertEquals(0x14, refused.bytes[33]);
        assertEquals(8, Packet.u32(refused.bytes, 28));
        send(tcp(port, 50, 9, 0x10, "x"));
        Packet unknown = receive();
        assertEquals("20 9 51", unknown.bytes[33] + " " + Packet.u32(unknown.bytes, 24) + " " + Packet.u32(unknown.bytes, 28));
    }

    void connectedThenStopped(Runnable stop) throws Exception {
        NortenexVpnService service = connect();
        stop.run();
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(NortenexVpnService.VpnState.eDisconnected, NortenexVpnService.state);
        vpn.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"ret\":0,\"message\":\"\"}", activity.screen.getText().toString());
    }

    @Test
    public void disconnectsFromTheNotification() throws Exception {
        connectedThenStopped(() -> {
            try {
                shadowOf(vpn.get()).getLastForegroundNotification().actions[0].actionIntent.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void disconnectsOnAClockChange() throws Exception {
        connectedThenStopped(() -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED)));
    }

    @Test
    public void ignoresTheReceiversOwnIntent() throws Exception {
        connect();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(activity, NotificationClickReceiver.class).putExtra("isFromReceiver", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(androidx.work.WorkManager.getInstance(activity).getWorkInfosByTag(DisconnectVPNWorker.requestTag).get().isEmpty());
    }
}

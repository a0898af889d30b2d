package stubs;

import android.net.VpnService;
import android.net.VpnService.Builder;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowVpnService;

// Stand-in for the host's tun device, which the JVM lacks. Builder records the tunnel's settings, and establish() opens one end
// of a connected pair of loopback DatagramChannels (a packet a read or write, as on a tun); the other end, device, is where apps'
// packets are written and the VPN's read. protect(DatagramSocket) answers true: here every socket already goes around the tunnel.
public class TunDevice {
    public static final List<String> settings = new ArrayList<>();
    public static DatagramChannel device;

    @Implements(Builder.class)
    public static class ShadowBuilder {
        @RealObject Builder builder;

        Builder add(String setting) {
            settings.add(setting);
            return builder;
        }

        @Implementation protected Builder addAddress(String address, int prefix) { return add("address " + address + "/" + prefix); }
        @Implementation protected Builder addDnsServer(String address) { return add("dns " + address); }
        @Implementation protected Builder addRoute(String address, int prefix) { return add("route " + address + "/" + prefix); }
        @Implementation protected Builder addAllowedApplication(String app) { return add("allowed " + app); }
        @Implementation protected Builder addDisallowedApplication(String app) { return add("disallowed " + app); }
        @Implementation protected Builder setMtu(int mtu) { return add("mtu " + mtu); }
        @Implementation protected Builder setSession(String session) { return add("session " + session); }

        @Implementation protected ParcelFileDescriptor establish() throws Exception {
            InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
            DatagramChannel tun = DatagramChannel.open().bind(loopback);
            device = DatagramChannel.open().bind(loopback).connect(tun.getLocalAddress());
            tun.connect(device.getLocalAddress());
            Method fd = tun.getClass().getMethod("getFD");
            fd.setAccessible(true);
            return new ParcelFileDescriptor((FileDescriptor) fd.invoke(tun));
        }
    }

    @Implements(VpnService.class)
    public static class ShadowVpn extends ShadowVpnService {
        @Implementation protected boolean protect(DatagramSocket socket) { return true; }
    }
}

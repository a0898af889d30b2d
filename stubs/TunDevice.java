package stubs;

import android.net.VpnService;
import android.net.VpnService.Builder;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.channels.DatagramChannel;
import java.util.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowVpnService;

// Stand-in for the host's tun: two loopback DatagramChannels, the apps' end being device; Builder records the settings.
public class TunDevice {
    public static final List<String> settings = new ArrayList<>();
    public static DatagramChannel device, tun; // held, or the collector closes the tun

    @Implements(Builder.class)
    public static class ShadowBuilder {
        @RealObject Builder builder;

        Builder add(String setting) {
            settings.add(setting);
            return builder;
        }

        @Implementation protected Builder addAddress(String address, int prefix) { return add(address + "/" + prefix); }
        @Implementation protected Builder addDnsServer(String address) { return add("dns " + address); }
        @Implementation protected Builder addRoute(String address, int prefix) { return add("route " + address + "/" + prefix); }
        @Implementation protected Builder addDisallowedApplication(String app) { return add("disallowed " + app); }

        /**
         * Returns a loopback UDP channel's descriptor, not a tun interface as VpnService.Builder
         * does.
         */
        @Implementation protected ParcelFileDescriptor establish() throws Exception {
            InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
            tun = DatagramChannel.open().bind(loopback);
            device = DatagramChannel.open().bind(loopback).connect(tun.getLocalAddress());
            Method fd = tun.connect(device.getLocalAddress()).getClass().getMethod("getFD");
            fd.setAccessible(true);
            return new ParcelFileDescriptor((FileDescriptor) fd.invoke(tun));
        }
    }

    @Implements(VpnService.class)
    public static class ShadowVpn extends ShadowVpnService {
        /**
         * Always true, with the socket untouched; VpnService's protect can return false.
         */
        @Implementation protected boolean protect(DatagramSocket socket) { return true; }
    }
}

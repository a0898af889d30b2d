/*
 * Runs the Android VPN. buildStartIntent stores the node address and DNS servers in static fields.
 * onCreate establishes a TUN interface that routes all IPv4 traffic, starts a TunnelEngine that
 * writes its output back into the TUN, and loads CIDR and domain rules from native code. A
 * single-thread PacketReader then reads TUN packets, and a filter hands two kinds to the engine:
 * packets sent from the tunnel address to a routed destination, and DNS queries for a matched
 * domain. teardown stops the engine, the reader thread and the descriptor in that order and marks
 * the state disconnected.
 */
package com.nortenex.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import config.NotificationIcons;
import config.PrefsStore;

import rules.DomainRules;
import rules.PacketFilter;
import rules.RouteTable;

import tunnel.PacketWriter;
import tunnel.SocketProtector;
import tunnel.TunnelConfig;
import tunnel.TunnelEngine;

import dns.DnsMessage;

import packet.Packet;

import transport.UdpPacket;

import reader.PacketReader;

import netutil.IpUtils;

public class NortenexVpnService extends VpnService {
    /**
     * Connection lifecycle, starting at eIdeal. In this class only eConnected is assigned, after
     * the reader starts, and eDisconnected, by teardown.
     */
    public enum VpnState {
        eIdeal,
        eConnecting,
        eConnected,
        eDisconnecting,
        eDisconnected;

        /**
         * Returns a new array on every call, in declaration order.
         */
        public static VpnState[] allStates(){
            return new VpnState[] {eIdeal, eConnecting, eConnected, eDisconnecting, eDisconnected};
        }
    };
    public static VpnState state = VpnState.eIdeal;
    public ParcelFileDescriptor tunnelFd = null;
    public PendingIntent configIntent = null;
    public static NortenexVpnService instance;
    /**
     * The tunnel address as an int from IpUtils.toInt. The packet filter compares each packet's
     * source IP against it.
     */
    public int tunnelIp;

    /**
     * Read by configureTunnel. When false, the TUN is established but no engine or rules are
     * created, so startTunnel finds domainRules null and stops the service.
     */
    public static boolean enabled = false;
    public static boolean started = false;

    public ScheduledExecutorService scheduler;
    /**
     * Bounded to 1000 buffers in startTunnel. The reader and enqueuePacket fill it, and teardown
     * sets it to null.
     */
    public BlockingQueue packetQueue;
    public BlockingQueue pendingQueue;
    public ExecutorService executor;
    public RouteTable routeTable;
    public TunnelEngine engine;
    public DomainRules domainRules;

    public static String tunnelAddress = null;
    public static String dnsPrimary = null;
    public static String dnsSecondary = null;
    public static ArrayList<String> allowedApps = null;
    public static MainActivity mainActivity = null;

    /**
     * Closes each non-null argument and swallows IOException, so one failed close does not keep
     * the rest from closing.
     */
    public static void closeAll(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c == null) {
                continue;
            }
            try {
                c.close();
            } catch (IOException ignored) { }
        }
    }

    /**
     * Does nothing if no service has been created. Otherwise it tears the tunnel down before
     * leaving the foreground, then asks the system to stop the service, which leads to onDestroy.
     */
    public static void stopVpnService() {
        if (instance != null) {
            instance.teardown();
            instance.stopForeground(true);
            instance.stopSelf();
        }
    }
    
    /**
     * Stores the node and DNS values in static fields that configureTunnel reads when the service
     * is created, so the returned intent must not be used before this call. Null values get
     * defaults there.
     */
    public static Intent buildStartIntent(String nodeIp, String primaryDns, String secondaryDns, MainActivity context) {
        tunnelAddress = nodeIp;
        dnsPrimary = primaryDns;
        dnsSecondary = secondaryDns;
        mainActivity = context;
        return new Intent(mainActivity, NortenexVpnService.class);
    }

    public static boolean isConnected() {
        return state == VpnState.eConnected;
    }

    /**
     * Wraps the first length bytes without copying. offer drops the packet when the queue already
     * holds 1000 entries.
     */
    public static void enqueuePacket(byte[] data, int length) {
        instance.getPacketQueue().offer(ByteBuffer.wrap(data, 0, length));
    }

    /**
     * Stops the engine first and ignores any Throwable from it. It then drops both queues,
     * interrupts the reader thread through shutdownNow and closes the TUN descriptor.
     */
    public void teardown() {
        try {
            if (engine != null) {
                engine.stop();
            }
        } catch (Throwable ignored) { }
        packetQueue = null;
        pendingQueue = null;
        if (executor != null) {
            executor.shutdownNow();
        }
        closeAll(tunnelFd);
        state = VpnState.eDisconnected;
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    /**
     * Acts only on Android O and later, where it creates two high-importance channels and posts an
     * ongoing notification. That notification's disconnect action broadcasts to
     * NotificationClickReceiver. Below O the service is never moved to the foreground.
     */
    public final void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("com.nortenex.pro.VpnService", "my.service", NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel chan2 = new NotificationChannel("com.nortenex.pro", "NortenexChannel", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan2);
            manager.createNotificationChannel(chan);
            Intent intent = new Intent(this, NotificationClickReceiver.class);
            intent.setAction("key_notification_click");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this, 0, intent, PendingIntent.FLAG_MUTABLE);

            Notification notification = new NotificationCompat.Builder(this, "com.nortenex.pro")
                    .setOngoing(true)
                    .setSmallIcon(NotificationIcons.SMALL_ICON)
                    .setContentText(NativeCall.JNIGetLangText("notify_content"))
                    .setPriority(NotificationManager.IMPORTANCE_HIGH)
                    .addAction(NotificationIcons.ACTION_ICON, NativeCall.JNIGetLangText("notify_btn_name_disconenct"), pendingIntent)
                    .build();
            // On Android 14 and later the foreground type declared in the manifest is passed
            // explicitly. Notification id 2 is the same in both branches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, 2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
            } else {
                startForeground(2, notification);
            }
        }
    }

    public BlockingQueue getPacketQueue() {
        return packetQueue;
    }

    public static RouteTable getRouteTable(NortenexVpnService svc) {
        return svc.routeTable;
    }

    public static int getTunnelIp(NortenexVpnService svc) {
        return svc.tunnelIp;
    }

    public static DomainRules getDomainRules(NortenexVpnService svc) {
        return svc.domainRules;
    }

    public static TunnelEngine getEngine(NortenexVpnService svc) {
        return svc.engine;
    }

    /**
     * Builds the engine's path for writing back to the TUN and its socket protector, then starts
     * the engine. It returns false if start throws, which makes configureTunnel return before
     * loading any rules.
     */
    public final boolean startEngine(VpnService vpn, String tunnelIp, int prefix, OutputStream out) {
        // Write errors are swallowed, so a packet that cannot be written to the TUN is silently
        // lost.
        PacketWriter writer = (bytes, len) -> {
            try {
                out.write(bytes, 0, len);
            } catch (Throwable ignored) { }
        };
        // VpnService.protect keeps the engine's own sockets out of the tunnel, so its traffic does
        // not loop back into the TUN. A failure reports false instead of throwing.
        SocketProtector protector = new SocketProtector() {
            @Override
            public boolean protect(DatagramSocket socket) {
                try {
                    return vpn.protect(socket);
                } catch (Throwable t) {
                    return false;
                }
            }

            @Override
            public boolean protect(Socket socket) {
                try {
                    return vpn.protect(socket);
                } catch (Throwable t) {
                    return false;
                }
            }
        };
        // The prefix comes from the caller. configureTunnel passes 32, matching the /32 address on
        // the interface.
        TunnelConfig config = new TunnelConfig(tunnelIp, prefix, 60001, 60002, 1500, 1024, 4096, 128, 50L, 1000L, 16384, 30000L, 5000L, 256);
        engine = new TunnelEngine();
        try {
            engine.start(config, writer, protector);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Must follow configureTunnel, which sets tunnelFd. If rule loading did not happen, the
     * service stops itself here instead of reading packets.
     */
    public void startTunnel() {
        configureTunnel();

        packetQueue = new ArrayBlockingQueue<>(1000);
        executor = Executors.newFixedThreadPool(1);
        pendingQueue = new ArrayBlockingQueue<>(1000);
        if (domainRules == null) {
            stopVpnService();
            return;
        }
        // The reader runs on the single executor thread and passes each packet read from the TUN
        // to this filter. A true return means the engine took the packet.
        executor.submit(new PacketReader(tunnelFd.getFileDescriptor(), packetQueue, new PacketFilter() {
            @Override
            public boolean accept(byte[] bytes, int len) {
                // Rejects empty reads, and any packet that arrives before the route table, domain
                // rules and engine all exist.
                if (len <= 0 || NortenexVpnService.getRouteTable(NortenexVpnService.this) == null
                        || NortenexVpnService.getDomainRules(NortenexVpnService.this) == null
                        || NortenexVpnService.getEngine(NortenexVpnService.this) == null) {
                    return false;
                }
                Packet pkt;
                try {
                    pkt = Packet.parse(bytes, len);
                } catch (IllegalArgumentException ignored) {
                    return false;
                }
                // Only packets sent from the tunnel's own address are considered.
                if (pkt.sourceIp != NortenexVpnService.getTunnelIp(NortenexVpnService.this)) {
                    return false;
                }
                boolean intercept = NortenexVpnService.getRouteTable(NortenexVpnService.this).contains(pkt.destIp);
                // Protocol 17 is UDP. A UDP packet to port 53 whose destination is outside the
                // route table is still intercepted if any question in its DNS query matches the
                // domain rules.
                if (!intercept && pkt.protocol == 17) {
                    UdpPacket u = UdpPacket.parse(pkt);
                    if (u.destPort == 53) {
                        // A DNS query is intercepted when one of its questions matches the domain rules
                        Iterator<DnsMessage.Question> iterator = DnsMessage.parse(u.payload).questions.iterator();
                        while (iterator.hasNext()) {
                            DnsMessage.Question q = iterator.next();
                            intercept = NortenexVpnService.getDomainRules(NortenexVpnService.this).matches(q.name);
                            if (intercept) {
                                break;
                            }
                        }
                    }
                }
                if (intercept) {
                    // Copies exactly len bytes, so the engine does not share the reader's buffer.
                    byte[] copy = new byte[len];
                    System.arraycopy(bytes, 0, copy, 0, len);
                    NortenexVpnService.getEngine(NortenexVpnService.this).inject(copy, len);
                }
                return intercept;
            }
        }));
        // The service is marked connected, and put in the foreground, only after the reader task
        // has been submitted.
        state = VpnState.eConnected;
        showForegroundNotification();
        NativeCall.JNIReadPacket(null, 0, 4, 0L);
    }

    /**
     * Returns at once if a TUN descriptor already exists. Every exception is swallowed, so callers
     * see a failure only as tunnelFd, engine or domainRules still being null.
     */
    public void configureTunnel() {
        try {
            if (tunnelFd != null) {
                return;
            }
            Context ctx = mainActivity != null ? mainActivity : getApplicationContext();

            // Missing values get defaults that are written back to the static fields, so later
            // starts reuse them. The final values are also saved to PrefsStore below.
            dnsPrimary = dnsPrimary != null ? dnsPrimary : "8.8.4.4";
            dnsSecondary = dnsSecondary != null ? dnsSecondary : "8.8.8.8";
            tunnelAddress = tunnelAddress != null ? tunnelAddress : "10.98.0.12";
            configIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            Builder builder = new Builder();
            builder.addAddress(tunnelAddress, 32);
            // A DNS address the builder rejects is skipped rather than aborting setup.
            try {
                builder.addDnsServer(dnsPrimary);
            } catch (Exception e) {
            }
            tunnelIp = IpUtils.toInt(tunnelAddress);
            // Blocking mode makes reads on the descriptor wait for a packet instead of returning
            // at once.
            builder.setBlocking(true);
            try {
                builder.addDnsServer(dnsSecondary);
            } catch (Exception e) {
            }
            // With an allow-list, only the listed apps use the VPN. Otherwise every app except
            // this one does, which keeps the app's own traffic off the tunnel.
            if (allowedApps != null && allowedApps.size() > 0) {
                for (String packageName : allowedApps) {
                    builder.addAllowedApplication(packageName);
                }
            } else {
                builder.addDisallowedApplication(App.context.getPackageName());
            }
            PrefsStore.getInstance(ctx).put(PrefsStore.KEY_DNS_PRIMARY, dnsPrimary);
            PrefsStore.getInstance(ctx).put(PrefsStore.KEY_DNS_SECONDARY, dnsSecondary);
            PrefsStore.getInstance(ctx).put(PrefsStore.KEY_TUNNEL_IP, tunnelAddress);
            builder.addRoute("0.0.0.0", 0);
            builder.setMtu(1499);
            tunnelFd = builder.setSession("NortenexVPN").setConfigureIntent(configIntent).establish();
            // establish returns null when the app has no VPN permission. The routes and rules are
            // then never loaded.
            if (tunnelFd == null || !NortenexVpnService.enabled) {
                return;
            }
            if (!startEngine(this, tunnelAddress, 32, new FileOutputStream(tunnelFd.getFileDescriptor()))) {
                return;
            }
            // Route and domain data are fetched from native code only after the engine has
            // started.
            byte[] cidrConfig = NativeCall.JNIGetCidrRouteConfig();
            byte[] domains = NativeCall.JNIGetAllowDomainConfig();
            routeTable = new RouteTable();
            routeTable.load(cidrConfig);
            try {
                domainRules = new DomainRules();
                domainRules.load(domains, null);
            } catch (Exception ignored) { }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set before the tunnel starts, so stopVpnService can reach this service from
        // startTunnel's failure path. When the main screen is running, startTunnel runs on the
        // calling thread. Otherwise it runs on a new thread with its exceptions swallowed.
        instance = this;
        if (MainActivity.isMainScreenRunning) {
            startTunnel();
        } else {
            PrefsStore.getInstance(this.getApplicationContext());
            Thread serviceStartThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        startTunnel();
                    } catch (Exception e) {
                    }
                }
            });
            serviceStartThread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The UI is told of the disconnect, with ret 0, only if both the executor shutdown and
            // teardown complete without throwing.
            executor.shutdownNow();
            teardown();
            mainActivity.updateFlutterVPNDisconnect("{\"ret\":0,\"message\":\"\"}");
        } catch (Exception e) {
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The intent is not
     * read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}

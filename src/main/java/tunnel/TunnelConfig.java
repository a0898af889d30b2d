package tunnel;

// The engine reads only these; the other settings are the caller's.
public class TunnelConfig {
    public final int mtu;
    public final long udpReplyTimeoutMillis, connectTimeoutMillis;

    public TunnelConfig(String tunnelIp, int prefix, int udpPort, int tcpPort, int mtu, int maxSessions, int bufferSize, int backlog,
            long pollMillis, long udpReplyTimeoutMillis, int socketBufferSize, long idleMillis, long connectTimeoutMillis, int maxPending) {
        this.mtu = mtu;
        this.udpReplyTimeoutMillis = udpReplyTimeoutMillis;
        this.connectTimeoutMillis = connectTimeoutMillis;
    }
}

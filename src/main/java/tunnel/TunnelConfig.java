/*
 * Settings record; TunnelEngine reads only mtu, udpReplyTimeoutMillis and connectTimeoutMillis.
 */
package tunnel;

public record TunnelConfig(String tunnelIp, int prefix, int udpPort, int tcpPort, int mtu, int maxSessions, int bufferSize, int backlog,
        long pollMillis, long udpReplyTimeoutMillis, int socketBufferSize, long idleMillis, long connectTimeoutMillis, int maxPending) { }

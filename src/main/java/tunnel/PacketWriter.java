/*
 * Sink that TunnelEngine hands each packet it builds, with its length.
 */
package tunnel;

public interface PacketWriter {
    void write(byte[] bytes, int len);
}

/*
 * Test on each raw packet read; true means it is not queued.
 */
package rules;

public interface PacketFilter {
    boolean accept(byte[] bytes, int len);
}

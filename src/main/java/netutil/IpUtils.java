package netutil;

public class IpUtils {
    // The dotted IPv4 address as the int that Packet holds, its first octet highest.
    public static int toInt(String address) {
        String[] octets = address.split("\\.");
        int ip = 0;
        for (String octet : octets) {
            int value = Integer.parseInt(octet);
            if (value >> 8 != 0 || octets.length != 4) throw new IllegalArgumentException("not an IPv4 address: " + address);
            ip = ip << 8 | value;
        }
        return ip;
    }
}

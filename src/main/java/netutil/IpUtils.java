package netutil;

public class IpUtils {
    public static int toInt(String address) {
        int ip = 0;
        for (String octet : address.split("\\.")) ip = ip << 8 | Integer.parseInt(octet);
        return ip;
    }
}

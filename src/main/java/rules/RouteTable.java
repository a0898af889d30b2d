package rules;

import java.util.ArrayList;
import java.util.List;

import netutil.IpUtils;

// The CIDR routes whose traffic bypasses the VPN: entries such as 127.0.0.0/8, separated by commas or white space.
public class RouteTable {
    private final List<int[]> routes = new ArrayList<>();

    public void load(byte[] config) {
        for (String entry : new String(config).split("[,\\s]+")) {
            if (entry.isEmpty()) continue;
            String[] cidr = entry.split("/");
            int bits = Integer.parseInt(cidr[1]), mask = bits == 0 ? 0 : -1 << (32 - bits);
            if (bits < 0 || bits > 32) throw new IllegalArgumentException("bad prefix: " + entry);
            routes.add(new int[] {IpUtils.toInt(cidr[0]) & mask, mask});
        }
    }

    public boolean contains(int ip) {
        for (int[] route : routes) {
            if ((ip & route[1]) == route[0]) return true;
        }
        return false;
    }
}

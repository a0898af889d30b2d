/*
 * CIDR list kept as pairs of masked network and mask; contains is true if any entry covers the
 * address.
 */
package rules;

import java.util.*;
import netutil.IpUtils;

public class RouteTable {
    private final List<int[]> routes = new ArrayList<>();

    public void load(byte[] config) {
        for (String entry : new String(config).split("[,\\s]+")) {
            if (entry.isEmpty()) continue;
            String[] cidr = entry.split("/");
            // Java shifts an int by 32 as by 0, so /0 is special-cased; /25 gives mask 0xffffff80.
            int bits = Integer.parseInt(cidr[1]), mask = bits == 0 ? 0 : -1 << (32 - bits);
            routes.add(new int[] {IpUtils.toInt(cidr[0]) & mask, mask});
        }
    }

    public boolean contains(int ip) {
        return routes.stream().anyMatch(r -> (ip & r[1]) == r[0]);
    }
}

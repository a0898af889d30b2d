package com.nortenex.pro;

import static org.junit.Assert.*;

import dns.DnsMessage;
import java.io.ByteArrayOutputStream;
import netutil.IpUtils;
import org.junit.Test;
import rules.*;

public class RulesTest {
    static byte[] dns(String... names) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 1, 1, 0, 0, (byte) names.length, 0, 0, 0, 0, 0, 0}, 0, 12);
        for (String name : names) {
            for (String label : name.split("\\.")) {
                out.write(label.length());
                out.write(label.getBytes(), 0, label.length());
            }
            out.write(new byte[] {0, 0, 1, 0, 1}, 0, 5);
        }
        return out.toByteArray();
    }

    static boolean routed(String routes, String ip) {
        RouteTable table = new RouteTable();
        table.load(routes.getBytes());
        return table.contains(IpUtils.toInt(ip));
    }

    @Test
    public void cidrEdges() {
        assertTrue(routed("0.0.0.0/0", "255.255.255.255"));
        assertTrue(routed("10.0.0.0/8, 127.0.0.0/25", "127.0.0.127"));
        assertFalse(routed("10.0.0.0/8, 127.0.0.0/25", "127.0.0.128"));
        assertTrue(routed("1.2.3.4/32\n200.1.2.0/24", "200.1.2.255"));
        assertFalse(routed("1.2.3.4/32\n200.1.2.0/24", "200.1.3.0"));
        assertFalse(routed("1.2.3.4/32", "1.2.3.5"));
    }

    @Test
    public void domainsMatchThemselvesAndSubdomainsOnly() {
        DomainRules rules = new DomainRules();
        rules.load("example.com,\tnortenex.pro".getBytes(), null);
        assertTrue(rules.matches("example.com"));
        assertTrue(rules.matches("WWW.Example.COM"));
        assertFalse(rules.matches("badexample.com"));
        assertFalse(rules.matches("com"));
    }

    @Test
    public void dnsQuestionNames() {
        DnsMessage m = DnsMessage.parse(dns("www.example.com", "nortenex.pro"));
        assertEquals("www.example.com", m.questions.get(0).name);
        assertEquals("nortenex.pro", m.questions.get(1).name);
        byte[] query = dns("www.example.com");
        for (int len : new int[] {10, 20, query.length - 1}) {
            assertThrows(IllegalArgumentException.class, () -> DnsMessage.parse(java.util.Arrays.copyOf(query, len)));
        }
    }
}

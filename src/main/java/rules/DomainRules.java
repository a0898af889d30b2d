package rules;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;

// The domains whose DNS queries bypass the VPN, each with its subdomains: names separated by commas or white space.
public class DomainRules {
    private final Set<String> domains = new HashSet<>();

    // The names' charset, UTF-8 when null.
    public void load(byte[] config, Charset charset) {
        String names = new String(config, charset != null ? charset : StandardCharsets.UTF_8);
        domains.addAll(Arrays.asList(names.toLowerCase(Locale.ROOT).split("[,\\s]+")));
        domains.remove("");
    }

    public boolean matches(String name) {
        for (String n = name.toLowerCase(Locale.ROOT); ; n = n.substring(n.indexOf('.') + 1)) {
            if (domains.contains(n)) return true;
            if (n.indexOf('.') < 0) return false;
        }
    }
}

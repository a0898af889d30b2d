/*
 * Set of lowercased domain names loaded from comma- or space-separated text; a name matches if it
 * or any parent domain is listed.
 */
package rules;

import java.nio.charset.*;
import java.util.*;

public class DomainRules {
    private final Set<String> domains = new HashSet<>();

    public void load(byte[] config, Charset charset) {
        String names = new String(config, charset != null ? charset : StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
        domains.addAll(Arrays.asList(names.split("[,\\s]+")));
        domains.remove("");
    }

    public boolean matches(String name) {
        for (String n = name.toLowerCase(Locale.ROOT); ; n = n.substring(n.indexOf('.') + 1)) {
            if (domains.contains(n)) return true;
            if (n.indexOf('.') < 0) return false;
        }
    }
}

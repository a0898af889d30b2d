/*
 * Singleton that writes strings to the private nortenex preferences. put uses the context that
 * getInstance stores, so getInstance must run first; apply writes asynchronously.
 */
package config;

import android.content.Context;

public class PrefsStore {
    public static final String KEY_DNS_PRIMARY = "dns_primary", KEY_DNS_SECONDARY = "dns_secondary", KEY_TUNNEL_IP = "tunnel_ip";
    private static final PrefsStore instance = new PrefsStore();
    private static Context app;

    public static PrefsStore getInstance(Context context) {
        app = context.getApplicationContext();
        return instance;
    }

    public void put(String key, String value) {
        app.getSharedPreferences("nortenex", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}

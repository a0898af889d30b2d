package config;

import android.content.Context;

public class PrefsStore {
    public static final String KEY_DNS_PRIMARY = "dns_primary", KEY_DNS_SECONDARY = "dns_secondary", KEY_TUNNEL_IP = "tunnel_ip";
    private static PrefsStore instance;
    private final Context app;

    private PrefsStore(Context app) {
        this.app = app;
    }

    public static synchronized PrefsStore getInstance(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) instance = new PrefsStore(context.getApplicationContext());
        return instance;
    }

    public void put(String key, String value) {
        app.getSharedPreferences("nortenex", 0).edit().putString(key, value).apply();
    }
}

package config;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    public static final String KEY_DNS_PRIMARY = "dns_primary", KEY_DNS_SECONDARY = "dns_secondary", KEY_TUNNEL_IP = "tunnel_ip";
    private static PrefsStore instance;
    private final SharedPreferences prefs;

    private PrefsStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("nortenex", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance(Context context) {
        if (instance == null) instance = new PrefsStore(context);
        return instance;
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}

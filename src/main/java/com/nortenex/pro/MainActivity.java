/*
 * Activity that asks for VPN consent at launch and, once it is granted, starts NortenexVpnService
 * with the node IP and DNS servers from its own launch intent. While it lives, isMainScreenRunning
 * is true and it listens on LocalBroadcastManager for the disconnect action.
 * updateFlutterVPNDisconnect shows a text payload on its screen from any thread.
 */
package com.nortenex.pro;

import android.app.Activity;
import android.content.*;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.*;

public class MainActivity extends Activity {
    public static boolean isMainScreenRunning = false;
    TextView screen;
    /**
     * Each local disconnect broadcast queues one DisconnectVPNWorker run, tagged with requestTag
     * so its work can be looked up.
     */
    private final BroadcastReceiver disconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(DisconnectVPNWorker.class)
                    .addTag(DisconnectVPNWorker.requestTag).build());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isMainScreenRunning = true;
        setContentView(screen = new TextView(this));
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnect, new IntentFilter("KEY_NOTIFICATION_DISCONNECT"));
        Intent consent = VpnService.prepare(this);
        // prepare returns null when consent was already given, and the result path then runs at
        // once as if the user approved.
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as RESULT_CANCELED, starts nothing.
        if (resultCode == RESULT_OK) {
            NortenexVpnService.enabled = true;
            Intent i = getIntent();
            startService(NortenexVpnService.buildStartIntent(i.getStringExtra("nodeIp"), i.getStringExtra("primaryDns"), i.getStringExtra("secondaryDns"), this));
        }
    }

    public void updateFlutterVPNDisconnect(String payload) {
        runOnUiThread(() -> screen.setText(payload));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnect);
        isMainScreenRunning = false;
        super.onDestroy();
    }
}

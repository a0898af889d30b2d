package com.nortenex.pro;

import android.app.Activity;
import android.content.*;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

// The program's start; its TextView is a plain replacement for the Flutter UI, which can't be built here.
public class MainActivity extends Activity {
    public static boolean isMainScreenRunning = false;
    TextView screen;
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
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
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, new IntentFilter("KEY_NOTIFICATION_DISCONNECT"));
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            NortenexVpnService.enabled = true;
            Intent launch = getIntent();
            startService(NortenexVpnService.buildStartIntent(launch.getStringExtra("nodeIp"),
                    launch.getStringExtra("primaryDns"), launch.getStringExtra("secondaryDns"), this));
        }
    }

    public void updateFlutterVPNDisconnect(String payload) {
        runOnUiThread(() -> screen.setText(payload));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver);
        isMainScreenRunning = false;
        super.onDestroy();
    }
}

/*
 * Turns a tap on the notification's disconnect action into a local KEY_NOTIFICATION_DISCONNECT
 * broadcast inside the app. If the intent carries isFromReceiver set to true, nothing is sent.
 */
package com.nortenex.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("isFromReceiver",false)){
            return;
        }else{
            Intent taskIntent=new Intent();
            taskIntent.setAction("KEY_NOTIFICATION_DISCONNECT");
            LocalBroadcastManager.getInstance(context).sendBroadcast(taskIntent);
        }
    }
}

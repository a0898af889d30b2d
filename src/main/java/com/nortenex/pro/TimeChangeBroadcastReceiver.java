/*
 * On any broadcast received, stops the native side and then the VPN service, ignoring exceptions
 * from either step.
 */
package com.nortenex.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeChangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NativeCall.JNIStop();
            NortenexVpnService.stopVpnService();
        } catch (Exception e) {
        }
    }
}

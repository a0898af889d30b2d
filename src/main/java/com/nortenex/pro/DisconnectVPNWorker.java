/*
 * A WorkManager job that shuts the VPN down: it stops the native side through NativeCall.JNIStop,
 * then tears down and stops the running NortenexVpnService.
 */
package com.nortenex.pro;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class DisconnectVPNWorker extends Worker {
    public static String requestTag = "WORKER_REQUEST_TAG";
    public static int retryCount = 0;

    public DisconnectVPNWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            NativeCall.JNIStop();
            NortenexVpnService.stopVpnService();
        } catch (Exception exception) {  }
        return ListenableWorker.Result.success();
    }
}

/*
 * Application that keeps itself in a static context once created and gives WorkManager a default
 * configuration.
 */
package com.nortenex.pro;

import android.app.Application;
import android.content.Context;
import androidx.work.Configuration;

public class App extends Application implements Configuration.Provider {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}

package com.nortenex.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

// The program's start in its host (see README): launches MainActivity, runs the service it starts, prints screen and notification.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launch = new Intent();
        for (String extra : new String[] {"nodeIp", "primaryDns", "secondaryDns"}) launch.putExtra(extra, System.getProperty(extra));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        boolean yes = !Boolean.getBoolean("decline");
        System.out.println("VPN consent: " + yes);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), yes ? -1 : 0, null);
        Intent service = shadowOf(activity).getNextStartedService();
        if (service != null) {
            NortenexVpnService vpn = Robolectric.buildService(NortenexVpnService.class, service).create().get();
            Notification n = shadowOf(vpn).getLastForegroundNotification();
            System.out.println("state: " + NortenexVpnService.state + "\ntun: " + stubs.TunDevice.settings + "\nnotification "
                    + shadowOf(vpn).getLastForegroundNotificationId() + " on " + n.getChannelId() + ": "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " [" + n.actions[0].title + "]");
        }
        System.out.println("service started: " + (service != null) + "\nscreen: " + activity.screen.getText());
    }
}

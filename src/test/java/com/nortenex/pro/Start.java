package com.nortenex.pro;

import org.junit.Test;

// The README's start: the app in its host.
public class Start extends NortenexVpnServiceTest {
    @Test
    public void start() {
        // -Ddecline=true shows the declined path; otherwise consent is granted.
        NortenexVpnService service = connect(Boolean.getBoolean("decline") ? 0 : -1);
        System.out.println((service == null ? "VPN consent declined: no service" : shown(service)) + "\nscreen: \"" + activity.screen.getText() + "\"");
    }
}

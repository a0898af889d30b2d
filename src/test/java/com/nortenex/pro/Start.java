package com.nortenex.pro;

import org.junit.Test;

// The program's start in its host, run as the README says.
public class Start extends NortenexVpnServiceTest {
    @Test
    public void start() {
        NortenexVpnService service = connect(Boolean.getBoolean("decline") ? 0 : -1);
        System.out.println((service == null ? "VPN consent declined: no service" : shown(service)) + "\nscreen: \"" + activity.screen.getText() + "\"");
    }
}

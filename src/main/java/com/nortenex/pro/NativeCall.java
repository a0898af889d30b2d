/*
 * Declares the JNI entry points into the nortenex_vpn native library. Every method is static, so
 * the INSTANCE singleton carries no state. The VPN service reads its CIDR route and allowed-domain
 * data and its notification text from here, and the worker and receivers call JNIStop.
 */
package com.nortenex.pro;

public final class NativeCall {
    public final static NativeCall INSTANCE = new NativeCall();

    static {
        // Runs once when the class is initialized, before any native method here can be called. A
        // missing library fails at that point with UnsatisfiedLinkError.
        System.loadLibrary("nortenex_vpn");
    }

    private NativeCall() {}

    public static final native void initNative(Object appUtils);

    public static final native String JNIGetLangText(String key);

    public static final native void AddNode(int id, int ipV6, String nodeLabel, String cipherKey, int nodePort, int protocol, int supportTLS);

    public static final native void JNIStart(String publicIP, String publicIPV6, String version, String mobileIP, int darkMode, int locale, int firstConnect, int connectionCount, String providerName);

    public static final native void JNIStop();

    public static final native void JNIReadPacket(byte[] buffer, int length, int length2, long timeout);

    public static final native void onUIRequest(String jsonPayload);

    public static final native byte[] JNIGetCidrRouteConfig();

    public static final native byte[] JNIGetAllowDomainConfig();

}

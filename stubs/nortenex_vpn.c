/* Stand-in for the maker's native VPN core: English texts, routes and domains from NORTENEX_CIDR_ROUTES and
   NORTENEX_ALLOW_DOMAINS; with no VPN server, stop and read do nothing. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#define NATIVE(type, name, ...) JNIEXPORT type JNICALL Java_com_nortenex_pro_NativeCall_##name(JNIEnv *env, jclass c, ##__VA_ARGS__)

NATIVE(jstring, JNIGetLangText, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *text = !strcmp(k, "notify_content") ? "Nortenex VPN is connected" : !strcmp(k, "notify_btn_name_disconenct") ? "Disconnect" : 0;
    (*env)->ReleaseStringUTFChars(env, key, k);
    return text ? (*env)->NewStringUTF(env, text) : key;
}

static jbyteArray setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name) ? getenv(name) : "";
    jbyteArray bytes = (*env)->NewByteArray(env, strlen(value));
    (*env)->SetByteArrayRegion(env, bytes, 0, strlen(value), (const jbyte *) value);
    return bytes;
}

NATIVE(jbyteArray, JNIGetCidrRouteConfig) { return setting(env, "NORTENEX_CIDR_ROUTES"); }
NATIVE(jbyteArray, JNIGetAllowDomainConfig) { return setting(env, "NORTENEX_ALLOW_DOMAINS"); }
NATIVE(void, JNIStop) { }
NATIVE(void, JNIReadPacket, jbyteArray b, jint n, jint m, jlong t) { }

/* Stand-in for the maker's native VPN core, which can't be had: only the natives that the Java code calls. English texts; the
   route and domain configs are the settings NORTENEX_CIDR_ROUTES and NORTENEX_ALLOW_DOMAINS, empty when unset. With no VPN
   server, JNIStop and JNIReadPacket have nothing to do. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#define NATIVE(type, name, ...) JNIEXPORT type JNICALL Java_com_nortenex_pro_NativeCall_##name(JNIEnv *env, jclass c, ##__VA_ARGS__)

NATIVE(jstring, JNIGetLangText, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *text = !strcmp(k, "notify_content") ? "Nortenex VPN is connected"
        : !strcmp(k, "notify_btn_name_disconenct") ? "Disconnect" : NULL;
    (*env)->ReleaseStringUTFChars(env, key, k);
    return text ? (*env)->NewStringUTF(env, text) : key;
}

static jbyteArray setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    jsize n = value ? strlen(value) : 0;
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) value);
    return bytes;
}

NATIVE(jbyteArray, JNIGetCidrRouteConfig) { return setting(env, "NORTENEX_CIDR_ROUTES"); }
NATIVE(jbyteArray, JNIGetAllowDomainConfig) { return setting(env, "NORTENEX_ALLOW_DOMAINS"); }
NATIVE(void, JNIStop) { }
NATIVE(void, JNIReadPacket, jbyteArray buffer, jint length, jint length2, jlong timeout) { }

/* Stand-in for libLSIot.so, the vendor's native MQTT and LAN library behind com.daltenix.LSIotLib.LSIot.
 * Each native method is handed on to the Java half standin.lsiot.LSIotBridge (stubs/src), which does the
 * work with Eclipse Paho and calls back DataInCb/EvtCb on the LSIot object kept here as a global ref. */
#include <jni.h>

#define BRIDGE "standin/lsiot/LSIotBridge"

static jobject g_lsiot;   /* the LSIot object Init was called on */
static jobject g_bridge;  /* its LSIotBridge */

static jmethodID bridge_method(JNIEnv *env, const char *name, const char *sig)
{
    jclass cls = (*env)->FindClass(env, BRIDGE);
    return cls == NULL ? NULL : (*env)->GetMethodID(env, cls, name, sig);
}

JNIEXPORT jint JNICALL Java_com_daltenix_LSIotLib_LSIot_Init(JNIEnv *env, jobject thiz, jstring host, jint port,
        jstring clientId, jstring user, jstring pwd, jboolean tls, jint keepAlive, jint cleanSession)
{
    jclass cls = (*env)->FindClass(env, BRIDGE);
    if (cls == NULL) {
        return -1;
    }
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>",
            "(Lcom/daltenix/LSIotLib/LSIot;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ZII)V");
    if (ctor == NULL) {
        return -1;
    }
    if (g_bridge != NULL) {
        jmethodID close = (*env)->GetMethodID(env, cls, "Disconnect", "()I");
        (*env)->CallIntMethod(env, g_bridge, close);
        (*env)->DeleteGlobalRef(env, g_bridge);
        (*env)->DeleteGlobalRef(env, g_lsiot);
        g_bridge = NULL;
    }
    g_lsiot = (*env)->NewGlobalRef(env, thiz);
    jobject bridge = (*env)->NewObject(env, cls, ctor, g_lsiot, host, port, clientId, user, pwd, tls, keepAlive,
            cleanSession);
    if (bridge == NULL) {
        return -1;
    }
    g_bridge = (*env)->NewGlobalRef(env, bridge);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_daltenix_LSIotLib_LSIot_Connect(JNIEnv *env, jobject thiz)
{
    jmethodID m = bridge_method(env, "Connect", "()I");
    return (g_bridge == NULL || m == NULL) ? -1 : (*env)->CallIntMethod(env, g_bridge, m);
}

JNIEXPORT jint JNICALL Java_com_daltenix_LSIotLib_LSIot_Disconnect(JNIEnv *env, jobject thiz)
{
    jmethodID m = bridge_method(env, "Disconnect", "()I");
    return (g_bridge == NULL || m == NULL) ? -1 : (*env)->CallIntMethod(env, g_bridge, m);
}

JNIEXPORT jint JNICALL Java_com_daltenix_LSIotLib_LSIot_Subscribe(JNIEnv *env, jobject thiz, jstring topic, jint qos)
{
    jmethodID m = bridge_method(env, "Subscribe", "(Ljava/lang/String;I)I");
    return (g_bridge == NULL || m == NULL) ? -1 : (*env)->CallIntMethod(env, g_bridge, m, topic, qos);
}

JNIEXPORT jint JNICALL Java_com_daltenix_LSIotLib_LSIot_UnSubscribe(JNIEnv *env, jobject thiz, jstring topic)
{
    jmethodID m = bridge_method(env, "UnSubscribe", "(Ljava/lang/String;)I");
    return (g_bridge == NULL || m == NULL) ? -1 : (*env)->CallIntMethod(env, g_bridge, m, topic);
}

JNIEXPORT jint JNICALL Java_com_daltenix_LSIotLib_LSIot_Publish(JNIEnv *env, jobject thiz, jstring topic,
        jbyteArray data, jint qos, jint retained)
{
    jmethodID m = bridge_method(env, "Publish", "(Ljava/lang/String;[BII)I");
    return (g_bridge == NULL || m == NULL) ? -1 : (*env)->CallIntMethod(env, g_bridge, m, topic, data, qos, retained);
}

JNIEXPORT void JNICALL Java_com_daltenix_LSIotLib_LSIot_ScanDev(JNIEnv *env, jobject thiz, jstring filter)
{
    jmethodID m = bridge_method(env, "ScanDev", "(Ljava/lang/String;)V");
    if (g_bridge != NULL && m != NULL) {
        (*env)->CallVoidMethod(env, g_bridge, m, filter);
    }
}

JNIEXPORT void JNICALL Java_com_daltenix_LSIotLib_LSIot_StopScanDev(JNIEnv *env, jobject thiz)
{
    jmethodID m = bridge_method(env, "StopScanDev", "()V");
    if (g_bridge != NULL && m != NULL) {
        (*env)->CallVoidMethod(env, g_bridge, m);
    }
}

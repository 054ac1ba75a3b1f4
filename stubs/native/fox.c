/* Stand-in for the app's native (Qt/C++) library, which can't be had here. It implements
 * MainActivity.network_change_received and logs what it received through android.util.Log. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_pl_com_fenvovex_fox_MainActivity_network_1change_1received(JNIEnv *env, jclass cls,
                                                                jstring mode, jboolean status)
{
    char message[256];
    const char *modeChars = (*env)->GetStringUTFChars(env, mode, NULL);
    snprintf(message, sizeof message, "%s %s", modeChars, status ? "true" : "false");
    (*env)->ReleaseStringUTFChars(env, mode, modeChars);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "FoxNative"),
                                (*env)->NewStringUTF(env, message));
}

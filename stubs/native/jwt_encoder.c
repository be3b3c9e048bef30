/*
 * Stand-in for the jwt_encoder native library, whose secret can't be had. It gives a development
 * secret that the backend stand-in (stubs/server) also knows.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_mobi_talritix_android_api_impl_AnitaBackendAPIImpl_getSecretKey(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "development-secret");
}

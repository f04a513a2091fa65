/* native-lib: the REST base URL, read from the environment variable API_BASE_URL (null when unset). */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_com_caltatec_orderspeed_MyAppication_stringFromJNI(JNIEnv *env, jobject thiz) {
    const char *url = getenv("API_BASE_URL");
    return url == NULL ? NULL : (*env)->NewStringUTF(env, url);
}

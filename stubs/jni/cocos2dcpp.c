/* Stand-in for the game's C++ side: the native callbacks of Common, GooglePlayIAB, LocationUtility
 * and TakePhoto. Each reports what it received through android.util.Log with the tag "cocos2dx". */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "cocos2dx");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void reportFlag(JNIEnv *env, const char *name, jboolean flag)
{
    char message[128];
    snprintf(message, sizeof message, "%s %s", name, flag ? "true" : "false");
    report(env, message);
}

static const char *chars(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void release(JNIEnv *env, jstring s, const char *c)
{
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_lanrazo_casino_Common_nativeSaveToPhotosAlbumFinished(JNIEnv *env, jclass cls, jboolean result)
{
    reportFlag(env, "nativeSaveToPhotosAlbumFinished", result);
}

JNIEXPORT void JNICALL Java_com_lanrazo_casino_TakePhoto_nativeTakePhotoFinished(JNIEnv *env, jclass cls, jboolean flag)
{
    reportFlag(env, "nativeTakePhotoFinished", flag);
}

JNIEXPORT void JNICALL Java_com_lanrazo_casino_LocationUtility_nativeLocateSucc(JNIEnv *env, jclass cls,
        jdouble longitude, jdouble latitude, jstring location)
{
    char message[1024];
    const char *l = chars(env, location);
    snprintf(message, sizeof message, "nativeLocateSucc %g %g %s", longitude, latitude, l);
    release(env, location, l);
    report(env, message);
}

JNIEXPORT void JNICALL Java_com_lanrazo_casino_LocationUtility_nativeLocateFailed(JNIEnv *env, jclass cls)
{
    report(env, "nativeLocateFailed");
}

JNIEXPORT void JNICALL Java_com_lanrazo_casino_GooglePlayIAB_nativePurchaseSucc(JNIEnv *env, jclass cls,
        jstring receipt, jstring sign, jstring orderid)
{
    char message[4096];
    const char *r = chars(env, receipt), *s = chars(env, sign), *o = chars(env, orderid);
    snprintf(message, sizeof message, "nativePurchaseSucc %s %s %s", r, s, o);
    release(env, receipt, r);
    release(env, sign, s);
    release(env, orderid, o);
    report(env, message);
}

JNIEXPORT void JNICALL Java_com_lanrazo_casino_GooglePlayIAB_nativePurchaseFailed(JNIEnv *env, jclass cls)
{
    report(env, "nativePurchaseFailed");
}

JNIEXPORT void JNICALL Java_com_lanrazo_casino_GooglePlayIAB_nativePurchaseCancelled(JNIEnv *env, jclass cls)
{
    report(env, "nativePurchaseCancelled");
}

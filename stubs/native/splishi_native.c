/* Stand-in for the game's native engine, libsplishi_native: each native method of the app logs its
 * call through android.util.Log, tag "splishi_native": its name, then its string and int arguments. */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "splishi_native"), (*env)->NewStringUTF(env, line));
}

#define CALL(cls, name, ...) void JNICALL Java_com_jalneno_splishisplashi_##cls##_##name(JNIEnv *env, jclass c, jobject activity, ##__VA_ARGS__)
#define LOG(cls, name, ...) CALL(cls, name, ##__VA_ARGS__) { say(env, #name); }

LOG(SplishiSplashiActivity, nativeOnActivityCreated, jobject state)
LOG(SplishiSplashiActivity, nativeOnActivityStarted)
LOG(SplishiSplashiActivity, nativeOnActivityStopped)
LOG(SplishiSplashiActivity, nativeOnActivityDestroyed)
LOG(SplishiSplashiActivity, nativeOnActivityResumed)
LOG(SplishiSplashiActivity, nativeOnActivitySaveInstanceState, jobject state)
LOG(PurchaseManager, nativeOnCreate, jobject manager)
LOG(SoundManager, nativeOnCreate, jobject manager)

CALL(SplishiSplashiActivity, nativeOnActivityResult, jint requestCode, jint resultCode, jobject data) {
    char line[64];
    sprintf(line, "nativeOnActivityResult %d %d", (int) requestCode, (int) resultCode);
    say(env, line);
}

CALL(PurchaseManager, nativeResponseHandler, jstring message, jstring data) {
    const char *m = (*env)->GetStringUTFChars(env, message, NULL), *d = (*env)->GetStringUTFChars(env, data, NULL);
    char line[8192];
    snprintf(line, sizeof line, "nativeResponseHandler %s %s", m, d);
    say(env, line);
    (*env)->ReleaseStringUTFChars(env, message, m);
    (*env)->ReleaseStringUTFChars(env, data, d);
}

/*
 * Stand-in for the native game engine behind com.calranor.uaf.UAFJNILib (a game engine and
 * renderer that can't be had here). Each entry point logs its name and arguments through
 * android.util.Log under the tag "UAFEngine", so what the app tells the engine can be read.
 */
#include <jni.h>
#include <stdio.h>

static void log_call(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "UAFEngine");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Logs head + the string (or "null") + tail. */
static void log_with_string(JNIEnv *env, const char *head, jstring str, const char *tail)
{
    char text[512];
    const char *s = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
    snprintf(text, sizeof text, "%s%s%s", head, s ? s : "null", tail);
    if (s)
        (*env)->ReleaseStringUTFChars(env, str, s);
    log_call(env, text);
}

/* Logs "<name>(<id>, <string>, <value>)" for the download calls. */
static void log_download(JNIEnv *env, const char *name, jint id, jstring str, jint value)
{
    char head[96], tail[32];
    snprintf(head, sizeof head, "%s(%d, ", name, (int) id);
    snprintf(tail, sizeof tail, ", %d)", (int) value);
    log_with_string(env, head, str, tail);
}

#define ENGINE(name) JNIEXPORT void JNICALL Java_com_calranor_uaf_UAFJNILib_##name

ENGINE(InitGlobal)(JNIEnv *env, jclass cls, jobject activity) { log_call(env, "InitGlobal"); }
ENGINE(InitMobileSDK)(JNIEnv *env, jclass cls) { log_call(env, "InitMobileSDK"); }
ENGINE(step)(JNIEnv *env, jclass cls) { log_call(env, "step"); }
ENGINE(pause)(JNIEnv *env, jclass cls) { log_call(env, "pause"); }
ENGINE(resume)(JNIEnv *env, jclass cls) { log_call(env, "resume"); }
ENGINE(exitsystem)(JNIEnv *env, jclass cls) { log_call(env, "exitsystem"); }
ENGINE(setDeviceBackPressed)(JNIEnv *env, jclass cls) { log_call(env, "setDeviceBackPressed"); }

ENGINE(init)(JNIEnv *env, jclass cls, jint width, jint height, jstring file)
{
    char head[64];
    snprintf(head, sizeof head, "init(%d, %d, ", (int) width, (int) height);
    log_with_string(env, head, file, ")");
}

ENGINE(onActivityResult)(JNIEnv *env, jclass cls, jint request, jint result, jobject data)
{
    char text[64];
    snprintf(text, sizeof text, "onActivityResult(%d, %d)", (int) request, (int) result);
    log_call(env, text);
}

ENGINE(setGamePadConnected)(JNIEnv *env, jclass cls, jboolean connected)
{
    log_call(env, connected ? "setGamePadConnected(true)" : "setGamePadConnected(false)");
}

ENGINE(nativeSetPadAxisValues)(JNIEnv *env, jclass cls, jint pad, jfloat x, jfloat y)
{
    char text[96];
    snprintf(text, sizeof text, "nativeSetPadAxisValues(%d, %.2f, %.2f)", (int) pad, x, y);
    log_call(env, text);
}

ENGINE(onPackageExist)(JNIEnv *env, jclass cls, jint id, jstring name, jboolean exist)
{
    log_download(env, "onPackageExist", id, name, exist);
}

ENGINE(onDLCTaskEnd)(JNIEnv *env, jclass cls, jint id, jboolean error)
{
    char text[64];
    snprintf(text, sizeof text, "onDLCTaskEnd(%d, %s)", (int) id, error ? "true" : "false");
    log_call(env, text);
}

ENGINE(onDownloadError)(JNIEnv *env, jclass cls, jint id, jstring name, jint received, jint error)
{
    char head[64], tail[48];
    snprintf(head, sizeof head, "onDownloadError(%d, ", (int) id);
    snprintf(tail, sizeof tail, ", %d, %d)", (int) received, (int) error);
    log_with_string(env, head, name, tail);
}

ENGINE(onDownloadBegin)(JNIEnv *env, jclass cls, jint id, jstring name, jint size)
{
    log_download(env, "onDownloadBegin", id, name, size);
}

ENGINE(setDownladProgress)(JNIEnv *env, jclass cls, jint id, jstring name, jint received)
{
    log_download(env, "setDownladProgress", id, name, received);
}

ENGINE(onDownloadDone)(JNIEnv *env, jclass cls, jint id, jstring name, jint size)
{
    log_download(env, "onDownloadDone", id, name, size);
}

ENGINE(onDownloadStopped)(JNIEnv *env, jclass cls, jint id)
{
    char text[64];
    snprintf(text, sizeof text, "onDownloadStopped(%d)", (int) id);
    log_call(env, text);
}

/*
 * Stand-in for libNativeInput, the native side of NativeInput that receives the touches. Each
 * call prints what it received as one line on stderr, or appends it to the file named by the
 * environment variable NATIVE_INPUT_LOG when that is set.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void report(const char *format, ...)
{
    static FILE *out = NULL;
    if (out == NULL) {
        const char *path = getenv("NATIVE_INPUT_LOG");
        out = path != NULL ? fopen(path, "a") : NULL;
        if (out == NULL) {
            out = stderr;
        }
    }
    va_list args;
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    fflush(out);
}

JNIEXPORT void JNICALL Java_com_mellelia_penguin_nativeinputplugin_NativeInput_stockNativeTouch(
        JNIEnv *env, jobject self, jlong fingerID, jfloat x, jfloat y, jint state, jdouble time)
{
    report("stockNativeTouch %lld %.1f %.1f %d %.0f", (long long) fingerID, x, y, state, time);
}

JNIEXPORT void JNICALL Java_com_mellelia_penguin_nativeinputplugin_NativeInput_lock(JNIEnv *env, jobject self)
{
    report("lock");
}

JNIEXPORT void JNICALL Java_com_mellelia_penguin_nativeinputplugin_NativeInput_unlock(JNIEnv *env, jobject self)
{
    report("unlock");
}

JNIEXPORT void JNICALL Java_com_mellelia_penguin_nativeinputplugin_NativeInput_clearTouch(JNIEnv *env, jobject self)
{
    report("clearTouch");
}

/*
 * Stand-in for libNativeInput, the native side of NativeInput that receives the touches. Each
 * call prints what it received as one line on stderr, or appends it to the file named by the
 * environment variable NATIVE_INPUT_LOG when that is set.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *out(void)
{
    static FILE *file = NULL;
    if (file == NULL) {
        const char *path = getenv("NATIVE_INPUT_LOG");
        file = path != NULL ? fopen(path, "a") : NULL;
        if (file == NULL) {
            file = stderr;
        }
    }
    return file;
}

JNIEXPORT void JNICALL Java_com_mellelia_penguin_nativeinputplugin_NativeInput_stockNativeTouch(
        JNIEnv *env, jobject self, jlong fingerID, jfloat x, jfloat y, jint state, jdouble time)
{
    fprintf(out(), "stockNativeTouch %lld %.1f %.1f %d %.0f\n", (long long) fingerID, x, y, state, time);
    fflush(out());
}

JNIEXPORT void JNICALL Java_com_mellelia_penguin_nativeinputplugin_NativeInput_lock(JNIEnv *env, jobject self)
{
    fprintf(out(), "lock\n");
    fflush(out());
}

JNIEXPORT void JNICALL Java_com_mellelia_penguin_nativeinputplugin_NativeInput_unlock(JNIEnv *env, jobject self)
{
    fprintf(out(), "unlock\n");
    fflush(out());
}

JNIEXPORT void JNICALL Java_com_mellelia_penguin_nativeinputplugin_NativeInput_clearTouch(JNIEnv *env, jobject self)
{
    fprintf(out(), "clearTouch\n");
    fflush(out());
}

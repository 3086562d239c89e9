/*
 * Stand-in for the device's libnativebytearray.so: the native memory behind
 * com.sonyericsson.android.camera3d.nativememory.NativeByteArray. A handle is the address of a
 * malloc'ed block, so libstitchengine can use the same handles as pointers.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FN(name) Java_com_sonyericsson_android_camera3d_nativememory_NativeByteArray_##name

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

JNIEXPORT jlong JNICALL FN(alloc)(JNIEnv *env, jclass cls, jint length)
{
    void *p = length > 0 ? calloc(1, (size_t) length) : NULL;
    if (p == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "native alloc failed");
        return 0;
    }
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL FN(free)(JNIEnv *env, jclass cls, jlong handle)
{
    if (handle == 0) {
        throw_new(env, "java/lang/IllegalArgumentException", "null handle");
        return;
    }
    free((void *) (intptr_t) handle);
}

JNIEXPORT void JNICALL FN(write)(JNIEnv *env, jclass cls, jlong handle, jint pos, jbyteArray src,
        jint length)
{
    (*env)->GetByteArrayRegion(env, src, 0, length, (jbyte *) (intptr_t) handle + pos);
}

JNIEXPORT void JNICALL FN(read)(JNIEnv *env, jclass cls, jlong handle, jbyteArray dst,
        jint length)
{
    (*env)->SetByteArrayRegion(env, dst, 0, length, (const jbyte *) (intptr_t) handle);
}

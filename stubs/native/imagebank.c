/*
 * Stand-in for the device's libimagebank.so: the native store behind
 * com.sonyericsson.android.camera3d.viewer.service.ImageBank. It keeps a copy of each stored
 * Bitmap's ARGB pixels under an id, outside the Java heap, and copies them back into a Bitmap of
 * the same size. Pixels go through Bitmap.getPixels and setPixels.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define FN(name) Java_com_sonyericsson_android_camera3d_viewer_service_ImageBank_##name

struct image {
    int id, width, height;
    jint *pixels;
    struct image *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct image *images;
static int next_id;

static jint call_int(JNIEnv *env, jobject bitmap, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, name, "()I"));
}

/* Calls getPixels or setPixels(int[] pixels, 0, width, 0, 0, width, height). */
static void call_pixels(JNIEnv *env, jobject bitmap, const char *name, jintArray array, int width,
        int height)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, m, array, 0, width, 0, 0, width, height);
}

/* The entry of id with the link that points to it; the caller holds the lock. */
static struct image **find(int id)
{
    struct image **p = &images;
    while (*p != NULL && (*p)->id != id) {
        p = &(*p)->next;
    }
    return p;
}

JNIEXPORT jint JNICALL FN(store)(JNIEnv *env, jobject thiz, jobject bitmap)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    if ((*env)->CallBooleanMethod(env, bitmap,
            (*env)->GetMethodID(env, cls, "isRecycled", "()Z"))) {
        return -1;
    }
    int width = call_int(env, bitmap, "getWidth"), height = call_int(env, bitmap, "getHeight");
    long count = (long) width * height;
    jintArray array = (*env)->NewIntArray(env, (jsize) count);
    if (array == NULL) {
        return -1;
    }
    call_pixels(env, bitmap, "getPixels", array, width, height);
    struct image *img = malloc(sizeof(*img));
    jint *pixels = malloc((count > 0 ? count : 1) * sizeof(jint));
    if ((*env)->ExceptionCheck(env) || img == NULL || pixels == NULL) {
        free(img);
        free(pixels);
        return -1;
    }
    (*env)->GetIntArrayRegion(env, array, 0, (jsize) count, pixels);
    img->width = width;
    img->height = height;
    img->pixels = pixels;
    pthread_mutex_lock(&lock);
    int id = img->id = next_id++;
    img->next = images;
    images = img;
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jboolean JNICALL FN(restore)(JNIEnv *env, jobject thiz, jint id, jobject bitmap)
{
    int width = call_int(env, bitmap, "getWidth"), height = call_int(env, bitmap, "getHeight");
    jintArray array = (*env)->NewIntArray(env, width * height);
    if (array == NULL) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    struct image *img = *find(id);
    int found = img != NULL && img->width == width && img->height == height;
    if (found) {
        (*env)->SetIntArrayRegion(env, array, 0, width * height, img->pixels);
    }
    pthread_mutex_unlock(&lock);
    if (!found) {
        return JNI_FALSE;
    }
    call_pixels(env, bitmap, "setPixels", array, width, height);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL FN(delete)(JNIEnv *env, jobject thiz, jint id)
{
    pthread_mutex_lock(&lock);
    struct image **p = find(id), *img = *p;
    if (img != NULL) {
        *p = img->next;
        free(img->pixels);
        free(img);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(getTotalBytes)(JNIEnv *env, jobject thiz)
{
    long total = 0;
    pthread_mutex_lock(&lock);
    for (struct image *img = images; img != NULL; img = img->next) {
        total += (long) img->width * img->height * 4;
    }
    pthread_mutex_unlock(&lock);
    return (jint) total;
}

JNIEXPORT void JNICALL FN(clear)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    while (images != NULL) {
        struct image *img = images;
        images = img->next;
        free(img->pixels);
        free(img);
    }
    pthread_mutex_unlock(&lock);
}

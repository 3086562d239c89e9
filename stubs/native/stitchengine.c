/*
 * Stand-in for the device's libstitchengine.so: the sweep stitching engines behind
 * com.sonyericsson.android.camera3d.engine.panorama.PanoramaEngine and
 * com.sonyericsson.android.camera3d.engine.multiangle.MultiAngleEngine.
 *
 * It is not the vendor's engine, only a plain one that builds its output from the frames given.
 * Each NV21 frame's shift along the sweep is measured against the last frame (a search on a few
 * luma lines). Each output ("eye") takes its strip at a fixed place of the frame: the centre for
 * 2D, right and left of the centre for the left and right eye of 3D, and 15 view points across
 * the centre for multi-angle. When the sweep reaches new scenery, every eye appends the part of
 * the scene that has just passed its strip. The percentage is the share of the output filled.
 * Frames that stay still too long, go back or jump too far end in the errors the Java side maps.
 * Output buffers hold NV21 with the geometry the Java side reads back (YuvOutBuffer).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_EYES 17
#define LINES 8         /* luma lines compared, each the sum of LINE_BAND adjacent lines */
#define LINE_BAND 4
#define NUM_VIEWS 15
#define SIDE_LEFT 15    /* getStitchedRect sides of the multi-angle left and right results */
#define SIDE_RIGHT 16

struct eye {
    unsigned char *buf; /* NV21 output, ow x oh */
    int ow, oh;
    int len;            /* output extent along the sweep */
    int strip;          /* strip position along the sweep, in frame pixels */
};

struct engine {
    pthread_mutex_t lock;
    int running;
    int fw, fh;         /* frame size */
    int vertical;       /* the sweep runs along the frame's rows (directions 2, 3) */
    int reverse;        /* directions 1 and 3 run against the axis */
    int along_width;    /* the output's sweep axis is its width */
    int rotate;         /* the output's sweep axis is the frame's other axis (portrait) */
    int neyes;
    struct eye eyes[MAX_EYES];
    int *prev, *cur;    /* line profiles of the last and the current frame */
    int have_prev;
    int pos, maxpos;    /* sweep position now and furthest reached, in frame pixels */
    int still;          /* consecutive frames without new scenery */
    int gmv_limit;      /* largest shift between two frames */
    int counter_limit;  /* largest way back from the furthest position */
    int discard_limit;  /* most consecutive frames without new scenery */
    /* multi-angle only */
    int disparity, view_offset;
    jobject callback;
};

static struct engine pano = { PTHREAD_MUTEX_INITIALIZER, .gmv_limit = 160, .counter_limit = 150,
        .discard_limit = 100 };
static struct engine ma = { PTHREAD_MUTEX_INITIALIZER, .gmv_limit = 160, .counter_limit = 150,
        .discard_limit = 100, .disparity = 80, .view_offset = 40 };

enum result { OK, FULL, TIMEOUT, COUNTER_MOVING, GMV };

static const char *PANO_MSG[] = { NULL, "INF_BUFFER_FULL", "ERR_TIMEOUT", "ERR_COUNTER_MOVING",
        "ERR_ILLEGAL_GMV" };
static const char *MA_MSG[] = { NULL, "MA_Err_Buffer_Fill", "MA_Err_TimeOut",
        "MA_Err_Counter_Moving", "MA_Err_GMV_Big" };

/* ---- JNI helpers ---- */

/* Memory and length of a NativeByteArray; NULL with an exception pending once it is released. */
static unsigned char *nba(JNIEnv *env, jobject array, int *length)
{
    jclass cls = (*env)->GetObjectClass(env, array);
    jlong handle = (*env)->CallLongMethod(env, array,
            (*env)->GetMethodID(env, cls, "getMemoryHandle", "()J"));
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    if (length != NULL) {
        *length = (*env)->CallIntMethod(env, array,
                (*env)->GetMethodID(env, cls, "getLength", "()I"));
    }
    return (unsigned char *) (intptr_t) handle;
}

/* Calls set(int, int, int, int) of an android.graphics.Rect or a NativeStitchedYuvImage. */
static void set_rect(JNIEnv *env, jobject obj, const int r[4])
{
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "set", "(IIII)V");
    (*env)->CallVoidMethod(env, obj, set, r[0], r[1], r[2], r[3]);
}

static void throw_stitch(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env,
            "com/sonyericsson/android/camera3d/engine/common/StitchException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

/* ---- engine ---- */

static int sweep_extent(const struct engine *e)
{
    return e->vertical ? e->fh : e->fw;
}

static int breadth_extent(const struct engine *e)
{
    return e->vertical ? e->fw : e->fh;
}

/*
 * Clears the engine for frames of fw x fh swept in direction 0-3. The output's sweep axis
 * follows the Java buffers: along the width in landscape for directions 0/1 and in portrait for
 * directions 2/3, along the height otherwise.
 */
static void setup(struct engine *e, int fw, int fh, int orientation, int direction)
{
    e->fw = fw;
    e->fh = fh;
    e->vertical = direction == 2 || direction == 3;
    e->reverse = direction == 1 || direction == 3;
    e->along_width = (orientation == 1) == e->vertical;
    e->rotate = e->vertical == e->along_width;
    e->neyes = 0;
    e->have_prev = 0;
    e->pos = e->maxpos = e->still = 0;
    free(e->prev);
    free(e->cur);
    e->prev = calloc((size_t) LINES * sweep_extent(e), sizeof(int));
    e->cur = calloc((size_t) LINES * sweep_extent(e), sizeof(int));
}

/*
 * Adds an output of len along the sweep and breadth across it, cut to what the buffer holds,
 * with its strip offset from the frame centre (positive: ahead in the sweep).
 */
static void add_eye(struct engine *e, unsigned char *buf, int size, int len, int breadth,
        int offset)
{
    struct eye *y = &e->eyes[e->neyes++];
    if (breadth > 0 && (long) len * breadth * 3 / 2 > size) {
        len = (int) ((long) size * 2 / 3 / breadth);
    }
    y->buf = buf;
    y->len = len;
    y->ow = e->along_width ? len : breadth;
    y->oh = e->along_width ? breadth : len;
    y->strip = sweep_extent(e) / 2 + offset;
}

/* Frame pixel (x, y) at sweep coordinate s (counted in the sweep direction), breadth b. */
static void frame_xy(const struct engine *e, int s, int b, int *x, int *y)
{
    if (e->reverse) {
        s = sweep_extent(e) - 1 - s;
    }
    *x = e->vertical ? b : s;
    *y = e->vertical ? s : b;
}

static void profiles(const struct engine *e, const unsigned char *frame, int *out)
{
    int fs = sweep_extent(e), fb = breadth_extent(e);
    for (int i = 0; i < LINES; i++) {
        int b0 = fb * (i + 1) / (LINES + 2);
        for (int s = 0; s < fs; s++) {
            int sum = 0;
            for (int b = b0; b < b0 + LINE_BAND; b++) {
                int x, y;
                frame_xy(e, s, b, &x, &y);
                sum += frame[y * e->fw + x];
            }
            out[i * fs + s] = sum;
        }
    }
}

/* Shift d of the scene since the last frame: cur[s] == prev[s + d]; the smallest on ties. */
static int measure_shift(const struct engine *e)
{
    int fs = sweep_extent(e), range = fs / 4, best = 0;
    long best_cost = -1;
    for (int k = 0; k <= 2 * range; k++) {
        int d = (k + 1) / 2 * (k % 2 ? 1 : -1);
        int from = d < 0 ? -d : 0, to = d > 0 ? fs - d : fs;
        long cost = 0, n = 0;
        for (int i = 0; i < LINES; i++) {
            const int *c = e->cur + i * fs, *p = e->prev + i * fs + d;
            for (int s = from; s < to; s += 2) {
                cost += abs(c[s] - p[s]);
                n++;
            }
        }
        cost = cost * 1024 / (n > 0 ? n : 1);
        if (best_cost < 0 || cost < best_cost) {
            best_cost = cost;
            best = d;
        }
    }
    return best;
}

/* Copies the scenery between sweep positions from and to, which has just passed the strip. */
static void append(const struct engine *e, const struct eye *y, const unsigned char *frame,
        int from, int to)
{
    int fb = breadth_extent(e), breadth = e->along_width ? y->oh : y->ow;
    int boff = (fb - breadth) / 2, shift = e->pos - from;
    unsigned char *out_uv = y->buf + (long) y->ow * y->oh;
    const unsigned char *in_uv = frame + (long) e->fw * e->fh;
    if (to > y->len) {
        to = y->len;
    }
    for (int u = from; u < to; u++) {
        int s = y->strip - shift + (u - from);
        int ou = e->reverse ? y->len - 1 - u : u;
        if (s < 0 || s >= sweep_extent(e)) {
            continue;
        }
        for (int bo = 0; bo < breadth; bo++) {
            int b = bo + boff, x, fy;
            if (b < 0 || b >= fb) {
                continue;
            }
            frame_xy(e, s, e->rotate ? fb - 1 - b : b, &x, &fy);
            int ox = e->along_width ? ou : bo, oy = e->along_width ? bo : ou;
            y->buf[(long) oy * y->ow + ox] = frame[(long) fy * e->fw + x];
            if ((ox & 1) == 0 && (oy & 1) == 0) {
                memcpy(out_uv + (long) (oy / 2) * y->ow + ox,
                        in_uv + (long) (fy / 2) * e->fw + (x & ~1), 2);
            }
        }
    }
}

static int full_length(const struct engine *e)
{
    int len = 0;
    for (int i = 0; i < e->neyes; i++) {
        if (e->eyes[i].len > len) {
            len = e->eyes[i].len;
        }
    }
    return len;
}

/* One frame; the caller holds the lock. */
static enum result put(struct engine *e, const unsigned char *frame)
{
    int *t, d = 0;
    profiles(e, frame, e->cur);
    if (e->have_prev) {
        d = measure_shift(e);
    }
    t = e->prev;
    e->prev = e->cur;
    e->cur = t;
    if (!e->have_prev) {
        e->have_prev = 1;
        return OK;
    }
    if (abs(d) > e->gmv_limit) {
        return GMV;
    }
    e->pos += d;
    if (e->pos < e->maxpos - e->counter_limit) {
        return COUNTER_MOVING;
    }
    if (e->pos <= e->maxpos) {
        return ++e->still > e->discard_limit ? TIMEOUT : OK;
    }
    if (e->maxpos >= full_length(e)) {
        return FULL;
    }
    e->still = 0;
    for (int i = 0; i < e->neyes; i++) {
        append(e, &e->eyes[i], frame, e->maxpos, e->pos);
    }
    e->maxpos = e->pos;
    return OK;
}

static double percentage(struct engine *e)
{
    pthread_mutex_lock(&e->lock);
    int len = full_length(e), done = e->maxpos < len ? e->maxpos : len;
    pthread_mutex_unlock(&e->lock);
    return len > 0 ? done * 100.0 / len : 0.0;
}

/* The filled part of an eye's output as left, top, right, bottom. */
static void area(const struct engine *e, const struct eye *y, int r[4])
{
    int fb = breadth_extent(e), breadth = e->along_width ? y->oh : y->ow;
    int boff = (fb - breadth) / 2;
    int b0 = boff < 0 ? -boff : 0, b1 = fb - boff < breadth ? fb - boff : breadth;
    int n = e->maxpos < y->len ? e->maxpos : y->len;
    int u0 = e->reverse ? y->len - n : 0, u1 = e->reverse ? y->len : n;
    r[0] = e->along_width ? u0 : b0;
    r[1] = e->along_width ? b0 : u0;
    r[2] = e->along_width ? u1 : b1;
    r[3] = e->along_width ? b1 : u1;
}

/* Feeds one frame unless the engine is stopped; returns the error message or NULL. */
static const char *put_frame(JNIEnv *env, struct engine *e, jobject yuv, const char **msgs)
{
    unsigned char *frame = nba(env, yuv, NULL);
    if (frame == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&e->lock);
    enum result r = e->running ? put(e, frame) : OK;
    pthread_mutex_unlock(&e->lock);
    return msgs[r];
}

/* ---- PanoramaEngine ---- */

#define PANO(name) Java_com_sonyericsson_android_camera3d_engine_panorama_PanoramaEngine_##name

JNIEXPORT void JNICALL PANO(startPanorama3d)(JNIEnv *env, jclass cls, jobject left, jobject right,
        jint width, jint height, jint outLength, jint minBreadth, jint orientation,
        jint direction, jint clippingOffset, jint trimmingOffset)
{
    int lsize, rsize;
    unsigned char *l = nba(env, left, &lsize), *r = l ? nba(env, right, &rsize) : NULL;
    if (r == NULL) {
        return;
    }
    pthread_mutex_lock(&pano.lock);
    /*
     * 3D is always landscape, left to right. The left eye's strip lies ahead of the centre and
     * the right eye's behind it, half the clipping offset apart (80 pixels for 160).
     */
    setup(&pano, width, height, 0, 0);
    add_eye(&pano, l, lsize, outLength, height, clippingOffset / 4);
    add_eye(&pano, r, rsize, outLength, height, -clippingOffset / 4);
    pano.running = 1;
    pthread_mutex_unlock(&pano.lock);
}

JNIEXPORT void JNICALL PANO(startPanorama2d)(JNIEnv *env, jclass cls, jobject out, jint width,
        jint height, jint outLength, jint minBreadth, jint orientation, jint direction)
{
    int size;
    unsigned char *o = nba(env, out, &size);
    if (o == NULL) {
        return;
    }
    pthread_mutex_lock(&pano.lock);
    setup(&pano, width, height, orientation, direction);
    add_eye(&pano, o, size, outLength, pano.along_width ? height : width, 0);
    pano.running = 1;
    pthread_mutex_unlock(&pano.lock);
}

JNIEXPORT void JNICALL PANO(putImageYuv420Sp)(JNIEnv *env, jclass cls, jobject yuv)
{
    const char *msg = put_frame(env, &pano, yuv, PANO_MSG);
    if (msg != NULL) {
        throw_stitch(env, msg);
    }
}

JNIEXPORT jdouble JNICALL PANO(getStitchedPercentage)(JNIEnv *env, jclass cls)
{
    return percentage(&pano);
}

static void stop_panorama(JNIEnv *env, jobject *images, int n)
{
    int r[2][4];
    pthread_mutex_lock(&pano.lock);
    pano.running = 0;
    for (int i = 0; i < n && i < pano.neyes; i++) {
        area(&pano, &pano.eyes[i], r[i]);
    }
    n = n < pano.neyes ? n : pano.neyes;
    pthread_mutex_unlock(&pano.lock);
    for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        set_rect(env, images[i], r[i]);
    }
}

JNIEXPORT void JNICALL PANO(stopPanorama3d)(JNIEnv *env, jclass cls, jobject left, jobject right)
{
    jobject images[2] = { left, right };
    stop_panorama(env, images, 2);
}

JNIEXPORT void JNICALL PANO(stopPanorama2d)(JNIEnv *env, jclass cls, jobject image)
{
    stop_panorama(env, &image, 1);
}

/* ---- MultiAngleEngine ---- */

#define MA(name) Java_com_sonyericsson_android_camera3d_engine_multiangle_MultiAngleEngine_##name

JNIEXPORT void JNICALL MA(setCallback)(JNIEnv *env, jclass cls, jobject callback)
{
    pthread_mutex_lock(&ma.lock);
    if (ma.callback != NULL) {
        (*env)->DeleteGlobalRef(env, ma.callback);
    }
    ma.callback = callback != NULL ? (*env)->NewGlobalRef(env, callback) : NULL;
    pthread_mutex_unlock(&ma.lock);
}

/* Sets the largest shift between two frames; the larger of the two limits is taken. */
JNIEXPORT void JNICALL MA(setLimitGmvMoving)(JNIEnv *env, jclass cls, jint min, jint max)
{
    ma.gmv_limit = max > min ? max : min;
}

JNIEXPORT void JNICALL MA(setLimitNumDiscardFrames)(JNIEnv *env, jclass cls, jint limit)
{
    ma.discard_limit = limit;
}

JNIEXPORT void JNICALL MA(setThresholdCounterMoving)(JNIEnv *env, jclass cls, jint num)
{
    ma.counter_limit = num;
}

/* Distance in pixels between the left and right strips. */
JNIEXPORT void JNICALL MA(setDisparityOffset)(JNIEnv *env, jclass cls, jint offset)
{
    ma.disparity = offset;
}

/* Distance in pixels between the strips of neighbouring view points. */
JNIEXPORT void JNICALL MA(setViewPointOffset)(JNIEnv *env, jclass cls, jint offset)
{
    ma.view_offset = offset;
}

/* The output sizes come with init; this engine has no minimum of its own. */
JNIEXPORT void JNICALL MA(setMinimumOutSize)(JNIEnv *env, jclass cls, jint width, jint height)
{
}

/*
 * views: the 15 view outputs, each (size / 1.5 / height) wide and height tall, as YuvOutBuffer
 * reads them; left and right: outLength x outBreadth.
 */
JNIEXPORT void JNICALL MA(init)(JNIEnv *env, jclass cls, jint width, jint height,
        jint outLength, jint outBreadth, jobjectArray views, jobject left, jobject right)
{
    unsigned char *buf[MAX_EYES];
    int size[MAX_EYES];
    for (int i = 0; i < MAX_EYES; i++) {
        jobject o = i < NUM_VIEWS ? (*env)->GetObjectArrayElement(env, views, i)
                : i == SIDE_LEFT ? left : right;
        buf[i] = nba(env, o, &size[i]);
        if (buf[i] == NULL) {
            return;
        }
    }
    pthread_mutex_lock(&ma.lock);
    setup(&ma, width, height, 0, 0);
    for (int i = 0; i < NUM_VIEWS; i++) {
        /* View 0 is the leftmost view point, whose strip lies furthest ahead. */
        add_eye(&ma, buf[i], size[i], (int) ((size[i] & ~1) / 1.5 / height), height,
                (NUM_VIEWS / 2 - i) * ma.view_offset);
    }
    add_eye(&ma, buf[SIDE_LEFT], size[SIDE_LEFT], outLength, outBreadth, ma.disparity / 2);
    add_eye(&ma, buf[SIDE_RIGHT], size[SIDE_RIGHT], outLength, outBreadth, -ma.disparity / 2);
    ma.running = 0;
    pthread_mutex_unlock(&ma.lock);
}

JNIEXPORT void JNICALL MA(start)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&ma.lock);
    ma.have_prev = 0;
    ma.pos = ma.maxpos = ma.still = 0;
    ma.running = ma.neyes > 0;
    pthread_mutex_unlock(&ma.lock);
}

/* The frame is done with when this returns, so its buffer is handed back through the callback. */
JNIEXPORT void JNICALL MA(putImageYuv420Sp)(JNIEnv *env, jclass cls, jobject yuv,
        jobject callback)
{
    const char *msg = put_frame(env, &ma, yuv, MA_MSG);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jobject cb = callback != NULL ? callback : ma.callback;
    if (cb != NULL) {
        jlong handle = (jlong) (intptr_t) nba(env, yuv, NULL);
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
        (*env)->CallVoidMethod(env, cb, (*env)->GetMethodID(env,
                (*env)->GetObjectClass(env, cb), "onProcessFinished", "(J)V"), handle);
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
    }
    if (msg != NULL) {
        throw_stitch(env, msg);
    }
}

JNIEXPORT jdouble JNICALL MA(getStitchedPercentage)(JNIEnv *env, jclass cls)
{
    return percentage(&ma);
}

JNIEXPORT void JNICALL MA(stop)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&ma.lock);
    ma.running = 0;
    pthread_mutex_unlock(&ma.lock);
}

/* side 0-14: the views, 15: the left result, 16: the right result. */
JNIEXPORT void JNICALL MA(getStitchedRect)(JNIEnv *env, jclass cls, jint side, jobject rect)
{
    int r[4] = { 0, 0, 0, 0 };
    pthread_mutex_lock(&ma.lock);
    if (side >= 0 && side < ma.neyes) {
        area(&ma, &ma.eyes[side], r);
    }
    pthread_mutex_unlock(&ma.lock);
    set_rect(env, rect, r);
}

JNIEXPORT void JNICALL MA(free)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&ma.lock);
    ma.running = 0;
    ma.neyes = 0;
    ma.pos = ma.maxpos = 0;
    pthread_mutex_unlock(&ma.lock);
}

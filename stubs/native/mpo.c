/*
 * Stand-in for the device's libmpo.so: the MPO writer behind
 * com.sonyericsson.android.camera3d.mpo.MpoWriter. It writes a Multi Picture Object file
 * (CIPA DC-007): the JPEGs one after the other, each with an APP2 "MPF\0" segment put in after
 * its APP0/APP1 segments (right after SOI when it has none).
 *
 * The MPF data after "MPF\0" is big endian ("MM\0*"), with offsets counted from that endian
 * field. In the first image it holds the MP Index IFD (MPFVersion "0100", NumberOfImages and
 * MPEntry, 16 bytes per image: attribute, size, offset from the first image's endian field (0
 * for the first image), two dependent image entries of 0) followed by the MP Attribute IFD; the
 * other images hold only the MP Attribute IFD (MPFVersion, MPIndividualNum, BaseViewpointNum).
 * The attribute is the MP type: 0x020002 (disparity) for 2 images, else 0x020003 (multi-angle),
 * with the representative flag (bit 29) on the first image. Sizes and offsets are written when
 * the file is ended.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) Java_com_sonyericsson_android_camera3d_mpo_MpoWriter_##name

#define TYPE_DISPARITY 0x020002
#define TYPE_MULTI_ANGLE 0x020003
#define FLAG_REPRESENTATIVE 0x20000000
#define INDEX_IFD_SIZE (2 + 3 * 12 + 4)
#define ATTR_IFD_SIZE (2 + 3 * 12 + 4)
#define ENTRY_SIZE 16

/* The one MPO being written; every call comes from the same storing thread. */
static FILE *out;
static int expected, count;
static long *starts, *sizes;
static long mp_base;    /* file position of the first image's endian field */

static void throw_io(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

static unsigned char *put16(unsigned char *p, unsigned v)
{
    p[0] = v >> 8;
    p[1] = v;
    return p + 2;
}

static unsigned char *put32(unsigned char *p, unsigned long v)
{
    p[0] = v >> 24;
    p[1] = v >> 16;
    p[2] = v >> 8;
    p[3] = v;
    return p + 4;
}

static unsigned char *put_tag(unsigned char *p, unsigned tag, unsigned type, unsigned long n,
        unsigned long value)
{
    return put32(put32(put16(put16(p, tag), type), n), value);
}

/* MP Attribute IFD of image number (1-based). */
static unsigned char *put_attributes(unsigned char *p, int number)
{
    p = put16(p, 3);
    p = put_tag(p, 0xB000, 7, 4, 0x30313030);                    /* MPFVersion "0100" */
    p = put_tag(p, 0xB101, 4, 1, number);                        /* MPIndividualNum */
    p = put_tag(p, 0xB204, 4, 1, expected == 2 ? 1 : (expected + 1) / 2); /* BaseViewpointNum */
    return put32(p, 0);
}

/* Builds the APP2 segment of the next image; the first one has room for every MP entry. */
static size_t mpf_segment(unsigned char *seg)
{
    unsigned char *p = seg + 4;
    p = put32(put32(p, 0x4D504600), 0x4D4D002A);                 /* "MPF\0", "MM\0*" */
    if (count == 0) {
        long entries = 8 + INDEX_IFD_SIZE;
        p = put32(p, 8);
        p = put16(p, 3);
        p = put_tag(p, 0xB000, 7, 4, 0x30313030);                /* MPFVersion "0100" */
        p = put_tag(p, 0xB001, 4, 1, expected);                  /* NumberOfImages */
        p = put_tag(p, 0xB002, 7, ENTRY_SIZE * expected, entries); /* MPEntry */
        p = put32(p, entries + ENTRY_SIZE * expected);           /* next: the attribute IFD */
        for (int i = 0; i < ENTRY_SIZE * expected; i++) {
            *p++ = 0;
        }
    } else {
        p = put32(p, 8);
    }
    p = put_attributes(p, count + 1);
    put16(put16(seg, 0xFFE2), p - seg - 2);
    return p - seg;
}

static void add(JNIEnv *env, const unsigned char *jpeg, long length)
{
    if (out == NULL) {
        throw_io(env, "no MPO file is open");
        return;
    }
    if (count >= expected) {
        throw_io(env, "more images than announced");
        return;
    }
    if (length < 4 || jpeg[0] != 0xFF || jpeg[1] != 0xD8) {
        throw_io(env, "not a JPEG");
        return;
    }
    long at = 2;
    while (at + 4 <= length && jpeg[at] == 0xFF && (jpeg[at + 1] == 0xE0 || jpeg[at + 1] == 0xE1)) {
        at += 2 + ((jpeg[at + 2] << 8) | jpeg[at + 3]);
    }
    if (at > length) {
        throw_io(env, "broken JPEG segment");
        return;
    }
    unsigned char seg[8 + 8 + INDEX_IFD_SIZE + ENTRY_SIZE * 256 + ATTR_IFD_SIZE];
    size_t n = mpf_segment(seg);
    long start = ftell(out);
    if (fwrite(jpeg, 1, at, out) != (size_t) at || fwrite(seg, 1, n, out) != n
            || fwrite(jpeg + at, 1, length - at, out) != (size_t) (length - at)) {
        throw_io(env, "cannot write the MPO file");
        return;
    }
    if (count == 0) {
        mp_base = start + at + 8;
    }
    starts[count] = start;
    sizes[count] = length + n;
    count++;
}

static void close_writer(void)
{
    unsigned char buf[ENTRY_SIZE];
    if (count > 0) {
        unsigned long type = expected == 2 ? TYPE_DISPARITY : TYPE_MULTI_ANGLE;
        fseek(out, mp_base + 8 + 2 + 12 + 8, SEEK_SET);          /* NumberOfImages value */
        put32(buf, count);
        fwrite(buf, 1, 4, out);
        fseek(out, mp_base + 8 + 2 + 24 + 4, SEEK_SET);          /* MPEntry count */
        put32(buf, ENTRY_SIZE * count);
        fwrite(buf, 1, 4, out);
        fseek(out, mp_base + 8 + INDEX_IFD_SIZE, SEEK_SET);
        for (int i = 0; i < count; i++) {
            unsigned char *p = put32(buf, i == 0 ? FLAG_REPRESENTATIVE | type : type);
            p = put32(p, sizes[i]);
            p = put32(p, i == 0 ? 0 : starts[i] - mp_base);
            put32(p, 0);
            fwrite(buf, 1, ENTRY_SIZE, out);
        }
    }
    fclose(out);
    out = NULL;
    free(starts);
    free(sizes);
    starts = sizes = NULL;
}

/* Creates target for an MPO of n images. */
JNIEXPORT void JNICALL FN(startCombineJpegToMpo)(JNIEnv *env, jclass cls, jstring target, jint n)
{
    if (out != NULL) {
        close_writer();
    }
    if (n < 1 || n > 256) {
        throw_io(env, "bad number of images");
        return;
    }
    const char *path = (*env)->GetStringUTFChars(env, target, NULL);
    if (path == NULL) {
        return;
    }
    out = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, target, path);
    if (out == NULL) {
        throw_io(env, "cannot create the MPO file");
        return;
    }
    expected = n;
    count = 0;
    starts = calloc(n, sizeof(long));
    sizes = calloc(n, sizeof(long));
}

JNIEXPORT void JNICALL FN(addCombineJpegFile)(JNIEnv *env, jclass cls, jstring name)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    if (path == NULL) {
        return;
    }
    FILE *in = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, name, path);
    long length = -1;
    unsigned char *data = NULL;
    if (in != NULL && fseek(in, 0, SEEK_END) == 0 && (length = ftell(in)) > 0
            && fseek(in, 0, SEEK_SET) == 0 && (data = malloc(length)) != NULL
            && fread(data, 1, length, in) == (size_t) length) {
        add(env, data, length);
    } else {
        throw_io(env, "cannot read the JPEG file");
    }
    free(data);
    if (in != NULL) {
        fclose(in);
    }
}

JNIEXPORT void JNICALL FN(addCombineJpegData)(JNIEnv *env, jclass cls, jbyteArray part,
        jint length)
{
    if (length < 0 || length > (*env)->GetArrayLength(env, part)) {
        throw_io(env, "length is out of the array");
        return;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, part, NULL);
    if (data == NULL) {
        return;
    }
    add(env, (const unsigned char *) data, length);
    (*env)->ReleaseByteArrayElements(env, part, data, JNI_ABORT);
}

/* Writes the MP entries and closes the file; does nothing when no file is open. */
JNIEXPORT void JNICALL FN(endCombineJpegToMpo)(JNIEnv *env, jclass cls)
{
    if (out != NULL) {
        close_writer();
    }
}

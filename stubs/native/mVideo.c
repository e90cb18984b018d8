/*
 * Stand-in for the client's native video library mVideo (capture devices and the video codec),
 * with the JNI functions of prineto.nativeinterface.DeviceHandlerNative and VideoDecoderNative
 * that the Java code calls.
 *
 * The capture devices are two synthetic cameras: scrolling colour bars (in reverse order on the
 * second), a bouncing square and a clock, with the brightness, contrast, hue and saturation
 * settings applied. Frames are coded as
 * JPEG (RTP payload type 26) with libjpeg. grab() splits a frame into the pool's packet buffers:
 * 12 bytes left for the RTP header (the marker bit set in byte 1 of the last packet), an 8-byte
 * header laid out as RFC 2435's main header (fragment offset, type, Q, width/8, height/8), then a
 * slice of the complete JPEG file, whose own headers travel in-band. The decoder puts the slices
 * of one timestamp back together, decodes the file when the marker packet completes it, and
 * writes it scaled into the RGB buffer that the renderer draws.
 * Only one process can use a camera at a time (a lock file), as with a real device.
 */
#include <jni.h>
#include <fcntl.h>
#include <jpeglib.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define RTP_HEADER 12
#define JPEG_HEADER 8
#define MAX_PACKETS 24
#define MAX_DECODERS 64
#define CAMERAS 2

/* ------------------------------------------------------------------ the synthetic camera */

static pthread_mutex_t cam_lock = PTHREAD_MUTEX_INITIALIZER;
static int camera = 0, cam_started = 0, lock_fd = -1;
static int decimate = 2, quality = 56, port = 0;
static int brightness = 128, contrast = 128, hue = 128, saturation = 128;
static long long t0;

static long long now_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* 5x7 glyphs of "0123456789:", one byte a row, bit 4 leftmost */
static const unsigned char font[11][7] = {
    {14,17,19,21,25,17,14}, {4,12,4,4,4,4,14}, {14,17,1,2,4,8,31}, {31,2,4,2,1,17,14},
    {2,6,10,18,31,2,2}, {31,16,30,1,1,17,14}, {6,8,16,30,17,17,14}, {31,1,2,4,8,8,8},
    {14,17,17,14,17,17,14}, {14,17,17,15,1,2,12}, {0,12,12,0,12,12,0}};

/* The bars in Y, Cb, Cr: white, yellow, cyan, green, magenta, red, blue, black */
static const unsigned char bars[8][3] = {
    {235,128,128}, {210,16,146}, {170,166,16}, {145,54,34},
    {106,202,222}, {81,90,240}, {41,240,110}, {16,128,128}};

/* Draws the frame of time t (ms) of w x h pixels as Y, Cb, Cr bytes into out. */
static void render(unsigned char *out, int w, int h, long long now)
{
    long long t = now - t0;
    int x, y, i, s = w / 88 > 0 ? w / 88 : 1;
    int box = w / 7, span_x = w - box > 1 ? w - box : 1, span_y = h - box - 9 * s > 1 ? h - box - 9 * s : 1;
    int bx = (int) (t / 8 % (2 * span_x)), by = (int) (t / 11 % (2 * span_y));
    double angle = (hue - 128) * M_PI / 128, sat = saturation / 128.0, con = contrast / 128.0;
    double ca = cos(angle) * sat, sa = sin(angle) * sat;
    char clock[9];
    time_t secs = (time_t) (now / 1000);
    struct tm tm;

    localtime_r(&secs, &tm);
    strftime(clock, sizeof clock, "%H:%M:%S", &tm);
    if (bx > span_x) bx = 2 * span_x - bx;
    if (by > span_y) by = 2 * span_y - by;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            int bar = (int) (((x + t / 20) * 8 / w) % 8);
            const unsigned char *c = bars[camera ? 7 - bar : bar];
            int yy = c[0], cb = c[1], cr = c[2];
            if (x >= bx && x < bx + box && y >= by && y < by + box) {
                yy = 235; cb = cr = 128;
            }
            if (y >= h - 9 * s) {
                /* the clock line: 8 glyphs of 6 x 7 cells, s pixels a cell */
                int gx = (x - s) / (6 * s), cx = (x - s) / s % 6, cy = (y - (h - 8 * s)) / s;
                yy = 16; cb = cr = 128;
                if (x >= s && gx < 8 && cx < 5 && cy >= 0 && cy < 7) {
                    char ch = clock[gx];
                    if (font[ch == ':' ? 10 : ch - '0'][cy] & (16 >> cx)) yy = 235;
                }
            }
            yy = (int) ((yy - 128) * con) + 128 + brightness - 128;
            i = (int) ((cb - 128) * ca - (cr - 128) * sa) + 128;
            cr = (int) ((cb - 128) * sa + (cr - 128) * ca) + 128;
            cb = i;
            out[0] = yy < 0 ? 0 : yy > 255 ? 255 : yy;
            out[1] = cb < 0 ? 0 : cb > 255 ? 255 : cb;
            out[2] = cr < 0 ? 0 : cr > 255 ? 255 : cr;
            out += 3;
        }
    }
}

/* Renders and codes a frame; returns the JPEG bytes (to free) and their count in *size. */
static unsigned char *encode(int w, int h, int q, unsigned long *size)
{
    struct jpeg_compress_struct cinfo;
    struct jpeg_error_mgr jerr;
    unsigned char *pixels = malloc((size_t) w * h * 3), *data = NULL;
    JSAMPROW row;

    render(pixels, w, h, now_ms());
    cinfo.err = jpeg_std_error(&jerr);
    jpeg_create_compress(&cinfo);
    *size = 0;
    jpeg_mem_dest(&cinfo, &data, size);
    cinfo.image_width = w;
    cinfo.image_height = h;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_YCbCr;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, q < 1 ? 1 : q > 100 ? 100 : q, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        row = pixels + (size_t) cinfo.next_scanline * w * 3;
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    free(pixels);
    return data;
}

static void throw_new(JNIEnv *env, const char *name, const char *message)
{
    jclass c = (*env)->FindClass(env, name);
    if (c != NULL) (*env)->ThrowNew(env, c, message);
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getNrOfDevices(JNIEnv *env, jobject self)
{
    return CAMERAS;
}

JNIEXPORT jstring JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getDeviceAt(JNIEnv *env, jobject self, jint i)
{
    char name[32];

    if (i < 0 || i >= CAMERAS) return NULL;
    snprintf(name, sizeof name, "Synthetic camera %d", i + 1);
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jobject JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getGrabberInfo(JNIEnv *env, jobject self, jint device)
{
    jclass gc = (*env)->FindClass(env, "prineto/nativeinterface/DeviceHandlerNative$GrabberInfo");
    jclass cc = (*env)->FindClass(env, "prineto/nativeinterface/DeviceHandlerNative$CodecInfo");
    jmethodID gnew = (*env)->GetMethodID(env, gc, "<init>", "(Lprineto/nativeinterface/DeviceHandlerNative;)V");
    jmethodID cnew = (*env)->GetMethodID(env, cc, "<init>", "(Lprineto/nativeinterface/DeviceHandlerNative;)V");
    jobject info = (*env)->NewObject(env, gc, gnew, self);
    jobject codec = (*env)->NewObject(env, cc, cnew, self);
    jobjectArray codecs = (*env)->NewObjectArray(env, 1, cc, codec);

    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, gc, "grabberName", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, "Synthetic camera"));
    (*env)->SetObjectField(env, codec, (*env)->GetFieldID(env, cc, "codecName", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, "JPEG software encoder"));
    /* codec id 2 is the quality mode whose values are JPEG qualities; type 2 is JPEG */
    (*env)->SetIntField(env, codec, (*env)->GetFieldID(env, cc, "codecId", "I"), 2);
    (*env)->SetIntField(env, codec, (*env)->GetFieldID(env, cc, "codecType", "I"), 2);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, gc, "codecs", "[Lprineto/nativeinterface/DeviceHandlerNative$CodecInfo;"), codecs);
    return info;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_open(JNIEnv *env, jobject self, jint device, jstring name, jint format, jint bitrate, jboolean mirrored)
{
    pthread_mutex_lock(&cam_lock);
    camera = device >= 0 && device < CAMERAS ? device : 0;
    t0 = now_ms();
    pthread_mutex_unlock(&cam_lock);
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_start(JNIEnv *env, jobject self)
{
    char path[64];

    pthread_mutex_lock(&cam_lock);
    if (lock_fd < 0) {
        snprintf(path, sizeof path, "/tmp/mVideo-%d-camera%d.lock", (int) getuid(), camera);
        lock_fd = open(path, O_CREAT | O_RDWR, 0600);
        if (lock_fd >= 0 && flock(lock_fd, LOCK_EX | LOCK_NB) != 0) {
            close(lock_fd);
            lock_fd = -1;
            pthread_mutex_unlock(&cam_lock);
            throw_new(env, "prineto/nativeinterface/VideoDeviceException", "Camera busy");
            return;
        }
    }
    cam_started = 1;
    pthread_mutex_unlock(&cam_lock);
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_stop(JNIEnv *env, jobject self)
{
    cam_started = 0;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_close(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&cam_lock);
    cam_started = 0;
    if (lock_fd >= 0) {
        close(lock_fd);
        lock_fd = -1;
    }
    pthread_mutex_unlock(&cam_lock);
}

/*
 * Codes one frame into the chain that starts at head, taking further buffers from head's pool.
 * Returns the JPEG byte count, or 0 when the camera is not running.
 */
JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_grab(JNIEnv *env, jobject self, jobject head)
{
    jclass bc = (*env)->GetObjectClass(env, head);
    jfieldID fbuf = (*env)->GetFieldID(env, bc, "buffer", "[B");
    jfieldID flen = (*env)->GetFieldID(env, bc, "length", "I");
    jfieldID fnext = (*env)->GetFieldID(env, bc, "next", "Lprineto/nativeinterface/Buffer;");
    jfieldID fts = (*env)->GetFieldID(env, bc, "timeStamp", "J");
    jfieldID fst = (*env)->GetFieldID(env, bc, "sampleTime", "J");
    jfieldID fpool = (*env)->GetFieldID(env, bc, "pool", "Lprineto/util/BufferHandler;");
    jobject pool = (*env)->GetObjectField(env, head, fpool);
    jmethodID getFree = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, pool), "getFree", "()Lprineto/nativeinterface/Buffer;");
    jbyteArray array = (*env)->GetObjectField(env, head, fbuf);
    int chunk = (*env)->GetArrayLength(env, array) - RTP_HEADER - JPEG_HEADER - 504;
    int w, h, q, off, n;
    unsigned long size;
    unsigned char *jpeg, hdr[RTP_HEADER + JPEG_HEADER];
    jobject buf = head, prev = NULL;
    long long ms = now_ms();

    pthread_mutex_lock(&cam_lock);
    if (!cam_started) {
        pthread_mutex_unlock(&cam_lock);
        return 0;
    }
    w = 704 / decimate;
    h = 576 / decimate;
    /* a frame has to fit the pool: lower the quality until it does */
    for (q = quality;; q -= 10) {
        jpeg = encode(w, h, q, &size);
        if (size <= (unsigned long) chunk * MAX_PACKETS || q <= 10) break;
        free(jpeg);
    }
    pthread_mutex_unlock(&cam_lock);

    for (off = 0; off < (int) size; off += n) {
        n = (int) size - off < chunk ? (int) size - off : chunk;
        if (buf == NULL) {
            buf = (*env)->CallObjectMethod(env, pool, getFree);
            (*env)->SetObjectField(env, prev, fnext, buf);
        }
        memset(hdr, 0, sizeof hdr);
        hdr[1] = off + n == (int) size ? 0x80 : 0;
        hdr[RTP_HEADER + 1] = off >> 16;
        hdr[RTP_HEADER + 2] = off >> 8;
        hdr[RTP_HEADER + 3] = off;
        hdr[RTP_HEADER + 4] = 1;
        hdr[RTP_HEADER + 5] = q;
        hdr[RTP_HEADER + 6] = w / 8;
        hdr[RTP_HEADER + 7] = h / 8;
        array = (*env)->GetObjectField(env, buf, fbuf);
        (*env)->SetByteArrayRegion(env, array, 0, sizeof hdr, (jbyte *) hdr);
        (*env)->SetByteArrayRegion(env, array, sizeof hdr, n, (jbyte *) jpeg + off);
        (*env)->SetIntField(env, buf, flen, sizeof hdr + n);
        (*env)->SetObjectField(env, buf, fnext, NULL);
        /* the RTP clock runs at 90 kHz */
        (*env)->SetLongField(env, buf, fts, (ms * 90) & 0xffffffffLL);
        (*env)->SetLongField(env, buf, fst, ms);
        prev = buf;
        buf = NULL;
    }
    free(jpeg);
    return (jint) size;
}

JNIEXPORT jbyteArray JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_grabjpeg(JNIEnv *env, jobject self, jint w, jint h, jint q)
{
    unsigned long size;
    unsigned char *jpeg;
    jbyteArray array;

    pthread_mutex_lock(&cam_lock);
    jpeg = encode(w, h, q, &size);
    pthread_mutex_unlock(&cam_lock);
    array = (*env)->NewByteArray(env, (jsize) size);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) size, (jbyte *) jpeg);
    free(jpeg);
    return array;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setdecimate(JNIEnv *env, jobject self, jint d)
{
    if (d == 1 || d == 2 || d == 4) decimate = d;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setquality(JNIEnv *env, jobject self, jint q)
{
    quality = q;
}

/* The camera codes every frame it is asked for: rate and bit rate are paced by the caller. */
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setframerate(JNIEnv *env, jobject self, jint fps) {}
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setbitrate(JNIEnv *env, jobject self, jint kbps) {}
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setUseScaling(JNIEnv *env, jobject self, jboolean b) {}
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setcolorstandard(JNIEnv *env, jobject self, jint s) {}

/* There are no driver dialogs for the synthetic camera. */
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_showvideosourcedialog(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_showvideoformatdialog(JNIEnv *env, jobject self) {}

/* The preview draws nothing into the window: it is accepted and returns at once. */
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setPreviewWindow(JNIEnv *env, jobject self, jint window) {}
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_preview(JNIEnv *env, jobject self) {}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getWidth(JNIEnv *env, jobject self)
{
    return 704 / decimate;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getHeight(JNIEnv *env, jobject self)
{
    return 576 / decimate;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getmaxfps(JNIEnv *env, jobject self)
{
    return 25;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_sethue(JNIEnv *env, jobject self, jint v) { hue = v; }
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setbrightness(JNIEnv *env, jobject self, jint v) { brightness = v; }
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setcontrast(JNIEnv *env, jobject self, jint v) { contrast = v; }
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setsaturation(JNIEnv *env, jobject self, jint v) { saturation = v; }

/* Each camera has one input port. */
static jint port_names(JNIEnv *env, jint device, jobjectArray names)
{
    if (device < 0 || device >= CAMERAS) return -1;
    if (names != NULL && (*env)->GetArrayLength(env, names) > 0)
        (*env)->SetObjectArrayElement(env, names, 0, (*env)->NewStringUTF(env, "Synthetic"));
    return 1;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getinputport(JNIEnv *env, jobject self) { return port; }
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setinputport(JNIEnv *env, jobject self, jint p) { if (p == 0) port = p; }
JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getnumberinputports(JNIEnv *env, jobject self) { return 1; }
JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getinputportnames(JNIEnv *env, jobject self, jobjectArray names) { return port_names(env, camera, names); }
JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getnumberinputportsfordevice(JNIEnv *env, jobject self, jint d) { return d >= 0 && d < CAMERAS ? 1 : -1; }
JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getinputportnamesfordevice(JNIEnv *env, jobject self, jint d, jobjectArray names) { return port_names(env, d, names); }

/* ------------------------------------------------------------------ the decoder */

typedef struct {
    int used, masks[3], payload;
    int timestamp, got, width, height, frame_ts;
    unsigned char *slices, *rgb;
    size_t cap;
} decoder;

static decoder decoders[MAX_DECODERS];
static pthread_mutex_t dec_lock = PTHREAD_MUTEX_INITIALIZER;

static decoder *lookup(jint handle)
{
    return handle >= 0 && handle < MAX_DECODERS && decoders[handle].used ? &decoders[handle] : NULL;
}

/* The first three arguments carry the renderer's red, green and blue masks. */
JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_initialize(JNIEnv *env, jclass c, jint red, jint green, jint blue, jint payload, jint mode, jboolean desperate)
{
    int i;

    pthread_mutex_lock(&dec_lock);
    for (i = 0; i < MAX_DECODERS && decoders[i].used; i++);
    if (i < MAX_DECODERS) {
        memset(&decoders[i], 0, sizeof(decoder));
        decoders[i].used = 1;
        decoders[i].masks[0] = red;
        decoders[i].masks[1] = green;
        decoders[i].masks[2] = blue;
        decoders[i].payload = payload;
    } else {
        i = -1;
    }
    pthread_mutex_unlock(&dec_lock);
    return i;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_VideoDecoderNative_remove(JNIEnv *env, jobject self, jint handle)
{
    decoder *d = lookup(handle);

    if (d == NULL) return;
    pthread_mutex_lock(&dec_lock);
    free(d->slices);
    free(d->rgb);
    memset(d, 0, sizeof(decoder));
    pthread_mutex_unlock(&dec_lock);
}

/* Decodes a complete JPEG file into d->rgb; returns 1 when the frame size changed. */
static int decode_jpeg(decoder *d, unsigned char *data, size_t size)
{
    struct jpeg_decompress_struct cinfo;
    struct jpeg_error_mgr jerr;
    JSAMPROW row;
    int resized;

    cinfo.err = jpeg_std_error(&jerr);
    jpeg_create_decompress(&cinfo);
    jpeg_mem_src(&cinfo, data, size);
    if (jpeg_read_header(&cinfo, TRUE) != JPEG_HEADER_OK) {
        jpeg_destroy_decompress(&cinfo);
        return -1;
    }
    cinfo.out_color_space = JCS_RGB;
    jpeg_start_decompress(&cinfo);
    resized = d->rgb == NULL || d->width != (int) cinfo.output_width || d->height != (int) cinfo.output_height;
    if (resized) {
        free(d->rgb);
        d->width = cinfo.output_width;
        d->height = cinfo.output_height;
        d->rgb = malloc((size_t) d->width * d->height * 3);
    }
    while (cinfo.output_scanline < cinfo.output_height) {
        row = d->rgb + (size_t) cinfo.output_scanline * d->width * 3;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    return resized;
}

/*
 * Takes one packet's payload. Slices are collected per timestamp; the marker packet ends the
 * frame, which is decoded if no slice is missing. Returns DECODE_OK (0), DECODE_RESIZE (1) when
 * a frame of a new size was decoded, or DECODE_ERROR (2).
 */
JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_decode(JNIEnv *env, jobject self, jboolean marker, jbyteArray data, jint offset, jint length, jint timestamp, jshort sequence, jint handle)
{
    decoder *d = lookup(handle);
    unsigned char hdr[JPEG_HEADER];
    int off, n, result = 0;

    if (d == NULL || d->payload != 26 || length < JPEG_HEADER) return 2;
    (*env)->GetByteArrayRegion(env, data, offset, JPEG_HEADER, (jbyte *) hdr);
    off = hdr[1] << 16 | hdr[2] << 8 | hdr[3];
    n = length - JPEG_HEADER;
    if (off + n > 1 << 22) return 2;
    if (timestamp != d->timestamp || d->got < 0) {
        d->timestamp = timestamp;
        d->got = 0;
    }
    if ((size_t) (off + n) > d->cap) {
        d->cap = (size_t) (off + n) * 2;
        d->slices = realloc(d->slices, d->cap);
    }
    (*env)->GetByteArrayRegion(env, data, offset + JPEG_HEADER, n, (jbyte *) d->slices + off);
    d->got += n;
    if (marker) {
        if (d->got == off + n) {
            result = decode_jpeg(d, d->slices, d->got);
            if (result < 0) result = 2;
            else d->frame_ts = timestamp;
        }
        d->got = -1;
    }
    return result;
}

/* Packs one colour value under a mask, e.g. 0xff0000 or the 5 bits of 0x7c00. */
static unsigned int pack(int value, unsigned int mask)
{
    int shift = 0, bits = 0;

    if (mask == 0) return 0;
    while (!(mask >> shift & 1)) shift++;
    while (shift + bits < 32 && mask >> (shift + bits) & 1) bits++;
    return (unsigned int) (bits >= 8 ? value << (bits - 8) : value >> (8 - bits)) << shift & mask;
}

/*
 * Writes the last frame into a direct ByteBuffer at 352x288 divided by the decimation, scaled,
 * as 32-bit (RGB32) or 16-bit (RGB16) pixels under the decoder's masks.
 */
JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_getFrame(JNIEnv *env, jobject self, jobject data, jint dec, jint format, jint handle)
{
    decoder *d = lookup(handle);
    unsigned char *out = (*env)->GetDirectBufferAddress(env, data);
    jlong cap = (*env)->GetDirectBufferCapacity(env, data);
    int w, h, x, y, bytes = format == 1 ? 2 : 4;

    if (d == NULL || out == NULL || dec <= 0 || (format != 1 && format != 3)) return 2;
    w = 352 / dec;
    h = 288 / dec;
    if (cap < (jlong) w * h * bytes) return 2;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            unsigned int p = 0;
            if (d->rgb != NULL) {
                unsigned char *s = d->rgb + ((size_t) (y * d->height / h) * d->width + x * d->width / w) * 3;
                p = pack(s[0], d->masks[0]) | pack(s[1], d->masks[1]) | pack(s[2], d->masks[2]);
            }
            if (bytes == 4) ((unsigned int *) out)[y * w + x] = p;
            else ((unsigned short *) out)[y * w + x] = (unsigned short) p;
        }
    }
    return 0;
}

/* Each decode yields at most one frame, so there is never a next one to flush. */
JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_nextFrame(JNIEnv *env, jobject self, jint handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_getTimestamp(JNIEnv *env, jobject self, jint handle)
{
    decoder *d = lookup(handle);
    return d == NULL ? -1 : d->frame_ts;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_getFrameWidth(JNIEnv *env, jobject self, jint handle)
{
    decoder *d = lookup(handle);
    return d == NULL ? 0 : d->width;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_getFrameHeight(JNIEnv *env, jobject self, jint handle)
{
    decoder *d = lookup(handle);
    return d == NULL ? 0 : d->height;
}

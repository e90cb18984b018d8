/*
 * Stand-in for the mAudio native library (the voice engine), which this machine lacks.
 * JNI functions for the natives of prineto.nativeinterface.VoiceEngine that the Java code calls.
 *
 * The microphone is synthetic: a 440 Hz tone whose loudness swells and fades twice a second.
 * Sending codes it as G.711 mu-law (PCMU, payload type 0), 20 ms per RTP packet, and hands each
 * packet to the channel's Java SendTransport. Received RTP packets are decoded (PCMU; CN as
 * silence) and "played": playout measures their level and keeps a model of the playout buffer
 * for the delay estimate. PCMU is the only codec offered; other send codecs are refused.
 * Clips are 16-bit little-endian mono PCM at 16 kHz, read from and written to the Java streams.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_prineto_nativeinterface_VoiceEngine_##name

#define MAX_CHANNELS 64
#define PLNAME_LEN 32
#define PTT_ADDRESS_LEN 64
#define FRAME_MS 20
#define PCMU_RATE 8000
#define CLIP_RATE 16000
#define PT_PCMU 0
#define PT_CN 13
#define PT_CN_REC 99

#define ERR_INVALID_CHANNEL 8002
#define ERR_PAYLOAD_TYPE 8009
#define ERR_NOT_CREATED 8013
#define ERR_ALREADY_SENDING 8018
#define ERR_ALREADY_PLAYING 8020
#define ERR_NOT_INITIALIZED 8026
#define ERR_RECORDING 9013

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int last_error = 0;
static int initialized = 0;
static struct timespec start_time;

static int agc = 0, nr = 0, nr_policy = 0, ec = 0, ec_type = 0;
static int input_device = -1, output_device = -1;

/* One clip being played or the microphone being recorded; owned by its thread. */
struct stream_job {
    jobject stream;         /* global ref to the Java InStream or OutStream */
    volatile int stop;
    int channel;            /* playback channel, -1 for recording */
};

struct channel {
    int used;
    int generation;
    int send_pt;
    jobject transport;      /* global ref to the Java SendTransport, or NULL */
    unsigned int ssrc;
    unsigned short seq;
    unsigned int timestamp;
    int sending;
    int playing;
    int rtcp;
    char cname[256];
    int vad;
    int rec_pcmu, rec_cn;
    /* playout: level of the last audio and the modelled buffer */
    int level;
    long long level_time;
    double buffered_ms;
    long long buffered_time;
    int min_delay;
    unsigned int packets_sent, octets_sent;
    struct stream_job *clip;
};

static struct channel channels[MAX_CHANNELS];
static struct stream_job *recording = NULL;

static long long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static int fail(int code)
{
    last_error = code;
    return -1;
}

static struct channel *get_channel(int ch)
{
    if (ch < 0 || ch >= MAX_CHANNELS || !channels[ch].used) return NULL;
    return &channels[ch];
}

/* ---- the synthetic microphone ---- */

/* Sample n of the microphone at the given rate: a 440 Hz tone under a 2 Hz swell. */
static short mic_sample(long long n, int rate)
{
    double t = (double) n / rate;
    double envelope = 0.55 + 0.45 * sin(2 * M_PI * 2.0 * t);
    return (short) (12000.0 * envelope * sin(2 * M_PI * 440.0 * t));
}

/* Samples elapsed at the given rate since init, the position of the microphone now. */
static long long mic_position(int rate)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    double s = (t.tv_sec - start_time.tv_sec) + (t.tv_nsec - start_time.tv_nsec) / 1e9;
    return (long long) (s * rate);
}

/* Level 0..255 of a peak amplitude 0..32767. */
static int level_of(int peak)
{
    return peak * 255 / 32767;
}

/* ---- G.711 mu-law ---- */

static unsigned char linear2ulaw(int s)
{
    int mask, seg = 0, v;
    if (s < 0) { s = 0x84 - s; mask = 0x7f; }
    else { s = s + 0x84; mask = 0xff; }
    if (s > 0x7fff) s = 0x7fff;
    for (v = s >> 8; v > 0 && seg < 7; v >>= 1) seg++;
    return (unsigned char) (((seg << 4) | ((s >> (seg + 3)) & 0x0f)) ^ mask);
}

static int ulaw2linear(unsigned char b)
{
    int u = ~b & 0xff;
    int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
    return (u & 0x80) ? 0x84 - t : t - 0x84;
}

/* ---- threads ---- */

static JNIEnv *attach(void)
{
    JNIEnv *env = NULL;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    return env;
}

static void sleep_until(struct timespec *due, int ms)
{
    due->tv_nsec += (long) ms * 1000000;
    while (due->tv_nsec >= 1000000000) { due->tv_nsec -= 1000000000; due->tv_sec++; }
    clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, due, NULL);
}

static void call_transport(JNIEnv *env, jobject transport, const char *method, unsigned char *data,
                           int len, int ch)
{
    jclass cls = (*env)->GetObjectClass(env, transport);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "([BII)V");
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (jbyte *) data);
    (*env)->CallVoidMethod(env, transport, m, array, len, ch);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, cls);
}

/* Appends an RTCP sender report with an SDES CNAME for the channel to buf; returns the length. */
static int build_rtcp(struct channel *c, unsigned char *buf)
{
    struct timespec wall;
    unsigned int ntp_sec, ntp_frac;
    int n = 0, cname_len = (int) strlen(c->cname), sdes_len, words, i;
    unsigned int words_sr[6];

    clock_gettime(CLOCK_REALTIME, &wall);
    ntp_sec = (unsigned int) wall.tv_sec + 2208988800u;
    ntp_frac = (unsigned int) ((double) wall.tv_nsec * 4294967296.0 / 1e9);

    buf[n++] = 0x80; buf[n++] = 200; buf[n++] = 0; buf[n++] = 6;
    words_sr[0] = c->ssrc; words_sr[1] = ntp_sec; words_sr[2] = ntp_frac;
    words_sr[3] = c->timestamp; words_sr[4] = c->packets_sent; words_sr[5] = c->octets_sent;
    for (i = 0; i < 6; i++) {
        buf[n++] = words_sr[i] >> 24; buf[n++] = words_sr[i] >> 16;
        buf[n++] = words_sr[i] >> 8; buf[n++] = words_sr[i];
    }
    if (cname_len > 200) cname_len = 200;
    sdes_len = 4 + 2 + cname_len + 1;           /* ssrc, type and length, text, end */
    words = (sdes_len + 3) / 4;
    buf[n++] = 0x81; buf[n++] = 202; buf[n++] = words >> 8; buf[n++] = words;
    buf[n++] = c->ssrc >> 24; buf[n++] = c->ssrc >> 16; buf[n++] = c->ssrc >> 8; buf[n++] = c->ssrc;
    buf[n++] = 1; buf[n++] = cname_len;
    memcpy(buf + n, c->cname, cname_len); n += cname_len;
    for (i = 4 + 2 + cname_len; i < words * 4; i++) buf[n++] = 0;   /* end item and padding */
    return n;
}

/*
 * Sends 20 ms of the microphone as PCMU every 20 ms while the channel sends. arg holds the
 * channel and the generation startSend gave it; a later start or a delete ends this thread.
 */
static void *send_thread(void *arg)
{
    int ch = ((int *) arg)[0], generation = ((int *) arg)[1];
    JNIEnv *env = attach();
    struct timespec due;
    int samples = PCMU_RATE * FRAME_MS / 1000, frames = 0;
    unsigned char packet[12 + 160], control[512];
    long long pos = mic_position(PCMU_RATE);

    free(arg);
    clock_gettime(CLOCK_MONOTONIC, &due);

    for (;;) {
        struct channel *c = &channels[ch];
        jobject transport = NULL;
        int i, len, clen = 0;

        pthread_mutex_lock(&lock);
        if (!c->used || c->generation != generation || !c->sending) {
            pthread_mutex_unlock(&lock);
            break;
        }
        packet[0] = 0x80;
        packet[1] = PT_PCMU;
        packet[2] = c->seq >> 8; packet[3] = c->seq;
        packet[4] = c->timestamp >> 24; packet[5] = c->timestamp >> 16;
        packet[6] = c->timestamp >> 8; packet[7] = c->timestamp;
        packet[8] = c->ssrc >> 24; packet[9] = c->ssrc >> 16;
        packet[10] = c->ssrc >> 8; packet[11] = c->ssrc;
        for (i = 0; i < samples; i++)
            packet[12 + i] = linear2ulaw(mic_sample(pos + i, PCMU_RATE));
        len = 12 + samples;
        c->seq++;
        c->timestamp += samples;
        c->packets_sent++;
        c->octets_sent += samples;
        if (c->rtcp && ++frames % (5000 / FRAME_MS) == 0)
            clen = build_rtcp(c, control);
        if (c->transport != NULL)
            transport = (*env)->NewLocalRef(env, c->transport);
        pthread_mutex_unlock(&lock);

        pos += samples;
        if (transport != NULL) {
            call_transport(env, transport, "sendData", packet, len, ch);
            if (clen > 0)
                call_transport(env, transport, "sendCtrl", control, clen, ch);
            (*env)->DeleteLocalRef(env, transport);
        }
        sleep_until(&due, FRAME_MS);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Reads 20 ms of the clip every 20 ms and plays it on its channel until stopped. */
static void *play_thread(void *arg)
{
    struct stream_job *job = (struct stream_job *) arg;
    JNIEnv *env = attach();
    struct timespec due;
    int bytes = CLIP_RATE * FRAME_MS / 1000 * 2;
    jbyteArray array = (*env)->NewByteArray(env, bytes);
    jclass cls = (*env)->GetObjectClass(env, job->stream);
    jmethodID read = (*env)->GetMethodID(env, cls, "read", "([BII)I");
    jmethodID close = (*env)->GetMethodID(env, cls, "close", "()V");
    unsigned char buf[CLIP_RATE * FRAME_MS / 1000 * 2];

    clock_gettime(CLOCK_MONOTONIC, &due);
    while (!job->stop) {
        int n = (*env)->CallIntMethod(env, job->stream, read, array, 0, bytes);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
            break;
        }
        if (n > 0) {
            int i, peak = 0;
            if (n > bytes) n = bytes;
            (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *) buf);
            for (i = 0; i + 1 < n; i += 2) {
                int s = (short) (buf[i] | (buf[i + 1] << 8));
                if (abs(s) > peak) peak = abs(s);
            }
            pthread_mutex_lock(&lock);
            if (!job->stop && get_channel(job->channel) != NULL) {
                channels[job->channel].level = level_of(peak);
                channels[job->channel].level_time = now_ms();
            }
            pthread_mutex_unlock(&lock);
        }
        sleep_until(&due, FRAME_MS);
    }
    (*env)->CallVoidMethod(env, job->stream, close);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteGlobalRef(env, job->stream);
    free(job);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Writes 20 ms of the microphone to the stream every 20 ms until stopped. */
static void *record_thread(void *arg)
{
    struct stream_job *job = (struct stream_job *) arg;
    JNIEnv *env = attach();
    struct timespec due;
    int samples = CLIP_RATE * FRAME_MS / 1000, bytes = samples * 2, i;
    jbyteArray array = (*env)->NewByteArray(env, bytes);
    jclass cls = (*env)->GetObjectClass(env, job->stream);
    jmethodID write = (*env)->GetMethodID(env, cls, "write", "([BII)Z");
    jmethodID close = (*env)->GetMethodID(env, cls, "close", "()V");
    unsigned char buf[CLIP_RATE * FRAME_MS / 1000 * 2];
    long long pos = mic_position(CLIP_RATE);

    clock_gettime(CLOCK_MONOTONIC, &due);
    while (!job->stop) {
        for (i = 0; i < samples; i++) {
            short s = mic_sample(pos + i, CLIP_RATE);
            buf[2 * i] = s & 0xff;
            buf[2 * i + 1] = (s >> 8) & 0xff;
        }
        pos += samples;
        (*env)->SetByteArrayRegion(env, array, 0, bytes, (jbyte *) buf);
        (*env)->CallBooleanMethod(env, job->stream, write, array, 0, bytes);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
            break;
        }
        sleep_until(&due, FRAME_MS);
    }
    (*env)->CallVoidMethod(env, job->stream, close);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteGlobalRef(env, job->stream);
    free(job);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static int start_thread(void *(*fn)(void *), void *arg)
{
    pthread_t t;
    pthread_attr_t attr;
    int r;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    r = pthread_create(&t, &attr, fn, arg);
    pthread_attr_destroy(&attr);
    return r;
}

/* ---- set-up ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    jvm = vm;
    return JNI_VERSION_1_4;
}

JNIEXPORT jint JNICALL FN(getCodecInstPlNameLen)(JNIEnv *env, jclass c) { return PLNAME_LEN; }
JNIEXPORT jint JNICALL FN(getPTTStateAddressLen)(JNIEnv *env, jclass c) { return PTT_ADDRESS_LEN; }

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jobject o, jboolean mt)
{
    pthread_mutex_lock(&lock);
    if (!initialized) {
        clock_gettime(CLOCK_MONOTONIC, &start_time);
        initialized = 1;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(terminate)(JNIEnv *env, jobject o)
{
    int i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_CHANNELS; i++) {
        if (channels[i].used) {
            channels[i].sending = 0;
            if (channels[i].clip != NULL) channels[i].clip->stop = 1;
            channels[i].clip = NULL;
            if (channels[i].transport != NULL) (*env)->DeleteGlobalRef(env, channels[i].transport);
            channels[i].transport = NULL;
            channels[i].used = 0;
            channels[i].generation++;
        }
    }
    if (recording != NULL) recording->stop = 1;
    recording = NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(getLastError)(JNIEnv *env, jobject o) { return last_error; }

JNIEXPORT jint JNICALL FN(setTrace)(JNIEnv *env, jobject o, jint enable) { return 0; }

JNIEXPORT jint JNICALL FN(getVersion)(JNIEnv *env, jobject o, jbyteArray buff, jint len)
{
    const char *v = "mAudio stand-in 1.0 (PCMU)";
    int n = (int) strlen(v);
    if (len <= n) return fail(8021);
    (*env)->SetByteArrayRegion(env, buff, 0, n, (const jbyte *) v);
    return 0;
}

/* ---- codecs ---- */

static void fill_pcmu(JNIEnv *env, jobject codec)
{
    jclass cls = (*env)->GetObjectClass(env, codec);
    jbyteArray name = (jbyteArray) (*env)->GetObjectField(env, codec,
                          (*env)->GetFieldID(env, cls, "name", "[B"));
    (*env)->SetByteArrayRegion(env, name, 0, 4, (const jbyte *) "PCMU");
    (*env)->SetIntField(env, codec, (*env)->GetFieldID(env, cls, "len", "I"), 4);
    (*env)->SetIntField(env, codec, (*env)->GetFieldID(env, cls, "pt", "I"), PT_PCMU);
    (*env)->SetIntField(env, codec, (*env)->GetFieldID(env, cls, "freq", "I"), PCMU_RATE);
    (*env)->SetIntField(env, codec, (*env)->GetFieldID(env, cls, "size", "I"), PCMU_RATE * FRAME_MS / 1000);
    (*env)->SetIntField(env, codec, (*env)->GetFieldID(env, cls, "ch", "I"), 1);
    (*env)->SetIntField(env, codec, (*env)->GetFieldID(env, cls, "rate", "I"), 64000);
}

static int codec_pt(JNIEnv *env, jobject codec)
{
    jclass cls = (*env)->GetObjectClass(env, codec);
    return (*env)->GetIntField(env, codec, (*env)->GetFieldID(env, cls, "pt", "I"));
}

JNIEXPORT jint JNICALL FN(getNrOfCodecs)(JNIEnv *env, jobject o) { return 1; }

JNIEXPORT jint JNICALL FN(getCodec)(JNIEnv *env, jobject o, jint id, jobject codec)
{
    if (id != 0 || codec == NULL) return fail(8004);
    fill_pcmu(env, codec);
    return 0;
}

JNIEXPORT jint JNICALL FN(setSendCodec)(JNIEnv *env, jobject o, jint ch, jobject codec)
{
    struct channel *c = get_channel(ch);
    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    if (codec == NULL || codec_pt(env, codec) != PT_PCMU) return fail(ERR_PAYLOAD_TYPE);
    c->send_pt = PT_PCMU;
    return 0;
}

JNIEXPORT jint JNICALL FN(getCurrentSendCodec)(JNIEnv *env, jobject o, jint ch, jobject codec)
{
    if (get_channel(ch) == NULL) return fail(ERR_INVALID_CHANNEL);
    fill_pcmu(env, codec);
    return 0;
}

JNIEXPORT jint JNICALL FN(setRecPayloadType)(JNIEnv *env, jobject o, jint ch, jobject codec)
{
    struct channel *c = get_channel(ch);
    int pt;
    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    if (codec == NULL) return fail(ERR_PAYLOAD_TYPE);
    pt = codec_pt(env, codec);
    if (pt == PT_PCMU) c->rec_pcmu = 1;
    else if (pt == PT_CN || pt == PT_CN_REC) c->rec_cn = 1;
    else return fail(ERR_PAYLOAD_TYPE);
    return 0;
}

/* ---- channels ---- */

JNIEXPORT jint JNICALL FN(createChannel)(JNIEnv *env, jobject o)
{
    int i;
    if (!initialized) return fail(ERR_NOT_INITIALIZED);
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_CHANNELS; i++) {
        if (!channels[i].used) {
            int generation = channels[i].generation + 1;
            memset(&channels[i], 0, sizeof(struct channel));
            channels[i].generation = generation;
            channels[i].used = 1;
            channels[i].send_pt = PT_PCMU;
            channels[i].seq = (unsigned short) rand();
            channels[i].timestamp = (unsigned int) rand();
            pthread_mutex_unlock(&lock);
            return i;
        }
    }
    pthread_mutex_unlock(&lock);
    return fail(ERR_NOT_CREATED);
}

JNIEXPORT jint JNICALL FN(deleteChannel)(JNIEnv *env, jobject o, jint ch)
{
    struct channel *c;
    pthread_mutex_lock(&lock);
    c = get_channel(ch);
    if (c == NULL) {
        pthread_mutex_unlock(&lock);
        return fail(ERR_INVALID_CHANNEL);
    }
    if (c->clip != NULL) c->clip->stop = 1;
    c->clip = NULL;
    if (c->transport != NULL) (*env)->DeleteGlobalRef(env, c->transport);
    c->transport = NULL;
    c->used = 0;
    c->sending = 0;
    c->generation++;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(getNrOfChannels)(JNIEnv *env, jobject o)
{
    int i, n = 0;
    for (i = 0; i < MAX_CHANNELS; i++)
        if (channels[i].used) n++;
    return n;
}

JNIEXPORT jint JNICALL FN(setSendTransport)(JNIEnv *env, jobject o, jint ch, jobject transport)
{
    struct channel *c;
    pthread_mutex_lock(&lock);
    c = get_channel(ch);
    if (c == NULL) {
        pthread_mutex_unlock(&lock);
        return fail(ERR_INVALID_CHANNEL);
    }
    if (c->transport != NULL) (*env)->DeleteGlobalRef(env, c->transport);
    c->transport = transport != NULL ? (*env)->NewGlobalRef(env, transport) : NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(setSendSSRC)(JNIEnv *env, jobject o, jint ch, jint ssrc)
{
    struct channel *c = get_channel(ch);
    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    c->ssrc = (unsigned int) ssrc;
    return 0;
}

JNIEXPORT jint JNICALL FN(setRTCPCName)(JNIEnv *env, jobject o, jint ch, jstring name)
{
    struct channel *c = get_channel(ch);
    const char *s;
    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    if (name == NULL) return fail(8005);
    s = (*env)->GetStringUTFChars(env, name, NULL);
    strncpy(c->cname, s, sizeof(c->cname) - 1);
    (*env)->ReleaseStringUTFChars(env, name, s);
    return 0;
}

JNIEXPORT jint JNICALL FN(enableRTCP)(JNIEnv *env, jobject o, jint ch, jboolean enable)
{
    struct channel *c = get_channel(ch);
    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    c->rtcp = enable ? 1 : 0;
    return 0;
}

/* ---- voice processing settings ---- */

JNIEXPORT jint JNICALL FN(setAGCStatus)(JNIEnv *env, jobject o, jint mode) { agc = mode; return 0; }
JNIEXPORT jint JNICALL FN(getAGCStatus)(JNIEnv *env, jobject o) { return agc; }
JNIEXPORT jint JNICALL FN(setNRStatus)(JNIEnv *env, jobject o, jint mask) { nr = mask; return 0; }
JNIEXPORT jint JNICALL FN(getNRStatus)(JNIEnv *env, jobject o) { return nr; }
JNIEXPORT jint JNICALL FN(setNRPolicy)(JNIEnv *env, jobject o, jint policy) { nr_policy = policy; return 0; }
JNIEXPORT jint JNICALL FN(setECStatus)(JNIEnv *env, jobject o, jint enable) { ec = enable; return 0; }
JNIEXPORT jint JNICALL FN(getECStatus)(JNIEnv *env, jobject o) { return ec; }
JNIEXPORT jint JNICALL FN(setECType)(JNIEnv *env, jobject o, jint type) { ec_type = type; return 0; }

JNIEXPORT jint JNICALL FN(setVADStatus)(JNIEnv *env, jobject o, jint ch, jint mode, jint frame, jboolean dtx)
{
    struct channel *c = get_channel(ch);
    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    c->vad = mode;
    return 0;
}

JNIEXPORT jint JNICALL FN(getVADStatus)(JNIEnv *env, jobject o, jint ch)
{
    struct channel *c = get_channel(ch);
    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    return c->vad;
}

JNIEXPORT jint JNICALL FN(setSoundDevices)(JNIEnv *env, jobject o, jint in, jint out, jboolean playout)
{
    /* The mixer stand-in has the one device 0 each way; -1 keeps the default. */
    if (in < -1 || in > 0 || out < -1 || out > 0) return fail(8004);
    input_device = in;
    output_device = out;
    return 0;
}

/* ---- sending and playout ---- */

JNIEXPORT jint JNICALL FN(startSend)(JNIEnv *env, jobject o, jint ch)
{
    struct channel *c;
    int *arg = malloc(2 * sizeof(int));
    pthread_mutex_lock(&lock);
    c = get_channel(ch);
    if (c == NULL || c->sending) {
        pthread_mutex_unlock(&lock);
        free(arg);
        return fail(c == NULL ? ERR_INVALID_CHANNEL : ERR_ALREADY_SENDING);
    }
    c->sending = 1;
    arg[0] = ch;
    arg[1] = ++c->generation;
    pthread_mutex_unlock(&lock);
    if (start_thread(send_thread, arg) != 0) {
        c->sending = 0;
        free(arg);
        return fail(10011);
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(stopSend)(JNIEnv *env, jobject o, jint ch)
{
    struct channel *c = get_channel(ch);
    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    c->sending = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(startPlayout)(JNIEnv *env, jobject o, jint ch)
{
    struct channel *c = get_channel(ch);
    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    c->playing = 1;
    return 0;
}

/* Push-to-talk playout plays what arrives the same way. */
JNIEXPORT jint JNICALL FN(startPTTPlayout)(JNIEnv *env, jobject o, jint ch)
{
    return FN(startPlayout)(env, o, ch);
}

JNIEXPORT jint JNICALL FN(stopPlayout)(JNIEnv *env, jobject o, jint ch)
{
    struct channel *c = get_channel(ch);
    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    c->playing = 0;
    c->level = 0;
    return 0;
}

/*
 * Plays one RTP packet on the channel: skips the header (with CSRCs and extension), decodes the
 * payload and measures it.
 */
JNIEXPORT jint JNICALL FN(receivedRTPPacket)(JNIEnv *env, jobject o, jint ch, jbyteArray data, jint length, jint flags)
{
    struct channel *c = get_channel(ch);
    unsigned char *p;
    int header, pt, i, peak = 0, samples;
    long long now;

    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    if (data == NULL || length < 12 || length > (*env)->GetArrayLength(env, data)) return fail(8032);
    if (!c->playing) return 0;

    p = malloc(length);
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) p);
    header = 12 + 4 * (p[0] & 0x0f);
    if ((p[0] & 0x10) && header + 4 <= length)
        header += 4 + 4 * ((p[header + 2] << 8) | p[header + 3]);
    pt = p[1] & 0x7f;
    if (header > length || (p[0] >> 6) != 2) {
        free(p);
        return fail(8032);
    }
    samples = length - header;
    if (pt == PT_PCMU && c->rec_pcmu) {
        for (i = header; i < length; i++) {
            int s = abs(ulaw2linear(p[i]));
            if (s > peak) peak = s;
        }
    } else if ((pt == PT_CN || pt == PT_CN_REC) && c->rec_cn) {
        samples = PCMU_RATE * FRAME_MS / 1000;
    } else {
        free(p);
        return fail(ERR_PAYLOAD_TYPE);
    }
    free(p);

    now = now_ms();
    pthread_mutex_lock(&lock);
    c->level = level_of(peak);
    c->level_time = now;
    /* the playout buffer drains in real time and fills with each packet */
    c->buffered_ms -= (double) (now - c->buffered_time);
    if (c->buffered_ms < 0) c->buffered_ms = 0;
    c->buffered_ms += samples * 1000.0 / PCMU_RATE;
    c->buffered_time = now;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Control packets are accepted; the stand-in keeps no statistics from them. */
JNIEXPORT jint JNICALL FN(receivedRTCPPacket)(JNIEnv *env, jobject o, jint ch, jbyteArray data, jint length, jint flags)
{
    if (get_channel(ch) == NULL) return fail(ERR_INVALID_CHANNEL);
    if (data == NULL || length < 8) return fail(8032);
    return 0;
}

JNIEXPORT jint JNICALL FN(getInputLevel)(JNIEnv *env, jobject o)
{
    long long pos = mic_position(PCMU_RATE);
    int i, peak = 0;
    for (i = 0; i < PCMU_RATE * FRAME_MS / 1000; i++) {
        int s = abs(mic_sample(pos - i, PCMU_RATE));
        if (s > peak) peak = s;
    }
    return level_of(peak);
}

/* The level of what the channel played in the last 100 ms, 0 to 255. */
JNIEXPORT jint JNICALL FN(getOutputLevel)(JNIEnv *env, jobject o, jint ch)
{
    struct channel *c = get_channel(ch);
    if (c == NULL) return 0;
    return now_ms() - c->level_time < 100 ? c->level : 0;
}

JNIEXPORT jint JNICALL FN(getDelayEstimate)(JNIEnv *env, jobject o, jint ch)
{
    struct channel *c = get_channel(ch);
    double buffered;
    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    buffered = c->buffered_ms - (double) (now_ms() - c->buffered_time);
    if (buffered < FRAME_MS) buffered = FRAME_MS;
    return (int) (buffered > c->min_delay ? buffered : c->min_delay);
}

JNIEXPORT jint JNICALL FN(setMinDelay)(JNIEnv *env, jobject o, jint ch, jint delay)
{
    struct channel *c = get_channel(ch);
    if (c == NULL) return fail(ERR_INVALID_CHANNEL);
    if (delay < 0 || delay > 10000) return fail(8005);
    c->min_delay = delay;
    return 0;
}

/* ---- clips ---- */

JNIEXPORT jint JNICALL FN(playPCMStream)(JNIEnv *env, jobject o, jint ch, jobject stream, jint loops, jfloat scale)
{
    struct channel *c;
    struct stream_job *job;
    if (stream == NULL) return fail(8005);
    pthread_mutex_lock(&lock);
    c = get_channel(ch);
    if (c == NULL) {
        pthread_mutex_unlock(&lock);
        return fail(ERR_INVALID_CHANNEL);
    }
    if (c->clip != NULL) {
        pthread_mutex_unlock(&lock);
        return fail(ERR_ALREADY_PLAYING);
    }
    job = calloc(1, sizeof(struct stream_job));
    job->stream = (*env)->NewGlobalRef(env, stream);
    job->channel = ch;
    c->clip = job;
    pthread_mutex_unlock(&lock);
    if (start_thread(play_thread, job) != 0) {
        c->clip = NULL;
        (*env)->DeleteGlobalRef(env, job->stream);
        free(job);
        return fail(10013);
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(stopPlayingFile)(JNIEnv *env, jobject o, jint ch)
{
    struct channel *c;
    pthread_mutex_lock(&lock);
    c = get_channel(ch);
    if (c == NULL) {
        pthread_mutex_unlock(&lock);
        return fail(ERR_INVALID_CHANNEL);
    }
    if (c->clip != NULL) c->clip->stop = 1;
    c->clip = NULL;
    c->level = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(startRecordingMicrophoneStream)(JNIEnv *env, jobject o, jobject stream, jobject codec)
{
    struct stream_job *job;
    if (stream == NULL) return fail(8005);
    pthread_mutex_lock(&lock);
    if (recording != NULL) {
        pthread_mutex_unlock(&lock);
        return fail(ERR_RECORDING);
    }
    job = calloc(1, sizeof(struct stream_job));
    job->stream = (*env)->NewGlobalRef(env, stream);
    job->channel = -1;
    recording = job;
    pthread_mutex_unlock(&lock);
    if (start_thread(record_thread, job) != 0) {
        recording = NULL;
        (*env)->DeleteGlobalRef(env, job->stream);
        free(job);
        return fail(ERR_RECORDING);
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(stopRecordingMicrophone)(JNIEnv *env, jobject o)
{
    pthread_mutex_lock(&lock);
    if (recording != NULL) recording->stop = 1;
    recording = NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}

/*
 * Stand-in for the mMixer native library (the sound card mixer), which this machine lacks.
 * It presents one input device with one channel and one output device with one channel, keeps
 * their gains (0 to 255) and remembers the selected device and channel. JNI functions for the
 * natives of prineto.nativeinterface.MixerControlNative only.
 */
#include <jni.h>
#include <pthread.h>

#define FN(name) Java_prineto_nativeinterface_MixerControlNative_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int input_gain = 192, output_gain = 192;
static int current_input_device = 0, current_input_channel = 0;
static int current_output_device = 0, current_output_channel = 0;

static jintArray one_id(JNIEnv *env)
{
    jint zero = 0;
    jintArray a = (*env)->NewIntArray(env, 1);
    if (a != NULL)
        (*env)->SetIntArrayRegion(env, a, 0, 1, &zero);
    return a;
}

static jintArray no_ids(JNIEnv *env)
{
    return (*env)->NewIntArray(env, 0);
}

JNIEXPORT jint JNICALL FN(getNrOfInputDevices)(JNIEnv *env, jobject o) { return 1; }
JNIEXPORT jint JNICALL FN(getNrOfOutputDevices)(JNIEnv *env, jobject o) { return 1; }
JNIEXPORT jint JNICALL FN(getNrOfInputChannels)(JNIEnv *env, jobject o, jint dev) { return dev == 0 ? 1 : 0; }
JNIEXPORT jint JNICALL FN(getNrOfOutputChannels)(JNIEnv *env, jobject o, jint dev) { return dev == 0 ? 1 : 0; }

JNIEXPORT jstring JNICALL FN(getInputDeviceName)(JNIEnv *env, jobject o, jint dev)
{
    return dev == 0 ? (*env)->NewStringUTF(env, "Synthetic microphone") : NULL;
}

JNIEXPORT jstring JNICALL FN(getOutputDeviceName)(JNIEnv *env, jobject o, jint dev)
{
    return dev == 0 ? (*env)->NewStringUTF(env, "Level meter output") : NULL;
}

JNIEXPORT jstring JNICALL FN(getInputChannelName)(JNIEnv *env, jobject o, jint dev, jint ch)
{
    return dev == 0 && ch == 0 ? (*env)->NewStringUTF(env, "Mic") : NULL;
}

JNIEXPORT jstring JNICALL FN(getOutputChannelName)(JNIEnv *env, jobject o, jint dev, jint ch)
{
    return dev == 0 && ch == 0 ? (*env)->NewStringUTF(env, "Master") : NULL;
}

JNIEXPORT jintArray JNICALL FN(getInputDevices)(JNIEnv *env, jobject o) { return one_id(env); }
JNIEXPORT jintArray JNICALL FN(getOutputDevices)(JNIEnv *env, jobject o) { return one_id(env); }
JNIEXPORT jintArray JNICALL FN(getInputChannels)(JNIEnv *env, jobject o, jint dev) { return dev == 0 ? one_id(env) : no_ids(env); }
JNIEXPORT jintArray JNICALL FN(getOutputChannels)(JNIEnv *env, jobject o, jint dev) { return dev == 0 ? one_id(env) : no_ids(env); }

JNIEXPORT void JNICALL FN(setInputDevice)(JNIEnv *env, jobject o, jint dev)
{
    pthread_mutex_lock(&lock); current_input_device = dev; pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(setInputChannel)(JNIEnv *env, jobject o, jint ch)
{
    pthread_mutex_lock(&lock); current_input_channel = ch; pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(setOutputDevice)(JNIEnv *env, jobject o, jint dev)
{
    pthread_mutex_lock(&lock); current_output_device = dev; pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(setOutputChannel)(JNIEnv *env, jobject o, jint ch)
{
    pthread_mutex_lock(&lock); current_output_channel = ch; pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(getDefaultInputDevice)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL FN(getDefaultOutputDevice)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL FN(getDefaultInputChannel)(JNIEnv *env, jobject o, jint dev) { return 0; }
JNIEXPORT jint JNICALL FN(getDefaultOutputChannel)(JNIEnv *env, jobject o, jint dev) { return 0; }

JNIEXPORT jint JNICALL FN(getCurrentInputDevice)(JNIEnv *env, jobject o) { return current_input_device; }
JNIEXPORT jint JNICALL FN(getCurrentInputChannel)(JNIEnv *env, jobject o) { return current_input_channel; }
JNIEXPORT jint JNICALL FN(getCurrentOutputDevice)(JNIEnv *env, jobject o) { return current_output_device; }
JNIEXPORT jint JNICALL FN(getCurrentOutputChannel)(JNIEnv *env, jobject o) { return current_output_channel; }

static int clamp(int gain)
{
    return gain < 0 ? 0 : gain > 255 ? 255 : gain;
}

JNIEXPORT void JNICALL FN(setInputGain)(JNIEnv *env, jobject o, jint dev, jint ch, jint gain)
{
    if (dev != 0 || ch != 0) return;
    pthread_mutex_lock(&lock); input_gain = clamp(gain); pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(getInputGain)(JNIEnv *env, jobject o, jint dev, jint ch)
{
    return dev == 0 && ch == 0 ? input_gain : -1;
}

JNIEXPORT void JNICALL FN(setOutputGain)(JNIEnv *env, jobject o, jint dev, jint ch, jint gain)
{
    if (dev != 0 || ch != 0) return;
    pthread_mutex_lock(&lock); output_gain = clamp(gain); pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(getOutputGain)(JNIEnv *env, jobject o, jint dev, jint ch)
{
    return dev == 0 && ch == 0 ? output_gain : -1;
}

/*
 * Stand-in for the phrase spotter's native engine (libphrase_spotter_sh), the JNI side of
 * com.landarix.android.libphs.PhraseSpotterStream. It cannot recognise a phrase: it "spots" the
 * phrase when the audio holds a sustained loud stretch.
 *
 * Audio: 16 kHz mono 16-bit little-endian PCM, cut into 10 ms frames (160 samples); bytes that do
 * not fill a frame wait for the next call. A byte count that is not whole samples is refused with
 * STATUS_BAD_ARGUMENT, as an engine that takes samples would. A frame is loud when its RMS is at
 * least LOUD_RMS.
 * The confidence is the share of loud frames among the last WINDOW_FRAMES frames (500 ms); the
 * phrase is spotted once the window is full and the confidence is above zero and at least the
 * threshold (DEFAULT_THRESHOLD unless set). Voice is detected while the window holds a loud frame.
 * The state lives in a heap struct whose address is the Java field native_context.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_SAMPLES 160
#define FRAME_BYTES (FRAME_SAMPLES * 2)
#define WINDOW_FRAMES 50
#define LOUD_RMS 1000
#define DEFAULT_THRESHOLD 0.8f

#define STATUS_OK 0
#define STATUS_NO_CONTEXT -1
#define STATUS_BAD_ARGUMENT -2
#define STATUS_NO_MEMORY -3

struct spotter {
    unsigned char pending[FRAME_BYTES];
    int pending_len;
    unsigned char loud[WINDOW_FRAMES];
    int window_pos;
    int window_len;
    int loud_count;
    int spotted;
    float threshold;
    int save_audio;
    unsigned char *saved;
    size_t saved_len;
    size_t saved_cap;
};

static jfieldID context_field(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "native_context", "J");
}

static struct spotter *get_spotter(JNIEnv *env, jobject self)
{
    return (struct spotter *) (intptr_t) (*env)->GetLongField(env, self, context_field(env, self));
}

static void clear_saved(struct spotter *s)
{
    free(s->saved);
    s->saved = NULL;
    s->saved_len = 0;
    s->saved_cap = 0;
}

static void reset(struct spotter *s)
{
    s->pending_len = 0;
    memset(s->loud, 0, sizeof(s->loud));
    s->window_pos = 0;
    s->window_len = 0;
    s->loud_count = 0;
    s->spotted = 0;
    clear_saved(s);
}

static int save(struct spotter *s, const unsigned char *data, size_t len)
{
    if (s->saved_len + len > s->saved_cap) {
        size_t cap = s->saved_cap ? s->saved_cap : 16 * 1024;
        while (cap < s->saved_len + len) {
            cap *= 2;
        }
        unsigned char *grown = realloc(s->saved, cap);
        if (grown == NULL) {
            return STATUS_NO_MEMORY;
        }
        s->saved = grown;
        s->saved_cap = cap;
    }
    memcpy(s->saved + s->saved_len, data, len);
    s->saved_len += len;
    return STATUS_OK;
}

static void process_frame(struct spotter *s, const unsigned char *frame)
{
    int64_t sum = 0;
    for (int i = 0; i < FRAME_SAMPLES; i++) {
        int16_t sample = (int16_t) (frame[2 * i] | (frame[2 * i + 1] << 8));
        sum += (int64_t) sample * sample;
    }
    int loud = sum >= (int64_t) LOUD_RMS * LOUD_RMS * FRAME_SAMPLES;

    if (s->window_len == WINDOW_FRAMES) {
        s->loud_count -= s->loud[s->window_pos];
    } else {
        s->window_len++;
    }
    s->loud[s->window_pos] = (unsigned char) loud;
    s->loud_count += loud;
    s->window_pos = (s->window_pos + 1) % WINDOW_FRAMES;

    if (s->window_len == WINDOW_FRAMES && s->loud_count > 0) {
        float confidence = (float) s->loud_count / WINDOW_FRAMES;
        if (confidence >= s->threshold) {
            s->spotted = 1;
        }
    }
}

JNIEXPORT jboolean JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1isSupported(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1init(JNIEnv *env, jobject self)
{
    struct spotter *s = calloc(1, sizeof(*s));
    if (s == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"),
                "phrase spotter state");
        return;
    }
    s->threshold = DEFAULT_THRESHOLD;
    (*env)->SetLongField(env, self, context_field(env, self), (jlong) (intptr_t) s);
}

JNIEXPORT void JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1release(JNIEnv *env, jobject self)
{
    struct spotter *s = get_spotter(env, self);
    if (s != NULL) {
        clear_saved(s);
        free(s);
        (*env)->SetLongField(env, self, context_field(env, self), (jlong) 0);
    }
}

JNIEXPORT jint JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1processAudio(JNIEnv *env, jobject self,
        jbyteArray buffer, jint len)
{
    struct spotter *s = get_spotter(env, self);
    if (s == NULL) {
        return STATUS_NO_CONTEXT;
    }
    if (buffer == NULL || len < 0 || len % 2 != 0 || len > (*env)->GetArrayLength(env, buffer)) {
        return STATUS_BAD_ARGUMENT;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (bytes == NULL) {
        return STATUS_NO_MEMORY;
    }
    const unsigned char *data = (const unsigned char *) bytes;
    int status = STATUS_OK;
    if (s->save_audio) {
        status = save(s, data, (size_t) len);
    }
    for (jint i = 0; i < len; i++) {
        s->pending[s->pending_len++] = data[i];
        if (s->pending_len == FRAME_BYTES) {
            process_frame(s, s->pending);
            s->pending_len = 0;
        }
    }
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    return status;
}

JNIEXPORT jboolean JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1isPhraseSpotted(JNIEnv *env, jobject self)
{
    struct spotter *s = get_spotter(env, self);
    return s != NULL && s->spotted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1isVoiceDetected(JNIEnv *env, jobject self)
{
    struct spotter *s = get_spotter(env, self);
    return s != NULL && s->loud_count > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1restart(JNIEnv *env, jobject self)
{
    struct spotter *s = get_spotter(env, self);
    if (s != NULL) {
        reset(s);
    }
}

JNIEXPORT void JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1enableSaveAudio(JNIEnv *env, jobject self,
        jboolean enable)
{
    struct spotter *s = get_spotter(env, self);
    if (s != NULL) {
        s->save_audio = enable == JNI_TRUE;
        if (!s->save_audio) {
            clear_saved(s);
        }
    }
}

JNIEXPORT jbyteArray JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1savedAudio(JNIEnv *env, jobject self)
{
    struct spotter *s = get_spotter(env, self);
    if (s == NULL) {
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, (jsize) s->saved_len);
    if (out != NULL && s->saved_len > 0) {
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) s->saved_len, (const jbyte *) s->saved);
    }
    return out;
}

JNIEXPORT void JNICALL
Java_com_landarix_android_libphs_PhraseSpotterStream_native_1setConfidenceScoreThreshold(JNIEnv *env,
        jobject self, jfloat confidenceScoreThreshold)
{
    struct spotter *s = get_spotter(env, self);
    if (s != NULL) {
        s->threshold = confidenceScoreThreshold;
    }
}

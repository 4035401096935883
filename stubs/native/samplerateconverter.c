/*
 * Stand-in for the native library samplerateconverter: binds the native methods of
 * de.dalvarix.usbaudio.library.SampleRateConverterInterface and hands the resampling on to
 * libsamplerate. Each channel has a push converter and a pull converter of its own; a factor is
 * input samples per output sample, the inverse of libsamplerate's ratio.
 */
#include <jni.h>
#include <samplerate.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    SRC_STATE *push, *pull;
    double push_factor, pull_factor;
    float *queue, *pending;
    long queued, queue_size, pending_count, pending_size;
} channel_t;

static channel_t *channels;
static int channel_count;

static void exit_all(void)
{
    int i;
    for (i = 0; i < channel_count; i++) {
        src_delete(channels[i].push);
        src_delete(channels[i].pull);
        free(channels[i].queue);
        free(channels[i].pending);
    }
    free(channels);
    channels = NULL;
    channel_count = 0;
}

static channel_t *channel_at(int number)
{
    return number >= 0 && number < channel_count ? &channels[number] : NULL;
}

static jfloatArray to_array(JNIEnv *env, const float *data, long length)
{
    jfloatArray result = (*env)->NewFloatArray(env, (jsize) length);
    (*env)->SetFloatArrayRegion(env, result, 0, (jsize) length, data);
    return result;
}

JNIEXPORT jboolean JNICALL Java_de_dalvarix_usbaudio_library_SampleRateConverterInterface_init(JNIEnv *env, jobject self,
        jint count, jint pushFrequency, jint pullFrequency)
{
    int i, error;
    if (count < 1 || pushFrequency <= 0 || pullFrequency <= 0)
        return JNI_FALSE;
    exit_all();
    channels = calloc(count, sizeof(channel_t));
    channel_count = count;
    for (i = 0; i < count; i++) {
        channels[i].push = src_new(SRC_SINC_FASTEST, 1, &error);
        channels[i].pull = src_new(SRC_SINC_FASTEST, 1, &error);
        channels[i].push_factor = channels[i].pull_factor = (double) pushFrequency / pullFrequency;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_de_dalvarix_usbaudio_library_SampleRateConverterInterface_setPushFactor(JNIEnv *env,
        jobject self, jint channelNumber, jfloat factor)
{
    channel_t *c = channel_at(channelNumber);
    if (c != NULL && factor > 0) {
        c->push_factor = factor;
        src_set_ratio(c->push, 1.0 / factor);
    }
}

JNIEXPORT void JNICALL Java_de_dalvarix_usbaudio_library_SampleRateConverterInterface_setPullFactor(JNIEnv *env,
        jobject self, jint channelNumber, jfloat factor)
{
    channel_t *c = channel_at(channelNumber);
    if (c != NULL && factor > 0)
        c->pull_factor = factor;
}

JNIEXPORT jfloatArray JNICALL Java_de_dalvarix_usbaudio_library_SampleRateConverterInterface_pushBuffer(JNIEnv *env,
        jobject self, jint channelNumber, jfloatArray input, jint length)
{
    channel_t *c = channel_at(channelNumber);
    SRC_DATA data;
    jfloatArray result = NULL;
    if (c == NULL || input == NULL || length < 0 || length > (*env)->GetArrayLength(env, input))
        return NULL;
    memset(&data, 0, sizeof(data));
    data.src_ratio = 1.0 / c->push_factor;
    data.input_frames = length;
    data.output_frames = (long) (length * data.src_ratio) + 64;
    data.data_in = (*env)->GetFloatArrayElements(env, input, NULL);
    data.data_out = malloc(data.output_frames * sizeof(float));
    if (src_process(c->push, &data) == 0)
        result = to_array(env, data.data_out, data.output_frames_gen);
    (*env)->ReleaseFloatArrayElements(env, input, (jfloat *) data.data_in, JNI_ABORT);
    free(data.data_out);
    return result;
}

JNIEXPORT jboolean JNICALL Java_de_dalvarix_usbaudio_library_SampleRateConverterInterface_feedPull(JNIEnv *env,
        jobject self, jint channelNumber, jfloatArray input)
{
    channel_t *c = channel_at(channelNumber);
    jsize length;
    if (c == NULL || input == NULL)
        return JNI_FALSE;
    length = (*env)->GetArrayLength(env, input);
    if (c->queued + length > c->queue_size) {
        c->queue_size = c->queued + length;
        c->queue = realloc(c->queue, c->queue_size * sizeof(float));
    }
    (*env)->GetFloatArrayRegion(env, input, 0, length, c->queue + c->queued);
    c->queued += length;
    return JNI_TRUE;
}

/* resamples what is queued into the pending output; exactly outputSize samples once enough */
JNIEXPORT jfloatArray JNICALL Java_de_dalvarix_usbaudio_library_SampleRateConverterInterface_pullBuffer(JNIEnv *env,
        jobject self, jint channelNumber, jint outputSize)
{
    channel_t *c = channel_at(channelNumber);
    SRC_DATA data;
    jfloatArray result;
    if (c == NULL || outputSize < 1)
        return NULL;
    if (outputSize > c->pending_size) {
        c->pending_size = outputSize;
        c->pending = realloc(c->pending, c->pending_size * sizeof(float));
    }
    if (c->pending_count < outputSize && c->queued > 0) {
        memset(&data, 0, sizeof(data));
        data.src_ratio = 1.0 / c->pull_factor;
        data.data_in = c->queue;
        data.input_frames = c->queued;
        data.data_out = c->pending + c->pending_count;
        data.output_frames = outputSize - c->pending_count;
        if (src_process(c->pull, &data) != 0)
            return NULL;
        memmove(c->queue, c->queue + data.input_frames_used, (c->queued - data.input_frames_used) * sizeof(float));
        c->queued -= data.input_frames_used;
        c->pending_count += data.output_frames_gen;
    }
    if (c->pending_count < outputSize)
        return NULL;
    result = to_array(env, c->pending, outputSize);
    memmove(c->pending, c->pending + outputSize, (c->pending_count - outputSize) * sizeof(float));
    c->pending_count -= outputSize;
    return result;
}

JNIEXPORT void JNICALL Java_de_dalvarix_usbaudio_library_SampleRateConverterInterface_exitAll(JNIEnv *env, jobject self)
{
    exit_all();
}

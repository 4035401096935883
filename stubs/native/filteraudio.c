/*
 * Stand-in for the native library filteraudio: binds the native methods of
 * de.dalvarix.usbaudio.library.FilterInterface and hands the IIR filter design and filtering on
 * to liquid-dsp. One low-pass filter a channel, Butterworth (type 1) or Chebyshev type I (type 2).
 */
#include <jni.h>
#include <liquid/liquid.h>

#define MAX_CHANNELS 16

static unsigned int order;
static iirfilt_rrrf filters[MAX_CHANNELS];

static void destroy_filters(void)
{
    int i;
    for (i = 0; i < MAX_CHANNELS; i++) {
        if (filters[i] != NULL)
            iirfilt_rrrf_destroy(filters[i]);
        filters[i] = NULL;
    }
}

JNIEXPORT jboolean JNICALL Java_de_dalvarix_usbaudio_library_FilterInterface_init(JNIEnv *env, jobject self, jint filterOrder)
{
    if (filterOrder < 1)
        return JNI_FALSE;
    order = (unsigned int) filterOrder;
    return JNI_TRUE;
}

/* cutoff: factor1000 / 1000 of the lower Nyquist frequency; Chebyshev ripple: parm3 / 1000 dB */
JNIEXPORT jboolean JNICALL Java_de_dalvarix_usbaudio_library_FilterInterface_configure(JNIEnv *env, jobject self,
        jint inputFrequency, jint outputFrequency, jint channels, jint filterType, jint factor1000, jint parm3)
{
    int i, lower = inputFrequency < outputFrequency ? inputFrequency : outputFrequency;
    float fc, ripple = parm3 / 1000.0f;
    if (order < 1 || inputFrequency <= 0 || lower <= 0 || channels < 1 || channels > MAX_CHANNELS)
        return JNI_FALSE;
    if ((filterType != 1 && filterType != 2) || (filterType == 2 && ripple <= 0))
        return JNI_FALSE;
    fc = factor1000 / 1000.0f * lower / 2.0f / inputFrequency;
    if (fc <= 0 || fc >= 0.5f)
        return JNI_FALSE;
    destroy_filters();
    for (i = 0; i < channels; i++)
        filters[i] = iirfilt_rrrf_create_prototype(filterType == 1 ? LIQUID_IIRDES_BUTTER : LIQUID_IIRDES_CHEBY1,
                LIQUID_IIRDES_LOWPASS, LIQUID_IIRDES_SOS, order, fc, 0.0f, filterType == 1 ? 1.0f : ripple, 60.0f);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_de_dalvarix_usbaudio_library_FilterInterface_filter(JNIEnv *env, jobject self,
        jint channelNumber, jfloatArray input)
{
    jfloat *samples;
    if (channelNumber < 0 || channelNumber >= MAX_CHANNELS || filters[channelNumber] == NULL || input == NULL)
        return JNI_FALSE;
    samples = (*env)->GetFloatArrayElements(env, input, NULL);
    iirfilt_rrrf_execute_block(filters[channelNumber], samples, (*env)->GetArrayLength(env, input), samples);
    (*env)->ReleaseFloatArrayElements(env, input, samples, 0);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_de_dalvarix_usbaudio_library_FilterInterface_exit(JNIEnv *env, jobject self)
{
    destroy_filters();
    order = 0;
}

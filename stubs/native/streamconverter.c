/*
 * Stand-in for the native library streamconverter: binds the native method of
 * de.dalvarix.usbaudio.library.StreamConverterInterface. It re-encodes little-endian signed PCM
 * from one sample width to another, keeping the most significant bytes.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jbyteArray JNICALL Java_de_dalvarix_usbaudio_library_StreamConverterInterface_convertBuffer(JNIEnv *env,
        jobject self, jbyteArray input, jint initialReadOffset, jint bytesPerSampleIn, jint bytesPerSampleOut, jint channels)
{
    jint length, frames, samples, i, k;
    jbyte *in, *out;
    jbyteArray result;
    if (input == NULL || bytesPerSampleIn < 1 || bytesPerSampleIn > 4 || bytesPerSampleOut < 1 || bytesPerSampleOut > 4
            || channels < 1 || initialReadOffset < 0)
        return NULL;
    length = (*env)->GetArrayLength(env, input);
    frames = length > initialReadOffset ? (length - initialReadOffset) / (channels * bytesPerSampleIn) : 0;
    samples = frames * channels;
    in = (*env)->GetByteArrayElements(env, input, NULL);
    out = malloc(samples * bytesPerSampleOut + 1);
    for (i = 0; i < samples; i++) {
        const jbyte *sample = in + initialReadOffset + i * bytesPerSampleIn;
        for (k = 0; k < bytesPerSampleOut; k++) {
            /* the top bytes line up: narrowing drops low bytes, widening adds zero low bytes */
            jint source = k + bytesPerSampleIn - bytesPerSampleOut;
            out[i * bytesPerSampleOut + k] = source < 0 ? 0 : sample[source];
        }
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    result = (*env)->NewByteArray(env, samples * bytesPerSampleOut);
    (*env)->SetByteArrayRegion(env, result, 0, samples * bytesPerSampleOut, out);
    free(out);
    return result;
}

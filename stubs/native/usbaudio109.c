/*
 * Stand-in for the native library usbaudio109: no USB host stack and no real device.
 *
 * It binds the native methods of de.dalvarix.usbaudio.library.NativeInterface to one simulated
 * USB Audio Class 1.0 device, so that the library's jobs run on a machine without USB hardware:
 * - descriptors: fixed bytes below (one configuration, audio control interface 0, playback
 *   streaming interface 1 with OUT endpoint 0x01, capture streaming interface 2 with IN endpoint
 *   0x82);
 * - class requests: the endpoints' sampling frequency, the mute and volume controls of feature
 *   units 2 and 5 and a one-byte clock selector register at value 0x0300, index 0x0C00;
 * - isochronous transfers in real time: a transfer of N packets completes N ms after the
 *   endpoint is free for it. IN packets carry a 1 kHz sine at half full scale, 16 bit mono, at the
 *   endpoint's rate. OUT bytes are appended to the file named by USBAUDIO_STUB_PLAYBACK, if set.
 * Transfer statuses follow libusb (0 completed, 3 cancelled, 4 stall), 7 means still pending;
 * errors are libusb-like negative codes.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define ERROR_IO -1
#define ERROR_INVALID_PARAM -2
#define ERROR_NO_DEVICE -4
#define ERROR_NOT_FOUND -5
#define ERROR_BUSY -6
#define ERROR_PIPE -9

#define STATUS_COMPLETED 0
#define STATUS_CANCELLED 3
#define STATUS_STALL 4
#define STATUS_PENDING 7

#define VID 0x1209
#define PID 0x0a10
#define MAX_TRANSFERS 64
#define MAX_PACKETS 256

static const unsigned char device_descriptor[] = {
    18, 1, 0x10, 0x01, 0, 0, 0, 64,
    VID & 0xff, VID >> 8, PID & 0xff, PID >> 8, 0x00, 0x01,
    1, 2, 3, 1
};

static const unsigned char configuration_descriptor[] = {
    /* configuration 1, 3 interfaces, total length 198 */
    9, 2, 198, 0, 3, 1, 0, 0x80, 50,
    /* interface 0: audio control */
    9, 4, 0, 0, 0, 1, 1, 0, 0,
    /* header, release 1.00, class-specific length 70, streaming interfaces 1 and 2 */
    10, 0x24, 1, 0x00, 0x01, 70, 0, 2, 1, 2,
    /* input terminal 1: USB streaming, 2 channels */
    12, 0x24, 2, 1, 0x01, 0x01, 0, 2, 0x03, 0x00, 0, 0,
    /* feature unit 2 from 1: mute and volume on master, volume on channels 1 and 2 */
    10, 0x24, 6, 2, 1, 1, 0x03, 0x02, 0x02, 0,
    /* output terminal 3 from 2: speaker */
    9, 0x24, 3, 3, 0x01, 0x03, 0, 2, 0,
    /* input terminal 4: microphone, 1 channel */
    12, 0x24, 2, 4, 0x01, 0x02, 0, 1, 0x00, 0x00, 0, 0,
    /* feature unit 5 from 4: mute and volume on master */
    8, 0x24, 6, 5, 4, 1, 0x03, 0,
    /* output terminal 6 from 5: USB streaming */
    9, 0x24, 3, 6, 0x01, 0x01, 0, 5, 0,
    /* interface 1: playback streaming, alternate settings 0 and 1 */
    9, 4, 1, 0, 0, 1, 2, 0, 0,
    9, 4, 1, 1, 1, 1, 2, 0, 0,
    7, 0x24, 1, 1, 1, 0x01, 0x00,
    14, 0x24, 2, 1, 2, 2, 16, 2, 0x44, 0xac, 0x00, 0x80, 0xbb, 0x00,
    9, 5, 0x01, 0x09, 192, 0, 1, 0, 0,
    7, 0x25, 1, 0x01, 0, 0, 0,
    /* interface 2: capture streaming, alternate settings 0 and 1 */
    9, 4, 2, 0, 0, 1, 2, 0, 0,
    9, 4, 2, 1, 1, 1, 2, 0, 0,
    7, 0x24, 1, 6, 1, 0x01, 0x00,
    14, 0x24, 2, 1, 1, 2, 16, 0, 0x40, 0x1f, 0x00, 0x80, 0xbb, 0x00,
    9, 5, 0x82, 0x05, 96, 0, 1, 0, 0,
    7, 0x25, 1, 0x01, 0, 0, 0
};

static const unsigned char language_descriptor[] = { 4, 3, 0x09, 0x04 };

static const char *strings[] = { "Example Devices", "USB Audio Class 1.0 Stand-in Device", "0001" };

/* a feature unit control: mute is one byte, volume two bytes in 1/256 dB */
typedef struct {
    int unit, selector, channel, size, value, minimum, maximum, resolution;
} control_t;

typedef struct {
    int allocated, populated, in_flight, status;
    int size, packets, endpoint;
    unsigned char *buffer;
    int lengths[MAX_PACKETS], actual[MAX_PACKETS];
    long long complete_at;
} iso_transfer_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int listed, selected, opened, configuration;
static int claimed[3], alt_settings[3];
static int rate_out, rate_in, clock_selector;
static control_t controls[6];
static long long busy_until[2];
static long long phase, frame_remainder;

static unsigned char *control_buffer;
static int control_size, control_status = STATUS_COMPLETED;

static iso_transfer_t transfers[MAX_TRANSFERS];

static long long now_us(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

static void free_transfer(iso_transfer_t *t)
{
    free(t->buffer);
    memset(t, 0, sizeof(*t));
}

static void reset_state(void)
{
    static const control_t defaults[6] = {
        { 2, 1, 0, 1, 0, 0, 1, 1 },
        { 2, 2, 0, 2, -0x1000, -0x2000, 0, 0x100 },
        { 2, 2, 1, 2, -0x1000, -0x2000, 0, 0x100 },
        { 2, 2, 2, 2, -0x1000, -0x2000, 0, 0x100 },
        { 5, 1, 0, 1, 0, 0, 1, 1 },
        { 5, 2, 0, 2, -0x1000, -0x2000, 0, 0x100 }
    };
    int i;
    for (i = 0; i < MAX_TRANSFERS; i++)
        free_transfer(&transfers[i]);
    free(control_buffer);
    control_buffer = NULL;
    control_size = 0;
    control_status = STATUS_COMPLETED;
    listed = selected = opened = 0;
    configuration = 1;
    memset(claimed, 0, sizeof(claimed));
    memset(alt_settings, 0, sizeof(alt_settings));
    rate_out = 48000;
    rate_in = 48000;
    clock_selector = 0;
    memcpy(controls, defaults, sizeof(controls));
    busy_until[0] = busy_until[1] = 0;
    phase = frame_remainder = 0;
}

static jbyteArray to_array(JNIEnv *env, const unsigned char *data, int length, int requested)
{
    if (requested < length)
        length = requested < 0 ? 0 : requested;
    jbyteArray result = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) data);
    return result;
}

/* a string descriptor built from strings[index - 1], or the language list for index 0 */
static int string_descriptor(int index, unsigned char *out)
{
    int i;
    if (index == 0) {
        memcpy(out, language_descriptor, sizeof(language_descriptor));
        return sizeof(language_descriptor);
    }
    if (index < 1 || index > 3)
        return 0;
    const char *s = strings[index - 1];
    int length = 2 + 2 * (int) strlen(s);
    out[0] = (unsigned char) length;
    out[1] = 3;
    for (i = 0; s[i]; i++) {
        out[2 + 2 * i] = (unsigned char) s[i];
        out[3 + 2 * i] = 0;
    }
    return length;
}

static int read_le(const unsigned char *data, int size)
{
    int value = 0, i;
    for (i = size - 1; i >= 0; i--)
        value = (value << 8) | data[i];
    return value;
}

static void write_le(unsigned char *data, int size, int value)
{
    int i;
    for (i = 0; i < size; i++)
        data[i] = (unsigned char) (value >> (8 * i));
}

/* the sampling frequency request on an endpoint; returns bytes moved or a negative error */
static int endpoint_request(int request_type, int request, int endpoint, unsigned char *data, int length)
{
    int *rate = endpoint == 0x01 ? &rate_out : &rate_in;
    int minimum = endpoint == 0x01 ? 44100 : 8000;
    if (length < 3)
        return ERROR_PIPE;
    if (request_type == 0x22 && request == 0x01) {
        int value = read_le(data, 3);
        if (endpoint == 0x01 ? (value != 44100 && value != 48000) : (value < 8000 || value > 48000))
            return ERROR_PIPE;
        *rate = value;
        frame_remainder = 0;
    } else if (request_type == 0xa2 && request >= 0x81 && request <= 0x83) {
        write_le(data, 3, request == 0x81 ? *rate : request == 0x82 ? minimum : 48000);
    } else {
        return ERROR_PIPE;
    }
    return 3;
}

/* a feature unit control request; returns bytes moved or a negative error */
static int unit_request(int request_type, int request, int value, int index, unsigned char *data, int length)
{
    int i;
    control_t *c = NULL;
    for (i = 0; i < 6; i++)
        if (controls[i].unit == (index >> 8) && controls[i].selector == (value >> 8) && controls[i].channel == (value & 0xff))
            c = &controls[i];
    if (c == NULL || (index & 0xff) != 0 || length < c->size)
        return ERROR_PIPE;
    if (request_type == 0x21 && request == 0x01) {
        int v = read_le(data, c->size);
        if (c->size == 2 && v > 0x7fff)
            v -= 0x10000;
        if (v < c->minimum || v > c->maximum)
            return ERROR_PIPE;
        c->value = v;
    } else if (request_type == 0xa1 && (request == 0x81 || (c->size == 2 && request >= 0x82 && request <= 0x84))) {
        write_le(data, c->size, request == 0x81 ? c->value : request == 0x82 ? c->minimum
                : request == 0x83 ? c->maximum : c->resolution);
    } else {
        return ERROR_PIPE;
    }
    return c->size;
}

static int class_request(int request_type, int request, int value, int index, unsigned char *data, int length)
{
    if (!opened)
        return ERROR_NO_DEVICE;
    if ((request_type & 0x7f) == 0x22 && value == 0x0100 && ((index & 0xff) == 0x01 || (index & 0xff) == 0x82))
        return endpoint_request(request_type, request, index & 0xff, data, length);
    if (value == 0x0300 && index == 0x0c00 && length >= 1) {
        if (request_type == 0x21 && request == 0x01 && data[0] <= 5)
            clock_selector = data[0];
        else if (request_type == 0xa1 && request == 0x81)
            data[0] = (unsigned char) clock_selector;
        else
            return ERROR_PIPE;
        return 1;
    }
    if ((request_type & 0x7f) == 0x21)
        return unit_request(request_type, request, value, index, data, length);
    return ERROR_PIPE;
}

/* IN data of one transfer: each packet the frames of 1 ms at the current rate, a 1 kHz sine */
static void fill_capture(iso_transfer_t *t)
{
    int p, offset = 0;
    for (p = 0; p < t->packets; p++) {
        int frames = (int) ((rate_in + frame_remainder) / 1000), i;
        frame_remainder = (rate_in + frame_remainder) % 1000;
        if (2 * frames > t->lengths[p])
            frames = t->lengths[p] / 2;
        for (i = 0; i < frames; i++, phase++)
            write_le(t->buffer + offset + 2 * i, 2, (int) lround(16384.0 * sin(2.0 * M_PI * 1000.0 * phase / rate_in)));
        t->actual[p] = 2 * frames;
        offset += t->lengths[p];
    }
}

/* OUT data of one transfer: taken, and appended to USBAUDIO_STUB_PLAYBACK if it names a file */
static void take_playback(iso_transfer_t *t)
{
    const char *path = getenv("USBAUDIO_STUB_PLAYBACK");
    int p, offset = 0;
    FILE *file = path != NULL && *path ? fopen(path, "ab") : NULL;
    for (p = 0; p < t->packets; p++) {
        if (file != NULL)
            fwrite(t->buffer + offset, 1, t->lengths[p], file);
        t->actual[p] = t->lengths[p];
        offset += t->lengths[p];
    }
    if (file != NULL)
        fclose(file);
}

static iso_transfer_t *transfer_at(int index)
{
    if (index < 0 || index >= MAX_TRANSFERS || !transfers[index].allocated)
        return NULL;
    return &transfers[index];
}

/* called with the lock held: a pending transfer whose time has come is completed */
static int transfer_status(iso_transfer_t *t)
{
    if (t->in_flight && now_us() >= t->complete_at) {
        t->in_flight = 0;
        t->status = STATUS_COMPLETED;
    }
    return t->in_flight ? STATUS_PENDING : t->status;
}

static int status_code(int status)
{
    switch (status) {
    case STATUS_COMPLETED: return 0;
    case STATUS_PENDING: return STATUS_PENDING;
    case STATUS_STALL: return ERROR_PIPE;
    default: return ERROR_IO;
    }
}

#define FUNCTION(type, name) JNIEXPORT type JNICALL Java_de_dalvarix_usbaudio_library_NativeInterface_##name

FUNCTION(jint, init)(JNIEnv *env, jobject self, jint options)
{
    pthread_mutex_lock(&lock);
    reset_state();
    pthread_mutex_unlock(&lock);
    return 0;
}

FUNCTION(jint, createDeviceList)(JNIEnv *env, jobject self)
{
    listed = 1;
    return 1;
}

FUNCTION(jint, setDeviceByPosition)(JNIEnv *env, jobject self, jint position)
{
    if (!listed || position != 0)
        return ERROR_NOT_FOUND;
    selected = 1;
    return 0;
}

FUNCTION(jint, setDeviceByVidPid)(JNIEnv *env, jobject self, jint vid, jint pid)
{
    if (!listed || vid != VID || pid != PID)
        return ERROR_NOT_FOUND;
    selected = 1;
    return 0;
}

FUNCTION(jint, getDeviceBusNumber)(JNIEnv *env, jobject self)
{
    return selected ? 1 : ERROR_NO_DEVICE;
}

FUNCTION(jint, getDeviceAddress)(JNIEnv *env, jobject self)
{
    return selected ? 5 : ERROR_NO_DEVICE;
}

FUNCTION(jint, getDeviceSpeed)(JNIEnv *env, jobject self)
{
    return selected ? 2 : ERROR_NO_DEVICE;
}

FUNCTION(jint, getDeviceNumConfigurations)(JNIEnv *env, jobject self)
{
    return selected ? 1 : ERROR_NO_DEVICE;
}

FUNCTION(jint, getVID)(JNIEnv *env, jobject self)
{
    return selected ? VID : ERROR_NO_DEVICE;
}

FUNCTION(jint, getPID)(JNIEnv *env, jobject self)
{
    return selected ? PID : ERROR_NO_DEVICE;
}

FUNCTION(jint, open)(JNIEnv *env, jobject self)
{
    if (!selected)
        return ERROR_NO_DEVICE;
    opened = 1;
    return 0;
}

FUNCTION(jint, openExisting)(JNIEnv *env, jobject self, jint fileDescriptor)
{
    if (fileDescriptor < 0)
        return ERROR_INVALID_PARAM;
    selected = opened = 1;
    return 0;
}

FUNCTION(jint, reset)(JNIEnv *env, jobject self)
{
    if (!opened)
        return ERROR_NO_DEVICE;
    memset(alt_settings, 0, sizeof(alt_settings));
    return 0;
}

FUNCTION(jint, setConfiguration)(JNIEnv *env, jobject self, jint value)
{
    if (!opened)
        return ERROR_NO_DEVICE;
    if (value != 1 && value != 0 && value != -1)
        return ERROR_NOT_FOUND;
    configuration = value < 0 ? 0 : value;
    return 0;
}

FUNCTION(jint, getConfiguration)(JNIEnv *env, jobject self)
{
    return opened ? configuration : ERROR_NO_DEVICE;
}

FUNCTION(jbyteArray, getDescriptorFlexible)(JNIEnv *env, jobject self, jint type, jint index, jint requestedSize)
{
    unsigned char string[80];
    if (!opened)
        return NULL;
    if (type == 1 && index == 0)
        return to_array(env, device_descriptor, sizeof(device_descriptor), requestedSize);
    if (type == 2 && index == 0)
        return to_array(env, configuration_descriptor, sizeof(configuration_descriptor), requestedSize);
    if (type == 3 && string_descriptor(index, string) > 0)
        return to_array(env, string, string_descriptor(index, string), requestedSize);
    return NULL;
}

FUNCTION(jbyteArray, getStringDescriptorFlexible)(JNIEnv *env, jobject self, jint index, jint languageId, jint requestedSize)
{
    unsigned char string[80];
    int length;
    if (!opened || (index != 0 && languageId != 0x0409))
        return NULL;
    length = string_descriptor(index, string);
    return length > 0 ? to_array(env, string, length, requestedSize) : NULL;
}

FUNCTION(jbyteArray, getCachedDeviceDescriptor)(JNIEnv *env, jobject self)
{
    return selected ? to_array(env, device_descriptor, sizeof(device_descriptor), sizeof(device_descriptor)) : NULL;
}

FUNCTION(jbyteArray, getCachedConfigurationDescriptor)(JNIEnv *env, jobject self, jint configIndex, jint totalLength)
{
    if (!selected || configIndex != 0)
        return NULL;
    return to_array(env, configuration_descriptor, sizeof(configuration_descriptor), sizeof(configuration_descriptor));
}

FUNCTION(jint, claimInterface)(JNIEnv *env, jobject self, jint index)
{
    if (!opened)
        return ERROR_NO_DEVICE;
    if (index < 0 || index > 2)
        return ERROR_NOT_FOUND;
    claimed[index] = 1;
    return 0;
}

FUNCTION(jint, releaseInterface)(JNIEnv *env, jobject self, jint index)
{
    if (!opened)
        return ERROR_NO_DEVICE;
    if (index < 0 || index > 2 || !claimed[index])
        return ERROR_NOT_FOUND;
    claimed[index] = 0;
    return 0;
}

FUNCTION(jint, detachKernelDriver)(JNIEnv *env, jobject self, jint index)
{
    if (!opened)
        return ERROR_NO_DEVICE;
    return index < 0 || index > 2 ? ERROR_NOT_FOUND : 0;
}

FUNCTION(jint, setAlternateInterface)(JNIEnv *env, jobject self, jint iface, jint alt)
{
    if (!opened)
        return ERROR_NO_DEVICE;
    if (iface < 0 || iface > 2 || alt < 0 || alt > (iface == 0 ? 0 : 1))
        return ERROR_NOT_FOUND;
    alt_settings[iface] = alt;
    return 0;
}

FUNCTION(jint, clearHalt)(JNIEnv *env, jobject self, jshort endpointAddress)
{
    if (!opened)
        return ERROR_NO_DEVICE;
    return (endpointAddress & 0xff) == 0x01 || (endpointAddress & 0xff) == 0x82 ? 0 : ERROR_NOT_FOUND;
}

FUNCTION(jint, syncControlTransfer)(JNIEnv *env, jobject self, jshort requestType, jshort request, jint value,
        jint index, jbyteArray buffer, jint length, jint timeout)
{
    jbyte *data;
    int result;
    if (buffer == NULL || length < 0 || length > (*env)->GetArrayLength(env, buffer))
        return ERROR_INVALID_PARAM;
    data = (*env)->GetByteArrayElements(env, buffer, NULL);
    pthread_mutex_lock(&lock);
    result = class_request(requestType & 0xff, request & 0xff, value & 0xffff, index & 0xffff, (unsigned char *) data, length);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, buffer, data, 0);
    return result;
}

FUNCTION(jint, allocateControlTransferBuffer)(JNIEnv *env, jobject self, jint length)
{
    if (length < 8)
        return ERROR_INVALID_PARAM;
    free(control_buffer);
    control_buffer = calloc(1, length);
    control_size = length;
    control_status = STATUS_COMPLETED;
    return 0;
}

/* the buffer carries the 8 setup bytes first and the data after them; it completes at once */
FUNCTION(jint, scheduleControlTransfer)(JNIEnv *env, jobject self, jshort requestType, jshort request, jint value,
        jint index, jint length, jbyteArray buffer, jint timeout)
{
    int result, copy;
    if (control_buffer == NULL || buffer == NULL || length < 0 || 8 + length > control_size)
        return ERROR_INVALID_PARAM;
    copy = (*env)->GetArrayLength(env, buffer);
    (*env)->GetByteArrayRegion(env, buffer, 0, copy < control_size ? copy : control_size, (jbyte *) control_buffer);
    control_buffer[0] = (unsigned char) requestType;
    control_buffer[1] = (unsigned char) request;
    write_le(control_buffer + 2, 2, value);
    write_le(control_buffer + 4, 2, index);
    write_le(control_buffer + 6, 2, length);
    pthread_mutex_lock(&lock);
    result = class_request(requestType & 0xff, request & 0xff, value & 0xffff, index & 0xffff, control_buffer + 8, length);
    pthread_mutex_unlock(&lock);
    if (result == ERROR_NO_DEVICE)
        return result;
    control_status = result < 0 ? STATUS_STALL : STATUS_COMPLETED;
    return 0;
}

FUNCTION(jint, waitControlTransferComplete)(JNIEnv *env, jobject self, jint timeout)
{
    return status_code(control_status);
}

FUNCTION(jint, cancelControlTransfer)(JNIEnv *env, jobject self)
{
    return ERROR_NOT_FOUND;
}

FUNCTION(jint, getControlTransferStatus)(JNIEnv *env, jobject self)
{
    return control_status;
}

FUNCTION(void, finalizeControlTransfer)(JNIEnv *env, jobject self, jbyteArray buffer)
{
    int length;
    if (control_buffer == NULL || buffer == NULL)
        return;
    length = (*env)->GetArrayLength(env, buffer);
    (*env)->SetByteArrayRegion(env, buffer, 0, length < control_size ? length : control_size, (const jbyte *) control_buffer);
}

FUNCTION(jint, freeControlTransferBuffer)(JNIEnv *env, jobject self)
{
    free(control_buffer);
    control_buffer = NULL;
    control_size = 0;
    return 0;
}

FUNCTION(jint, allocateIsoTransfer)(JNIEnv *env, jobject self, jint index, jint totalSizeInBytes, jint numberOfPackets)
{
    int result = 0;
    pthread_mutex_lock(&lock);
    if (!opened)
        result = ERROR_NO_DEVICE;
    else if (index < 0 || index >= MAX_TRANSFERS || totalSizeInBytes <= 0 || numberOfPackets <= 0 || numberOfPackets > MAX_PACKETS)
        result = ERROR_INVALID_PARAM;
    else {
        free_transfer(&transfers[index]);
        transfers[index].buffer = calloc(1, totalSizeInBytes);
        transfers[index].size = totalSizeInBytes;
        transfers[index].packets = numberOfPackets;
        transfers[index].allocated = 1;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

FUNCTION(jint, populateIsoTransfer)(JNIEnv *env, jobject self, jint index, jbyteArray data, jintArray packetLengths,
        jint endpointAddress, jint timeoutMs)
{
    int result = 0, i, total = 0;
    pthread_mutex_lock(&lock);
    iso_transfer_t *t = transfer_at(index);
    if (t == NULL || packetLengths == NULL || (*env)->GetArrayLength(env, packetLengths) < t->packets)
        result = ERROR_INVALID_PARAM;
    else if (t->in_flight)
        result = ERROR_BUSY;
    else {
        (*env)->GetIntArrayRegion(env, packetLengths, 0, t->packets, t->lengths);
        for (i = 0; i < t->packets; i++)
            total += t->lengths[i] < 0 ? t->size + 1 : t->lengths[i];
        if (total > t->size)
            result = ERROR_INVALID_PARAM;
        else {
            if (data != NULL) {
                int length = (*env)->GetArrayLength(env, data);
                (*env)->GetByteArrayRegion(env, data, 0, length < t->size ? length : t->size, (jbyte *) t->buffer);
            }
            t->endpoint = endpointAddress & 0xff;
            t->populated = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

FUNCTION(jint, submitIsoTransfer)(JNIEnv *env, jobject self, jint index)
{
    int result = 0;
    pthread_mutex_lock(&lock);
    iso_transfer_t *t = transfer_at(index);
    if (!opened)
        result = ERROR_NO_DEVICE;
    else if (t == NULL || !t->populated)
        result = ERROR_INVALID_PARAM;
    else if (t->in_flight)
        result = ERROR_BUSY;
    else if ((t->endpoint != 0x01 || alt_settings[1] != 1) && (t->endpoint != 0x82 || alt_settings[2] != 1))
        result = ERROR_NOT_FOUND;
    else {
        long long *busy = &busy_until[t->endpoint == 0x01 ? 0 : 1];
        long long start = now_us() > *busy ? now_us() : *busy;
        if (t->endpoint == 0x82)
            fill_capture(t);
        else
            take_playback(t);
        t->complete_at = *busy = start + 1000LL * t->packets;
        t->in_flight = 1;
        t->status = STATUS_PENDING;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

FUNCTION(jint, waitIsoTransferComplete)(JNIEnv *env, jobject self, jint index, jint timeout)
{
    long long wait;
    pthread_mutex_lock(&lock);
    iso_transfer_t *t = transfer_at(index);
    if (t == NULL) {
        pthread_mutex_unlock(&lock);
        return ERROR_NOT_FOUND;
    }
    wait = t->in_flight ? t->complete_at - now_us() : 0;
    pthread_mutex_unlock(&lock);
    if (wait > 1000LL * timeout)
        wait = 1000LL * timeout;
    if (wait > 0)
        usleep((useconds_t) wait);
    pthread_mutex_lock(&lock);
    t = transfer_at(index);
    int result = t == NULL ? ERROR_NOT_FOUND : status_code(transfer_status(t));
    pthread_mutex_unlock(&lock);
    return result;
}

FUNCTION(jint, getIsoTransferStatus)(JNIEnv *env, jobject self, jint index)
{
    pthread_mutex_lock(&lock);
    iso_transfer_t *t = transfer_at(index);
    int result = t == NULL ? ERROR_NOT_FOUND : transfer_status(t);
    pthread_mutex_unlock(&lock);
    return result;
}

FUNCTION(jint, cancelIsoTransfer)(JNIEnv *env, jobject self, jint index)
{
    int result = 0;
    pthread_mutex_lock(&lock);
    iso_transfer_t *t = transfer_at(index);
    if (t == NULL || transfer_status(t) != STATUS_PENDING)
        result = ERROR_NOT_FOUND;
    else {
        t->in_flight = 0;
        t->status = STATUS_CANCELLED;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

FUNCTION(void, flushIsoTransfer)(JNIEnv *env, jobject self, jint index, jbyteArray target)
{
    pthread_mutex_lock(&lock);
    iso_transfer_t *t = transfer_at(index);
    if (t != NULL && target != NULL) {
        int length = (*env)->GetArrayLength(env, target);
        (*env)->SetByteArrayRegion(env, target, 0, length < t->size ? length : t->size, (const jbyte *) t->buffer);
    }
    pthread_mutex_unlock(&lock);
}

FUNCTION(jint, getIsoBufferStatus)(JNIEnv *env, jobject self, jint index, jint packetNumber)
{
    pthread_mutex_lock(&lock);
    iso_transfer_t *t = transfer_at(index);
    int result = t == NULL || packetNumber < 0 || packetNumber >= t->packets ? ERROR_NOT_FOUND : transfer_status(t);
    pthread_mutex_unlock(&lock);
    return result;
}

FUNCTION(jint, getIsoBufferLength)(JNIEnv *env, jobject self, jint index, jint packetNumber)
{
    pthread_mutex_lock(&lock);
    iso_transfer_t *t = transfer_at(index);
    int result = t == NULL || packetNumber < 0 || packetNumber >= t->packets ? ERROR_NOT_FOUND : t->actual[packetNumber];
    pthread_mutex_unlock(&lock);
    return result;
}

FUNCTION(void, freeIsoTransfer)(JNIEnv *env, jobject self, jint index)
{
    pthread_mutex_lock(&lock);
    if (index >= 0 && index < MAX_TRANSFERS)
        free_transfer(&transfers[index]);
    pthread_mutex_unlock(&lock);
}

FUNCTION(void, close)(JNIEnv *env, jobject self)
{
    opened = 0;
    memset(claimed, 0, sizeof(claimed));
}

FUNCTION(void, closeExisting)(JNIEnv *env, jobject self, jint fileDescriptor)
{
    opened = 0;
    memset(claimed, 0, sizeof(claimed));
}

FUNCTION(void, destroyDeviceList)(JNIEnv *env, jobject self)
{
    listed = 0;
}

FUNCTION(void, exit)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    reset_state();
    pthread_mutex_unlock(&lock);
}

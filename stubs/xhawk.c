/*
 * Stand-in for the maker's native library "xhawk", which can't be had. It implements exactly the
 * native methods that XHawkApi, XDeviceDecoder and BlobApi declare, with byte layouts of its own.
 * All multi-byte values are little-endian; floats are IEEE 754 single precision.
 *
 * XHawk input report (internalSetReadBuffer), at least 44 bytes:
 *   0 report ID, 1 controller id, 2 found_mask, 3 buttons,
 *   4 position float[3], 16 rotation quaternion float[4] (x, y, z, w),
 *   32 joystick_x float, 36 joystick_y float, 40 trigger float.
 * Message feature report (internalSerializeMessage), 11 bytes:
 *   0 report ID 0x02, 1 id, 2 id_msg, 3 wParam int32, 7 lParam int32.
 * COBRA BLE packet of UUID group 0 (decodeControllerState_01), 14 bytes:
 *   0 layout 1, 1 sequence, 2 buttons, 3 trigger uint8 (/255), 4 joystick_x int8 (/127),
 *   5 joystick_y int8 (/127), 6 quaternion int16[4] (x, y, z, w; /16384).
 * COBRA BLE packet of UUID group 1 (decodeControllerState_02Auto), 18 bytes:
 *   0 layout 2, 1 sequence, 2 buttons uint16, 4 trigger uint16 (/65535),
 *   6 joystick_x int16 (/32767), 8 joystick_y int16 (/32767), 10 quaternion int16[4] (/16384).
 *   decodeControllerState_02Auto takes a packet whose byte 0 is 1 as a group 0 packet.
 * Decoded controller state, 40 bytes:
 *   0 rotation float[4], 16 joystick_x float, 20 joystick_y float, 24 trigger float,
 *   28 buttons int32, 32 sequence int32, 36 layout int32.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <string.h>

#define REPORT_SIZE 44
#define MESSAGE_SIZE 11
#define MESSAGE_REPORT_ID 0x02
#define DECODED_SIZE 40
#define CONTROLLER_MAX 16
#define BLOB_REPORT_MAX 64

typedef struct {
    int found;
    unsigned char report[REPORT_SIZE];
} Controller;

static Controller controllers[CONTROLLER_MAX];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct {
    int ready;
    char assetPath[512];
    unsigned char report[BLOB_REPORT_MAX];
    int reportSize;
} blob;

static unsigned int u32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned int)p[3] << 24);
}

static float f32(const unsigned char *p) {
    unsigned int v = u32(p);
    float f;
    memcpy(&f, &v, 4);
    return f;
}

static int s16(const unsigned char *p) {
    return (short)(p[0] | (p[1] << 8));
}

static void put32(unsigned char *p, unsigned int v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static void putf(unsigned char *p, float f) {
    unsigned int v;
    memcpy(&v, &f, 4);
    put32(p, v);
}

static void resetControllers(void) {
    pthread_mutex_lock(&lock);
    memset(controllers, 0, sizeof(controllers));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_beldetia_core_XHawkApi_internalInit(JNIEnv *env, jclass cls) {
    resetControllers();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beldetia_core_XHawkApi_internalExit(JNIEnv *env, jclass cls) {
    resetControllers();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beldetia_core_XHawkApi_internalSetReadBuffer(JNIEnv *env, jclass cls,
        jbyteArray buffer, jint offset, jint count) {
    unsigned char report[REPORT_SIZE];
    if (buffer == NULL || count < REPORT_SIZE) return -1;
    (*env)->GetByteArrayRegion(env, buffer, offset, REPORT_SIZE, (jbyte *)report);
    if ((*env)->ExceptionCheck(env) || report[1] >= CONTROLLER_MAX) return -1;
    pthread_mutex_lock(&lock);
    controllers[report[1]].found = 1;
    memcpy(controllers[report[1]].report, report, REPORT_SIZE);
    pthread_mutex_unlock(&lock);
    return 0;
}

static void setFloats(JNIEnv *env, jobject obj, jclass cls, const char *name, const float *values, int n) {
    jfloatArray array = (jfloatArray)(*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "[F"));
    (*env)->SetFloatArrayRegion(env, array, 0, n, values);
}

JNIEXPORT jint JNICALL Java_com_beldetia_core_XHawkApi_internalGetJoystick(JNIEnv *env, jclass cls,
        jint id, jobject value) {
    jclass c = (*env)->GetObjectClass(env, value);
    unsigned char r[REPORT_SIZE];
    float position[3], q[4], euler[3];
    int i;

    pthread_mutex_lock(&lock);
    int found = id >= 0 && id < CONTROLLER_MAX && controllers[id].found;
    if (found) memcpy(r, controllers[id].report, REPORT_SIZE);
    pthread_mutex_unlock(&lock);

    (*env)->SetIntField(env, value, (*env)->GetFieldID(env, c, "id", "I"), id);
    if (!found) {
        (*env)->SetIntField(env, value, (*env)->GetFieldID(env, c, "found_mask", "I"), 0);
        return -1;
    }
    for (i = 0; i < 3; i++) position[i] = f32(r + 4 + 4 * i);
    for (i = 0; i < 4; i++) q[i] = f32(r + 16 + 4 * i);
    /* Euler angles in degrees from the quaternion (x, y, z, w): roll, pitch, yaw. */
    float x = q[0], y = q[1], z = q[2], w = q[3];
    float sinp = 2 * (w * y - z * x);
    euler[0] = atan2f(2 * (w * x + y * z), 1 - 2 * (x * x + y * y)) * 180 / (float)M_PI;
    euler[1] = asinf(sinp > 1 ? 1 : sinp < -1 ? -1 : sinp) * 180 / (float)M_PI;
    euler[2] = atan2f(2 * (w * z + x * y), 1 - 2 * (y * y + z * z)) * 180 / (float)M_PI;

    (*env)->SetIntField(env, value, (*env)->GetFieldID(env, c, "found_mask", "I"), r[2]);
    (*env)->SetIntField(env, value, (*env)->GetFieldID(env, c, "buttons", "I"), r[3]);
    setFloats(env, value, c, "position", position, 3);
    setFloats(env, value, c, "rotation", q, 4);
    setFloats(env, value, c, "eulerAngles", euler, 3);
    (*env)->SetFloatField(env, value, (*env)->GetFieldID(env, c, "joystick_x", "F"), f32(r + 32));
    (*env)->SetFloatField(env, value, (*env)->GetFieldID(env, c, "joystick_y", "F"), f32(r + 36));
    (*env)->SetFloatField(env, value, (*env)->GetFieldID(env, c, "trigger", "F"), f32(r + 40));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beldetia_core_XHawkApi_internalSerializeMessage(JNIEnv *env, jclass cls,
        jbyteArray buffer, jint position, jint count, jint id, jint idMsg, jint wParam, jint lParam) {
    unsigned char m[MESSAGE_SIZE];
    if (count < MESSAGE_SIZE) return -1;
    m[0] = MESSAGE_REPORT_ID;
    m[1] = id;
    m[2] = idMsg;
    put32(m + 3, wParam);
    put32(m + 7, lParam);
    (*env)->SetByteArrayRegion(env, buffer, position, MESSAGE_SIZE, (jbyte *)m);
    return (*env)->ExceptionCheck(env) ? -1 : MESSAGE_SIZE;
}

/* Decodes one COBRA packet of the given layout (1 or 2) into the 40-byte decoded buffer. */
static jint decodePacket(JNIEnv *env, int layout, jbyteArray out, jbyteArray in, jint offset, jint count) {
    unsigned char p[18], d[DECODED_SIZE];
    int size = layout == 1 ? 14 : 18, i;
    if (in == NULL || count < size) return -1;
    (*env)->GetByteArrayRegion(env, in, offset, size, (jbyte *)p);
    if ((*env)->ExceptionCheck(env)) return -1;
    const unsigned char *q = p + (layout == 1 ? 6 : 10);
    for (i = 0; i < 4; i++) putf(d + 4 * i, s16(q + 2 * i) / 16384.0f);
    if (layout == 1) {
        putf(d + 16, (signed char)p[4] / 127.0f);
        putf(d + 20, (signed char)p[5] / 127.0f);
        putf(d + 24, p[3] / 255.0f);
        put32(d + 28, p[2]);
    } else {
        putf(d + 16, s16(p + 6) / 32767.0f);
        putf(d + 20, s16(p + 8) / 32767.0f);
        putf(d + 24, (unsigned short)s16(p + 4) / 65535.0f);
        put32(d + 28, (unsigned short)s16(p + 2));
    }
    put32(d + 32, p[1]);
    put32(d + 36, layout);
    (*env)->SetByteArrayRegion(env, out, 0, DECODED_SIZE, (jbyte *)d);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_beldetia_natives_XDeviceDecoder_decodeControllerState_101(JNIEnv *env, jclass cls,
        jbyteArray out, jbyteArray in, jint offset, jint count) {
    return decodePacket(env, 1, out, in, offset, count);
}

JNIEXPORT jint JNICALL Java_com_beldetia_natives_XDeviceDecoder_decodeControllerState_102Auto(JNIEnv *env, jclass cls,
        jbyteArray out, jbyteArray in, jint offset, jint count) {
    jbyte layout = 0;
    if (in != NULL && count > 0) (*env)->GetByteArrayRegion(env, in, offset, 1, &layout);
    if ((*env)->ExceptionCheck(env)) return -1;
    return decodePacket(env, layout == 1 ? 1 : 2, out, in, offset, count);
}

JNIEXPORT jint JNICALL Java_com_beldetia_natives_BlobApi_Init(JNIEnv *env, jclass cls,
        jobject context, jobject stream, jstring assetPath) {
    const char *path = (*env)->GetStringUTFChars(env, assetPath, NULL);
    strncpy(blob.assetPath, path, sizeof(blob.assetPath) - 1);
    (*env)->ReleaseStringUTFChars(env, assetPath, path);
    blob.reportSize = 0;
    blob.ready = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beldetia_natives_BlobApi_reInit(JNIEnv *env, jclass cls) {
    if (!blob.ready) return -1;
    blob.reportSize = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beldetia_natives_BlobApi_blobPushStream(JNIEnv *env, jclass cls,
        jbyteArray buffer, jint offset, jint count) {
    if (!blob.ready) return -1;
    blob.reportSize = count < BLOB_REPORT_MAX ? count : BLOB_REPORT_MAX;
    (*env)->GetByteArrayRegion(env, buffer, offset, blob.reportSize, (jbyte *)blob.report);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_beldetia_natives_BlobApi_blobDeInit(JNIEnv *env, jclass cls) {
    if (!blob.ready) return -1;
    blob.ready = 0;
    blob.assetPath[0] = 0;
    return 0;
}

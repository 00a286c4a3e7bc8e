/*
 * Stand-in for mivorio_jni, the native AR beauty engine, which cannot be had on this machine.
 * It renders nothing, detects no face and holds no key: no licence token is ever accepted.
 * It keeps what ArEngine hands it, checks arguments and frames, tracks which modules are
 * active and sends their telemetry events, so that every ArEngine call runs.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { EC_OK = 0, EC_INVALID_ARGUMENT = 1, EC_UNKNOWN_MODULE = 2, EC_FRAME_TOO_LARGE = 3 };
enum { KIND_MODULE_STARTED = 0, KIND_MODULE_STOPPED = 1, KIND_LICENSE_DENIED = 2 };
enum { LICENSE_MALFORMED = 1, LICENSE_INVALID_SIGNATURE = 4 };

typedef struct {
    const char *module;
    const char *key;
    float min, max;
} ParamRange;

static const ParamRange RANGES[] = {
    {"skin", "smoothing", 0.0f, 1.0f},
    {"face", "slimming", -1.0f, 1.0f},
};
#define MODULE_COUNT (sizeof(RANGES) / sizeof(RANGES[0]))

typedef struct Engine {
    /* First member, as fbjni's deleteNative calls it. */
    void (*destroy)(JNIEnv *env, struct Engine *self);
    jint maxWidth, maxHeight, targetFps;
    jstring appId, platform, signingIdentity, deviceKeyThumbprint;
    jobjectArray activeFeatures;
    jint lastLicenseResult;
    jbyte deviceIdHash[32];
    jobject callback;
    size_t active[MODULE_COUNT];
    size_t activeCount;
} Engine;

static void engineDestroy(JNIEnv *env, Engine *e) {
    jobject refs[] = {e->appId, e->platform, e->signingIdentity, e->deviceKeyThumbprint,
                      e->activeFeatures, e->callback};
    for (size_t i = 0; i < sizeof(refs) / sizeof(refs[0]); i++) {
        if (refs[i] != NULL) (*env)->DeleteGlobalRef(env, refs[i]);
    }
    free(e);
}

/* The engine behind an ArEngine, through its mHybridData's destructor pointer. */
static Engine *engineOf(JNIEnv *env, jobject thiz) {
    jclass engineClass = (*env)->GetObjectClass(env, thiz);
    jobject hybrid = (*env)->GetObjectField(env, thiz,
        (*env)->GetFieldID(env, engineClass, "mHybridData", "Lcom/facebook/jni/HybridData;"));
    jobject destructor = (*env)->GetObjectField(env, hybrid,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, hybrid), "mDestructor",
                           "Lcom/facebook/jni/HybridData$Destructor;"));
    return (Engine *) (intptr_t) (*env)->GetLongField(env, destructor,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, destructor), "mNativePointer", "J"));
}

/* Replaces a kept reference with a global reference to value. */
static void keep(JNIEnv *env, jobject *slot, jobject value) {
    if (*slot != NULL) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value != NULL ? (*env)->NewGlobalRef(env, value) : NULL;
}

static int isEmpty(JNIEnv *env, jstring s) {
    return (*env)->GetStringLength(env, s) == 0;
}

static void emit(JNIEnv *env, Engine *e, jint kind, const char *module, jint denyReasonCode) {
    if (e->callback == NULL) return;
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    jbyteArray hash = (*env)->NewByteArray(env, sizeof(e->deviceIdHash));
    (*env)->SetByteArrayRegion(env, hash, 0, sizeof(e->deviceIdHash), e->deviceIdHash);
    jmethodID onNativeEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->callback),
                                                  "onNativeEvent", "(ILjava/lang/String;[BJI)V");
    (*env)->CallVoidMethod(env, e->callback, onNativeEvent, kind, (*env)->NewStringUTF(env, module),
                           hash, (jlong) now.tv_sec * 1000000000LL + now.tv_nsec, denyReasonCode);
}

/* Index of module in RANGES, or -1 when the table doesn't name it. */
static int moduleIndex(const char *module) {
    for (size_t i = 0; i < MODULE_COUNT; i++) {
        if (strcmp(RANGES[i].module, module) == 0) return (int) i;
    }
    return -1;
}

JNIEXPORT jboolean JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeTrustsDevelopmentLicences(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeCreate(JNIEnv *env, jclass cls, jint maxWidth,
                                             jint maxHeight, jint targetFps) {
    Engine *e = calloc(1, sizeof(Engine));
    e->destroy = engineDestroy;
    e->maxWidth = maxWidth;
    e->maxHeight = maxHeight;
    e->targetFps = targetFps;
    jclass hybridClass = (*env)->FindClass(env, "com/facebook/jni/HybridData");
    jobject hybrid = (*env)->NewObject(env, hybridClass,
                                       (*env)->GetMethodID(env, hybridClass, "<init>", "()V"));
    jobject destructor = (*env)->GetObjectField(env, hybrid,
        (*env)->GetFieldID(env, hybridClass, "mDestructor", "Lcom/facebook/jni/HybridData$Destructor;"));
    (*env)->SetLongField(env, destructor,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, destructor), "mNativePointer", "J"),
        (jlong) (intptr_t) e);
    return (*env)->NewObject(env, cls,
        (*env)->GetMethodID(env, cls, "<init>", "(Lcom/facebook/jni/HybridData;)V"), hybrid);
}

JNIEXPORT jint JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeSetHostAppId(JNIEnv *env, jobject thiz, jstring appId,
                                                   jstring platform) {
    Engine *e = engineOf(env, thiz);
    keep(env, &e->appId, appId);
    keep(env, &e->platform, platform);
    return isEmpty(env, appId) || isEmpty(env, platform) ? EC_INVALID_ARGUMENT : EC_OK;
}

JNIEXPORT jint JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeSetHostIdentity(JNIEnv *env, jobject thiz,
                                                      jstring signingIdentity,
                                                      jstring deviceKeyThumbprint) {
    Engine *e = engineOf(env, thiz);
    keep(env, &e->signingIdentity, signingIdentity);
    keep(env, &e->deviceKeyThumbprint, deviceKeyThumbprint);
    return isEmpty(env, signingIdentity) || isEmpty(env, deviceKeyThumbprint)
        ? EC_INVALID_ARGUMENT : EC_OK;
}

JNIEXPORT jint JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeSetLicenseToken(JNIEnv *env, jobject thiz, jstring token) {
    Engine *e = engineOf(env, thiz);
    /* No key is held, so no signature verifies: the licence stays unbound. */
    e->lastLicenseResult = isEmpty(env, token) ? LICENSE_MALFORMED : LICENSE_INVALID_SIGNATURE;
    emit(env, e, KIND_LICENSE_DENIED, "", e->lastLicenseResult);
    return e->lastLicenseResult;
}

JNIEXPORT void JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeClearLicense(JNIEnv *env, jobject thiz) {
    engineOf(env, thiz)->lastLicenseResult = 0;
}

JNIEXPORT jobjectArray JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeLicenseStatus(JNIEnv *env, jobject thiz) {
    /* State code, expiry seconds, customer, licence id of an unbound licence. */
    const char *fields[] = {"0", "0", "", ""};
    jobjectArray result = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (jsize i = 0; i < 4; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, fields[i]));
    }
    return result;
}

JNIEXPORT jboolean JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeIsTabAllowed(JNIEnv *env, jobject thiz, jstring tabKey) {
    return JNI_FALSE; /* only a bound licence allows, and none is ever bound */
}

JNIEXPORT jboolean JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeIsEffectAllowed(JNIEnv *env, jobject thiz, jstring tabKey,
                                                      jstring effectKey) {
    return JNI_FALSE; /* only a bound licence allows, and none is ever bound */
}

JNIEXPORT jfloatArray JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeParamRange(JNIEnv *env, jobject thiz, jstring module,
                                                 jstring key) {
    const char *m = (*env)->GetStringUTFChars(env, module, NULL);
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    jfloatArray result = NULL;
    for (size_t i = 0; i < MODULE_COUNT && result == NULL; i++) {
        if (strcmp(RANGES[i].module, m) == 0 && strcmp(RANGES[i].key, k) == 0) {
            jfloat range[] = {RANGES[i].min, RANGES[i].max};
            result = (*env)->NewFloatArray(env, 2);
            (*env)->SetFloatArrayRegion(env, result, 0, 2, range);
        }
    }
    (*env)->ReleaseStringUTFChars(env, module, m);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return result;
}

JNIEXPORT jint JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeSetParamFloat(JNIEnv *env, jobject thiz, jstring moduleName,
                                                    jint paramId, jfloat value) {
    Engine *e = engineOf(env, thiz);
    const char *m = (*env)->GetStringUTFChars(env, moduleName, NULL);
    int index = moduleIndex(m);
    (*env)->ReleaseStringUTFChars(env, moduleName, m);
    if (index < 0) return EC_UNKNOWN_MODULE;
    if (paramId < 0) return EC_INVALID_ARGUMENT;
    for (size_t i = 0; i < e->activeCount; i++) {
        if (e->active[i] == (size_t) index) return EC_OK;
    }
    e->active[e->activeCount++] = (size_t) index;
    emit(env, e, KIND_MODULE_STARTED, RANGES[index].module, 0);
    return EC_OK;
}

JNIEXPORT jint JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeActiveModuleCount(JNIEnv *env, jobject thiz) {
    return (jint) engineOf(env, thiz)->activeCount;
}

JNIEXPORT jobjectArray JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeEnumerateModules(JNIEnv *env, jobject thiz) {
    Engine *e = engineOf(env, thiz);
    jobjectArray result = (*env)->NewObjectArray(env, (jsize) e->activeCount,
                                                 (*env)->FindClass(env, "java/lang/String"), NULL);
    for (size_t i = 0; i < e->activeCount; i++) {
        (*env)->SetObjectArrayElement(env, result, (jsize) i,
                                      (*env)->NewStringUTF(env, RANGES[e->active[i]].module));
    }
    return result;
}

JNIEXPORT void JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeShutdown(JNIEnv *env, jobject thiz) {
    Engine *e = engineOf(env, thiz);
    while (e->activeCount > 0) {
        size_t index = e->active[--e->activeCount];
        emit(env, e, KIND_MODULE_STOPPED, RANGES[index].module, 0);
    }
}

JNIEXPORT void JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeSetActiveFeatures(JNIEnv *env, jobject thiz,
                                                        jobjectArray names) {
    Engine *e = engineOf(env, thiz);
    keep(env, &e->activeFeatures, names);
}

JNIEXPORT void JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeSetAnonymousDeviceIdHash(JNIEnv *env, jobject thiz,
                                                               jbyteArray hash) {
    Engine *e = engineOf(env, thiz);
    (*env)->GetByteArrayRegion(env, hash, 0, sizeof(e->deviceIdHash), e->deviceIdHash);
}

JNIEXPORT void JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeSetTelemetrySink(JNIEnv *env, jobject thiz, jobject sink) {
    Engine *e = engineOf(env, thiz);
    jobject callback = NULL;
    if (sink != NULL) {
        jclass callbackClass = (*env)->FindClass(env, "ai/mivorio/beauty/NativeTelemetryCallback");
        callback = (*env)->NewObject(env, callbackClass,
            (*env)->GetMethodID(env, callbackClass, "<init>", "(Lai/mivorio/beauty/TelemetrySink;)V"),
            sink);
    }
    keep(env, &e->callback, callback);
}

JNIEXPORT jint JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeProcessFrame(JNIEnv *env, jobject thiz, jint textureName,
                                                   jint width, jint height, jint rotationDegrees,
                                                   jboolean isFrontFacing, jfloatArray uvTransform) {
    Engine *e = engineOf(env, thiz);
    if (width <= 0 || height <= 0 || rotationDegrees % 90 != 0 || rotationDegrees < 0
        || rotationDegrees > 270 || (*env)->GetArrayLength(env, uvTransform) != 16) {
        return EC_INVALID_ARGUMENT;
    }
    if (width > e->maxWidth || height > e->maxHeight) return EC_FRAME_TOO_LARGE;
    return EC_OK;
}

JNIEXPORT jfloatArray JNICALL
Java_ai_mivorio_beauty_ArEngine_nativeGetLatestLandmarks(JNIEnv *env, jobject thiz) {
    return NULL; /* there is no face detector */
}

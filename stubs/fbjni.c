/*
 * Stand-in for fbjni's native library, whose published builds are for Android only.
 * It holds just HybridData.Destructor.deleteNative, the one native method that fbjni-java-only
 * calls: the pointer names an object whose first member is the address of its own destroy
 * function, which is called with the JNIEnv and the object.
 */
#include <jni.h>
#include <stdint.h>

typedef struct HybridObject {
    void (*destroy)(JNIEnv *env, struct HybridObject *self);
} HybridObject;

JNIEXPORT void JNICALL
Java_com_facebook_jni_HybridData_00024Destructor_deleteNative(JNIEnv *env, jclass cls, jlong ptr) {
    HybridObject *object = (HybridObject *) (intptr_t) ptr;
    if (object != NULL) {
        object->destroy(env, object);
    }
}

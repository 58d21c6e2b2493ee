/* Stand-in for the native engine: looks up NativeEngine's static methods (see engine.h). */
#include "engine.h"

jclass engine;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { return JNI_VERSION_1_6; }

jmethodID engine_method(JNIEnv *e, const char *name, const char *sig) {
    if (!engine) {
        /* FindClass uses the loader of the LibHelper whose native method is running */
        jclass c = (*e)->FindClass(e, "de/dalrerex/sdk/engine/NativeEngine");
        if (!c) return NULL;
        engine = (*e)->NewGlobalRef(e, c);
    }
    return (*e)->GetStaticMethodID(e, engine, name, sig);
}

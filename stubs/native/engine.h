/* Stand-in for the native engine libDalrerexSDK.Android.so (the product's own core, not to be
 * had): every JNI function of the LibHelper objects hands its call on to the static method of the
 * same name and signature of de.dalrerex.sdk.engine.NativeEngine (stubs/), which does the work. */
#ifndef ENGINE_H
#define ENGINE_H
#include <jni.h>

extern jclass engine;
jmethodID engine_method(JNIEnv *e, const char *name, const char *sig);

#define STR "Ljava/lang/String;"
#define CALL(T, name, sig, ...) { jmethodID m = engine_method(e, #name, sig); \
    return m ? (*e)->CallStatic##T##Method(e, engine, m, ##__VA_ARGS__) : 0; }
#define VCALL(name, sig, ...) { jmethodID m = engine_method(e, #name, sig); \
    if (m) (*e)->CallStaticVoidMethod(e, engine, m, ##__VA_ARGS__); }
#define Z(name, sig, ...) CALL(Boolean, name, sig, ##__VA_ARGS__)
#define I(name, sig, ...) CALL(Int, name, sig, ##__VA_ARGS__)
#define O(name, sig, ...) CALL(Object, name, sig, ##__VA_ARGS__)
#endif

/* Stand-in for the native engine: de.dalrerex.sdk.LibHelper (003_sdk), see engine.h. */
#include "engine.h"

#define F(R, name) JNIEXPORT R JNICALL Java_de_dalrerex_sdk_LibHelper_##name

F(jboolean, initSDK)(JNIEnv *e, jobject o, jstring key, jstring base, jstring pkg, jint version)
    Z(initSDK, "(" STR STR STR "I)Z", key, base, pkg, version)
F(jint, version)(JNIEnv *e, jobject o) I(version, "()I")
F(jint, pageCount)(JNIEnv *e, jclass c) I(pageCount, "()I")
F(jstring, getLastError)(JNIEnv *e, jobject o) O(getLastError, "()" STR)
F(jboolean, setLastError)(JNIEnv *e, jobject o, jint id, jstring msg) Z(setLastError, "(I" STR ")Z", id, msg)
F(void, setClipingModelPath)(JNIEnv *e, jobject o, jstring path) VCALL(setClipingModelPath, "(" STR ")V", path)
F(jboolean, libLoadFile)(JNIEnv *e, jobject o, jstring path) Z(libLoadFile, "(" STR ")Z", path)
F(jboolean, libLoad)(JNIEnv *e, jobject o, jbyteArray b, jstring ext) Z(libLoad, "([B" STR ")Z", b, ext)
F(jboolean, libAddPageFile)(JNIEnv *e, jobject o, jstring path) Z(libAddPageFile, "(" STR ")Z", path)
F(jboolean, libAddPage)(JNIEnv *e, jobject o, jbyteArray b, jstring ext) Z(libAddPage, "([B" STR ")Z", b, ext)
F(jstring, writePDF)(JNIEnv *e, jobject o, jstring dir, jstring name, jboolean overwrite, jint format)
    O(writePDF, "(" STR STR "ZI)" STR, dir, name, overwrite, format)
F(void, writeTrace)(JNIEnv *e, jobject o, jint level, jstring msg) VCALL(writeTrace, "(I" STR ")V", level, msg)
F(jstring, loggerFilename)(JNIEnv *e, jobject o) O(loggerFilename, "()" STR)
F(void, setLogLevel)(JNIEnv *e, jobject o, jint level) VCALL(setLogLevel, "(I)V", level)
F(jboolean, deleteTempFiles)(JNIEnv *e, jobject o, jboolean trace) Z(deleteTempFiles, "(Z)Z", trace)
F(jstring, writeImage)(JNIEnv *e, jobject o, jint page, jstring path, jint mode)
    O(writeImage, "(I" STR "I)" STR, page, path, mode)
F(jbyteArray, getImage)(JNIEnv *e, jobject o, jint page, jint type) O(getImage, "(II)[B", page, type)
F(jboolean, getLicense)(JNIEnv *e, jobject o, jobject license) Z(getLicense, "(Ljava/lang/Object;)Z", license)
F(jboolean, disableLicenseOption)(JNIEnv *e, jobject o, jint mask) Z(disableLicenseOption, "(I)Z", mask)

/* Stand-in for the native engine: de.dalrerex.sdk.dataextraction.LibHelper (005), see engine.h. */
#include "engine.h"

#define F(R, name) JNIEXPORT R JNICALL Java_de_dalrerex_sdk_dataextraction_LibHelper_##name

F(jboolean, libLoadDocFile)(JNIEnv *e, jobject o, jstring file, jint type, jint pages)
    Z(libLoadDocFile, "(" STR "II)Z", file, type, pages)
F(jboolean, libLoadDocFileMemory)(JNIEnv *e, jobject o, jbyteArray b, jint length, jint type, jint pages)
    Z(libLoadDocFileMemory, "([BIII)Z", b, length, type, pages)
F(jboolean, libLoadFile)(JNIEnv *e, jobject o, jstring path) Z(libLoadFile, "(" STR ")Z", path)
F(jboolean, libLoad)(JNIEnv *e, jobject o, jbyteArray b, jstring ext) Z(libLoad, "([B" STR ")Z", b, ext)
F(jboolean, initScanStapel)(JNIEnv *e, jobject o) Z(initScanStapel, "()Z")
F(jboolean, analyzeConfig)(JNIEnv *e, jobject o, jint flags, jstring iban) Z(analyzeConfig, "(I" STR ")Z", flags, iban)
F(jstring, analyze)(JNIEnv *e, jobject o) O(analyze, "()" STR)
F(jstring, getOCRData)(JNIEnv *e, jobject o) O(getOCRData, "()" STR)
F(jstring, fulltextGetText)(JNIEnv *e, jobject o, jint page) O(fulltextGetText, "(I)" STR, page)
F(jboolean, fulltextOpenPage)(JNIEnv *e, jobject o, jint page, jint cols, jint rows)
    Z(fulltextOpenPage, "(III)Z", page, cols, rows)
F(jboolean, fulltextAddWord)(JNIEnv *e, jobject o, jstring text, jint l, jint t, jint r, jint b)
    Z(fulltextAddWord, "(" STR "IIII)Z", text, l, t, r, b)
F(jboolean, fulltextWriteOCRFile)(JNIEnv *e, jobject o, jint page) Z(fulltextWriteOCRFile, "(I)Z", page)
F(jboolean, nextOCRPageJPG)(JNIEnv *e, jobject o, jobject detector) Z(nextOCRPageJPG, "(Ljava/lang/Object;)Z", detector)
F(void, writeTrace)(JNIEnv *e, jobject o, jint level, jstring msg) VCALL(writeTrace, "(I" STR ")V", level, msg)
F(jboolean, setLastError)(JNIEnv *e, jobject o, jint id, jstring msg) Z(setLastError, "(I" STR ")Z", id, msg)

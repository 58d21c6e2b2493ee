/* Stand-in for the native engine: de.dalrerex.sdk.ui.LibHelper (002_de), see engine.h. */
#include "engine.h"

#define F(R, name) JNIEXPORT R JNICALL Java_de_dalrerex_sdk_ui_LibHelper_##name
#define PT "Lde/dalrerex/sdk/ui/ImageDetectionPoint;"
#define PTS PT PT PT PT

F(jboolean, initScanStapel)(JNIEnv *e, jobject o) Z(initScanStapel, "()Z")
F(jint, getLastErrorCode)(JNIEnv *e, jobject o) I(getLastErrorCode, "()I")
F(jboolean, setLastError)(JNIEnv *e, jobject o, jint id, jstring msg) Z(setLastError, "(I" STR ")Z", id, msg)
F(void, writeTrace)(JNIEnv *e, jobject o, jint level, jstring msg) VCALL(writeTrace, "(I" STR ")V", level, msg)
F(jboolean, setScanConfig)(JNIEnv *e, jobject o, jint quality, jint filter) Z(setScanConfig, "(II)Z", quality, filter)
F(jintArray, getSizeAktImage)(JNIEnv *e, jobject o) O(getSizeAktImage, "()[I")
F(jboolean, imageCalcCliping)(JNIEnv *e, jobject o, jobject p0, jobject p1, jobject p2, jobject p3)
    Z(imageCalcCliping, "(" PTS ")Z", p0, p1, p2, p3)
F(jboolean, imageLoadAndCalcClipingColor)(JNIEnv *e, jobject o, jobject buf, jint sw, jint sh, jobject p0, jobject p1,
    jobject p2, jobject p3, jboolean color, jint cl, jint ct, jint cw, jint ch)
    Z(imageLoadAndCalcClipingColor, "(Ljava/nio/ByteBuffer;II" PTS "ZIIII)Z", buf, sw, sh, p0, p1, p2, p3, color, cl, ct, cw, ch)
F(jboolean, imageCancelCalcCliping)(JNIEnv *e, jobject o) Z(imageCancelCalcCliping, "()Z")
F(jboolean, imageLoadOrgJPEGFile)(JNIEnv *e, jobject o, jbyteArray b, jboolean ccitt) Z(imageLoadOrgJPEGFile, "([BZ)Z", b, ccitt)
F(jboolean, imageLoadOrgJPEGCamera)(JNIEnv *e, jobject o, jbyteArray b, jboolean r) Z(imageLoadOrgJPEGCamera, "([BZ)Z", b, r)
F(jboolean, imageCut)(JNIEnv *e, jobject o, jint x1, jint y1, jint x2, jint y2, jint x3, jint y3, jint x4, jint y4)
    Z(imageCut, "(IIIIIIII)Z", x1, y1, x2, y2, x3, y3, x4, y4)
F(jobject, imageAktImageJPG)(JNIEnv *e, jobject o, jint w, jint h) O(imageAktImageJPG, "(II)Ljava/lang/Object;", w, h)
F(jboolean, imageConvert)(JNIEnv *e, jobject o, jint filter) Z(imageConvert, "(I)Z", filter)
F(jint, imageNAktPage)(JNIEnv *e, jobject o) I(imageNAktPage, "()I")
F(jboolean, imageGoToPage)(JNIEnv *e, jobject o, jint page, jboolean toOrg) Z(imageGoToPage, "(IZ)Z", page, toOrg)
F(jboolean, imageRemovePage)(JNIEnv *e, jobject o, jint page) Z(imageRemovePage, "(I)Z", page)
F(jboolean, imageFreeAllScannedPages)(JNIEnv *e, jobject o) Z(imageFreeAllScannedPages, "()Z")
F(jboolean, imageRotate)(JNIEnv *e, jobject o, jint turns) Z(imageRotate, "(I)Z", turns)
F(jboolean, imageMovePage)(JNIEnv *e, jobject o, jint from, jint to) Z(imageMovePage, "(II)Z", from, to)
F(jboolean, imageStoreAktToOrgCut)(JNIEnv *e, jobject o) Z(imageStoreAktToOrgCut, "()Z")
F(jboolean, imageLoadOrg)(JNIEnv *e, jobject o) Z(imageLoadOrg, "()Z")
F(jboolean, imageGetColorModeAktPage)(JNIEnv *e, jobject o, jobject mode)
    Z(imageGetColorModeAktPage, "(Lde/dalrerex/sdk/ui/ColorMode;)Z", mode)
F(jboolean, imageLoadAktPageColorMode)(JNIEnv *e, jobject o, jint mode, jint dir) Z(imageLoadAktPageColorMode, "(II)Z", mode, dir)
F(jboolean, imageGetCornerPoints)(JNIEnv *e, jobject o, jint page, jobject p0, jobject p1, jobject p2, jobject p3)
    Z(imageGetCornerPoints, "(I" PTS ")Z", page, p0, p1, p2, p3)
F(jboolean, libLoadPreviewImage)(JNIEnv *e, jobject o) Z(libLoadPreviewImage, "()Z")
F(jstring, libGetFilterPreviewImage)(JNIEnv *e, jobject o, jint filter) O(libGetFilterPreviewImage, "(I)" STR, filter)
F(jbyteArray, getStampJPG)(JNIEnv *e, jobject o, jint page) O(getStampJPG, "(I)[B", page)
F(jint, checkAnalyzeResultValid)(JNIEnv *e, jobject o, jstring json) I(checkAnalyzeResultValid, "(" STR ")I", json)

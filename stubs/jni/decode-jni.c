/*
 * Stand-in for the controller's native decoding library libdecode-jni (the device maker's code).
 * The packet format and the sensor fusion are the maker's, so these calls take the data and keep
 * nothing.
 */
#include <jni.h>

#define FN(name) Java_com_quasavex_picovrlib_hummingbird_HummingBirdControllerService_##name

JNIEXPORT void JNICALL FN(DecodeMagCalibrationCoefficient)(JNIEnv *env, jclass c, jbyteArray data, jint destPos) {}
JNIEXPORT void JNICALL FN(DecodeMagCalibrationCoefficient2)(JNIEnv *env, jclass c, jfloatArray w) {}
JNIEXPORT void JNICALL FN(DecodeGyroCoefficient)(JNIEnv *env, jclass c, jbyteArray data) {}
JNIEXPORT void JNICALL FN(DecodeGyroCoefficient2)(JNIEnv *env, jclass c, jfloatArray data) {}
JNIEXPORT void JNICALL FN(setFinch2SN)(JNIEnv *env, jclass c, jstring sn) {}
JNIEXPORT void JNICALL FN(FactoryCalibrationFlag)(JNIEnv *env, jclass c, jboolean flag) {}
JNIEXPORT void JNICALL FN(SetGyroYoffSet)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z, jfloat temperature) {}
JNIEXPORT void JNICALL FN(nativeBleData)(JNIEnv *env, jclass c, jbyteArray data) {}
JNIEXPORT void JNICALL FN(nativeSensorEvent)(JNIEnv *env, jclass c, jbyteArray data) {}

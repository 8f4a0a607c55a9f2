/*
 * Stand-in for the controller's native input library libHummingBird (the device maker's code).
 * It decodes no sensor data: the key-state getters return the last eight values given to
 * nativeLark2KeyEvent (zeros before any), the pose getters the identity quaternion {1, 0, 0, 0},
 * the angular velocity and acceleration zeros, trigger and temperature 0. The other calls keep
 * nothing.
 */
#include <jni.h>

#define FN(name) Java_com_quasavex_picovrlib_hummingbird_HummingBirdControllerService_##name

static jint keys[8];

static jintArray key_array(JNIEnv *env) {
    jintArray a = (*env)->NewIntArray(env, 8);
    (*env)->SetIntArrayRegion(env, a, 0, 8, keys);
    return a;
}

static jfloatArray float_array(JNIEnv *env, const jfloat *v, jsize n) {
    jfloatArray a = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}

static const jfloat identity[4] = {1, 0, 0, 0};
static const jfloat zeros[3] = {0, 0, 0};

JNIEXPORT void JNICALL FN(nativeLark2KeyEvent)(JNIEnv *env, jclass c, jint s0, jint s1, jint s2, jint s3,
                                               jint s4, jint s5, jint s6, jint s7) {
    keys[0] = s0; keys[1] = s1; keys[2] = s2; keys[3] = s3;
    keys[4] = s4; keys[5] = s5; keys[6] = s6; keys[7] = s7;
}

JNIEXPORT jintArray JNICALL FN(GetHBKeyState)(JNIEnv *env, jclass c) { return key_array(env); }
JNIEXPORT jintArray JNICALL FN(GetHBKeyState2)(JNIEnv *env, jclass c) { return key_array(env); }
JNIEXPORT jintArray JNICALL FN(GetHBKeyStateForVolume)(JNIEnv *env, jclass c) { return key_array(env); }

JNIEXPORT jfloatArray JNICALL FN(GetHBSensorState)(JNIEnv *env, jclass c) { return float_array(env, identity, 4); }
JNIEXPORT jfloatArray JNICALL FN(GetHBSensorState2)(JNIEnv *env, jclass c) { return float_array(env, identity, 4); }
JNIEXPORT jfloatArray JNICALL FN(GetAngularVelocity)(JNIEnv *env, jclass c) { return float_array(env, zeros, 3); }
JNIEXPORT jfloatArray JNICALL FN(GetAngularVelocity2)(JNIEnv *env, jclass c) { return float_array(env, zeros, 3); }
JNIEXPORT jfloatArray JNICALL FN(GetAcceleration)(JNIEnv *env, jclass c) { return float_array(env, zeros, 3); }
JNIEXPORT jfloatArray JNICALL FN(GetAcceleration2)(JNIEnv *env, jclass c) { return float_array(env, zeros, 3); }

JNIEXPORT jint JNICALL FN(GetHBTriggerKeyState2)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL FN(GetHBTemperature2)(JNIEnv *env, jclass c) { return 0; }

JNIEXPORT void JNICALL FN(InitPvrInput)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(DestroyPvrInput)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(InitPvrInput1)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(DestroyPvrInput1)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(SetConnectState)(JNIEnv *env, jclass c, jboolean connected) {}
JNIEXPORT void JNICALL FN(SetConnectState1)(JNIEnv *env, jclass c, jboolean connected) {}
JNIEXPORT void JNICALL FN(ResetHBSensor)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(ResetHBSensor2)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(nativeIsEnbleHomeKey1)(JNIEnv *env, jclass c, jboolean state) {}
JNIEXPORT void JNICALL FN(nativeIsEnbleHomeKey2)(JNIEnv *env, jclass c, jboolean state) {}

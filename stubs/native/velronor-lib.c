/*
 * Stand-in for libvelronor-lib, the velronor SDK's native engine (an ad VM, not rebuilt). It
 * defines every native method that the SDK's Java side declares. The event, touch, media
 * completion, dialog and destroy natives are accepted here; the others are handed to the Java
 * class stubs.VelroNorVm, which does for one plain ad what the VM would. Built by the Maven build with gcc and the JDK's
 * jni.h into target/native/libvelronor-lib.so.
 */
#include <jni.h>

#define VM "stubs/VelroNorVm"

static jboolean vm_z(JNIEnv *env, const char *name, const char *sig, ...) {
    va_list args;
    jclass c = (*env)->FindClass(env, VM);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    jboolean r = JNI_FALSE;
    if (m) {
        va_start(args, sig);
        r = (*env)->CallStaticBooleanMethodV(env, c, m, args);
        va_end(args);
    }
    return r;
}

static void vm_v(JNIEnv *env, const char *name, const char *sig, ...) {
    va_list args;
    jclass c = (*env)->FindClass(env, VM);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    if (m) {
        va_start(args, sig);
        (*env)->CallStaticVoidMethodV(env, c, m, args);
        va_end(args);
    }
}

/* com.velronor.core.VelroNor */
JNIEXPORT jboolean JNICALL Java_com_velronor_core_VelroNor_excute(JNIEnv *env, jobject thiz) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_velronor_core_VelroNor_initSDK(JNIEnv *env, jobject thiz, jobject context, jstring appkey) {
    return vm_z(env, "initSDK", "(Landroid/content/Context;Ljava/lang/String;)Z", context, appkey);
}

JNIEXPORT jboolean JNICALL Java_com_velronor_core_VelroNor_l_1loadAd(JNIEnv *env, jobject thiz, jstring adid, jboolean forBid, jobject listener) {
    return vm_z(env, "loadAd", "(Ljava/lang/String;ZLcom/velronor/core/AdLoadListener;)Z", adid, forBid, listener);
}

JNIEXPORT jboolean JNICALL Java_com_velronor_core_VelroNor_l_1showAd(JNIEnv *env, jobject thiz, jobject context, jobject adView,
                                                                     jstring adid, jstring adtplid, jobject listener) {
    return vm_z(env, "showAd", "(Lcom/velronor/kit/WeakRef;Lcom/velronor/kit/WeakRef;Ljava/lang/String;Ljava/lang/String;Lcom/velronor/core/AdShowListener;)Z",
                context, adView, adid, adtplid, listener);
}

JNIEXPORT jboolean JNICALL Java_com_velronor_core_VelroNor_releaseSDK(JNIEnv *env, jobject thiz) {
    return vm_z(env, "releaseSDK", "()Z");
}

/* com.velronor.core.LVelroNorNative */
JNIEXPORT void JNICALL Java_com_velronor_core_LVelroNorNative_l_1onDestroy(JNIEnv *env, jobject thiz, jobject ad) {
}

JNIEXPORT void JNICALL Java_com_velronor_core_LVelroNorNative_l_1onClick(JNIEnv *env, jobject thiz, jobject context, jobject ad, jobject view) {
    vm_v(env, "report", "(Ljava/lang/String;Lcom/velronor/core/LVelroNorNative;)V", (*env)->NewStringUTF(env, "click"), ad);
}

JNIEXPORT void JNICALL Java_com_velronor_core_LVelroNorNative_l_1onExposed(JNIEnv *env, jobject thiz, jobject context, jobject ad, jobject view) {
    vm_v(env, "report", "(Ljava/lang/String;Lcom/velronor/core/LVelroNorNative;)V", (*env)->NewStringUTF(env, "exposed"), ad);
}

JNIEXPORT void JNICALL Java_com_velronor_core_LVelroNorNative_l_1onTouch(JNIEnv *env, jobject thiz, jobject context, jobject ad, jobject view,
                                                                         jint type, jfloat x, jfloat y, jfloat rawX, jfloat rawY) {
}

JNIEXPORT void JNICALL Java_com_velronor_core_LVelroNorNative_l_1onVideoPlay(JNIEnv *env, jobject thiz, jobject context, jobject ad, jobject view) {
}

JNIEXPORT void JNICALL Java_com_velronor_core_LVelroNorNative_l_1onVideoComplete(JNIEnv *env, jobject thiz, jobject context, jobject ad, jobject view) {
}

/* com.velronor.widget.LVView */
JNIEXPORT void JNICALL Java_com_velronor_widget_LVView_l_1onClickCallBack(JNIEnv *env, jobject thiz, jobject view) {
    vm_v(env, "onClick", "(Lcom/velronor/widget/LVView;)V", view);
}

JNIEXPORT jboolean JNICALL Java_com_velronor_widget_LVView_l_1onLongClickCallBack(JNIEnv *env, jobject thiz, jobject view) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_velronor_widget_LVView_l_1onMeasureCallBack(JNIEnv *env, jobject thiz, jobject view) {
}

JNIEXPORT jboolean JNICALL Java_com_velronor_widget_LVView_l_1onTouchCallBack(JNIEnv *env, jobject thiz, jobject view, jint action,
                                                                              jfloat x, jfloat y, jfloat rawX, jfloat rawY) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_velronor_widget_LVView_l_1onPause(JNIEnv *env, jobject thiz, jobject view) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_velronor_widget_LVView_l_1onStop(JNIEnv *env, jobject thiz, jobject view) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_velronor_widget_LVView_l_1onStart(JNIEnv *env, jobject thiz, jobject view) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_velronor_widget_LVView_l_1onResume(JNIEnv *env, jobject thiz, jobject view) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_velronor_widget_LVView_l_1onDestroy(JNIEnv *env, jobject thiz, jobject view) {
    return JNI_TRUE;
}

/* com.velronor.widget.LVMediaView and LVDialog */
JNIEXPORT void JNICALL Java_com_velronor_widget_LVMediaView_l_1onErrorCallback(JNIEnv *env, jobject thiz, jobject player, jint type, jint code) {
    vm_v(env, "mediaError", "(Lcom/velronor/widget/LVMediaView;II)V", player, type, code);
}

JNIEXPORT void JNICALL Java_com_velronor_widget_LVMediaView_l_1onCompleteCallback(JNIEnv *env, jobject thiz, jobject player) {
}

JNIEXPORT void JNICALL Java_com_velronor_widget_LVDialog_l_1onDestroyback(JNIEnv *env, jobject thiz, jobject dialog) {
}

/* com.velronor.kit.TimerEx and Http */
JNIEXPORT void JNICALL Java_com_velronor_kit_TimerEx_l_1onTickCallBack(JNIEnv *env, jobject thiz, jobject timer) {
    vm_v(env, "onTick", "(Lcom/velronor/kit/TimerEx;)V", timer);
}

JNIEXPORT jboolean JNICALL Java_com_velronor_kit_Http_l_1requestcomplete(JNIEnv *env, jobject thiz, jobject http, jint code, jstring reason, jbyteArray body) {
    return vm_z(env, "requestComplete", "(Lcom/velronor/kit/Http;ILjava/lang/String;[B)Z", http, code, reason, body);
}

JNIEXPORT jboolean JNICALL Java_com_velronor_kit_Http_l_1uploadcomplete(JNIEnv *env, jobject thiz, jobject http, jint code, jstring reason, jbyteArray body) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_velronor_kit_Http_l_1downloadcomplete(JNIEnv *env, jobject thiz, jobject http, jint code, jstring reason) {
    return vm_z(env, "downloadComplete", "(Lcom/velronor/kit/Http;ILjava/lang/String;)Z", http, code, reason);
}

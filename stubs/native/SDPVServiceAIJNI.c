/*
 * Stand-in for the vendor's native library libSDPVServiceAIJNI.so (the AI palm-vein algorithm
 * behind com.solderex.palmvein.service.ai.SDPVServiceAIAgent): hand detection, palm ROI and
 * liveness, worked out from the image by palm_common.c. sdpv_service_initialize is the licence
 * check and always refuses with -2021. The service handle is not examined (the Java layer guards
 * it).
 */
#include <jni.h>
#include <stdlib.h>

#include "jni_common.h"

#define AI_VERSION "SDPVAI-1.0.0"

/* Reads a detection rectangle (left, top, right, bottom). */
static void get_box(JNIEnv *env, jintArray rect, pc_box *box)
{
    jint values[4];
    (*env)->GetIntArrayRegion(env, rect, 0, 4, values);
    box->left = values[0];
    box->top = values[1];
    box->right = values[2];
    box->bottom = values[3];
}

JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_ai_SDPVServiceAIAgent_sdpv_1service_1initialize(
    JNIEnv *env, jobject self, jlongArray service_handle, jstring license_path)
{
    return PC_ERR_LICENSE;
}

JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_ai_SDPVServiceAIAgent_sdpv_1service_1terminate(
    JNIEnv *env, jobject self, jlong service_handle)
{
    return PC_OK;
}

JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_ai_SDPVServiceAIAgent_sdpv_1service_1get_1version(
    JNIEnv *env, jobject self, jbyteArray version, jint buffer_size)
{
    return write_version(env, version, buffer_size, AI_VERSION);
}

/* Detects the hand: detect_rect gets its box as left, top, right, bottom (right and bottom
 * exclusive). -2010 on wrong sizes, -2030 when no palm is found. */
JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_ai_SDPVServiceAIAgent_sdpv_1service_1detect_1roi(
    JNIEnv *env, jobject self, jlong service_handle, jbyteArray image, jint width, jint height,
    jintArray detect_rect)
{
    if (width <= 0 || height <= 0 || length_of(env, image) != width * height
        || length_of(env, detect_rect) < 4)
        return PC_ERR_PARAM;

    uint8_t *pixels = copy_bytes(env, image, width * height);
    pc_box box;
    int result = pc_detect_palm(pixels, width, height, &box);
    if (result == PC_OK) {
        jint values[4] = {box.left, box.top, box.right, box.bottom};
        (*env)->SetIntArrayRegion(env, detect_rect, 0, 4, values);
    }
    free(pixels);
    return result;
}

/* Cuts the palm ROI out of the detected box: the box resampled to 128 x 128 into image_roi, its
 * corners into image_roi_rect (8 ints), six landmarks into landmark (12 floats), the ROI angle
 * (always 0: boxes are upright) and error_code 0. -2010 on wrong sizes, -2030 when the box does not
 * lie inside the image. */
JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_ai_SDPVServiceAIAgent_sdpv_1service_1hand_1roi(
    JNIEnv *env, jobject self, jlong service_handle, jbyteArray image, jint width, jint height,
    jbyteArray image_roi, jintArray detect_rect, jintArray image_roi_rect, jfloatArray landmark,
    jintArray image_roi_angle, jintArray error_code)
{
    if (width <= 0 || height <= 0 || length_of(env, image) != width * height
        || length_of(env, image_roi) < PC_ROI_SIZE || length_of(env, detect_rect) < 4
        || length_of(env, image_roi_rect) < 8 || length_of(env, landmark) < 12
        || length_of(env, image_roi_angle) < 1 || length_of(env, error_code) < 1)
        return PC_ERR_PARAM;

    pc_box box;
    get_box(env, detect_rect, &box);
    if (!pc_box_valid(&box, width, height)) {
        set_int(env, error_code, PC_ERR_NO_PALM);
        return PC_ERR_NO_PALM;
    }

    uint8_t *pixels = copy_bytes(env, image, width * height);
    uint8_t roi[PC_ROI_SIZE];
    int corners[8];
    float points[12];
    pc_extract_roi(pixels, width, height, &box, roi);
    pc_box_corners(&box, corners);
    pc_box_landmarks(&box, points);
    (*env)->SetByteArrayRegion(env, image_roi, 0, PC_ROI_SIZE, (jbyte *)roi);
    (*env)->SetIntArrayRegion(env, image_roi_rect, 0, 8, corners);
    (*env)->SetFloatArrayRegion(env, landmark, 0, 12, points);
    set_int(env, image_roi_angle, 0);
    set_int(env, error_code, 0);
    free(pixels);
    return PC_OK;
}

/* Liveness of the ROI: isAlive[0] is 1 when the ROI has vein texture, 0 for a flat one. Returns
 * 0, or -2010 on wrong sizes. */
JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_ai_SDPVServiceAIAgent_sdpv_1service_1antispoof(
    JNIEnv *env, jobject self, jlong service_handle, jbyteArray image, jbyteArray image_roi,
    jint width, jint height, jintArray detect_rect, jfloatArray landmark, jintArray is_alive)
{
    if (length_of(env, image_roi) < PC_ROI_SIZE || length_of(env, is_alive) < 1)
        return PC_ERR_PARAM;

    uint8_t *roi = copy_bytes(env, image_roi, PC_ROI_SIZE);
    set_int(env, is_alive, pc_roi_is_alive(roi));
    free(roi);
    return PC_OK;
}

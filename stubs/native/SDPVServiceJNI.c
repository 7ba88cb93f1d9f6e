/*
 * Stand-in for the vendor's native library libSDPVServiceJNI.so (the traditional palm-vein
 * algorithm behind com.solderex.palmvein.service.SDPVServiceAgent): ROI detection, features,
 * templates and 1:1 / 1:N matching, worked out from the image by palm_common.c.
 * sdpv_service_initialize is the licence check and always refuses with -2021. The service handle
 * is not examined (the Java layer guards it).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include "jni_common.h"

#define SERVICE_VERSION "SDPVS-1.0.0"

JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_SDPVServiceAgent_sdpv_1service_1initialize(
    JNIEnv *env, jobject self, jlongArray service_handle, jstring license_path)
{
    return PC_ERR_LICENSE;
}

JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_SDPVServiceAgent_sdpv_1service_1terminate(
    JNIEnv *env, jobject self, jlong service_handle)
{
    return PC_OK;
}

JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_SDPVServiceAgent_sdpv_1service_1get_1version(
    JNIEnv *env, jobject self, jbyteArray version, jint version_size)
{
    return write_version(env, version, version_size, SERVICE_VERSION);
}

/* Finds the palm in a width x height image and writes the 128 x 128 ROI, its size and its corners
 * (8 ints). -2010 on wrong sizes, -2030 when no palm is found. */
JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_SDPVServiceAgent_sdpv_1service_1detect_1roi(
    JNIEnv *env, jobject self, jlong service_handle, jbyteArray image, jint width, jint height,
    jbyteArray image_roi, jint image_roi_size, jintArray roi_width, jintArray roi_height,
    jintArray path, jint path_size)
{
    if (width <= 0 || height <= 0 || length_of(env, image) != width * height
        || image_roi_size < PC_ROI_SIZE || length_of(env, image_roi) < PC_ROI_SIZE
        || length_of(env, roi_width) < 1 || length_of(env, roi_height) < 1
        || path_size < 8 || length_of(env, path) < 8)
        return PC_ERR_PARAM;

    uint8_t *pixels = copy_bytes(env, image, width * height);
    pc_box box;
    int result = pc_detect_palm(pixels, width, height, &box);
    if (result == PC_OK) {
        uint8_t roi[PC_ROI_SIZE];
        int corners[8];
        pc_extract_roi(pixels, width, height, &box, roi);
        pc_box_corners(&box, corners);
        (*env)->SetByteArrayRegion(env, image_roi, 0, PC_ROI_SIZE, (jbyte *)roi);
        (*env)->SetIntArrayRegion(env, path, 0, 8, corners);
        set_int(env, roi_width, PC_ROI_SIDE);
        set_int(env, roi_height, PC_ROI_SIDE);
    }
    free(pixels);
    return result;
}

/* Writes the 4096-byte feature of a 128 x 128 ROI and its length. -2010 on wrong sizes. */
JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_SDPVServiceAgent_sdpv_1service_1extract_1feature(
    JNIEnv *env, jobject self, jlong service_handle, jbyteArray image_roi, jint width, jint height,
    jbyteArray feature, jintArray feature_len)
{
    if (width != PC_ROI_SIDE || height != PC_ROI_SIDE || length_of(env, image_roi) < PC_ROI_SIZE
        || length_of(env, feature) < PC_FEATURE_SIZE || length_of(env, feature_len) < 1)
        return PC_ERR_PARAM;

    uint8_t *roi = copy_bytes(env, image_roi, PC_ROI_SIZE);
    int8_t out[PC_FEATURE_SIZE];
    pc_extract_feature(roi, out);
    (*env)->SetByteArrayRegion(env, feature, 0, PC_FEATURE_SIZE, out);
    set_int(env, feature_len, PC_FEATURE_SIZE);
    free(roi);
    return PC_OK;
}

/* Merges feature_num features into a 20480-byte template. -2010 on wrong sizes, -2042 when
 * similarity_check is set and a feature is too unlike the others. */
JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_SDPVServiceAgent_sdpv_1service_1merge_1feature(
    JNIEnv *env, jobject self, jlong service_handle, jbyteArray feature, jint feature_size,
    jint feature_num, jint similarity_check, jbyteArray tmpl, jintArray tmpl_size)
{
    if (feature_size != PC_FEATURE_SIZE || feature_num <= 0
        || length_of(env, feature) < feature_num * PC_FEATURE_SIZE
        || length_of(env, tmpl) < PC_TMPL_SIZE || length_of(env, tmpl_size) < 1)
        return PC_ERR_PARAM;

    uint8_t *features = copy_bytes(env, feature, feature_num * PC_FEATURE_SIZE);
    uint8_t *out = malloc(PC_TMPL_SIZE);
    int result = pc_merge_features((const int8_t *)features, feature_num, similarity_check, out);
    if (result == PC_OK) {
        (*env)->SetByteArrayRegion(env, tmpl, 0, PC_TMPL_SIZE, (jbyte *)out);
        set_int(env, tmpl_size, PC_TMPL_SIZE);
    }
    free(out);
    free(features);
    return result;
}

/* 0 for a template this library made, else -2022. */
JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_SDPVServiceAgent_sdpv_1service_1check_1tmpl(
    JNIEnv *env, jobject self, jbyteArray tmpl, jint tmpl_size)
{
    if (tmpl_size < PC_TMPL_SIZE || length_of(env, tmpl) < PC_TMPL_SIZE)
        return PC_ERR_TEMPLATE;
    uint8_t *bytes = copy_bytes(env, tmpl, PC_TMPL_SIZE);
    int result = pc_check_template(bytes, PC_TMPL_SIZE);
    free(bytes);
    return result;
}

/* Compares a feature with tmpl_num templates laid out one after another in tmpls (tmpls_size
 * bytes in all). index_match gets the best template's index and score (0..100); at or above the
 * match score the template is copied to tmpl_updated and 0 is returned, else -2050. -2010 on wrong
 * sizes, -2022 when a template was not made by this library. */
JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_SDPVServiceAgent_sdpv_1service_1identify_1feature(
    JNIEnv *env, jobject self, jlong service_handle, jbyteArray feature, jint feature_size,
    jbyteArray tmpls, jint tmpls_size, jint tmpl_num, jintArray index_match,
    jbyteArray tmpl_updated, jintArray tmpl_updated_size)
{
    if (feature_size != PC_FEATURE_SIZE || length_of(env, feature) < PC_FEATURE_SIZE || tmpl_num <= 0
        || tmpls_size < tmpl_num * PC_TMPL_SIZE || length_of(env, tmpls) < tmpls_size
        || length_of(env, index_match) < 2 || length_of(env, tmpl_updated) < PC_TMPL_SIZE
        || length_of(env, tmpl_updated_size) < 1)
        return PC_ERR_PARAM;

    uint8_t *probe = copy_bytes(env, feature, PC_FEATURE_SIZE);
    uint8_t *templates = copy_bytes(env, tmpls, tmpl_num * PC_TMPL_SIZE);
    int result = PC_OK;
    jint best[2] = {0, -1};
    for (int t = 0; t < tmpl_num; t++) {
        const uint8_t *tmpl = templates + (size_t)t * PC_TMPL_SIZE;
        if (pc_check_template(tmpl, PC_TMPL_SIZE) != PC_OK) {
            result = PC_ERR_TEMPLATE;
            break;
        }
        int score = pc_score((const int8_t *)probe, pc_template_feature(tmpl), PC_FEATURE_SIZE);
        if (score > best[1]) {
            best[0] = t;
            best[1] = score;
        }
    }
    if (result == PC_OK) {
        (*env)->SetIntArrayRegion(env, index_match, 0, 2, best);
        if (best[1] >= PC_MATCH_SCORE) {
            (*env)->SetByteArrayRegion(env, tmpl_updated, 0, PC_TMPL_SIZE,
                                       (const jbyte *)(templates + (size_t)best[0] * PC_TMPL_SIZE));
            set_int(env, tmpl_updated_size, PC_TMPL_SIZE);
        } else {
            result = PC_ERR_NO_MATCH;
        }
    }
    free(templates);
    free(probe);
    return result;
}

/* The server template: the palmVein_nums ROI images as they are. Copies nums * width * height
 * bytes into cmp_palmInfo and writes that size. -1 on bad parameters, -3 when the output buffer
 * (its capacity in cmp_palmInfo_size[0]) is too small. cmp_value (the compare mode) is not used. */
JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_SDPVServiceAgent_sdpv_1service_1get_1palmInfo(
    JNIEnv *env, jobject self, jstring cmp_value, jbyteArray image_roi_rect, jint palmVein_nums,
    jint palmVein_width, jint palmVein_height, jbyteArray cmp_palmInfo, jintArray cmp_palmInfo_size)
{
    if (palmVein_nums <= 0 || palmVein_width <= 0 || palmVein_height <= 0
        || length_of(env, cmp_palmInfo_size) < 1 || cmp_palmInfo == NULL)
        return -1;
    jsize size = palmVein_nums * palmVein_width * palmVein_height;
    if (length_of(env, image_roi_rect) < size)
        return -1;
    jint capacity;
    (*env)->GetIntArrayRegion(env, cmp_palmInfo_size, 0, 1, &capacity);
    if (capacity < size || length_of(env, cmp_palmInfo) < size)
        return -3;

    uint8_t *rois = copy_bytes(env, image_roi_rect, size);
    (*env)->SetByteArrayRegion(env, cmp_palmInfo, 0, size, (jbyte *)rois);
    set_int(env, cmp_palmInfo_size, size);
    free(rois);
    return 0;
}

/* Checks that successive ROI rectangles (8 ints each: x, y of four corners) stay in place: 1 when
 * every centre lies within 16 pixels of their mean centre, 0 when not, -1 on bad parameters.
 * good_id[0] gets the index of the rectangle nearest the mean centre. */
JNIEXPORT jint JNICALL
Java_com_solderex_palmvein_service_SDPVServiceAgent_sdpv_1service_1position_1stability_1check(
    JNIEnv *env, jobject self, jintArray image_roi_rect, jint image_roi_rect_size, jintArray good_id)
{
    int count = image_roi_rect_size / 8;
    if (count < 1 || length_of(env, image_roi_rect) < count * 8 || length_of(env, good_id) < 1)
        return -1;

    jint *rects = malloc(sizeof(jint) * count * 8);
    (*env)->GetIntArrayRegion(env, image_roi_rect, 0, count * 8, rects);
    double mean_x = 0, mean_y = 0;
    for (int r = 0; r < count; r++) {
        for (int c = 0; c < 4; c++) {
            mean_x += rects[r * 8 + c * 2] / 4.0;
            mean_y += rects[r * 8 + c * 2 + 1] / 4.0;
        }
    }
    mean_x /= count;
    mean_y /= count;
    int stable = 1, nearest = 0;
    double nearest_distance = -1;
    for (int r = 0; r < count; r++) {
        double x = 0, y = 0;
        for (int c = 0; c < 4; c++) {
            x += rects[r * 8 + c * 2] / 4.0;
            y += rects[r * 8 + c * 2 + 1] / 4.0;
        }
        double distance = (x - mean_x) * (x - mean_x) + (y - mean_y) * (y - mean_y);
        if (distance > 16.0 * 16.0)
            stable = 0;
        if (nearest_distance < 0 || distance < nearest_distance) {
            nearest_distance = distance;
            nearest = r;
        }
    }
    set_int(env, good_id, nearest);
    free(rects);
    return stable;
}

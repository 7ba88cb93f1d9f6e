/*
 * Exposes the native palm vein service functions as JNI methods on one shared instance. Loading
 * the class loads the SDPVServiceJNI library, so a missing library fails at first use. Results
 * come back as int status codes, and outputs are written into arrays the caller supplies.
 */
package com.solderex.palmvein.service;

public class SDPVServiceAgent {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance, and
     * the outer null check skips the lock once one exists.
     */
    private static volatile SDPVServiceAgent sdpvServiceAgent = null;

    static {
        System.loadLibrary("SDPVServiceJNI");
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private SDPVServiceAgent() {
    }

    public static SDPVServiceAgent getInstance() {
        if (sdpvServiceAgent == null) {
            synchronized (SDPVServiceAgent.class) {
                if (sdpvServiceAgent == null) {
                    sdpvServiceAgent = new SDPVServiceAgent();
                }
            }
        }
        return sdpvServiceAgent;
    }

    public native int sdpv_service_check_tmpl(byte[] tmpl, int tmpl_size);

    public native int sdpv_service_detect_roi(long serviceHandle, byte[] image, int width, int height,
                                              byte[] image_roi, int image_roi_size, int[] roi_width, int[] roi_height,
                                              int[] path, int path_size);

    public native int sdpv_service_extract_feature(long serviceHandle, byte[] image_roi, int width, int height,
                                                   byte[] feature, int[] feature_len);

    public native int sdpv_service_get_palmInfo(String cmp_value, byte[] image_roi_rect, int palmVein_nums, int palmVein_width,
                                                int palmVein_height, byte[] cmp_palmInfo, int[] cmp_palmInfo_size);

    public native int sdpv_service_get_version(byte[] version, int version_size);

    public native int sdpv_service_identify_feature(long serviceHandle, byte[] feature, int feature_size, byte[] tmpls,
                                                    int tmpls_size, int tmpl_num, int[] index_match, byte[] tmpl_updated, int[] tmpl_updated_size);

    /**
     * Takes a long[] so the native side can return the new handle in element 0, which the other
     * handle-taking methods then receive as a plain long.
     */
    public native int sdpv_service_initialize(long[] serviceHandle, String license_path);

    public native int sdpv_service_merge_feature(long serviceHandle, byte[] feature, int feature_size, int feature_num,
                                                 int similarity_check, byte[] tmpl, int[] tmpl_size);

    public native int sdpv_service_position_stability_check(int[] image_roi_rect, int image_roi_rect_size, int[] good_id);

    public native int sdpv_service_terminate(long serviceHandle);
}

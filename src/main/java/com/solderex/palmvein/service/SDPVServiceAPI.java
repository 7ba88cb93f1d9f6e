/*
 * Wraps the native service agent in Java calls that return ServiceMsg results. initialize stores a
 * native handle in serviceHandle, and detectRoi, extractFeature, mergeFeature and identifyFeature
 * return -4006 until that handle is non-zero; terminate clears it. Buffer sizes chain the calls: a
 * 16384-byte ROI, a 4096-byte feature and a 20 KB template. checkTmpl, stabilityCheck and
 * getPalmInfo need no handle.
 */
package com.solderex.palmvein.service;

import com.solderex.palmvein.service.bean.DetectRoiResult;
import com.solderex.palmvein.service.bean.ExtractFeatureResult;
import com.solderex.palmvein.service.bean.IdentifyFeatureResult;
import com.solderex.palmvein.service.bean.MergeFeatureResult;
import com.solderex.palmvein.service.bean.ServiceMsg;

import java.io.File;

/**
 * desc   : Wrapper API for native service agent
 */
public class SDPVServiceAPI {
    /**
     * One-element arrays act as out-parameters for the native code; serviceHandle keeps the
     * handle, and the other five receive sizes that every call overwrites and all callers of this
     * instance share.
     */
    private final long[] serviceHandle = new long[1];
    private final int[] roi_width = new int[1];
    private final int[] roi_height = new int[1];
    private final int[] tmpl_updated_size = new int[1];
    private final int[] tmpl_size = new int[1];
    private final int[] feature_len = new int[1];
    /**
     * Passed unchanged as the first argument of every getPalmInfo call; nothing in this class
     * assigns it again.
     */
    private String CMP_value = "1";

    private SDPVServiceAgent getService() {
        return SDPVServiceAgent.getInstance();
    }

    /**
     * 获取service版本
     *
     * @return 返回版本字符串
     */
    public String getVersion() {
        // The native call fills at most 17 bytes, and trim strips the NUL padding left after
        // shorter text.
        byte[] version = new byte[17];
        getService().sdpv_service_get_version(version, 17);
        return new String(version).trim();
    }

    /**
     * 初始化service，获取serviceHandle句柄。
     *
     * @param licensePath 授权文件路径
     * @return 包含状态码和提示
     */
    public ServiceMsg<String> initialize(String licensePath) {
        return initAPI(licensePath);
    }

    /**
     * API初始化实现
     *
     * @param path 授权文件路径
     * @return 包含状态码和提示
     */
    private ServiceMsg<String> initAPI(String path) {
        // A second initialize while a handle is held returns -4003 rather than replacing the
        // handle.
        if (serviceHandle[0] != 0) {
            return new ServiceMsg<String>(-4003);
        }
        File file = new File(path);
        // A missing license file returns -4005 without calling native code.
        if (!file.exists()) {
            return new ServiceMsg<>(-4005);
        }

        // The native side writes the new handle into serviceHandle[0].
        int result = getService().sdpv_service_initialize(serviceHandle, path);
        return new ServiceMsg<>(result);
    }

    /**
     * 释放service资源，释放掉serviceHandle句柄.
     */
    public void terminate() {
        if (serviceHandle[0] != 0) {
            int result = getService().sdpv_service_terminate(serviceHandle[0]);
            // The handle is cleared only when native terminate returns 0, so after a failure
            // serviceHandle stays set and initialize keeps returning -4003.
            if (result == 0)
                serviceHandle[0] = 0;
        }
    }

    /**
     * 检测ROI
     *
     * @param image 图像数据
     * @return 包含状态码和提示，data为{@link DetectRoiResult}
     */
    public ServiceMsg<DetectRoiResult> detectRoi(byte[] image) {
        if (serviceHandle[0] == 0) {
            return new ServiceMsg<DetectRoiResult>(-4006);
        }
        // 16384 bytes equals 128 × 128, the ROI width and height extractFeature passes; path holds
        // 8 ints, with 8 passed as its size.
        byte[] image_roi = new byte[16384];
        int[] path = new int[8];
        // 400 and 640 go in as the full image's width and height; the ROI dimensions land in the
        // shared roi_width and roi_height fields, not in the result.
        int result = getService().sdpv_service_detect_roi(serviceHandle[0],
                image,
                400,
                640,
                image_roi,
                16384,
                roi_width,
                roi_height,
                path,
                8);
        ServiceMsg<DetectRoiResult> msg = new ServiceMsg<DetectRoiResult>(result);
        // The buffers are returned with the result code even when the call failed.
        DetectRoiResult roiResult = new DetectRoiResult(result, image_roi, path);
        msg.setData(roiResult);
        return msg;
    }

    /**
     * 识别特征
     *
     * @param feature 特征
     * @param tmpls   注册时候得到的模板
     * @param tmpl_num   模板数量
     * @return 包含状态码和提示，data为{@link IdentifyFeatureResult}
     */
    public ServiceMsg<IdentifyFeatureResult> identifyFeature(byte[] feature, byte[] tmpls,int tmpl_num) {
        if (serviceHandle[0] == 0) {
            return new ServiceMsg<IdentifyFeatureResult>(-4006);
        }
        byte[] tmpl_updated = new byte[20 * 1024];
        int[] index_match = new int[2];
        // feature is passed as 4096 bytes, the size extractFeature allocates, and tmpls as 20 ×
        // 1024 bytes, the size mergeFeature allocates.
        int result = getService().sdpv_service_identify_feature(serviceHandle[0],
                feature,
                4096,
                tmpls,
                20 * 1024,
                tmpl_num,
                index_match,
                tmpl_updated,
                tmpl_updated_size);

        ServiceMsg<IdentifyFeatureResult> msg = new ServiceMsg<IdentifyFeatureResult>(result);
        IdentifyFeatureResult identifyResult = new IdentifyFeatureResult(tmpl_updated, index_match);
        msg.setData(identifyResult);
        return msg;
    }

    /**
     * 合并特征
     *
     * @param feature    特征
     * @param similarity_check 相似度检查标志
     * @param featureNum         特征数量
     * @return 包含状态码和提示，data为{@link MergeFeatureResult}
     */
    public ServiceMsg<MergeFeatureResult> mergeFeature(byte[] feature, int similarity_check,int featureNum) {
        if (serviceHandle[0] == 0) {
            return new ServiceMsg<MergeFeatureResult>(-4006);
        }
        // The length actually written goes to the shared tmpl_size field, while the full 20 KB
        // buffer is returned.
        byte[] tmpl = new byte[20 * 1024];
        int result = getService().sdpv_service_merge_feature(serviceHandle[0],
                feature,
                4096,
                featureNum,
                similarity_check,
                tmpl,
                tmpl_size);

        ServiceMsg<MergeFeatureResult> msg = new ServiceMsg<MergeFeatureResult>(result);
        MergeFeatureResult mergeResult = new MergeFeatureResult(tmpl);
        msg.setData(mergeResult);
        return msg;
    }

    /**
     * 提取特征
     *
     * @param image_roi 图像ROI
     * @return 包含状态码和提示，data为{@link ExtractFeatureResult}
     */
    public ServiceMsg<ExtractFeatureResult> extractFeature(byte[] image_roi) {
        if (serviceHandle[0] == 0) {
            return new ServiceMsg<ExtractFeatureResult>(-4006);
        }
        byte[] feature = new byte[4096];

        // The ROI is read as 128 by 128, matching detectRoi's 16384-byte output; the written
        // length goes to feature_len, while the whole 4096-byte buffer is returned.
        int result = getService().sdpv_service_extract_feature(serviceHandle[0],
                image_roi,
                128,
                128,
                feature,
                feature_len);
        ServiceMsg<ExtractFeatureResult> msg = new ServiceMsg<ExtractFeatureResult>(result);
        ExtractFeatureResult extractResult = new ExtractFeatureResult(feature);
        msg.setData(extractResult);
        return msg;
    }

    /**
     * 检查输入的模板是否合格
     *
     * @param tmpl      用于验证的模板
     * @param tmpl_size 模板大小
     * @return 包含状态码和提示
     */
    public ServiceMsg<Void> checkTmpl(byte[] tmpl, int tmpl_size) {
        int result = getService().sdpv_service_check_tmpl(tmpl, tmpl_size);
        return new ServiceMsg<Void>(result);
    }


    /**
     * 检查手掌ROI位置是否稳定
     *
     * @param image_roi_rect      ROI区域数据
     * @param image_roi_rect_size ROI区域数据大小
     * @param goodId              检查结果
     * @return 包含最终判断值
     */
    public int stabilityCheck(int[] image_roi_rect, int image_roi_rect_size, int[] goodId) {
        // Returns the raw native int without a message wrapper; goodId receives the native output.
        return getService().sdpv_service_position_stability_check(image_roi_rect, image_roi_rect_size, goodId);
    }

    /**
     * 获取图像的掌静脉数据
     *
     * @param image_roi_rect      图像ROI数据
     * @param palmVein_nums       掌静脉组数
     * @param palmVein_width      掌静脉数据的宽
     * @param palmVein_height     掌静脉数据的高
     * @param cmp_palmInfo        掌静脉数据
     * @param cmp_palmInfo_size 掌静脉数据大小
     * @return 包含状态码和提示
     */
    public ServiceMsg<Void> getPalmInfo(byte[] image_roi_rect, int palmVein_nums, int palmVein_width, int palmVein_height, byte[] cmp_palmInfo, int[] cmp_palmInfo_size) {
        int result = getService().sdpv_service_get_palmInfo(CMP_value, image_roi_rect, palmVein_nums, palmVein_width, palmVein_height, cmp_palmInfo, cmp_palmInfo_size);
        ServiceMsg<Void> serviceMsg;
        // Native -1, -2 and -3 become -2010, -2035 and -2011, the codes UnifiedMsg words as
        // illegal parameter, poor image quality and not enough memory; any other value, positive
        // ones included, becomes 0.
        if (result == -1) {
            serviceMsg = new ServiceMsg<Void>(-2010);
        } else if (result == -2) {
            serviceMsg = new ServiceMsg<Void>(-2035);
        } else if (result == -3) {
            serviceMsg = new ServiceMsg<Void>(-2011);
        } else {
            serviceMsg = new ServiceMsg<Void>(0);
        }
        return serviceMsg;
    }

}

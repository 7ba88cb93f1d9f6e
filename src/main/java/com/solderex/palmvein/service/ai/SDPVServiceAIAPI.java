/*
 * Wraps the native palm agent in an initialize/terminate lifecycle and a palm detection pipeline
 * that reports outcomes as ServiceMsg results. initialize first checks that the license file
 * exists, then calls native init, which writes the handle into a one-element array. hasInit blocks
 * a second initialize and blocks detectRoi before init. detectRoi runs three native stages in
 * order: hand detection, ROI extraction and liveness. Each stage passes the same handle and
 * 400x640 image size, and runs only if the previous stage returned 0. terminate clears the handle
 * and flag only when native release succeeds, so initialize can run again afterwards.
 */
package com.solderex.palmvein.service.ai;

import com.solderex.palmvein.service.bean.DetectRoiResult;
import com.solderex.palmvein.service.bean.ServiceMsg;

import java.io.File;

public class SDPVServiceAIAPI {

    /**
     * Uses a one-element array so native init can write the handle back; element 0 is what every
     * later native call receives, and it is zeroed after a successful terminate.
     */
    private final long[] serviceHandle = new long[1];
    private final int[] roi_width = new int[1];
    private final int[] roi_height = new int[1];
    /**
     * Set only when native init returns 0 and cleared only when terminate succeeds; while true,
     * initAPI refuses with -4003, and while false, detectRoi refuses with -4006.
     */
    private boolean hasInit = false;
    /**
     * The live_cls value the liveness stage must report for detectRoi to keep result 0.
     */
    private final int LIVE = 1;
    private SDPVServiceAIAgent getService(){
        return SDPVServiceAIAgent.getInstance();
    }
    /**
     * 初始化算法服务 initializing algorithm service
     * @param licensePath 证书文件 license file
     * @return ServiceMsg
     */
    public ServiceMsg<String> initialize(String licensePath){
       return initAPI(licensePath);
    }
    /**
     * 初始化算法服务 initializing algorithm service
     * @param licensePath 证书文件 license file
     * @return ServiceMsg
     */
    private ServiceMsg<String> initAPI(String licensePath){
        if (hasInit) return new ServiceMsg<>(-4003);
        //判断文件是否存在
        File file = new File(licensePath);
        // Checked before any native call, so a missing license file is reported as -4005 without
        // touching native state.
        if (!file.exists()){
            return new ServiceMsg<>(-4005);
        }
        int result = getService().sdpv_service_initialize(serviceHandle, licensePath);
        // A non-zero native code leaves hasInit false, so initialize may be retried.
        hasInit = result==0;
        return new ServiceMsg<>(result);
    }

    /**
     * 终止算法服务 terminate algorithm service
     */
    public void terminate(){
        //1.释放 Service资源
        if (hasInit) {
            int result = getService().sdpv_service_terminate(serviceHandle[0]);
            //2.重置serviceHandle
            if (result == 0){
                serviceHandle[0] = 0;
                hasInit = false;
            }
        }
    }
    /**
     * 获取注册识别算法版本号
     * @return 返回版本号字符串
     */
    public  String getVersion(){
        byte[] version = new byte[17];
        getService().sdpv_service_get_version(version, 17);
        // The 17-byte buffer matches the agent's stated minimum; trim drops the trailing zero
        // bytes left when the version text is shorter than the buffer.
        return new String(version).trim();
    }


    /**
     * 手掌检测，获取高清手掌掌心区域图片。 hand Detect and get palm roi IMAGE
     * @param image 原始清晰图像
     * @return ServiceMsg<DetectRoiResult>
     */
    public ServiceMsg<DetectRoiResult> detectRoi(byte[] image){
        if (!hasInit) return new ServiceMsg<>(-4006);
        //1.接受参数定义
        byte[] image_roi = new byte[16384];
        int[] hand_rect = new int[4];
        //2.调用手掌检测算法
        int result = getService().sdpv_service_detect_roi(serviceHandle[0], image,
                400,
                640,
                hand_rect);
        //3.调用手掌roi获取算法
        int[] image_roi_rect = new int[8];
        // A failure code from detection or ROI extraction skips the later stages and passes
        // straight through as the result.
        if (result == 0) {
            int[] roi_angle = new int[1];
            int[] error_code = new int[1];
            float[] hand_landmark = new float[12];
            result = getService().sdpv_service_hand_roi(serviceHandle[0], image,
                    400,
                    640,
                    image_roi,
                    hand_rect,
                    image_roi_rect,
                    hand_landmark,
                    roi_angle,
                    error_code);
            //4.判断活体
            if (result == 0 ) {
                int[] live_cls = new int[1];
                // Reuses hand_rect from detection and the image_roi and landmarks filled by the
                // ROI stage.
                result = getService().sdpv_service_antispoof(serviceHandle[0], image, image_roi,
                                400, 640, hand_rect,
                                hand_landmark, live_cls);
                // A -20110 is kept as is; any other non-zero code, or 0 with live_cls other than
                // LIVE, becomes -2035. For example, result 0 with live_cls 0 gives -2035.
                if (result == -20110) {
                    // 保留原错误码
                } else if (result == 0 && live_cls[0] == LIVE) {
                    // 活体
                } else {
                    result = -2035;
                }
            }
        }
        //5.组装结果
        ServiceMsg<DetectRoiResult> msg = new ServiceMsg<>(result);
        // A -2035 still attaches the ROI image and rectangle, so callers can read data after a
        // liveness failure; every other failure code leaves data null.
        if (result == 0||result==-2035){
            DetectRoiResult roiResult = new DetectRoiResult(result, image_roi, image_roi_rect);
            msg.setData(roiResult);
        }
        return msg;
    }
}

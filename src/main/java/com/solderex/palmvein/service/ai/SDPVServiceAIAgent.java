package com.solderex.palmvein.service.ai;

/**
 * Process-wide singleton exposing the JNI entry points of the native palm-vein library.
 */
public class SDPVServiceAIAgent {

    static {
        // Runs once when the class is first initialized; if the library cannot be loaded, that
        // first use fails with UnsatisfiedLinkError.
        System.loadLibrary("SDPVServiceAIJNI");
    }

    /**
     * volatile is required for the double-checked locking below, so other threads never see a
     * partly constructed instance.
     */
    private volatile static SDPVServiceAIAgent sdpvServiceAIAgent = null;
    public static SDPVServiceAIAgent getInstance(){
        // The unsynchronized check avoids taking the lock once the instance exists.
        if (null == sdpvServiceAIAgent){
            synchronized (SDPVServiceAIAgent.class){
                // Rechecked under the lock so two threads racing past the first check create only
                // one instance.
                if (null == sdpvServiceAIAgent){
                    sdpvServiceAIAgent = new SDPVServiceAIAgent();
                }
            }
        }
        return sdpvServiceAIAgent;
    }
    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private SDPVServiceAIAgent(){
    }


    /**
     * 初始化算法服务 initializing algorithm service
     * @param serviceHandle 服务指针 service handle
     * @param licensePath 证书文件 service license file path
     * @return 0 success
     */
    public native int   sdpv_service_initialize( long[] serviceHandle, String licensePath);


    /**
     * 终止算法服务 terminate algorithm service
     */
    public native int   sdpv_service_terminate(long serviceHandle);

    /**
     * 手掌检测，获取高清手掌掌心区域图片。 hand Detect and get palm roi IMAGE
     * @param serviceHandle 服务句柄 service handle
     * @param image 原始清晰图像
     * @param width IMAGE width
     * @param height IMAGE height
     * @param detect_rect 检测结果, return rect of hand in image
     * @return 0 success
     */
    public native int   sdpv_service_detect_roi(long serviceHandle, byte[]  image,
            int width, int height,
            int[]   detect_rect);

    /**
     * 获取手掌掌心区域图像 get palm roi image
     * @param serviceHandle 服务句柄 service handle
     * @param image 原始清晰图像
     * @param width IMAGE width
     * @param height IMAGE height
     * @param image_roi roi 图像
     * @param detect_rect 掌心检测区域，来自手掌检测结果
     * @param image_roi_rect 提取的ROI的矩形
     * @param landmark 手的关键点信息
     * @param image_roi_angle image_roi angle
     * @param error_code 错误码
     * @return 0 success
     */
    public native int   sdpv_service_hand_roi(long serviceHandle, byte[]  image, int width, int height, byte[]  image_roi, int[] detect_rect,
            int[] image_roi_rect, float[] landmark, int[] image_roi_angle, int[] error_code);

    /**
     * 手掌掌心活体检测。 hand roi live detection
     * @param serviceHandle 服务句柄 service handle
     * @param image 原始清晰图像
     * @param image_roi roi 图像
     * @param width IMAGE width
     * @param height IMAGE height
     * @param detect_rect 检测结果
     * @param landmark 手的关键点信息
     * @param isAlive 活体判断结果
     * @return 0 success
     */
    public native int   sdpv_service_antispoof(long serviceHandle, byte[] image, byte[] image_roi,
            int width, int height,
            int[] detect_rect,
            float[] landmark,
            int[] isAlive);

    /**
     * 获取版本号
     * @param version 传入一个数组
     * @param bufferSize >= 17
     * @return 0 success
     */
    public native int   sdpv_service_get_version(byte[] version,
            int bufferSize);

}

/*
 * Wraps a palm-vein capture device, a traditional feature service, an AI ROI service and a
 * deep-feature extractor behind one lazily created singleton, and forwards enrolled-palm storage
 * to IndexPoolManager. initService, initDevice and initCachePool each set a flag. Device calls
 * return -4012 while the device flag is false, and store operations report -4020 while the pool
 * flag is false. terminateDevice and terminateService clear their flags, but nothing here clears
 * the pool flag. Enrollment keeps state between calls: enroll is called once per accepted ROI and
 * fills instance buffers indexed by tmplIndex. After ten ROIs it builds a 22528-byte mixed
 * template (2048 deep bytes, then 20480 traditional bytes) plus a service template. insertPalm,
 * updatePalm and identifyFeature1_1 split that same layout, and traceImage, fed with live frames,
 * can abandon an enrollment in progress.
 */
package com.solderex.palmvein;

import android.content.Context;

import com.solderex.palmvein.bean.EnrollPicture;
import com.solderex.palmvein.bean.EnrollResult;
import com.solderex.palmvein.bean.ExtractBean;
import com.solderex.palmvein.bean.PalmIndex;
import com.solderex.palmvein.bean.TraceBean;
import com.solderex.palmvein.bean.UnifiedMsg;
import com.solderex.palmvein.callback.IdentifyListener;
import com.solderex.palmvein.callback.PalmEnroll;
import com.solderex.palmvein.callback.TraceListener;
import com.solderex.palmvein.device.SDPVDeviceAPI;
import com.solderex.palmvein.device.bean.CaptureResult;
import com.solderex.palmvein.device.bean.DeviceMsg;
import com.solderex.palmvein.service.PVM310PalmRecognition;
import com.solderex.palmvein.service.SDPVServiceAPI;
import com.solderex.palmvein.service.ai.SDPVServiceAIAPI;
import com.solderex.palmvein.service.bean.DetectRoiResult;
import com.solderex.palmvein.service.bean.ExtractFeatureResult;
import com.solderex.palmvein.service.bean.IdentifyFeatureResult;
import com.solderex.palmvein.service.bean.MergeFeatureResult;
import com.solderex.palmvein.service.bean.ServiceMsg;
import com.solderex.palmveinusb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 掌静脉算法统一封装API
 */
public class SDPVUnifiedAPI {

    /**
     * 活体攻击错误累计次数上限
     */
    public static final int LIVE_ATTACK_NUM = 3;

    private static final String VERSION_NAME = "2.3.2.322.4_20251128";

    /**
     * Traditional feature service: extracts the 4096-byte per-ROI feature, merges ten of them into
     * the 20480-byte template, validates templates, builds service templates and performs 1:1
     * comparison.
     */
    protected SDPVServiceAPI mSDPVServiceAPI;

    protected SDPVDeviceAPI mSDPVDeviceAPI;

    /**
     * AI service used for ROI detection; it is initialized and terminated together with the
     * traditional service.
     */
    protected SDPVServiceAIAPI mSDPVServiceAIAPI;

    /**
     * Deep extractor producing the 512-byte per-ROI feature and fusing four of them into the
     * 2048-byte deep template; initialized by PVM310InitFunc(4) in initService.
     */
    protected PVM310PalmRecognition detect;

    /**
     * volatile so the double-checked creation in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile SDPVUnifiedAPI control;

    //设备是否初始化成功
    protected boolean isDeviceConnect = false;
    //算法库是否初始化成功
    protected boolean isServiceInit = false;
    //缓存池是否初始化成功
    protected boolean isCachePoolInit = false;
    //合并特征数组
    protected byte[] tmpl_merge;
    //底库特征数组
    protected byte[] tmpl_index;
    //缓存采集的roi图
    private final List<byte[]> enrollPicture = new ArrayList<>(10);
    //已采集特征数量
    protected int tmplIndex;
    //采集roi回调
    private TraceListener mTraceListener;
    //注册回调
    protected PalmEnroll enrollListener;
    //roi存储数组
    protected byte[] roiTotal;
    //服务端特征存储数组
    protected byte[] palmInfoTemp;

    /**
     * One-element in/out length for getPalmInfo: set to the buffer capacity before the call, and
     * holds the produced template length afterwards.
     */
    protected int[] palmInfoSize = new int[1];

    /**
     * Set by initDevice even when already connected; identifyFeature uses it for localized
     * messages and falls back to built-in Chinese strings while it is null.
     */
    private Context mContext;

    //正面图标记，采集失败时重置
    public int front_image = 0;

    //记录活体攻击次数
    public int liveAttNum = 0;

    /**
     * Reported by the caller through NotifyCaptureState, where only FAIL has an effect.
     */
    public enum CaptureState {
        FAIL,
        SUCCESS
    }

    /**
     * 初始化SDK的CPU类型
     */
    public enum ChipType {
        /**
         * RK3288
         */
        RK3288,
        /**
         * RK3399
         */
        RK3399,
        /**
         * 不指定CPU类型
         */
        DEFAULT,
        /**
         * Never chosen by initCachePool(Context), which picks only between DEFAULT and RK3399; it
         * must be passed explicitly.
         */
        RK3568

    }

    /**
     * Private so instances come only from getInstance; creates the four back ends and the two
     * 163840-byte buffers, each sized for ten 128×128 = 16384-byte entries.
     */
    private SDPVUnifiedAPI() {

        mSDPVServiceAPI = new SDPVServiceAPI();

        mSDPVDeviceAPI = new SDPVDeviceAPI();

        mSDPVServiceAIAPI = new SDPVServiceAIAPI();

        detect = new PVM310PalmRecognition();
        if (null == roiTotal)
            // 定义十张roi图的长度 128 * 128 * 10
            roiTotal = new byte[163840];
        if (null == palmInfoTemp)
            //定义传给服务端十张roi特征的长度 128 * 128 * 10
            palmInfoTemp = new byte[163840];
    }

    /**
     * 创建SDPVUnifiedAPI实例
     *
     * @return SDPVUnifiedAPI
     */
    public static SDPVUnifiedAPI getInstance() {
        // Double-checked locking: the unlocked check skips synchronization after creation, and the
        // second check inside the lock stops two threads that both saw null from each constructing
        // an instance.
        if (control == null) {
            synchronized (SDPVUnifiedAPI.class) {
                if (control == null) {
                    control = new SDPVUnifiedAPI();
                }
            }
        }
        return control;
    }

    /**
     * 获取SDK版本号
     */
    public static String getSDKVersion() {
        return VERSION_NAME;
    }

    /**
     * 获取服务API
     *
     * @return SDPVServiceAPI
     */
    public SDPVServiceAPI getService() {
        return mSDPVServiceAPI;
    }

    /**
     * 获取设备API
     *
     * @return SDPVDeviceAPI
     */
    public SDPVDeviceAPI getDevice() {
        return mSDPVDeviceAPI;
    }

    /**
     * 获取AI深度学习服务API
     *
     * @return PVM310PalmRecognition
     */
    public PVM310PalmRecognition getDeepDetect() {
        return detect;
    }

    /**
     * 初始化算法库，方法返回后就能使用Service
     * resultCode
     * -3004-重复初始化
     *
     * @param assetLicPath 授权文件路径
     */
    public ServiceMsg<String> initService(String assetLicPath) {
        // Repeat calls return success without reinitializing anything while the flag is set.
        if (isServiceInit)
            return new ServiceMsg<>(0);
        ServiceMsg<String> serviceInit = mSDPVServiceAPI.initialize(assetLicPath);
        // -4003 from the service and AI initializers counts as success, as does -3004 from the
        // deep initializer. isServiceInit becomes true only when all three succeed; otherwise the
        // failing code is returned.
        if (serviceInit.resultCode == 0 || serviceInit.resultCode == -4003) {
            int aiResult = mSDPVServiceAIAPI.initialize(assetLicPath).resultCode;
            if (aiResult == 0 || aiResult == -4003) {
                // The deep extractor is initialized only after both license-based services have
                // passed.
                int deepResult = detect.PVM310InitFunc(4);
                if (deepResult == 0 || deepResult == -3004) {
                    isServiceInit = true;
                } else {
                    // A deep-init failure shuts down only the AI service and returns its code.
                    mSDPVServiceAIAPI.terminate();
                    serviceInit.changeResult(deepResult);
                }
            } else {
                serviceInit.changeResult(aiResult);
            }
        }

        // On full success this is the traditional service's own message, so its code can be -4003
        // rather than 0.
        return serviceInit;
    }

    /**
     * 初始化设备服务，初始化设备成功，设备方法才可使用
     */
    public DeviceMsg<String> initDevice(Context context) {
        // The context is stored before the connected check, so a later call with another context
        // still changes the one used for messages.
        mContext = context;

        if (isDeviceConnect)
            return new DeviceMsg<>(0);
        DeviceMsg<String> msg = mSDPVDeviceAPI.initialize(context);
        // Only code 0 marks the device connected; a failure leaves the flag false, so the next
        // call tries again.
        if (msg.resultCode == 0)
            isDeviceConnect = true;
        return msg;
    }

    /**
     * @deprecated 新版本不需要，请删除
     */
    @Deprecated
    public int initModel() {

        return 0;
    }


    /**
     * @deprecated 新版本不需要，请删除
     */
    @Deprecated
    public void releaseModel() {
    }

    /**
     * 初始化缓存池
     *
     * @param context       ApplicationContext
     * @param cpuType RK3399 or RK3288
     */
    public void initCachePool(Context context, ChipType cpuType) {
        if (!isCachePoolInit) {
            // The flag is set regardless of the pool's outcome, so a later call with a different
            // chip type is ignored.
            IndexPoolManager.getInstance().initCachePool(context.getApplicationContext(),cpuType);
            isCachePoolInit = true;
        }
    }

    /**
     * 初始化缓存池,不指定CPU类型,SDK根据CPU核数选择CPU类型
     *
     * @param context ApplicationContext
     */
    public void initCachePool(Context context) {
        if (!isCachePoolInit) {
            ChipType cpuType = ChipType.DEFAULT;
            // Six or more available cores select RK3399, otherwise DEFAULT; e.g. a 4-core device
            // gets DEFAULT and an 8-core device RK3399.
            if (Runtime.getRuntime().availableProcessors() >= 6) {
                cpuType = ChipType.RK3399;
            }
            IndexPoolManager.getInstance().initCachePool(context.getApplicationContext(), cpuType);
            isCachePoolInit = true;
        }
    }

    /**
     * 缓存池是否初始化
     *
     * @return boolean true-已初始化
     */
    public boolean hasCacheInit() {
        return isCachePoolInit;
    }

    /**
     * 获取人工智能服务API
     *
     * @return SDPVServiceAIAPI
     */
    public SDPVServiceAIAPI getAIServiceAPI() {
        return mSDPVServiceAIAPI;
    }

    /**
     * 终止设备服务,断开设备与服务连接
     */
    public void terminateDevice() {
        // Guarded so terminate runs once per successful connect; clearing the flag lets initDevice
        // connect again.
        if (isDeviceConnect) {
            mSDPVDeviceAPI.terminate();
            isDeviceConnect = false;
        }
    }

    /**
     * 终止算法库服务
     */
    public void terminateService() {
        // All three back ends are released together and the flag cleared, so the next initService
        // runs the full three-step sequence again.
        if (isServiceInit) {
            mSDPVServiceAPI.terminate();
            mSDPVServiceAIAPI.terminate();
            detect.PVM310ReleaseFunc();
            isServiceInit = false;
        }
    }


    /**
     * 采集原始图片
     * 二次开发接口
     * resultCode
     * -4012 设备当前不可操作
     */
    public DeviceMsg<CaptureResult> captureImageEx() {
        // Every device pass-through except maskImage answers -4012 without calling the device API
        // while no device is connected.
        if (isDeviceConnect)
            return mSDPVDeviceAPI.captureImageEx();
        else
            return new DeviceMsg<>(-4012);
    }

    /**
     * 采集图片
     * resultCode
     * -4012 设备当前不可操作
     */
    public DeviceMsg<byte[]> captureImage() {
        if (isDeviceConnect)
            return mSDPVDeviceAPI.captureImage();
        else
            return new DeviceMsg<>(-4012);
    }

    /**
     * 控制设备灯组
     *
     * @param ledState LED颜色
     * @param ledTime  点亮时长
     */
    public DeviceMsg<String> lightLed(int ledState, long ledTime) {
        if (isDeviceConnect)
            return mSDPVDeviceAPI.lightLed(ledState, ledTime);
        else
            return new DeviceMsg<>(-4012);
    }

    /**
     * 轮廓遮罩，二次开发接口
     *
     * @param imgbuf 输入采集原始图像
     * @return 遮罩后图像
     */
    public DeviceMsg<byte[]> maskImage(byte[] imgbuf) {
        // Unlike the other device methods, this one is not gated on isDeviceConnect.
        return mSDPVDeviceAPI.maskImage(imgbuf);
    }

    /**
     * 读取固件版本
     */
    public DeviceMsg<String> getFirmwareVersion() {
        if (isDeviceConnect)
            return mSDPVDeviceAPI.getFirmwareVersion();
        else
            return new DeviceMsg<>(-4012);
    }

    /**
     * 读取序列号
     */
    public DeviceMsg<String> getSerialNumber() {
        if (isDeviceConnect)
            return mSDPVDeviceAPI.getSerialNumber();
        else
            return new DeviceMsg<>(-4012);
    }

    /**
     * 当前设备是否初始化
     *
     * @return boolean true-已初始化设备
     */
    public boolean isDeviceConnect() {
        return isDeviceConnect;
    }

    /**
     * 进行roi区域检测，成功后返回roi图像及矩形框
     * resultCode
     * -2010 图像大小不支持,256000
     *
     * @param buffer 图像数据
     * @return DetectRoiResult ROI检测结果：ROI图像、ROI矩形坐标
     */
    public ServiceMsg<DetectRoiResult> detectRoi(byte[] buffer) {
        // Only a 256000-byte raw frame is accepted; any other length returns -2010 before the AI
        // service is called.
        if (buffer.length != 256000) {
            return new ServiceMsg<>(-2010);
        }
        return mSDPVServiceAIAPI.detectRoi(buffer);
    }

    /**
     * 设置采集页采集roi图片回调监听器
     *
     * @param traceListener TraceListener
     */
    public void setTraceLister(TraceListener traceListener) {
        // May be null; traceImage then skips the callback.
        mTraceListener = traceListener;
    }

    /**
     * 接受采集结果回调，采集失败时重置正面图标记
     *
     * @param status CaptureState，描述当前采集状态
     */
    public void NotifyCaptureState(CaptureState status) {
        // Any state other than FAIL is ignored.
        if (status == CaptureState.FAIL) {
            front_image = 0;
        }
    }

    /**
     * 实时检测图片是否包含有效的roi图像，
     * 若有效则回调roi图像及矩形框
     *
     * @param buffer 图像数据
     * @return DetectRoiResult ROI检测结果：ROI图像、ROI矩形坐标
     */
    public ServiceMsg<DetectRoiResult> traceImage(byte[] buffer) {
        // Unlike detectRoi, no length check is made on buffer here.
        ServiceMsg<DetectRoiResult> detectRoiResult = mSDPVServiceAIAPI.detectRoi(buffer);
        // A separate message with the same result code wraps the TraceBean for the listener, while
        // the caller receives the raw detection result.
        ServiceMsg<TraceBean> serviceMsg = new ServiceMsg<>(detectRoiResult.resultCode);

        // 重置注册
        if (detectRoiResult.getResultCode() == -20110) {
            // Code -20110 abandons a partly collected enrollment: the counter and cached ROIs are
            // cleared and the enroll listener receives -2035. Nothing happens if no listener is
            // set or nothing has been collected yet.
            if (null != enrollListener && 0 != tmplIndex) {
                tmplIndex = 0;
                enrollPicture.clear();
                enrollListener.enrollFail(new UnifiedMsg<>(-2035));
            }
        }

        if (detectRoiResult.getResultCode() == 0 && null != mTraceListener) {
            // The listener receives the ROI rectangle, the original frame and the cropped ROI
            // image.
            serviceMsg.setData(new TraceBean(detectRoiResult.getData().getRoiRect(), buffer, detectRoiResult.getData().getImageRoi()));
            mTraceListener.TraceResult(serviceMsg);
        }

        return detectRoiResult;
    }

    /**
     * 对roi图像抽取特征
     *
     * @param roiBuffer 掌静脉roi图像，128*128
     * @return ExtractBean 特征
     */
    public UnifiedMsg<ExtractBean> getFeature(byte[] roiBuffer) {
        // Two features come from the same ROI, first the traditional one from the service, then
        // the 512-byte deep one; a failure of either returns that code with no data.
        ServiceMsg<ExtractFeatureResult> extractFeature = mSDPVServiceAPI.extractFeature(roiBuffer);
        if (extractFeature.resultCode != 0)
            return new UnifiedMsg<>(extractFeature.resultCode, extractFeature.messageTip, extractFeature.getMessageTip_en());
        byte[] out = new byte[512];
        // Width and height are fixed at 128, so roiBuffer is read as a 16384-byte ROI.
        int result = detect.PVM310ExtractFeatSortFunc(roiBuffer, 128, 128, out, 512);
        if (result == 0) {
            UnifiedMsg<ExtractBean> msg = new UnifiedMsg<>(0);
            // Pairs the deep bytes with the traditional feature; identifyFeature and enroll read
            // them back through getDeepLearnExtract and getTraditionExtract.
            ExtractBean extractBean = new ExtractBean(out, extractFeature.getData().getFeature());
            msg.setData(extractBean);
            return msg;
        } else {
            return new UnifiedMsg<>(result);
        }
    }

    /**
     * 对roi图像抽取复合模版，第一张图不参与提取
     *
     * @param roiList 至少4张掌静脉roi图像，128*128
     * @return byte[] 复合特征
     */
    public UnifiedMsg<byte[]> getPalmVeinFeature(List<byte[]> roiList) {

        // A null list or fewer than four ROIs (three usable after skipping the first) returns
        // -4008.
        if (roiList == null || roiList.size() < 4)
            return new UnifiedMsg<>(-4008);

        // Index 0 is skipped, so count is one less than the list size; e.g. 5 ROIs give count 4
        // and a 4 × 4608 = 18432-byte result.
        int count = roiList.size() - 1;

        //单个模板
        final int templateLength = 512 + 4096;

        // Each 4608-byte slot holds 512 deep bytes followed by 4096 traditional bytes, in list
        // order starting from index 1.
        byte[] tmpls = new byte[count * templateLength];

        //循环提取roi特征
        for (int index = 1; index < roiList.size(); index++) {
            ServiceMsg<ExtractFeatureResult> extractFeature = mSDPVServiceAPI.extractFeature(roiList.get(index));
            if (extractFeature.resultCode != 0) {
                return new UnifiedMsg<>(extractFeature.resultCode, extractFeature.messageTip, extractFeature.getMessageTip_en());
            }
            byte[] out = new byte[512];
            int result = detect.PVM310ExtractFeatSortFunc(roiList.get(index), 128, 128, out, 512);

            if (result == 0) {
                //深度学习特征合并
                System.arraycopy(out, 0, tmpls, (index - 1) * templateLength, 512);
                //传统特征合并
                System.arraycopy(extractFeature.getData().getFeature(), 0, tmpls, (index - 1) * templateLength + 512, 4096);
            } else {
                return new UnifiedMsg<>(result);
            }
        }

        UnifiedMsg<byte[]> msg = new UnifiedMsg<>(0);
        msg.setData(tmpls);
        return msg;
    }

    /**
     * 对roi图像生成服务端模板，第一张图不参与提取
     *
     * @param roiList 至少2张掌静脉roi图像，128*128
     * @return byte[] 服务端模板
     */
    public UnifiedMsg<byte[]> getFeatureForService(List<byte[]> roiList) {

        // At least two ROIs are needed because the first one is skipped.
        if (roiList == null || roiList.size() < 2)
            return new UnifiedMsg<>(-4008);

        int count = roiList.size() - 1;
        byte[] palmInfoLocal, enrollRoi;
        // Up to ten usable ROIs reuse the instance buffers that enroll also fills. More ROIs get
        // fresh arrays of count × 16384 bytes; e.g. 12 ROIs give count 11 and 180224 bytes each.
        if (count <= 10) {
            palmInfoLocal = palmInfoTemp;
            enrollRoi = roiTotal;
        } else {
            //单张roi 128 * 128
            final int piEnrollRoi = 128 * 128;
            palmInfoLocal = new byte[count * piEnrollRoi];
            enrollRoi = new byte[count * piEnrollRoi];
        }

        //循环提取roi特征
        for (int index = 1; index < roiList.size(); index++) {
            ServiceMsg<ExtractFeatureResult> extractFeature = mSDPVServiceAPI.extractFeature(roiList.get(index));
            if (extractFeature.resultCode != 0) {
                return new UnifiedMsg<>(extractFeature.resultCode, extractFeature.messageTip, extractFeature.getMessageTip_en());
            }
            byte[] out = new byte[512];
            // Each ROI must pass both extractors before it is copied; only the raw ROI bytes are
            // kept for getPalmInfo.
            int result = detect.PVM310ExtractFeatSortFunc(roiList.get(index), 128, 128, out, 512);

            if (result == 0) {
                //合并roi图像
                System.arraycopy(roiList.get(index), 0, enrollRoi, (index - 1) * (128 * 128), roiList.get(index).length);
            } else {
                return new UnifiedMsg<>(result);
            }
        }

        //输入输出缓冲区长度，返回后为实际模板长度
        palmInfoSize[0] = count * (128 * 128);
        // The capacity passed in is count × 16384, e.g. 3 usable ROIs give 49152. On success
        // palmInfoSize[0] holds the real length, and only that many bytes are copied into the
        // returned array.
        ServiceMsg<Void> palmInfo = mSDPVServiceAPI.getPalmInfo(enrollRoi, count, 128, 128, palmInfoLocal, palmInfoSize);
        if (palmInfo.resultCode == 0) {
            UnifiedMsg<byte[]> msg = new UnifiedMsg<>(palmInfo.resultCode);
            byte[] serviceTmpl = new byte[palmInfoSize[0]];
            System.arraycopy(palmInfoLocal, 0, serviceTmpl, 0, palmInfoSize[0]);
            msg.setData(serviceTmpl);
            return msg;
        } else {
            return new UnifiedMsg<>(palmInfo.resultCode);
        }
    }

    /**
     * 1:N比对，结果通过回调返回
     *
     * @param roiBuffer 掌静脉roi图像，128*128
     * @param callback  比对回调
     */
    public void identifyFeature(byte[] roiBuffer, IdentifyListener callback) {

        // Built-in Chinese fallbacks, replaced by string resources once initDevice has stored a
        // context.
        String empty_database = "底库数据为空";
        String not_init = "缓存池未初始化";
        String poor_image_quality = "图像质量差";
        if (mContext != null) {
            empty_database = mContext.getString(R.string.empty_database);
            not_init = mContext.getString(R.string.cache_pool_not_initialized);
            poor_image_quality = mContext.getString(R.string.poor_image_quality);
        }

        // Every outcome, including early failures, is reported through the callback; the method
        // itself returns nothing.
        if (!isCachePoolInit) {
            callback.identifyResult(-4020, not_init, null);
            return;
        }

        // The empty-store check comes before extraction, so no feature work is done when there is
        // nothing to match.
        int count = getPalmsCount();
        if (count == 0) {
            callback.identifyResult(-4023, empty_database, null);
            return;
        }

        UnifiedMsg<ExtractBean> extractBeanUnifiedMsg = getFeature(roiBuffer);

        // On success both features are passed to the pool's multithreaded verify along with
        // callback; any extraction failure is reported with the poor-quality text.
        if (extractBeanUnifiedMsg.getResultCode() == 0)
            //多线程比对
            IndexPoolManager.getInstance().MultiplyThreadVerify(extractBeanUnifiedMsg.getData().getDeepLearnExtract(), extractBeanUnifiedMsg.getData().getTraditionExtract(), callback);
        else
            callback.identifyResult(extractBeanUnifiedMsg.getResultCode(), poor_image_quality, null);

    }

    /**
     * 进行1:1掌静脉比对
     *
     * @param roiBuffer    掌静脉roi图像，128*128
     * @param deepTemplate 22528字节的复合模板（深度学习2048 + 传统20480）
     */
    public UnifiedMsg<Void> identifyFeature1_1(byte[] roiBuffer, byte[] deepTemplate) {
        // The template must be exactly 22528 bytes: 2048 deep bytes, then 20480 traditional bytes.
        if (deepTemplate.length != 22528)
            return new UnifiedMsg<>(-4021, "掌静脉模板长度非法", "Illegal template length");

        byte[] tradTmpl = new byte[20480];
        // Only the traditional half, starting at offset 2048, is compared; the deep half is not
        // used in 1:1 matching.
        System.arraycopy(deepTemplate, 2048, tradTmpl, 0, 20480);


        UnifiedMsg<ExtractBean> extractBeanUnifiedMsg = getFeature(roiBuffer);

        if (extractBeanUnifiedMsg.getResultCode() == 0) {
            //传统特征比对
            ServiceMsg<IdentifyFeatureResult> identifyFeatureResult = mSDPVServiceAPI.identifyFeature(extractBeanUnifiedMsg.getData().getTraditionExtract(), tradTmpl, 1);
            // The service's result code is returned as the match outcome, with no data attached.
            return new UnifiedMsg<>(identifyFeatureResult.resultCode, identifyFeatureResult.messageTip, identifyFeatureResult.getMessageTip_en());
        } else
            return new UnifiedMsg<>(extractBeanUnifiedMsg.getResultCode(), "特征提取失败", "Feature extraction failed");
    }

    /**
     * 设置注册监听器
     * 二次开发接口
     *
     * @param palmEnroll 监听器
     */
    public void setEnrollListener(PalmEnroll palmEnroll) {
        // Setting a listener also discards any enrollment in progress by resetting the counter and
        // the cached ROIs.
        tmplIndex = 0;
        enrollPicture.clear();
        enrollListener = palmEnroll;
    }


    /**
     * 将roi的特征值写入合并的特征数组(4k + 512)
     *
     * @param oneTmplTrad 注册过程中成功抽取的roi的特征值
     */
    private void jointTmpl(byte[] oneTmplTrad, byte[] oneTmplDeep) {
        //总特征数组
        if (tmpl_merge == null) {
            // Allocated on first use and reused across enrollments: ten 4096-byte traditional
            // slots and four 512-byte deep slots.
            tmpl_merge = new byte[10 * 4096];
            tmpl_index = new byte[4 * 512];
        }
        //添加十个roi特征，截断判断
        if (tmplIndex >= 10)
            return;

        // Only the first four deep features are kept for fusion, while the traditional feature is
        // kept for all ten.
        if (tmplIndex < 4)
            System.arraycopy(oneTmplDeep, 0, tmpl_index, tmplIndex * 512, oneTmplDeep.length);

        //oneTmplTrad.length 4k, tmplIndex, tmpl_merge  索引移位
        System.arraycopy(oneTmplTrad, 0, tmpl_merge, tmplIndex * 4096, oneTmplTrad.length);
        // Incremented last, so tmplIndex is both the number of stored features and the slot for
        // the next one.
        tmplIndex++;
    }

    private void jointRoi(byte[] roi) {
        // Called before jointTmpl, so tmplIndex still names this ROI's slot; e.g. the third ROI
        // (tmplIndex 2) lands at offset 32768.
        System.arraycopy(roi, 0, roiTotal, tmplIndex * 16384, roi.length);
    }

    /**
     * 注册，采集满十张后生成复合模版
     *
     * @param enrollImage 调用方注册参数
     * @deprecated similarity_check 已废弃，请调用另一个方法
     */
    @Deprecated
    public void enroll(EnrollPicture enrollImage, int similarity_check) {
        // The similarity_check argument is ignored.
        enroll(enrollImage);
    }

    /**
     * Called once per captured image; each usable ROI advances tmplIndex, and the tenth builds the
     * templates. Progress is reported through enrollListener, and results are dropped when it is
     * null.
     */
    public void enroll(EnrollPicture enrollImage) {

        // Returns -4020 before the pool is initialized and -4008 for a missing image or ROI;
        // neither case changes the collected state.
        if (!isCachePoolInit) {
            if (null != enrollListener)
                enrollListener.enrollFail(new UnifiedMsg<>(-4020, "缓存池未初始化", "Cache pool not initialized"));
            return;
        }

        if (null == enrollImage || null == enrollImage.getImage() || null == enrollImage.getImage_roi()) {
            if (null != enrollListener)
                enrollListener.enrollFail(new UnifiedMsg<>(-4008));
            return;
        }

        // A counter at zero marks a new enrollment, so ROIs kept from the previous one are
        // dropped.
        if (0 == tmplIndex)
            enrollPicture.clear();

        // An extraction failure only sends a tip through enrollTips and leaves the counter
        // unchanged, so the caller can keep supplying images.
        UnifiedMsg<ExtractBean> featureResult = getFeature(enrollImage.getImage_roi());
        if (featureResult.getResultCode() == 0) {
            //合并roi图片数组
            jointRoi(enrollImage.getImage_roi());
            //合并特征数组
            jointTmpl(featureResult.getData().getTraditionExtract(), featureResult.getData().getDeepLearnExtract());

            // The ROI list is handed to EnrollResult when the tenth ROI completes.
            enrollPicture.add(enrollImage.getImage_roi());

            if (null != enrollListener)
                //回调注册次数和当前序号
                enrollListener.enrollTimes(tmplIndex, enrollImage.getIndex());

            // After ten features the service merges the traditional slots, and the four deep
            // features are fused into 2048 bytes.
            if (tmplIndex == 10) {
                //特征合并
                ServiceMsg<MergeFeatureResult> mergeFeature = mSDPVServiceAPI.mergeFeature(tmpl_merge, 1, 10);
                //深度学习合并
                byte[] deepTemp = new byte[2048];
                int fusionResult = detect.PVM310FeatFusTemplSortFunc(tmpl_index, 4, deepTemp);

                // The counter is reset before the outcome is known, so a failed merge also
                // restarts collection on the next call.
                tmplIndex = 0;
                if (mergeFeature.resultCode == 0 && fusionResult == 0) {
                    //深度学习模板 + 传统模板
                    byte[] mixTemplate = new byte[2048 + 20480];
                    System.arraycopy(deepTemp, 0, mixTemplate, 0, deepTemp.length);
                    System.arraycopy(mergeFeature.getData().getTmpl(), 0, mixTemplate, deepTemp.length, mergeFeature.getData().getTmpl().length);

                    EnrollResult result = new EnrollResult(mixTemplate, enrollPicture);

                    // Capacity for ten ROIs, 163840 bytes, matching the palmInfoTemp allocation;
                    // the call overwrites it with the produced length.
                    palmInfoSize[0] = 128 * 128 * 10;

                    //生成服务端模板
                    ServiceMsg<Void> palmInfo = mSDPVServiceAPI.getPalmInfo(roiTotal, 10, 128, 128, palmInfoTemp, palmInfoSize);

                    // enrollComplete fires only when the service template is also built; otherwise
                    // enrollFail receives the service code.
                    if (palmInfo.resultCode == 0) {
                        byte[] serviceTmpl = new byte[palmInfoSize[0]];
                        System.arraycopy(palmInfoTemp, 0, serviceTmpl, 0, palmInfoSize[0]);
                        result.setServiceTmpl(serviceTmpl);

                        if (null != enrollListener)
                            enrollListener.enrollComplete(result);
                    } else {
                        if (null != enrollListener)
                            enrollListener.enrollFail(new UnifiedMsg<>(palmInfo.resultCode, palmInfo.messageTip, palmInfo.getMessageTip_en()));
                    }
                } else {
                    if (null != enrollListener) {
                        // When both the merge and the fusion fail, the merge failure is the one
                        // reported.
                        if (mergeFeature.resultCode == 0) {
                            enrollListener.enrollFail(new UnifiedMsg<>(fusionResult));
                        } else {
                            enrollListener.enrollFail(new UnifiedMsg<>(mergeFeature.resultCode, mergeFeature.messageTip, mergeFeature.getMessageTip_en()));
                        }
                    }
                }
            }
        } else {
            if (null != enrollListener)
                enrollListener.enrollTips(featureResult.getMessageTip());
        }
    }

    /**
     * 固件升级接口
     *
     * @param filePath 需固件升级文件
     * @return DeviceMsg<String> {@link DeviceMsg}
     */
    public DeviceMsg<String> SDUpgradeFirmware(String filePath) {
        File file = new File(filePath);
        // A missing file returns -4005 without calling the device.
        if (!file.exists()) {
            return new DeviceMsg<>(-4005);
        } else {
            DeviceMsg<String> deviceMsg = mSDPVDeviceAPI.upgradeFirmware(file);
            // A successful upgrade disconnects the device and clears the flag, so initDevice must
            // be called again before further device use.
            if (deviceMsg.resultCode == 0) {
                //升级成功后断开设备
                terminateDevice();
            }
            return deviceMsg;
        }
    }

    /**
     * 校验传统特征模板
     *
     * @param tradFeature 20480
     * @return 0：合法 其他：非法
     */
    public ServiceMsg<Void> checkTmpl(byte[] tradFeature) {
        // Lengths from 20480 to 40959 pass the range test, and 20480 is passed as the length to
        // check; e.g. a 22528-byte array is accepted here.
        if (tradFeature == null || tradFeature.length < 20480 || tradFeature.length >= 40960)
            return new ServiceMsg<>(-2022);
        return getService().checkTmpl(tradFeature, 20480);
    }

    /**
     * Without a token, the pool's single-argument insert is used.
     */
    public UnifiedMsg<String> insertPalm(byte[] mixTemplate) {
        return insertPalm(mixTemplate, null);
    }

    /**
     * 插入底库数据
     * 返回token
     *
     * @param mixTemplate deep + tradition 22528字节
     */
    public UnifiedMsg<String> insertPalm(byte[] mixTemplate, String token) {

        // Checks run in order: pool initialized, template non-null, exactly 22528 bytes, then a
        // service check of the traditional half at offset 2048. Each failure returns before the
        // pool is touched.
        if (!isCachePoolInit) {
            return new UnifiedMsg<>(-4020, "缓存池未初始化", "Cache pool not initialized");
        }

        if (mixTemplate == null) {
            return new UnifiedMsg<>(-4021, "插入模板不可为空", "Insert template cannot be empty");
        }

        if (mixTemplate.length != 22528) {
            return new UnifiedMsg<>(-4021, "插入模板长度非法", "Illegal insertion template length");
        }

        byte[] tradFeature = new byte[20480];
        System.arraycopy(mixTemplate, 2048, tradFeature, 0, 20480);

        ServiceMsg<Void> checkTemple = getService().checkTmpl(tradFeature, 20480);
        if (checkTemple.resultCode != 0) {
            return new UnifiedMsg<>(-4021, "插入模板非法", "Illegal insertion template");
        }

        String palmToken;
        if (token == null) {
            palmToken = IndexPoolManager.getInstance().insertPalm(mixTemplate);
        } else {
            // A supplied token must be 1 to 127 characters; an empty string is rejected rather
            // than treated as absent.
            if (token.isEmpty() || token.length() >= 128)
                return new UnifiedMsg<>(-4008, "输入Token长度非法", "Illegal Token length entered");

            palmToken = IndexPoolManager.getInstance().insertPalm(mixTemplate, token);
        }
        // A null token from the pool means the insert failed, reported as -4010.
        if (palmToken == null) {
            return new UnifiedMsg<>(-4010, "插入数据失败", "Failed inserting data");
        } else {
            UnifiedMsg<String> msg = new UnifiedMsg<>(0);
            msg.setData(palmToken);
            return msg;
        }
    }

    /**
     * 更新底库数据
     *
     * @param token  查询到的Token
     * @param tmpl 更新数据
     */
    public UnifiedMsg<Void> updatePalm(String token, byte[] tmpl) {

        if (!isCachePoolInit) {
            return new UnifiedMsg<>(-4020, "缓存池未初始化", "Cache pool not initialized");
        }

        // Same token rule as removePalm and queryPalm: non-null and 1 to 127 characters.
        if (token == null || token.isEmpty() || token.length() >= 128) {
            return new UnifiedMsg<>(-4008, "输入token长度非法", "Illegal token length");
        }

        if (tmpl == null) {
            return new UnifiedMsg<>(-4021, "插入模板不可为空", "Insert template cannot be empty");
        }

        if (tmpl.length != 22528) {
            return new UnifiedMsg<>(-4021, "插入模板长度非法", "Illegal insertion template length");
        }

        // The template is split here: the first 2048 bytes become the PalmIndex index data and the
        // next 20480 its palm template.
        byte[] indexFeature = new byte[2 * 1024];
        byte[] tradFeature = new byte[20480];
        System.arraycopy(tmpl, 0, indexFeature, 0, 2 * 1024);
        System.arraycopy(tmpl, 2048, tradFeature, 0, 20480);

        ServiceMsg<Void> checkTemple = getService().checkTmpl(tradFeature, 20480);
        if (checkTemple.resultCode != 0) {
            return new UnifiedMsg<>(-4021, "插入模板非法", "Illegal insertion template");
        }

        PalmIndex palmIndex = new PalmIndex();
        palmIndex.setToken(token);
        palmIndex.setIndexData(indexFeature);
        palmIndex.setPalmTemple(tradFeature);

        boolean updateRes = IndexPoolManager.getInstance().updatePalm(palmIndex);

        UnifiedMsg<Void> msg = new UnifiedMsg<>(0);
        // A false result from the pool becomes -4022.
        if (!updateRes) {
            msg = new UnifiedMsg<>(-4022);
        }

        return msg;
    }

    /**
     * 删除底库数据
     *
     * @param token 查询到的Token
     */
    public UnifiedMsg<Void> removePalm(String token) {

        if (!isCachePoolInit) {
            return new UnifiedMsg<>(-4020, "缓存池未初始化", "Cache pool not initialized");
        }

        if (token == null || token.isEmpty() || token.length() >= 128) {
            return new UnifiedMsg<>(-4008, "输入token长度非法", "Illegal token length");
        }

        // Removal from an empty store returns -4023 without calling the pool; a failed removal
        // returns -1.
        if (getPalmsCount() == 0) {
            return new UnifiedMsg<>(-4023, "底库数据为空", "empty database");
        }

        boolean isDeleted = IndexPoolManager.getInstance().removePalm(token);

        if (isDeleted) {
            return new UnifiedMsg<>(0, "删除成功", "Deleted successfully");
        } else {
            return new UnifiedMsg<>(-1, "删除失败", "Delete failed");
        }
    }

    /**
     * 查询底库数据
     *
     * @param token 查询到的Token
     */
    public UnifiedMsg<byte[]> queryPalm(String token) {

        if (!isCachePoolInit) {
            return new UnifiedMsg<>(-4020, "缓存池未初始化", "Cache pool not initialized");
        }

        // The empty-store check comes before token validation, so with no data an invalid token
        // still yields -4023.
        if (getPalmsCount() == 0) {
            return new UnifiedMsg<>(-4023, "底库数据为空", "empty database");
        }

        if (token == null || token.isEmpty() || token.length() >= 128) {
            return new UnifiedMsg<>(-4008, "输入token长度非法", "Illegal token length");
        }

        byte[] queryRes = IndexPoolManager.getInstance().queryPalmData(token);

        // -4022 when no entry matches the token.
        if (queryRes == null) {
            return new UnifiedMsg<>(-4022, "查询无此Token索引", "Query does not have this Token index");
        }

        UnifiedMsg<byte[]> msg = new UnifiedMsg<>(0);
        msg.setData(queryRes);
        return msg;
    }


    /**
     * 查询所有的Token
     */
    public UnifiedMsg<String[]> queryPalmTokens() {

        if (!isCachePoolInit) {
            return new UnifiedMsg<>(-4020, "缓存池未初始化", "Cache pool not initialized");
        }

        // The token array is fetched only after the count check, so an empty store never reaches
        // the pool query.
        if (getPalmsCount() == 0) {
            return new UnifiedMsg<>(-4023, "底库数据为空", "empty database");
        }

        UnifiedMsg<String[]> msg = new UnifiedMsg<>(0);
        String[] queryRes = IndexPoolManager.getInstance().queryPalmIds();
        msg.setData(queryRes);
        return msg;
    }


    /**
     * 清除底库数据
     */
    public UnifiedMsg<Void> clearCachePool() {

        if (!isCachePoolInit) {
            return new UnifiedMsg<>(-4020, "缓存池未初始化", "Cache pool not initialized");
        }
        // Returns success whenever the pool is initialized; the pool's own outcome is not
        // inspected.
        IndexPoolManager.getInstance().cleanPalm();
        return new UnifiedMsg<>(0);

    }

    /**
     * 返回底库手掌静脉数据注册的个数
     *
     * @return 底库容量
     */
    public int getPalmsCount() {
        // Delegates without checking isCachePoolInit, unlike the other store methods.
        return IndexPoolManager.getInstance().getTotalCount();
    }

}

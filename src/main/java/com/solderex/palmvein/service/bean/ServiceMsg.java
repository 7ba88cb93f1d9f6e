/*
 * Holds an integer result code together with matching Chinese and English message text and an
 * optional payload. The constructor and changeResult both go through setMessage, so a code set by
 * either of them always comes with its texts. Unknown codes still get a message, built from a
 * generic prefix and the number itself. The fields are public, so a caller can write them directly
 * and bypass that pairing.
 */
package com.solderex.palmvein.service.bean;

/**
 * Generic over the payload type; data stays null until setData is called.
 */
public class ServiceMsg<T> {
    /**
     * 结果提示语
     */
    public String messageTip;
    /**
     * English counterpart of messageTip, assigned alongside it in every switch branch.
     */
    public String messageTip_en;

    /**
     * Assigning this field directly does not refresh either message; changeResult does.
     */
    public int resultCode;

    public T data;

    /**
     * Messages are derived at construction, so a new instance never has a code without text.
     */
    public ServiceMsg(int resultCode) {
        this.resultCode = resultCode;
        setMessage(resultCode);
    }

    /**
     * Maps each known code to fixed texts. Some codes share a text: -4008 and -2010 both give
     * "Illegal parameter", and -20110 and -2035 both give "Poor image quality", so callers that
     * need to tell them apart must compare resultCode.
     */
    private void setMessage(int result){
        switch (result){
            case 0:
                messageTip = "成功";
                messageTip_en = "Success";
                break;
            case -4003:
                messageTip = "未释放算法资源";
                messageTip_en = "Algorithm resources are not released";
                break;
            case -4005:
                messageTip = "证书文件不存在";
                messageTip_en = "License file does not exist";
                break;
            case -4006:
                messageTip = "算法未初始化";
                messageTip_en = "Algorithm not initialized";
                break;
            case -4008:
                messageTip = "参数非法";
                messageTip_en = "Illegal parameter";
                break;
            case -4002:
                messageTip = "底库数据异常";
                messageTip_en = "Exception in database data";
                break;
            case -20110:
                messageTip = "图像质量差";
                messageTip_en = "Poor image quality";
                break;
            case -2011:
                messageTip = "内存不足";
                messageTip_en = "Not enough memory";
                break;
            case -2010:
                messageTip = "参数非法";
                messageTip_en = "Illegal parameter";
                break;
            case -2020:
                messageTip = "许可证未找到";
                messageTip_en = "License not found";
                break;
            case -2021:
                messageTip = "许可证无效";
                messageTip_en = "License is invalid";
                break;
            case -2022:
                messageTip = "模板无效";
                messageTip_en = "Template is not valid";
                break;
            case -2023:
                messageTip = "特征无效";
                messageTip_en = "Feature is not valid";
                break;
            case -2030:
                messageTip = "手掌位置未找到";
                messageTip_en = "Palm position not found";
                break;
            case -2031:
                messageTip = "手掌位置放置未居中";
                messageTip_en = "Palm position not centered";
                break;
            case -2032:
                messageTip = "手掌位置放置太低";
                messageTip_en = "Place palm too low";
                break;
            case -2033:
                messageTip = "手掌位置放置太高";
                messageTip_en = "Place palm too high";
                break;
            case -2034:
                messageTip = "手指未自然张开";
                messageTip_en = "Fingers do not open naturally";
                break;
            case -2035:
                messageTip = "图像质量差";
                messageTip_en = "Poor image quality";
                break;
            case -2036:
                messageTip = "图像太亮";
                messageTip_en = "Image is too bright";
                break;
            case -2037:
                messageTip = "图像太暗";
                messageTip_en = "Image is too dark";
                break;
            case -2041:
                messageTip = "特征相似度太高";
                messageTip_en = "Feature similarity is too high";
                break;
            case -2042:
                messageTip = "特征相似度太低";
                messageTip_en = "Feature similarity is too low";
                break;
            case -2050:
                messageTip = "未找到匹配的模板";
                messageTip_en = "No matching template found";
                break;
            // Any unlisted code embeds its number; for example, -9999 yields "Unknown
            // Error：-9999", using the full-width colon as written.
            default:
                messageTip = "未知错误码：" + result;
                messageTip_en = "Unknown Error：" + result;
                break;
        }
    }

    /**
     * Replaces the code and both messages but leaves data untouched, so a payload set earlier
     * stays attached to the new code.
     */
    public void changeResult(int result){
        this.resultCode = result;
        setMessage(result);
    }
    public void setData(T data){
        this.data = data;
    }

    public String getMessageTip() {
        return messageTip;
    }

    public String getMessageTip_en() {
        return messageTip_en;
    }

    public int getResultCode() {
        return resultCode;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        // Only the Chinese message appears here; messageTip_en is omitted.
        return "ServiceMsg{" +
                "messageTip='" + messageTip + '\'' +
                ", resultCode=" + resultCode +
                ", data=" + data +
                '}';
    }
}

/*
 * Carries a numeric result code, Chinese and English messages, and a typed data payload. The
 * one-argument constructor derives both messages from the code through setMsg, while the
 * three-argument one takes them as given.
 */
package com.solderex.palmvein.bean;

public class UnifiedMsg<T> {
    private T data;
    private final int resultCode;
    private String msg;
    private String msg_en;

    public UnifiedMsg(int resultCode) {
        this.resultCode = resultCode;
        setMsg(resultCode);
    }

    public UnifiedMsg(int resultCode, String msg,String msg_en){
        this.resultCode=resultCode;
        this.msg=msg;
        this.msg_en=msg_en;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessageTip() {
        return msg;
    }

    public String getMessageTip_en(){
        return msg_en;
    }

    /**
     * Maps a code to a message pair. 0 leaves both messages unchanged, so they stay null when
     * called from the constructor; several codes share one text, such as -4008, -3001 and -2010
     * for an illegal parameter; any unlisted code, e.g. -5, yields "Unknown Error：-5". It does not
     * touch resultCode, so calling it later with another code makes the messages disagree with
     * getResultCode.
     */
    public void setMsg(int resultCode) {
        switch (resultCode) {
            case 0:
                break;
            case -4008:
            case -3001:
            case -2010:
                msg="参数非法";
                msg_en="Illegal parameter";
                break;
            case -2035:
                msg="图像质量差";
                msg_en="Poor image quality";
                break;
            case -2011:
                msg="内存不足";
                msg_en="Not enough memory";
                break;
            case -3007:
                msg="ROI图像长或宽过小";
                msg_en="The ROI image is too small";
                break;
            case -3005:
                msg="模型未初始化";
                msg_en="Model not initialized";
                break;
            case -3004:
                msg="模型已初始化";
                msg_en="Model initialized";
                break;
            case -3003:
                msg="无匹配特征";
                msg_en="No matching features";
                break;
            case -3002:
                msg="L2正则化失败";
                msg_en="L2 regularization failed";
                break;
            default:
                msg="未知错误码："+resultCode;
                msg_en="Unknown Error："+resultCode;
                break;
        }
    }
}

// Stand-in for the vendor's DeviceMsg (palm-vein SDK device bean): result wrapper of the device
// API, built like ServiceMsg.
package com.solderex.palmvein.device.bean;

/**
 * Result wrapper of the device API: the Chinese and English texts are always derived from the
 * result code.
 */
public class DeviceMsg<T> {
    /**
     * 结果提示语
     */
    public String messageTip;
    public String messageTip_en;

    public int resultCode;

    /**
     * Stays null unless setData is called.
     */
    public T data;

    public DeviceMsg(int resultCode) {
        this.resultCode = resultCode;
        setMessage(resultCode);
    }

    /**
     * Texts for the codes the device layer gives; an unlisted code gets a text with the number.
     */
    private void setMessage(int result) {
        switch (result) {
            case 0:
                messageTip = "成功";
                messageTip_en = "Success";
                break;
            case -1001:
                messageTip = "未找到设备";
                messageTip_en = "Device not found";
                break;
            case -1002:
                messageTip = "参数非法";
                messageTip_en = "Illegal parameter";
                break;
            case -1031:
                messageTip = "未检测到手掌";
                messageTip_en = "No hand on the sensor";
                break;
            case -4003:
                messageTip = "设备已初始化";
                messageTip_en = "Device already initialized";
                break;
            case -4005:
                messageTip = "文件不存在";
                messageTip_en = "File does not exist";
                break;
            case -4012:
                messageTip = "设备当前不可操作";
                messageTip_en = "Device cannot be operated now";
                break;
            default:
                messageTip = "未知错误码：" + result;
                messageTip_en = "Unknown Error：" + result;
                break;
        }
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
        return messageTip;
    }

    public String getMessageTip_en() {
        return messageTip_en;
    }
}

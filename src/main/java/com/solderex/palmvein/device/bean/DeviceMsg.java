package com.solderex.palmvein.device.bean;

/**
 * Result of a device call: a code with Chinese and English messages and optional data.
 */
public class DeviceMsg<T> {

    public int resultCode;

    public String messageTip;

    public String messageTip_en;

    public T data;

    /**
     * The messages are always derived from the code, as in ServiceMsg.
     */
    public DeviceMsg(int resultCode) {
        // The code is kept as given, even when it matches none of the listed cases.
        this.resultCode = resultCode;
        switch (resultCode) {
            case 0:
                messageTip = "成功";
                messageTip_en = "Success";
                break;
            case -1031:
                messageTip = "设备未触发";
                messageTip_en = "Device not triggered";
                break;
            case -4005:
                messageTip = "文件不存在";
                messageTip_en = "File does not exist";
                break;
            case -4012:
                messageTip = "设备未连接";
                messageTip_en = "No device connected";
                break;
            // An unlisted code still produces a message that includes the code number.
            default:
                // For example, code -9 gives "Unknown Error：-9".
                messageTip = "未知错误码：" + resultCode;
                messageTip_en = "Unknown Error：" + resultCode;
                break;
        }
    }

    /**
     * data stays null unless a caller sets it, whatever the result code is.
     */
    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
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
}

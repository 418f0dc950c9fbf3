/*
 * Carries a result code, a Chinese and an English message for it, and an optional payload of type
 * T. Both the constructor and changeResult go through setMessage. As long as resultCode is changed
 * only through those two, the message fields match it. Known codes get fixed texts, and any other
 * code gets a generic text that includes the number. toString reports the code, the Chinese
 * message and the payload.
 */
package com.solderex.palmvein.service.bean;

public class ServiceMsg <T>{

    /**
     * 返回码
     */
    public int resultCode;

    /**
     * 返回信息
     */
    public String messageTip;


    /**
     * 返回信息
     */
    public String messageTip_en;

    /**
     * 结果数据
     */
    public  T data;

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Data starts out null; callers attach it with setData after checking the code.
     */
    public ServiceMsg(int resultCode) {
        this.resultCode = resultCode;
        setMessage(resultCode);
    }

    /**
     * 根据错误代码通知
     */
    private void setMessage(int resultCode) {
        // The -40xx codes are tested in an if-chain and every other code falls to the switch. Each
        // branch sets both message fields, so neither is left over from an earlier code.
        if (resultCode == 0) {
            messageTip = "成功";
            messageTip_en = "Success";
        }  else if (resultCode == -4002) {
            messageTip = "底库数据异常";
            messageTip_en = "Exception in database data";
        }  else if (resultCode == -4003) {
            messageTip = "未释放算法资源";
            messageTip_en = "Algorithm resources are not released";
        }  else if (resultCode == -4005) {
            messageTip = "证书文件不存在";
            messageTip_en = "License file does not exist";
        }  else if (resultCode == -4006) {
            messageTip = "算法未初始化";
            messageTip_en = "Algorithm not initialized";
        }  else if (resultCode == -4008) {
            messageTip = "参数非法";
            messageTip_en = "Illegal parameter";
        }
        else {
            switch (resultCode){
                // -2010 shares its text with -4008, so the message alone cannot tell those two
                // codes apart.
                case -2010:
                    messageTip = "参数非法";
                    messageTip_en = "Illegal parameter";
                    break;
                case -2011:
                    messageTip = "内存不足";
                    messageTip_en = "Not enough memory";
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
                // Any unlisted code, for example -9999, gives "Unknown Error：-9999", which keeps
                // the number visible to the caller.
                default:
                    messageTip = "未知错误码：" + resultCode;
                    messageTip_en = "Unknown Error：" + resultCode;
                    break;
            }
        }
    }

    /**
     * 改变错误信息
     */
    public void changeResult(int resultCode) {
        // Reuses the same mapping, so a changed code never keeps the old message; the data is left
        // as it was.
        this.resultCode = resultCode;
        setMessage(resultCode);
    }

    @Override
    public String toString() {
        // Only the Chinese message is printed; the English text is left out.
        return "ServiceMsg{" +
                "messageTip='" + messageTip + '\'' +
                ", resultCode=" + resultCode +
                ", data=" + data +
                '}';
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

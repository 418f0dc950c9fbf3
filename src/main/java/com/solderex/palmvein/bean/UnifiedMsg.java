package com.solderex.palmvein.bean;

import com.solderex.palmvein.service.bean.ServiceMsg;

/**
 * Result of a unified call: a code with Chinese and English messages and optional data.
 */
public class UnifiedMsg<T> {

    public int resultCode;

    public String messageTip;

    public String messageTip_en;

    public T data;

    /**
     * The messages are derived from the code: -4022 is the pool's own code, every other code
     * (0, -4008 and the algorithm codes) takes ServiceMsg's messages.
     */
    public UnifiedMsg(int resultCode) {
        this.resultCode = resultCode;
        // Checked first, so this code always gets its own messages whatever ServiceMsg holds for
        // it.
        if (resultCode == -4022) {
            messageTip = "无此Token索引";
            messageTip_en = "No index for this Token";
        } else {
            ServiceMsg<T> msg = new ServiceMsg<>(resultCode);
            messageTip = msg.getMessageTip();
            messageTip_en = msg.getMessageTip_en();
        }
    }

    /**
     * Takes the messages as given, without looking at the code, for messages that come from
     * elsewhere.
     */
    public UnifiedMsg(int resultCode, String messageTip, String messageTip_en) {
        this.resultCode = resultCode;
        this.messageTip = messageTip;
        this.messageTip_en = messageTip_en;
    }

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

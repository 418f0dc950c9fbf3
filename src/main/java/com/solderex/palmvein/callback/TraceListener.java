package com.solderex.palmvein.callback;

import com.solderex.palmvein.bean.TraceBean;
import com.solderex.palmvein.service.bean.ServiceMsg;

/**
 * Receives the frame chosen once the traced hand holds steady.
 */
public interface TraceListener {
    /**
     * The chosen frame arrives wrapped in a ServiceMsg together with its result code.
     */
    void TraceResult(ServiceMsg<TraceBean> msg);
}

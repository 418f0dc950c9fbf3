/*
 * Wraps the native palm-vein service in a stateful object. initialize checks the license file and
 * stores the native handle, detectRoi runs three native stages on a fixed-size image, and
 * terminate releases the handle. A hasInit flag gates these calls, so initialize must succeed
 * before detectRoi works. A second initialize is refused with -4003 until terminate succeeds.
 * Every result comes back in a ServiceMsg whose code selects its message text.
 */
package com.solderex.palmvein.service.ai;

import com.solderex.palmvein.service.bean.DetectRoiResult;
import com.solderex.palmvein.service.bean.ServiceMsg;

import java.io.File;

public class SDPVServiceAIAPI {
    /**
     * Single-element array so the native initialize can write the handle into slot 0; every later
     * call passes serviceHandle[0].
     */
    private final long[] serviceHandle = new long[1];
    private final int[] roi_width = new int[1];
    private final int[] roi_height = new int[1];
    /**
     * Anti-spoof scores at or below this turn the detectRoi result into -2035.
     */
    private final float threshold = 0.58f;
    private boolean hasInit = false;

    private SDPVServiceAIAgent getService() {
        SDPVServiceAIAgent sdpvServiceAgent = SDPVServiceAIAgent.getInstance();
        return sdpvServiceAgent;
    }

    public ServiceMsg<String> initialize(String licensePath) {
        ServiceMsg<String> msg = initAPI(licensePath);
        return msg;
    }

    private ServiceMsg<String> initAPI(String licensePath) {
        if(hasInit){
            return new ServiceMsg<String>(-4003);
        }
        ServiceMsg<String> msg ;
        File file = new File(licensePath);
        if(!file.exists()){
            msg = new ServiceMsg<String>(-4005);
        }else{
            int ret = getService().sdpv_service_initialize(serviceHandle,licensePath);
            // Only a zero return marks the service ready; any other code leaves hasInit false, so
            // the caller can retry.
            hasInit = (ret == 0);
            msg = new ServiceMsg<String>(ret);
        }

        return msg;
    }

    public void terminate(){
        int ret;
        if(hasInit){
            ret = getService().sdpv_service_terminate(serviceHandle[0]);
            // On a nonzero return the handle and the flag are kept, so the service still counts as
            // initialized.
            if(ret == 0){
                serviceHandle[0] = 0;
                hasInit = false;
            }
        }
    }

    public String getVersion(){
        byte[] bVersion = new byte[17];
        getService().sdpv_service_get_version(bVersion, 17);
        return new String(bVersion);
    }

    public ServiceMsg<DetectRoiResult> detectRoi(byte[] imageData){

        if(!hasInit){
            return new ServiceMsg<DetectRoiResult>(-4006);
        }
        long t1,t2,t3;
        int ret;
        int WIDTH = 400;
        int HEIGHT = 640;

        t1 = System.currentTimeMillis();
        // 手掌区域检测
        byte[] dstData = new byte[16384];
        int[] SquaredRectCoord = new int[4];
        // The input is always treated as 400 by 640. Each later stage runs only when the one
        // before returned 0, and its code replaces ret.
        ret = getService().sdpv_service_detect_roi(serviceHandle[0], imageData,WIDTH, HEIGHT, SquaredRectCoord);
        int[] roiPoints = new int[8];
        if(ret == 0) {
            // 掌静脉感兴趣定位
            float[] matrix = new float[12];
            int[] roiWidth = new int[1];
            int[] roiHeight = new int[1];

            t2 = System.currentTimeMillis();
            ret = getService().sdpv_service_hand_roi(serviceHandle[0], imageData, WIDTH, HEIGHT, dstData, SquaredRectCoord, roiPoints, matrix, roiWidth, roiHeight);
            if(ret == 0){
                float[] liu_score = new float[1];
                t3 = System.currentTimeMillis();
                ret = getService().sdpv_service_antispoof(serviceHandle[0],imageData,WIDTH, HEIGHT,SquaredRectCoord,matrix,liu_score);
                // This check runs whatever the anti-spoof call returned. A score of 0.5 yields
                // -2035, while a score of 0.7 keeps the call's own code.
                if(liu_score[0] <= threshold){
                    ret = -2035;
                }
            }
        }
        ServiceMsg<DetectRoiResult> msg = new ServiceMsg<DetectRoiResult>(ret);
        // Data is attached only on success, so callers get null data for any nonzero code.
        if(ret == 0){
            DetectRoiResult detectRoiResult = new DetectRoiResult(ret,dstData,roiPoints);
            msg.setData(detectRoiResult);
        }
        return msg;
    }

}

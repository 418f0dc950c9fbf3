/*
 * Holds the JNI bindings for the palm-vein service as a lazily created singleton. Loading the
 * class loads the native library, and each method forwards straight to native code.
 */
package com.solderex.palmvein.service.ai;

public class SDPVServiceAIAgent {
    private static volatile SDPVServiceAIAgent sdpvServiceAgent;

    static {
        // Runs once when the class is initialized, before any instance exists; if the library
        // cannot be loaded, that initialization fails.
        System.loadLibrary("SDPVServiceAIJNI");
    }

    private SDPVServiceAIAgent(){

    }

    /**
     * Double-checked locking on the volatile field, so concurrent first calls still create only
     * one instance.
     */
    public static SDPVServiceAIAgent getInstance(){
        if(sdpvServiceAgent == null){
            synchronized (SDPVServiceAIAgent.class){
                if(sdpvServiceAgent == null){
                    sdpvServiceAgent = new SDPVServiceAIAgent();
                }
            }
        }
        return sdpvServiceAgent;
    }

    /**
     * Array parameters act as out-values: the caller reads results such as the handle from slot 0
     * after the call returns.
     */
    public native int sdpv_service_initialize(long[] serviceHandle, String license);
    public native int sdpv_service_terminate(long serviceHandle);
    public native int sdpv_service_get_version(byte[] version, int version_max_size);
    public native int sdpv_service_detect_roi(long serviceHandle, byte[] srcData,int Width,int Height, int[] SquaredRectCoord);
    public native int sdpv_service_hand_roi(long serviceHandle, byte[] srcData,int Width,int Height, byte[] dstData, int[] SquaredRectCoord, int[] points, float[] matrix, int[] roi_w, int[] roi_h);
    public native int sdpv_service_antispoof(long serviceHandle, byte[] srcData, int Width, int Height, int[] SquaredRectCoord,float[] matrix,float[] liu_score);
}

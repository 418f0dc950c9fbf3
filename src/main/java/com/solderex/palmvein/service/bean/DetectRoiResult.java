package com.solderex.palmvein.service.bean;

/**
 * A detected palm: the detection code, the 128x128 ROI image and its eight corner values.
 */
public class DetectRoiResult {
    private final int code;
    private final byte[] imageRoi;
    private final int[] roiRect;

    /**
     * imageRoi is expected to hold 128 x 128 = 16,384 bytes; no size check is made here.
     */
    public DetectRoiResult(int code, byte[] imageRoi, int[] roiRect) {
        this.code = code;
        this.imageRoi = imageRoi;
        this.roiRect = roiRect;
    }

    public int getCode() {
        return code;
    }

    public byte[] getImageRoi() {
        return imageRoi;
    }

    public int[] getRoiRect() {
        return roiRect;
    }
}

package com.solderex.palmvein.bean;

/**
 * A traced frame: its eight ROI corner values, the full image and the ROI image.
 */
public class TraceBean {
    private final int[] roiPoint;
    private final byte[] image;
    private final byte[] imageRoi;

    /**
     * The arrays are kept exactly as passed, with no copy and no length check.
     */
    public TraceBean(int[] roiPoint, byte[] image, byte[] imageRoi) {
        this.roiPoint = roiPoint;
        this.image = image;
        this.imageRoi = imageRoi;
    }

    public int[] getRoiPoint() {
        return roiPoint;
    }
}

package com.solderex.palmvein.bean;

/**
 * One enrollment capture: the 128x128 ROI crop and the full frame it was cut from.
 */
public class EnrollPicture {
    private final byte[] image_roi;
    private final byte[] image;

    /**
     * Both arrays are stored as given, without a copy, so later changes by the caller show
     * through.
     */
    public EnrollPicture(byte[] image_roi, byte[] image) {
        this.image_roi = image_roi;
        this.image = image;
    }

    public byte[] getImage_roi() {
        return image_roi;
    }

    public byte[] getImage() {
        return image;
    }
}

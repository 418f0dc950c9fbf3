package com.solderex.palmvein.device.bean;

/**
 * One sensor frame: 400 x 640 bytes of 8-bit grey, row-major.
 */
public class CaptureResult {
    /**
     * One full frame is 400 x 640 = 256,000 bytes.
     */
    private final byte[] image;

    public CaptureResult(byte[] image) {
        this.image = image;
    }

    public byte[] getImage() {
        return image;
    }
}

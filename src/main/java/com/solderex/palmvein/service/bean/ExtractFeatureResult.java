package com.solderex.palmvein.service.bean;

/**
 * The 4096-byte traditional feature of one ROI.
 */
public class ExtractFeatureResult {
    private final byte[] feature;

    /**
     * The feature array is kept by reference, not copied.
     */
    public ExtractFeatureResult(byte[] feature) {
        this.feature = feature;
    }

    public byte[] getFeature() {
        return feature;
    }
}

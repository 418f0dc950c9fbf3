package com.solderex.palmvein.service.bean;

/**
 * The 8192-byte vein template merged from four features.
 */
public class MergeFeatureResult {
    private final byte[] tmpl;

    /**
     * Kept by reference. Its 8192 bytes fill exactly one template slot in IndexPoolManager.
     */
    public MergeFeatureResult(byte[] tmpl) {
        this.tmpl = tmpl;
    }

    public byte[] getTmpl() {
        return tmpl;
    }
}

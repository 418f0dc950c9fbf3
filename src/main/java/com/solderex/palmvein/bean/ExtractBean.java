package com.solderex.palmvein.bean;

/**
 * Features of one ROI: the 512-byte deep-learning index and the 4096-byte traditional feature.
 */
public class ExtractBean {
    private final byte[] deepLearnExtract;
    private final byte[] traditionExtract;

    /**
     * Kept by reference. The sizes of 512 and 4096 bytes are not checked here.
     */
    public ExtractBean(byte[] deepLearnExtract, byte[] traditionExtract) {
        this.deepLearnExtract = deepLearnExtract;
        this.traditionExtract = traditionExtract;
    }

    public byte[] getDeepLearnExtract() {
        return deepLearnExtract;
    }

    public byte[] getTraditionExtract() {
        return traditionExtract;
    }
}

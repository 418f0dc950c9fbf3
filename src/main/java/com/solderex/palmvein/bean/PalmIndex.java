package com.solderex.palmvein.bean;

/**
 * One stored palm: its token, the 2048-byte fused index and the 8192-byte vein template.
 */
public class PalmIndex {
    private String token;
    private byte[] indexData;
    private byte[] palmTemple;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public byte[] getIndexData() {
        return indexData;
    }

    /**
     * IndexPoolManager.updatePalm clones this array when it stores it, so a later change here does
     * not reach the stored index.
     */
    public void setIndexData(byte[] indexData) {
        this.indexData = indexData;
    }

    public byte[] getPalmTemple() {
        return palmTemple;
    }

    public void setPalmTemple(byte[] palmTemple) {
        this.palmTemple = palmTemple;
    }
}

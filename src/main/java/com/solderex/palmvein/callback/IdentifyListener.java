package com.solderex.palmvein.callback;

/**
 * Receives the outcome of a 1:N identification: code 0 with the matching token, or an error code
 * with no token.
 */
public interface IdentifyListener {
    /**
     * palmToken is null whenever code is not 0.
     */
    void identifyResult(int code, String msg, String palmToken);
}

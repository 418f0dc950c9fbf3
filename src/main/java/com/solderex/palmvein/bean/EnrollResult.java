package com.solderex.palmvein.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a finished enrollment: the 10240-byte template (2048 index + 8192 vein template) and
 * the frames captured for it.
 */
public class EnrollResult {
    private final byte[] tmpl;
    private final List<byte[]> images;

    /**
     * tmpl is kept as given. Only the list is copied, and its byte arrays are still shared.
     */
    public EnrollResult(byte[] tmpl, List<byte[]> images) {
        this.tmpl = tmpl;
        // Copied, because the caller clears its list once the listener has run.
        this.images = new ArrayList<>(images);
    }

    public byte[] getTmpl() {
        return tmpl;
    }
}

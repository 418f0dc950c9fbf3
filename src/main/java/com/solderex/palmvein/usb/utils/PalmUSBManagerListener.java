package com.solderex.palmvein.usb.utils;

/**
 * Receives PalmUSBManager's permission result (0 granted, -1 not found, -2 refused) and the
 * sensor's attach and detach events.
 */
public interface PalmUSBManagerListener {
    /**
     * result is 0, -1 or -2, and only 0 means access was granted.
     */
    void onCheckPermission(int result);

    void onUSBArrived();

    void onUSBRemoved();
}

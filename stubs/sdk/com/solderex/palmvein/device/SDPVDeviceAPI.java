package com.solderex.palmvein.device;

import android.content.Context;

import com.solderex.palmvein.device.bean.CaptureResult;
import com.solderex.palmvein.device.bean.DeviceMsg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the USB palm-vein sensor: a capture reads the 400x640 8-bit grey frame from the file
 * that the system property sdpv.frame names, afresh at each call; a missing property, file or a file
 * of another size reads as no hand over the sensor (-1031).
 */
public class SDPVDeviceAPI {
    private static final int FRAME_SIZE = 400 * 640;
    /** Grey level above which maskImage keeps a pixel, as the palm is lit and the background is not. */
    private static final int MASK_LEVEL = 64;
    private boolean connected = false;

    public DeviceMsg<String> initialize(Context context) {
        connected = true;
        return new DeviceMsg<>(0);
    }

    public void terminate() {
        connected = false;
    }

    public DeviceMsg<CaptureResult> captureImage() {
        if (!connected) {
            return new DeviceMsg<>(-4012);
        }
        String path = System.getProperty("sdpv.frame");
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || file.length() != FRAME_SIZE) {
            return new DeviceMsg<>(-1031);
        }
        try {
            byte[] image = Files.readAllBytes(file.toPath());
            // The file may change between the size check and the read.
            if (image.length != FRAME_SIZE) {
                return new DeviceMsg<>(-1031);
            }
            DeviceMsg<CaptureResult> msg = new DeviceMsg<>(0);
            msg.setData(new CaptureResult(image));
            return msg;
        } catch (IOException e) {
            return new DeviceMsg<>(-1031);
        }
    }

    /** Sets the LED; the data echoes the state and value now in force. */
    public DeviceMsg<String> lightLed(int state, long value) {
        return connected ? withData("led " + state + " " + value) : new DeviceMsg<>(-4012);
    }

    /** A copy of the frame with the unlit background, pixels at or below MASK_LEVEL, set to 0. */
    public DeviceMsg<byte[]> maskImage(byte[] data) {
        if (data == null) {
            return new DeviceMsg<>(-4008);
        }
        byte[] masked = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            masked[i] = (data[i] & 0xFF) > MASK_LEVEL ? data[i] : 0;
        }
        DeviceMsg<byte[]> msg = new DeviceMsg<>(0);
        msg.setData(masked);
        return msg;
    }

    public DeviceMsg<String> getFirmwareVersion() {
        return connected ? withData("STUB-FW-1.0.0") : new DeviceMsg<>(-4012);
    }

    public DeviceMsg<String> getSerialNumber() {
        return connected ? withData("SDPV-STUB-000001") : new DeviceMsg<>(-4012);
    }

    /** Reads the whole firmware file as the device would take it in; the data is its size in bytes. */
    public DeviceMsg<String> upgradeFirmware(File file) {
        if (!connected) {
            return new DeviceMsg<>(-4012);
        }
        if (file == null || !file.isFile()) {
            return new DeviceMsg<>(-4005);
        }
        try {
            return withData(String.valueOf(Files.readAllBytes(file.toPath()).length));
        } catch (IOException e) {
            return new DeviceMsg<>(-4005);
        }
    }

    private static DeviceMsg<String> withData(String data) {
        DeviceMsg<String> msg = new DeviceMsg<>(0);
        msg.setData(data);
        return msg;
    }
}

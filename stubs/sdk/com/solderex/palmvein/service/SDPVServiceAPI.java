package com.solderex.palmvein.service;

import com.solderex.palmvein.service.bean.ExtractFeatureResult;
import com.solderex.palmvein.service.bean.MergeFeatureResult;
import com.solderex.palmvein.service.bean.ServiceMsg;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Stand-in for the vendor's traditional palm-vein algorithm. The licence check always refuses
 * (-2021). A feature is the 128x128 ROI averaged down to 64x64, brought to zero mean and unit
 * variance and quantised to signed bytes (4096). A template (8192) is "SDPVTMPL", the feature count,
 * the mean of the merged features and a CRC32 of everything before it in its last 4 bytes.
 * A feature matches a template when their correlation reaches MATCH.
 */
public class SDPVServiceAPI {
    private static final int ROI = 128 * 128;
    private static final int FEATURE = 4096;
    private static final int TEMPLATE = 8192;
    private static final byte[] MAGIC = "SDPVTMPL".getBytes(StandardCharsets.US_ASCII);
    /** Header: MAGIC and the int count of merged features; the mean feature follows. */
    private static final int HEADER = 12;
    private static final double MATCH = 0.6;
    /** Largest corner movement, in pixels, across the frames that still counts as holding still. */
    private static final int STEADY = 5;

    /** The vendor's licence check: no key is valid. */
    public ServiceMsg<String> initialize(String key) {
        return new ServiceMsg<>(-2021);
    }

    public void terminate() {
    }

    public ServiceMsg<ExtractFeatureResult> extractFeature(byte[] roi) {
        if (roi == null || roi.length != ROI) {
            return new ServiceMsg<>(-2010);
        }
        double[] small = new double[FEATURE];
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                small[(y / 2) * 64 + x / 2] += (roi[y * 128 + x] & 0xFF) / 4.0;
            }
        }
        ServiceMsg<ExtractFeatureResult> msg = new ServiceMsg<>(0);
        msg.setData(new ExtractFeatureResult(quantise(small)));
        return msg;
    }

    /** Merges the first count features (4096 bytes each) of features; mode is 1 as SDPVUnifiedAPI passes it. */
    public ServiceMsg<MergeFeatureResult> mergeFeature(byte[] features, int mode, int count) {
        if (features == null || count < 1 || count > 4 || features.length < count * FEATURE) {
            return new ServiceMsg<>(-2010);
        }
        double[] mean = new double[FEATURE];
        for (int i = 0; i < count * FEATURE; i++) {
            mean[i % FEATURE] += features[i];
        }
        ByteBuffer tmpl = ByteBuffer.allocate(TEMPLATE);
        tmpl.put(MAGIC).putInt(count).put(quantise(mean));
        tmpl.putInt(TEMPLATE - 4, crc(tmpl.array()));
        ServiceMsg<MergeFeatureResult> msg = new ServiceMsg<>(0);
        msg.setData(new MergeFeatureResult(tmpl.array()));
        return msg;
    }

    /** 0 for a template that mergeFeature made, -2022 for any other bytes. */
    public ServiceMsg<Void> checkTmpl(byte[] tmpl, int len) {
        return new ServiceMsg<>(isTemplate(tmpl, 0, len) ? 0 : -2022);
    }

    /** Compares the feature with count templates laid end to end: 0 when any matches, else -2050. */
    public ServiceMsg<Void> identifyFeature(byte[] feature, byte[] tmpl, int count) {
        if (feature == null || feature.length != FEATURE || tmpl == null || count < 1 || tmpl.length < count * TEMPLATE) {
            return new ServiceMsg<>(-2010);
        }
        for (int t = 0; t < count; t++) {
            if (!isTemplate(tmpl, t * TEMPLATE, TEMPLATE)) {
                return new ServiceMsg<>(-2022);
            }
        }
        for (int t = 0; t < count; t++) {
            if (correlation(feature, tmpl, t * TEMPLATE + HEADER) >= MATCH) {
                return new ServiceMsg<>(0);
            }
        }
        return new ServiceMsg<>(-2050);
    }

    /**
     * rects holds len / 8 ROI corner sets (8 ints each, newest first). 0 when no corner coordinate
     * moves more than STEADY pixels across them; otherwise -2060 with goodIndex[0] the frame nearest
     * to all the others.
     */
    public int stabilityCheck(int[] rects, int len, int[] goodIndex) {
        if (rects == null || goodIndex == null || goodIndex.length < 1 || len < 16 || len % 8 != 0 || rects.length < len) {
            return -2010;
        }
        int frames = len / 8;
        int spread = 0;
        for (int k = 0; k < 8; k++) {
            int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
            for (int f = 0; f < frames; f++) {
                min = Math.min(min, rects[f * 8 + k]);
                max = Math.max(max, rects[f * 8 + k]);
            }
            spread = Math.max(spread, max - min);
        }
        goodIndex[0] = 0;
        if (spread <= STEADY) {
            return 0;
        }
        long best = Long.MAX_VALUE;
        for (int f = 0; f < frames; f++) {
            long distance = 0;
            for (int g = 0; g < frames; g++) {
                for (int k = 0; k < 8; k++) {
                    distance += Math.abs(rects[f * 8 + k] - rects[g * 8 + k]);
                }
            }
            if (distance < best) {
                best = distance;
                goodIndex[0] = f;
            }
        }
        return -2060;
    }

    /** Zero mean, unit variance, times 32, clamped to signed bytes; a flat input gives zeros. */
    static byte[] quantise(double[] v) {
        double mean = 0, var = 0;
        for (double d : v) {
            mean += d;
        }
        mean /= v.length;
        for (double d : v) {
            var += (d - mean) * (d - mean);
        }
        double sd = Math.sqrt(var / v.length);
        byte[] out = new byte[v.length];
        for (int i = 0; sd > 1e-9 && i < v.length; i++) {
            out[i] = (byte) Math.max(-127, Math.min(127, Math.round((v[i] - mean) / sd * 32)));
        }
        return out;
    }

    private static boolean isTemplate(byte[] tmpl, int at, int len) {
        if (tmpl == null || len != TEMPLATE || tmpl.length < at + len) {
            return false;
        }
        byte[] t = Arrays.copyOfRange(tmpl, at, at + TEMPLATE);
        ByteBuffer b = ByteBuffer.wrap(t);
        int count = b.getInt(MAGIC.length);
        return Arrays.equals(Arrays.copyOf(t, MAGIC.length), MAGIC) && count >= 1 && count <= 4
                && b.getInt(TEMPLATE - 4) == crc(t);
    }

    /** CRC32 of a template's bytes before its last 4. */
    private static int crc(byte[] tmpl) {
        CRC32 crc = new CRC32();
        crc.update(tmpl, 0, TEMPLATE - 4);
        return (int) crc.getValue();
    }

    /** Pearson correlation of the feature with the 4096 template bytes starting at at. */
    private static double correlation(byte[] feature, byte[] tmpl, int at) {
        double sa = 0, sb = 0, sab = 0, saa = 0, sbb = 0;
        for (int i = 0; i < FEATURE; i++) {
            double a = feature[i], b = tmpl[at + i];
            sa += a;
            sb += b;
            sab += a * b;
            saa += a * a;
            sbb += b * b;
        }
        double cov = sab - sa * sb / FEATURE;
        double den = Math.sqrt((saa - sa * sa / FEATURE) * (sbb - sb * sb / FEATURE));
        return den > 0 ? cov / den : 0;
    }
}

package com.solderex.palmvein.service;

import java.util.Arrays;

/**
 * Stand-in for the vendor's deep-learning palm index (PVM310). The 512-byte index of a 128x128 ROI
 * is its 16x16 grid of 8x8 block means followed by the grid of block contrasts (mean absolute
 * difference to the right and lower neighbours), each normalised and quantised as the traditional
 * feature is. The 2048-byte fusion of n indexes is their mean, then up to three of them nearest to
 * that mean, nearest first, zero-filled.
 */
public class PVM310PalmRecognition {
    private static final int INDEX = 512;

    public int PVM310InitFunc() {
        return 0;
    }

    public void PVM310ReleaseFunc() {
    }

    public int PVM310ExtractFeatSortFunc(byte[] roi, int w, int h, byte[] out, int outLen) {
        if (roi == null || w != 128 || h != 128 || roi.length < w * h || out == null || outLen != INDEX || out.length < INDEX) {
            return -2010;
        }
        double[] mean = new double[256];
        double[] contrast = new double[256];
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                int v = roi[y * 128 + x] & 0xFF;
                int cell = (y / 8) * 16 + x / 8;
                mean[cell] += v / 64.0;
                if (x < 127 && y < 127) {
                    contrast[cell] += Math.abs(v - (roi[y * 128 + x + 1] & 0xFF)) + Math.abs(v - (roi[(y + 1) * 128 + x] & 0xFF));
                }
            }
        }
        System.arraycopy(SDPVServiceAPI.quantise(mean), 0, out, 0, 256);
        System.arraycopy(SDPVServiceAPI.quantise(contrast), 0, out, 256, 256);
        return 0;
    }

    public int PVM310FeatFusTemplSortFunc(byte[] indexes, int n, byte[] out) {
        if (indexes == null || n < 1 || n > 4 || indexes.length < n * INDEX || out == null || out.length < 4 * INDEX) {
            return -2010;
        }
        double[] mean = new double[INDEX];
        for (int i = 0; i < n * INDEX; i++) {
            mean[i % INDEX] += indexes[i] / (double) n;
        }
        double[] distance = new double[n];
        Integer[] order = new Integer[n];
        for (int k = 0; k < n; k++) {
            order[k] = k;
            for (int i = 0; i < INDEX; i++) {
                distance[k] += Math.abs(indexes[k * INDEX + i] - mean[i]);
            }
        }
        Arrays.sort(order, (a, b) -> Double.compare(distance[a], distance[b]));
        Arrays.fill(out, 0, 4 * INDEX, (byte) 0);
        for (int i = 0; i < INDEX; i++) {
            out[i] = (byte) Math.round(mean[i]);
        }
        for (int k = 0; k < Math.min(n, 3); k++) {
            System.arraycopy(indexes, order[k] * INDEX, out, (k + 1) * INDEX, INDEX);
        }
        return 0;
    }
}

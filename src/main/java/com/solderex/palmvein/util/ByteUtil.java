package com.solderex.palmvein.util;

/**
 * Byte array helpers.
 */
public class ByteUtil {

    /**
     * Returns a new array holding length bytes of src from start.
     */
    public static byte[] cutByteArray(byte[] src, int start, int length) {
        byte[] result = new byte[length];
        // Throws IndexOutOfBoundsException when start + length runs past the end of src.
        System.arraycopy(src, start, result, 0, length);
        return result;
    }
}

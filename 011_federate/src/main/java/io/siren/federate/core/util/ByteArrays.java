package io.siren.federate.core.util;

import org.apache.lucene.util.ArrayUtil;

/**
 * Helpers for reusable byte arrays
 */
public final class ByteArrays {

    private ByteArrays() {}

    /**
     * Returns the given array when it holds at least minSize bytes, else a larger array. The
     * content of the given array is not kept.
     */
    public static byte[] grow(byte[] array, int minSize) {
        if (array == null) {
            return new byte[ArrayUtil.oversize(minSize, Byte.BYTES)];
        }
        if (array.length >= minSize) {
            return array;
        }
        return new byte[ArrayUtil.oversize(minSize, Byte.BYTES)];
    }
}

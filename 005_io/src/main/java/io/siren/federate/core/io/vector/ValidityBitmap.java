package io.siren.federate.core.io.vector;

import org.apache.lucene.util.FixedBitSet;

/**
 * Sizes of the validity bitmaps that track the null values of a vector, as encoded by
 * {@link BitSetCodec}.
 */
public final class ValidityBitmap {

    /**
     * The largest number of values a bitmap can track: its words are counted by an int.
     */
    static final int MAX_CAPACITY = Integer.MAX_VALUE - Long.SIZE;

    private ValidityBitmap() {
    }

    /**
     * The largest encoded size of the bitmap of valueCount values: the header plus one long for
     * every 64 values, e.g. 100 values give 5 + 2 * 8 = 21 bytes.
     */
    public static int sizeInBytes(int valueCount) {
        return BitSetCodec.HEADER_BYTES + FixedBitSet.bits2words(valueCount) * Long.BYTES;
    }

    /**
     * The number of variable-width values whose offset (4 bytes) and validity bit fit in the given
     * number of bytes, e.g. 33 bytes give 8 values. It is never less than 8.
     */
    public static int bufferSizeFor(int capacityInBytes) {
        final int valueCount = (int) (capacityInBytes * (long) Byte.SIZE / (Integer.BYTES * Byte.SIZE + 1));
        return Math.max(Byte.SIZE, valueCount);
    }

    /**
     * Checks that a bitmap can track the given number of values.
     */
    public static void checkCapacity(int valueCount) {
        if (valueCount <= 0 || valueCount > MAX_CAPACITY) {
            throw new IllegalArgumentException("Invalid number of values for a validity bitmap: " + valueCount);
        }
    }
}

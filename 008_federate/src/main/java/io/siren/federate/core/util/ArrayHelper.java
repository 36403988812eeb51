package io.siren.federate.core.util;

import java.util.Arrays;
import java.util.function.Supplier;

import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.RamUsageEstimator;

/**
 * Grows arrays that are reused from one document to the next. An array that is already large
 * enough is returned as it is; a larger one keeps the existing elements.
 */
public final class ArrayHelper {

    private ArrayHelper() {
    }

    public static byte[] grow(byte[] array, int minSize) {
        return ArrayUtil.grow(array, minSize);
    }

    public static long[] grow(long[] array, int minSize) {
        return ArrayUtil.grow(array, minSize);
    }

    /**
     * The new slots are filled by the factory, so every element up to the new length is usable.
     */
    public static <T> T[] grow(T[] array, int minSize, Supplier<T> factory) {
        if (array.length >= minSize) {
            return array;
        }
        T[] grown = Arrays.copyOf(array, ArrayUtil.oversize(minSize, RamUsageEstimator.NUM_BYTES_OBJECT_REF));
        for (int i = array.length; i < grown.length; i++) {
            grown[i] = factory.get();
        }
        return grown;
    }
}

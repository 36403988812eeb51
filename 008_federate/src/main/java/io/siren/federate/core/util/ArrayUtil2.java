package io.siren.federate.core.util;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Array growth without over-allocation: an array that is already long enough is returned as is,
 * a shorter one is copied into an array of exactly the requested length. Callers may therefore use
 * the array length as the number of entries.
 */
public class ArrayUtil2 {

    private ArrayUtil2() {
    }

    public static int[] grow(int[] array, int minSize) {
        return array.length >= minSize ? array : Arrays.copyOf(array, minSize);
    }

    public static long[] grow(long[] array, int minSize) {
        return array.length >= minSize ? array : Arrays.copyOf(array, minSize);
    }

    public static byte[] grow(byte[] array, int minSize) {
        return array.length >= minSize ? array : Arrays.copyOf(array, minSize);
    }

    /**
     * The new slots are filled with objects from the factory, so every slot of the returned array
     * is set.
     */
    public static <T> T[] grow(T[] array, int minSize, Supplier<T> factory) {
        if (array.length >= minSize) {
            return array;
        }
        T[] grown = Arrays.copyOf(array, minSize);
        for (int i = array.length; i < minSize; i++) {
            grown[i] = factory.get();
        }
        return grown;
    }
}

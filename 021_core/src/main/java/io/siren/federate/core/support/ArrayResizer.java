package io.siren.federate.core.support;

import java.util.Arrays;

public class ArrayResizer {

    private ArrayResizer() {
    }

    /**
     * An array that holds at least length bytes: the given one when it is large enough, else a new
     * one, whose content is not kept.
     */
    public static byte[] resize(byte[] array, int length) {
        return array.length >= length ? array : new byte[length];
    }

    /**
     * A copy of the array of exactly the given length when it is longer than the array, else the
     * array itself.
     */
    public static int[] grow(int[] array, int length) {
        return length > array.length ? Arrays.copyOf(array, length) : array;
    }

    public static long[] grow(long[] array, int length) {
        return length > array.length ? Arrays.copyOf(array, length) : array;
    }

    public static short[] grow(short[] array, int length) {
        return length > array.length ? Arrays.copyOf(array, length) : array;
    }
}

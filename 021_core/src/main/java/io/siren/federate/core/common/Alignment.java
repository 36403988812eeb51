package io.siren.federate.core.common;

/**
 * Alignment of value counts for code that handles values in unrolled blocks of
 * {@link #BLOCK_SIZE} values.
 */
public final class Alignment {

    public static final int BLOCK_SIZE = 32;

    private Alignment() {
    }

    /**
     * The number of values that whole blocks cover: the largest multiple of BLOCK_SIZE that is not
     * greater than count, e.g. 64 for 70. The values past it are handled one by one.
     */
    public static int roundUp(int count) {
        return count & -BLOCK_SIZE;
    }
}

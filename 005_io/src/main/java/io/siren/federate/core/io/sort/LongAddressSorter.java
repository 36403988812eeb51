/*
 * Same scheme as the int sorter but for eight-byte values: the value buffer is indexed in longs
 * while the address buffer stays in four-byte ints, so the two buffers use different strides for
 * the same index.
 */
package io.siren.federate.core.io.sort;

import java.util.concurrent.ForkJoinPool;

import org.apache.arrow.memory.ArrowBuf;

/**
 * Sorts a buffer of long values and moves the matching int entries of the address buffer along with them.
 */
public final class LongAddressSorter extends ParallelSorter {

    private final ArrowBuf values;
    private final ArrowBuf addresses;

    public LongAddressSorter(ArrowBuf values, ArrowBuf addresses, ForkJoinPool forkJoinPool) {
        super(forkJoinPool);
        this.values = values;
        this.addresses = addresses;
    }

    @Override
    protected int compare(int i, int j) {
        // Index 3 reads bytes 24 to 31 of the value buffer.
        final long o1 = values.getLong(i * Long.BYTES);
        final long o2 = values.getLong(j * Long.BYTES);
        return o1 == o2? 0: o1 < o2? -1 : 1;
    }

    @Override
    protected void swap(int i, int j) {
        final long tmp = values.getLong(i * Long.BYTES);
        values.setLong(i * Long.BYTES, values.getLong(j * Long.BYTES));
        values.setLong(j * Long.BYTES, tmp);

        // Addresses use int offsets: index 3 swaps bytes 12 to 15, keeping each address paired
        // with its long value.
        final int tmpAddr = addresses.getInt(i * Integer.BYTES);
        addresses.setInt(i * Integer.BYTES, addresses.getInt(j * Integer.BYTES));
        addresses.setInt(j * Integer.BYTES, tmpAddr);
    }

    @Override
    protected SortTask createTask(int from, int to, int maxDepth) {
        return new LongSortTask(from, to, maxDepth);
    }

    private final class LongSortTask extends SortTask {
        private long pivot = 0L;

        private LongSortTask(int from, int to, int maxDepth) {
            super(from, to, maxDepth);
        }

        @Override
        protected void setPivot(int i) {
            // A copied value, so it survives swaps of its source slot; each task has its own.
            pivot = values.getLong(i * Long.BYTES);
        }

        @Override
        protected int compareToPivot(int i) {
            // Negative when the pivot is below the value at i.
            final long o1 = pivot;
            final long o2 = values.getLong(i * Long.BYTES);
            return o1 == o2? 0: o1 < o2? -1 : 1;
        }
    }
}

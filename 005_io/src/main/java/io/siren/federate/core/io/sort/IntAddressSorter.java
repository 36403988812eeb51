/*
 * Plugs an int buffer into the parallel introsort: indices are scaled by four bytes to reach
 * values, every swap moves a value and its address entry together, and each task keeps its own
 * copy of the pivot.
 */
package io.siren.federate.core.io.sort;

import java.util.concurrent.ForkJoinPool;

import org.apache.arrow.memory.ArrowBuf;

/**
 * Sorts a buffer of int values and moves the matching entries of the address buffer along with them.
 */
public final class IntAddressSorter extends ParallelSorter {

    private final ArrowBuf values;
    private final ArrowBuf addresses;

    public IntAddressSorter(ArrowBuf values, ArrowBuf addresses, ForkJoinPool forkJoinPool) {
        super(forkJoinPool);
        this.values = values;
        this.addresses = addresses;
    }

    @Override
    protected int compare(int i, int j) {
        // Index 3 reads bytes 12 to 15; ordering is signed int order.
        final int o1 = values.getInt(i * Integer.BYTES);
        final int o2 = values.getInt(j * Integer.BYTES);
        return o1 == o2? 0: o1 < o2? -1 : 1;
    }

    @Override
    protected void swap(int i, int j) {
        final int tmp = values.getInt(i * Integer.BYTES);
        values.setInt(i * Integer.BYTES, values.getInt(j * Integer.BYTES));
        values.setInt(j * Integer.BYTES, tmp);

        // The address buffer is swapped at the same offsets, so each address stays paired with its
        // value.
        final int tmpAddr = addresses.getInt(i * Integer.BYTES);
        addresses.setInt(i * Integer.BYTES, addresses.getInt(j * Integer.BYTES));
        addresses.setInt(j * Integer.BYTES, tmpAddr);
    }

    @Override
    protected SortTask createTask(int from, int to, int maxDepth) {
        return new IntSortTask(from, to, maxDepth);
    }

    private final class IntSortTask extends SortTask {
        private int pivot = 0;

        private IntSortTask(int from, int to, int maxDepth) {
            super(from, to, maxDepth);
        }

        @Override
        protected void setPivot(int i) {
            // The pivot value is copied out, so later swaps that move the pivot's slot do not
            // change it.
            pivot = values.getInt(i * Integer.BYTES);
        }

        @Override
        protected int compareToPivot(int i) {
            // Order is reversed from compare: negative means the pivot is smaller than the value
            // at i.
            final int o1 = pivot;
            final int o2 = values.getInt(i * Integer.BYTES);
            return o1 == o2? 0: o1 < o2? -1 : 1;
        }
    }
}

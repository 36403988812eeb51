/*
 * Sorts a buffer of 8-byte longs in ascending order on a fork/join pool. Every swap is also
 * applied to a parallel buffer of 4-byte int addresses, so each address stays next to the value it
 * came with. Each sort task caches its pivot in its own field.
 */
package io.siren.federate.core.sort;

import java.util.concurrent.ForkJoinPool;

import org.apache.arrow.memory.ArrowBuf;

public final class LongArrowSorter extends BufferSorter {
  private final ArrowBuf values;
  private final ArrowBuf addresses;

  public LongArrowSorter(ArrowBuf arr, ArrowBuf addresses, ForkJoinPool forkJoinPool) {
    super(forkJoinPool);
    this.values = arr;
    this.addresses = addresses;
  }

  @Override
  protected int compare(int i, int j) {
    long o1 = values.getLong(i * Long.BYTES);
    long o2 = values.getLong(j * Long.BYTES);
    return o1 == o2 ? 0 : o1 < o2 ? -1 : 1;
  }

  @Override
  protected void swap(int i, int j) {
    long tmp = values.getLong(i * Long.BYTES);
    values.setLong(i * Long.BYTES, values.getLong(j * Long.BYTES));
    values.setLong(j * Long.BYTES, tmp);
    // addresses move together with their values
    int tmpAddr = addresses.getInt(i * Integer.BYTES);
    addresses.setInt(i * Integer.BYTES, addresses.getInt(j * Integer.BYTES));
    addresses.setInt(j * Integer.BYTES, tmpAddr);
  }

  @Override
  protected BufferSorter.SortTask createTask(int from, int to, int maxDepth) {
    return new LongPivot(from, to, maxDepth);
  }

  private final class LongPivot extends SortTask {
    private long pivot = 0;

    private LongPivot(int from, int to, int maxDepth) {
      super(from, to, maxDepth);
    }

    @Override
    protected void setPivot(int i) {
      pivot = values.getLong(i * Long.BYTES);
    }

    @Override
    protected int compareToPivot(int i) {
      long o1 = pivot;
      long o2 = values.getLong(i * Long.BYTES);
      // Comparing directly rather than subtracting keeps the sign right even where o1 - o2 would
      // overflow a long.
      return o1 == o2 ? 0 : o1 < o2 ? -1 : 1;
    }
  }
}

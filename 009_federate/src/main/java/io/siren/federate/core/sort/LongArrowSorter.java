package io.siren.federate.core.sort;

import java.util.concurrent.ForkJoinPool;

import org.apache.arrow.memory.ArrowBuf;

/**
 * Sorts 8-byte signed longs in ascending order, while addresses keeps 4-byte entries. The two
 * buffers therefore use different strides.
 */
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
    long o1 = values.getLong(i * 8);
    long o2 = values.getLong(j * 8);
    return o1 == o2 ? 0 : o1 < o2 ? -1 : 1;
  }

  @Override
  protected void swap(int i, int j) {
    long tmp = values.getLong(i * 8);
    values.setLong(i * 8, values.getLong(j * 8));
    values.setLong(j * 8, tmp);
    // addresses move together with their values
    int tmpAddr = addresses.getInt(i * 4);
    addresses.setInt(i * 4, addresses.getInt(j * 4));
    addresses.setInt(j * 4, tmpAddr);
  }

  @Override
  protected BufferSorter.SortTask createTask(int from, int to, int maxDepth) {
    return new LongPivot(from, to, maxDepth);
  }

  private final class LongPivot extends SortTask {
    /**
     * A per-task copy of one value, read from the buffer once per setPivot.
     */
    private long pivot = 0;

    private LongPivot(int from, int to, int maxDepth) {
      super(from, to, maxDepth);
    }

    @Override
    protected void setPivot(int i) {
      pivot = values.getLong(i * 8);
    }

    @Override
    protected int compareToPivot(int i) {
      long o1 = pivot;
      long o2 = values.getLong(i * 8);
      return o1 == o2 ? 0 : o1 < o2 ? -1 : 1;
    }
  }
}

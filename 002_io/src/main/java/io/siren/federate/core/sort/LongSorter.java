/*
 * Sorts a buffer of 8-byte keys in place on a fork-join pool, moving a parallel buffer of 4-byte
 * addresses with every key swap so the addresses end up in key order. The inherited sort drives
 * the tasks, which call swap and the per-task pivot methods defined here.
 */
package io.siren.federate.core.sort;

import java.util.concurrent.ForkJoinPool;

import org.apache.arrow.memory.ArrowBuf;

/** Parallel sorter for long keys; the address buffer is swapped along with the keys. */
public final class LongSorter extends ParallelSorter {

  private final ArrowBuf arrowBuf;
  private final ArrowBuf addressBuf;

  public LongSorter(ArrowBuf arr, ArrowBuf addresses, ForkJoinPool forkJoinPool) {
    super(forkJoinPool);
    this.arrowBuf = arr;
    this.addressBuf = addresses;
  }

  @Override
  protected int compare(int i, int j) {
    // Keys sit at i * 8. The three-way test avoids the overflow that subtracting two longs could
    // cause.
    final long o1 = this.arrowBuf.getLong(i * Long.BYTES);
    final long o2 = this.arrowBuf.getLong(j * Long.BYTES);
    return o1 == o2 ? 0 : o1 < o2 ? -1 : 1;
  }

  @Override
  protected void swap(int i, int j) {
    // The addresses at i * 4 are swapped together with the keys, which keeps the two buffers
    // aligned row for row.
    long tmp = this.arrowBuf.getLong(i * Long.BYTES);
    this.arrowBuf.setLong(i * Long.BYTES, this.arrowBuf.getLong(j * Long.BYTES));
    this.arrowBuf.setLong(j * Long.BYTES, tmp);
    int tmpAddr = this.addressBuf.getInt(i * Integer.BYTES);
    this.addressBuf.setInt(i * Integer.BYTES, this.addressBuf.getInt(j * Integer.BYTES));
    this.addressBuf.setInt(j * Integer.BYTES, tmpAddr);
  }

  @Override
  protected SortTask createTask(int from, int to, int maxDepth) {
    return new LongSortTask(from, to, maxDepth);
  }

  private final class LongSortTask extends SortTask {

    /**
     * Each task caches its own pivot value, so concurrent tasks never share it.
     */
    private long pivot = 0;

    private LongSortTask(int from, int to, int maxDepth) {
        super(from, to, maxDepth);
    }

    @Override
    protected void setPivot(int i) {
      this.pivot = LongSorter.this.arrowBuf.getLong(i * Long.BYTES);
    }

    @Override
    protected int compareToPivot(int i) {
      // Returns the sign of the pivot against element i; for example, pivot 5 against key 3 gives
      // 1.
      final long o1 = this.pivot;
      final long o2 = LongSorter.this.arrowBuf.getLong(i * Long.BYTES);
      return o1 == o2 ? 0 : o1 < o2 ? -1 : 1;
    }
  }

}

/*
 * Sorts a buffer of 4-byte ints in ascending order on a fork/join pool. Every swap is also applied
 * to a parallel buffer of 4-byte addresses, so each address stays next to the value it came with.
 * Each sort task caches its pivot value in its own field.
 */
package io.siren.federate.core.sort;

import java.util.concurrent.ForkJoinPool;

import org.apache.arrow.memory.ArrowBuf;

public final class IntArrowSorter extends BufferSorter {
  private final ArrowBuf values;
  private final ArrowBuf addresses;

  public IntArrowSorter(ArrowBuf arr, ArrowBuf addresses, ForkJoinPool forkJoinPool) {
    super(forkJoinPool);
    this.values = arr;
    this.addresses = addresses;
  }

  @Override
  protected int compare(int i, int j) {
    // Slot i lives at byte offset i * 4, so slot 3 is read from byte 12.
    int o1 = values.getInt(i * Integer.BYTES);
    int o2 = values.getInt(j * Integer.BYTES);
    // Comparing directly, rather than returning o1 - o2, avoids the overflow that subtraction hits
    // with Integer.MIN_VALUE and 1.
    return o1 == o2 ? 0 : o1 < o2 ? -1 : 1;
  }

  @Override
  protected void swap(int i, int j) {
    int tmp = values.getInt(i * Integer.BYTES);
    values.setInt(i * Integer.BYTES, values.getInt(j * Integer.BYTES));
    values.setInt(j * Integer.BYTES, tmp);
    // addresses move together with their values
    int tmpAddr = addresses.getInt(i * Integer.BYTES);
    addresses.setInt(i * Integer.BYTES, addresses.getInt(j * Integer.BYTES));
    addresses.setInt(j * Integer.BYTES, tmpAddr);
  }

  @Override
  protected BufferSorter.SortTask createTask(int from, int to, int maxDepth) {
    return new IntPivot(from, to, maxDepth);
  }

  private final class IntPivot extends SortTask {
    private int pivot = 0;

    private IntPivot(int from, int to, int maxDepth) {
      super(from, to, maxDepth);
    }

    @Override
    protected void setPivot(int i) {
      pivot = values.getInt(i * Integer.BYTES);
    }

    @Override
    protected int compareToPivot(int i) {
      int o1 = pivot;
      int o2 = values.getInt(i * Integer.BYTES);
      return o1 == o2 ? 0 : o1 < o2 ? -1 : 1;
    }
  }
}

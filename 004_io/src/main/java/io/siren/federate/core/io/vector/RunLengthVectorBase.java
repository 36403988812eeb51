/*
 * Shared base of the run-length vectors. It keeps the logical value count, checks decoded runs
 * against that count, and grows the run arrays. It wraps an Arrow ZeroVector, reports 0 bytes for
 * any capacity and ignores allocation requests, since the values live in the subclasses' Java
 * arrays.
 */
package io.siren.federate.core.io.vector;

import java.util.Arrays;

import org.apache.arrow.vector.ZeroVector;
import org.elasticsearch.ElasticsearchException;

public abstract class RunLengthVectorBase extends BaseVector<ZeroVector> {
  protected int valueCount;

  RunLengthVectorBase(String name) {
    super(name, new ZeroVector());
  }

  RunLengthVectorBase(String name, int length) {
    super(name, new ZeroVector());
    valueCount = length;
  }

  /**
   * Adds the counts in the even slots and throws when the total differs from valueCount. For
   * example, runs [2,7,1,3] pass only when valueCount is 3.
   */
  protected void validateRuns(int[] data, int valueCount) {
    int total = 0;
    for (int i = 0; i < data.length; i += 2) {
      total += data[i];
    }
    if (total != valueCount) {
      throw new ElasticsearchException("Invalid RLE data: expected {} values in total but got {}", valueCount, Arrays.toString(data));
    }
  }

  protected void validateRuns(long[] data, int valueCount) {
    int total = 0;
    for (int i = 0; i < data.length; i += 2) {
      total += data[i];
    }
    if (total != valueCount) {
      throw new ElasticsearchException("Invalid RLE data: expected {} values in total but got {}", valueCount, Arrays.toString(data));
    }
  }

  protected int[] growIntArray(int[] array, int length) {
    // Returns the same array when it is already long enough, so callers must keep the returned
    // reference.
    if (array.length >= length) {
      return array;
    }
    return Arrays.copyOf(array, length);
  }

  protected long[] growLongArray(long[] array, int length) {
    if (array.length >= length) {
      return array;
    }
    return Arrays.copyOf(array, length);
  }
  /**
   * Does nothing, because there is no Arrow buffer to allocate.
   */
  @Override
  public void allocateBytes(int initialCapacityInBytes) {

  }

  @Override
  public void setValueCount(int valueCount) {
    // Only the recorded count changes; the runs are not trimmed or extended to match.
    this.valueCount = valueCount;
  }

  @Override
  public int getValueCount2() {
    return valueCount;
  }

  @Override
  protected int bytesFor(int capacity) {
    return 0;
  }
}

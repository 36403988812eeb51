/*
 * Shared base for run-length encoded vectors: it wraps the Arrow ZeroVector instead of a real
 * Arrow buffer, so subclasses keep their runs in Java arrays and this class only tracks the
 * logical value count. Capacity and size both report that count, buffer sizing reports zero and
 * allocation does nothing.
 */
package io.siren.federate.core.io.vector;

import java.util.Arrays;

import org.apache.arrow.vector.ZeroVector;
import org.elasticsearch.ElasticsearchException;

public abstract class AbstractRunLengthVector extends ValueVectorBase<ZeroVector> {
  protected int valueCount;

  AbstractRunLengthVector() {
    super(ZeroVector.INSTANCE);
  }

  AbstractRunLengthVector(int length) {
    super(ZeroVector.INSTANCE);
    this.valueCount = length;
  }

  @Override
  public byte getTypeWidth() {
    return 0;
  }

  @Override
  public void setValueCount(int valueCount) {
    this.valueCount = valueCount;
  }

  @Override
  public int getValueCapacity() {
    return valueCount;
  }

  /**
   * Sums the run lengths at even positions and requires them to equal valueCount; for runs
   * [3,7,2,9] the total is 5, so a valueCount of 5 passes and 4 throws with the raw array in the
   * message.
   */
  protected void validateRuns(int[] data, int valueCount) {
    int total = 0;
    for (int i = 0; i < data.length; i += 2) {
      total += data[i];
    }
    if (total != valueCount) {
      throw new ElasticsearchException(
          "Invalid RLE data: expected {} values in total but got {}",
          valueCount,
          Arrays.toString(data)
      );
    }
  }

  protected void validateRuns(long[] data, int valueCount) {
    int total = 0;
    for (int i = 0; i < data.length; i += 2) {
      total += data[i];
    }
    if (total != valueCount) {
      throw new ElasticsearchException(
          "Invalid RLE data: expected {} values in total but got {}",
          valueCount,
          Arrays.toString(data)
      );
    }
  }

  @Override
  public void setValueCountUnchecked(int valueCount) {
    this.valueCount = valueCount;
  }

  @Override
  public int size() {
    return valueCount;
  }

  @Override
  protected int getBufferSizeFor(int capacity) {
    return 0;
  }

  @Override
  public void allocateBytes(int initialCapacityInBytes) { }
}

/*
 * Stores int values in run-length form, where runs is a flat array of (count, value) pairs. An
 * append either extends the last run when the value repeats or adds a new pair. setValue ignores
 * its index and always works on the last run, so values must be appended in index order. getValue
 * finds an index by adding run counts from the start. The buffer constructor reads the pairs back
 * as 4-byte ints and checks that the counts add up to valueCount, and writeTo emits the same flat
 * array.
 */
package io.siren.federate.core.io.vector;

import java.io.IOException;
import java.util.Arrays;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.elasticsearch.common.io.stream.StreamOutput;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.util.BitSetUtil;
import io.siren.federate.core.io.buffer.BufferManager;

public class RunLengthIntVector extends RunLengthVectorBase {
  // pairs of (run length, value)
  private int[] runs = new int[0];
  /**
   * Value of the last run. Each new value is compared with it to decide whether to extend that run
   * or start a new one.
   */
  private int lastValue;

  private RunLengthIntVector(RunLengthIntVector that) {
    super(that.name, that.valueCount);
    // The copy gets its own runs array, so later appends on either side do not show in the other.
    this.runs = Arrays.copyOf(that.runs, that.runs.length);
    lastValue = that.lastValue;
  }

  RunLengthIntVector(String name) {
    super(name);
  }

  RunLengthIntVector(ArrowBuf arrowBuf, String name, int valueCount) {
    super(name, valueCount);
    // Each 4-byte slot becomes one array entry, so a 16-byte buffer yields four ints, which is two
    // runs.
    int encLength = (int) (arrowBuf.capacity() / 4);
    runs = new int[encLength];
    for (int encOffset = 0; encOffset < encLength; encOffset++) {
      runs[encOffset] = arrowBuf.getInt(encOffset * 4);
    }
    validateRuns(runs, valueCount);
  }


  @Override
  public int getBufferSize() {
    return runs.length * 4;
  }

  @Override
  public void setSafe(int index, ValueHolder holder) {
    setSafe(index, (NullableUInt8Holder) holder);
  }

  @Override
  public void setValue(int index, int isSet, long value) {
    assert isSet > 0;
    int newVal = (int) value;
    // Appending 7, 7, 3 gives runs [1,7], then [2,7], then [2,7,1,3].
    if (runs.length == 0 || lastValue != newVal) {
      this.lastValue = newVal;
      // The array grows by exactly one pair per new run and is copied each time.
      runs = growIntArray(runs, runs.length + 2);
      runs[runs.length - 2] = 0;
      runs[runs.length - 1] = newVal;
      // Each new pair adds 8 bytes to sizeCounter, for two 4-byte ints.
      sizeCounter.getAndAdd(8);
    }
    runs[runs.length - 2] ++;
  }

  @Override
  public void setSafe(int index, NullableUInt8Holder holder) {
    setValue(index, holder.isSet, holder.value);
  }

  @Override
  public void getValue(int index, ValueHolder holder) {
    getValue(index, (NullableUInt8Holder) holder);
  }

  @Override
  public void getValue(int index, NullableUInt8Holder holder) {
    // Linear scan. With runs [2,7,1,3], index 1 lands in the first run (sum 2) and gives 7, and
    // index 2 reaches sum 3 and gives 3. Index 3 or higher throws.
    int sum = 0;
    for (int offset = 0; offset < runs.length; offset += 2) {
      sum += runs[offset];
      if (index < sum) {
        holder.value = runs[offset + 1];
        holder.isSet = 1;
        return;
      }
    }

    throw new IllegalArgumentException("Unable to get element at index " + index);
  }

  @Override
  public ArrowVector transfer(BufferAllocator allocator) {
    checkNotFrozen();
    ArrowVector newVec = new RunLengthIntVector(this);
    // This vector's runs are cleared, so the data lives only in the returned copy.
    runs = null;
    return newVec;
  }

  @Override
  public ArrowVector splitAndTransfer(BufferManager bufferManager) {
    checkNotFrozen();
    // Unlike transfer, the source keeps its runs, and the two vectors hold independent arrays.
    return new RunLengthIntVector(this);
  }

  @Override
  public void writeTo(int field, boolean isFirst, StreamOutput out) throws IOException {
    // Field 0 is the only field. Every entry of runs, counts and values alike, is written in array
    // order. Any other field index throws.
    if (field == 0) {
      for (int i = 0; i < runs.length; i++) {
        BitSetUtil.write(runs[i], out);
      }
    } else {
      throw new IllegalArgumentException();
    }
  }

  @Override
  public int getSerializedSize(boolean isFirst) {
    // Counts 4 bytes per array entry, the same figure as getBufferSize.
    return runs.length * 4;
  }

  @Override
  public ArrowVector.Cursor getReader() {
    return new Reader();
  }

  private class Reader extends BaseCursor {
    private final NullableUInt8Holder holder = new NullableUInt8Holder();

    Reader() {
      super(valueCount);
    }

    @Override
    public NullableUInt8Holder next() {
      // Each call rescans runs from the start through getValue and reuses one holder, so copy the
      // value before calling next again.
      getValue(index++, holder);
      return holder;
    }
  }
}

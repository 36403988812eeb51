/*
 * Stores short values in run-length form in an int array of (count, value) pairs. Each value is
 * narrowed to a short before it is compared with the last run. Appends must come in index order,
 * since setValue extends or adds to the last run and ignores its index. getValue adds run counts
 * from the start to find an index. The buffer constructor decodes 4-byte ints and checks that the
 * counts sum to valueCount, and writeTo writes the flat array.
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

public class RunLengthShortVector extends RunLengthVectorBase {
  // pairs of (run length, value)
  private int[] runs = new int[0];
  /**
   * Value of the last run, kept as a short so it compares against the narrowed new value.
   */
  private short lastValue;

  private RunLengthShortVector(RunLengthShortVector that) {
    super(that.name, that.valueCount);
    // The copy gets its own runs array, so later changes on one side do not reach the other.
    this.runs = Arrays.copyOf(that.runs, that.runs.length);
    lastValue = that.lastValue;
  }

  RunLengthShortVector(String name) {
    super(name);
  }

  RunLengthShortVector(ArrowBuf arrowBuf, String name, int valueCount) {
    super(name, valueCount);
    // Each 4-byte slot is one int, so values are read back as ints rather than 2-byte shorts.
    int encLength = arrowBuf.capacity() / 4;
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
    // Narrowing happens before the comparison, so 1 and 65537 both become 1 and share a run:
    // appending them gives [2,1].
    short newVal = (short) value;
    if (runs.length == 0 || lastValue != newVal) {
      this.lastValue = newVal;
      runs = growIntArray(runs, runs.length + 2);
      runs[runs.length - 2] = 0;
      runs[runs.length - 1] = newVal;
      // Each new pair adds 8 bytes, since counts and values are both stored as 4-byte ints.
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
    // With runs [3,4,2,-1], indexes 0 to 2 give 4, indexes 3 and 4 give -1, and index 5 or higher
    // throws.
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
    ArrowVector newVec = new RunLengthShortVector(this);
    // This vector's runs are cleared, so the data remains only in the returned copy.
    runs = null;
    return newVec;
  }

  @Override
  public ArrowVector splitAndTransfer(BufferManager bufferManager) {
    checkNotFrozen();
    // Unlike transfer, the source keeps its runs, and each vector has its own array.
    return new RunLengthShortVector(this);
  }

  @Override
  public void writeTo(int field, boolean isFirst, StreamOutput out) throws IOException {
    // Field 0 is the only field and writes every int of runs in order. Any other field number
    // throws.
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
    // 4 bytes per array entry, matching getBufferSize.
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
      // Each call rescans the runs and reuses one holder, so the value must be copied before
      // moving on.
      getValue(index++, holder);
      return holder;
    }
  }
}

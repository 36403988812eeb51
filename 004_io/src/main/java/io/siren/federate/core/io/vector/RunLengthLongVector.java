/*
 * Stores long values in run-length form, where runs is a flat long array of (count, value) pairs.
 * A repeated value extends the last run and any other value appends a new pair. Because setValue
 * ignores its index, values must arrive in index order. getValue locates an index by adding counts
 * from the first run. The buffer constructor decodes 8-byte slots and checks that the counts total
 * valueCount, and writeTo writes the flat array back out.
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

public class RunLengthLongVector extends RunLengthVectorBase {
  // pairs of (run length, value)
  private long[] runs = new long[0];
  /**
   * Value of the last run. The next appended long is compared with it to choose between extending
   * the run and starting a new one.
   */
  private long lastValue;

  private RunLengthLongVector(RunLengthLongVector that) {
    super(that.name, that.valueCount);
    // The copy gets a separate runs array, so appends to one vector leave the other unchanged.
    this.runs = Arrays.copyOf(that.runs, that.runs.length);
    lastValue = that.lastValue;
  }

  RunLengthLongVector(String name) {
    super(name);
  }

  RunLengthLongVector(ArrowBuf arrowBuf, String name, int valueCount) {
    super(name, valueCount);
    // Each 8-byte slot becomes one long, so a 32-byte buffer holds four entries, which is two
    // (count, value) pairs.
    int encLength = (int) (arrowBuf.capacity() / 8);
    runs = new long[encLength];
    for (int encOffset = 0; encOffset < encLength; encOffset++) {
      runs[encOffset] = arrowBuf.getLong(encOffset * 8);
    }
    validateRuns(runs, valueCount);
  }


  @Override
  public int getBufferSize() {
    return runs.length * 8;
  }

  @Override
  public void setSafe(int index, ValueHolder holder) {
    setSafe(index, (NullableUInt8Holder) holder);
  }

  @Override
  public void setValue(int index, int isSet, long value) {
    assert isSet > 0;
    // Appending 5L, 5L, 9L yields [1,5], then [2,5], then [2,5,1,9]. The comparison uses the full
    // 64-bit value with no narrowing.
    if (runs.length == 0 || lastValue != value) {
      this.lastValue = value;
      runs = growLongArray(runs, runs.length + 2);
      runs[runs.length - 2] = 0L;
      runs[runs.length - 1] = value;
      // Each new pair adds 16 bytes to sizeCounter, for two 8-byte longs.
      sizeCounter.getAndAdd(16);
    }
    runs[runs.length - 2]++;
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
    // With runs [2,5,1,9], index 0 or 1 returns 5, index 2 returns 9, and any index from 3 up
    // falls past the last run and throws.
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
    ArrowVector newVec = new RunLengthLongVector(this);
    // This vector's runs are cleared, so only the returned copy holds the data.
    runs = null;
    return newVec;
  }

  @Override
  public ArrowVector splitAndTransfer(BufferManager bufferManager) {
    checkNotFrozen();
    // Unlike transfer, the source keeps its runs, and both vectors own separate arrays.
    return new RunLengthLongVector(this);
  }

  @Override
  public void writeTo(int field, boolean isFirst, StreamOutput out) throws IOException {
    // Field 0 is the only field and writes each long of runs in order. Any other field number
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
    // 8 bytes per array entry, matching getBufferSize.
    return runs.length * 8;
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
      // Each call rescans runs from the start and refills the one shared holder, so copy the value
      // before the next call.
      getValue(index++, holder);
      return holder;
    }
  }
}

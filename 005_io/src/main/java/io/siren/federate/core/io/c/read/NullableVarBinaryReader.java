/*
 * Reads the values of a variable-length binary Arrow vector in order, one per readVarBinary call.
 * The constructor copies the validity buffer into a bit set and records where the offset buffer
 * starts. Each call checks the validity bit for the current index. For a set value it fills the
 * holder with the start and end offsets into the data buffer. Every call, set or null, advances
 * both the index and the offset address by one int. The holder is given a reference to the
 * reader's data buffer, so the bytes are read from there.
 */
package io.siren.federate.core.io.c.read;

import io.siren.federate.core.util.ReflectionUtil;
import io.siren.federate.core.io.vector.SirenVector;
import io.siren.federate.core.io.vector.BinaryVector;

import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.util.FixedBitSet;

import org.apache.arrow.memory.ArrowBuf;

import sun.misc.Unsafe;

public class NullableVarBinaryReader implements ValueReader {

  // index to the next value
  private int index = 0;

  // total number of values inside this vector
  private final int valueCount;

  // bit set indicating if a value is not null (as in arrow's validity buffer)
  private final FixedBitSet validityBits;

  // next address to be read inside the offset-buffer
  private long offsetAddress;

  // data-buffer from which we are reading
  private final ArrowBuf dataBuffer;

  // underlying vector
  private final SirenVector vector;

  /**
   * Raw memory access for the offset reads and the validity-buffer copy below.
   */
  private static final Unsafe UNSAFE = ReflectionUtil.getUnsafe();

  private static final long LONG_ARRAY_BASE_OFFSET = ReflectionUtil.getArrayBaseOffset(long[].class);

  public NullableVarBinaryReader(BinaryVector vector) {
    final VarBinaryVector arrowVector = vector.getVector();

    this.vector = vector;
    this.offsetAddress = arrowVector.getOffsetBufferAddress();
    this.dataBuffer = arrowVector.getDataBuffer();
    this.valueCount = arrowVector.getValueCount();
    this.validityBits = loadValidityBits(arrowVector.getValidityBuffer(), valueCount);
  }

  private FixedBitSet loadValidityBits(ArrowBuf validityBuffer, int valueCount) {
    final long address = validityBuffer.memoryAddress();
    final long[] words = new long[FixedBitSet.bits2words(valueCount)];
    // Copies whole 64-bit words, since bits2words rounds up: 70 values need 2 words, so 16 bytes
    // are read from the validity buffer.
    UNSAFE.copyMemory(null, address, words, LONG_ARRAY_BASE_OFFSET, words.length * Long.BYTES);

    return new FixedBitSet(words, valueCount);
  }

  @Override
  public void readVarBinary(NullableVarBinaryHolder holder) {

    assert index >= 0 && index < valueCount : String.format("value index '%s' should be in range [0, %s[", index, valueCount);
    assert dataBuffer.refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
    assert vector.getVector().getOffsetBufferAddress() + vector.getVector().getOffsetBuffer().capacity() >= offsetAddress + 8
            : "Buffer capacity should be big enough to read next offset pointers.";

    // The index is tested and then advanced. The start offset is read at offsetAddress and the end
    // offset 4 bytes further on. With offsets [0,3,3,8], the first value covers bytes 0..3, the
    // null second value is skipped, and the third covers bytes 3..8.
    if (validityBits.get(index++)) {
      // value set

      holder.isSet = 1;
      holder.start = UNSAFE.getInt(offsetAddress);
      holder.end = UNSAFE.getInt(offsetAddress + Integer.BYTES);
      offsetAddress += Integer.BYTES;
      holder.buffer = dataBuffer;

      assert holder.end - holder.start >= 0 : "Expecting non-negative data length";
      assert dataBuffer.capacity() >= holder.end : "Buffer capacity should be big enough to read the incoming data.";
    } else {
      holder.isSet = 0;
      // A null still moves past its offset, so the next set value reads its own start/end pair.
      offsetAddress += Integer.BYTES;
    }
  }
}

package io.siren.federate.core.io.direct.writer;

import io.siren.federate.core.util.ReflectionUtil;
import io.siren.federate.core.io.vector.BinaryVector;
import io.siren.federate.core.io.vector.UnsignedHolderWriter;
import io.siren.federate.core.io.vector.VarBinaryHolder;
import io.siren.federate.core.io.vector.VectorAccessor;

import java.io.IOException;

import org.apache.arrow.vector.VarBinaryVector;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;

import org.apache.arrow.memory.ArrowBuf;

import sun.misc.Unsafe;

/**
 * Fills a VarBinaryVector's offset, data and validity buffers directly. Writing n values leaves
 * n+1 offsets. For example, "ab", null, "xyz" gives offsets 0, 2, 2, 5 and data "abxyz".
 */
public class NullableVarBinaryWriter implements ValueWriter {

  // index to the next row to be consumed
  private int index = 0;

  // total number of values inside this vector
  private final int valueCount;

  // bit set indicating if a value is not null (as in arrow's validity buffer)
  private final FixedBitSet validityBits;

  private final VarBinaryHolder reader;

  // next address to be written inside the offset-buffer
  private long offsetAddress;

  // data-buffer to which we are writing
  private ArrowBuf dataBuffer;

  // next address to be written inside the data-buffer
  private long dataAddress;

  // offset of the next value inside the data-buffer
  private int dataOffset;

  /**
   * The validity buffer is filled only in finish(), from validityBits.
   */
  private final long validityAddress;

  // Underlying flat binary vector where we are writing into
  private final BinaryVector vector;

  private static final Unsafe UNSAFE = ReflectionUtil.getUnsafe();

  private static final long LONG_ARRAY_BASE_OFFSET = ReflectionUtil.getArrayBaseOffset(long[].class);
  private static final long BYTE_ARRAY_BASE_OFFSET = ReflectionUtil.getArrayBaseOffset(byte[].class);

  public NullableVarBinaryWriter(BinaryVector vector) {
    this.vector = vector;
    this.valueCount = vector.getCapacity();
    // The bit set is sized to the capacity, so finish() copies ceil(capacity/64) longs however
    // many values were written.
    this.validityBits = new FixedBitSet(valueCount);
    this.reader = new VarBinaryHolder();
    this.dataBuffer = vector.getVector().getDataBuffer();
    this.dataOffset = 0;
    this.validityAddress = vector.getVector().getValidityBufferAddress();
    this.offsetAddress = vector.getVector().getOffsetBufferAddress();
    this.dataAddress = vector.getVector().getDataBufferAddress();
  }

  @Override
  public void writeFrom(UnsignedHolderWriter producer) throws IOException {
    assert index < valueCount;

    producer.write(reader);
    writeBytes(reader.bytesRef);
  }

  /**
   * The parameter index selects the producer's row; the field index selects the target slot.
   */
  @Override
  public void writeFrom(VectorAccessor producer, int index) {
    producer.setBytesRef(index, reader);
    writeBytes(reader.bytesRef);
  }

  private void writeBytes(BytesRef bytesRef) {
    checkBounds(bytesRef);

    // A null value still writes its offset, equal to the previous one, so it spans zero bytes.
    if (reader.isSet == 1) {
      // non-null value at index

      final int length = bytesRef.length;

      // Growing must come before the copy, because reallocation can move the data buffer.
      ensureCapacity(length);

      validityBits.set(index);
      // Only the start offset is written here. The end offset is the next value's start, or the
      // one finish() writes.
      UNSAFE.putInt(offsetAddress, dataOffset);
      offsetAddress += Integer.BYTES;
      dataOffset += length;
      UNSAFE.copyMemory(bytesRef.bytes, BYTE_ARRAY_BASE_OFFSET + bytesRef.offset, null, dataAddress, length);
      dataAddress += length;
    }
    else {
      // null value at index
      UNSAFE.putInt(offsetAddress, dataOffset);
      offsetAddress += Integer.BYTES;
    }

    index += 1;
  }

  private void checkBounds(BytesRef bytesRef) {
    assert index < valueCount;
    assert dataBuffer.refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
    assert bytesRef.length >= 0 : "Expecting non-negative data length";
    assert dataOffset >= 0 : "Offset cannot be negative.";
  }

  private void ensureCapacity(int dataLength) {
    // Reallocates repeatedly until the value fits, then rebases dataAddress on the new buffer
    // address. The offset buffer is never grown, so it must already hold capacity + 1 ints.
    while (dataBuffer.capacity() < dataOffset + dataLength) {
      VarBinaryVector binaryVector = vector.getVector();
      binaryVector.reallocDataBuffer();
      dataBuffer = binaryVector.getDataBuffer();
      dataAddress = binaryVector.getDataBufferAddress() + dataOffset;
    }

    assert dataBuffer.capacity() >= dataOffset + dataLength
            : "Buffer capacity should be big enough to write the incoming data.";
  }

  @Override
  public boolean isFull() {
    return index >= valueCount;
  }

  @Override
  public void finish() {
    // Remember to write last offset
    UNSAFE.putInt(offsetAddress, dataOffset);

    // Copy the bit set into validity buffer
    final int length = validityBits.getBits().length * Long.BYTES;
    // For example, a capacity of 100 copies 2 words, which is 16 bytes, into the validity buffer.
    UNSAFE.copyMemory(validityBits.getBits(), LONG_ARRAY_BASE_OFFSET, null, validityAddress, length);

    // Inform Arrow about last index
    vector.getVector().setLastSet(index - 1);
    vector.setValueCount(index);
  }
}

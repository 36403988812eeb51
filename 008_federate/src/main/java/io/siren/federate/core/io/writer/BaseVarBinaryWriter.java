/*
 * Fills an Arrow variable-width binary vector one slot at a time. Subclasses store each slot's
 * start offset through offsetBufferAddress, copy its bytes into the data buffer at dataOffset, and
 * set its bit in setBits. ensureDataCapacity grows the data buffer before a copy. finish, called
 * after the last write, stores the closing offset, copies the validity bits and sets the value
 * count.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.util.Reflect;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.lucene.util.FixedBitSet;

import io.siren.federate.core.io.vector.BinaryVectorWrapper;
import sun.misc.Unsafe;

public class BaseVarBinaryWriter implements ValueWriter {

  protected final BinaryVectorWrapper vector;
  protected final int valueCapacity;

  // Validity bits, copied to the validity buffer on finish
  protected final FixedBitSet setBits;

  // Data buffer
  protected ArrowBuf dataBuffer;
  protected final long validityBufferAddress;
  protected long offsetBufferAddress;
  protected long dataBufferAddress;
  /**
   * Number of bytes written so far, which is also the start offset of the next slot.
   */
  protected int dataOffset;

  protected int position = 0;

  // Grab the Unsafe object only once
  protected static final Unsafe unsafe = Reflect.getUnsafe();
  protected static final long longArrayBaseOffset = Reflect.arrayBaseOffset(long[].class);

  public BaseVarBinaryWriter(BinaryVectorWrapper vector) {
    this.vector = vector;
    this.valueCapacity = vector.getValueCapacity();
    this.setBits = new FixedBitSet(valueCapacity);
    this.dataBuffer = vector.getVector().getDataBuffer();
    this.dataOffset = 0;

    this.validityBufferAddress = vector.getVector().getValidityBufferAddress();
    this.offsetBufferAddress = vector.getVector().getOffsetBufferAddress();
    this.dataBufferAddress = vector.getVector().getDataBufferAddress();
  }

  protected void assertInvariants() {
    assert position < valueCapacity;
    assert dataBuffer.refCnt() >= 1 : "Ref count should be >= 1 for accessing the ArrowBuf";
    assert dataOffset >= 0 : "Offset cannot be negative.";
  }

  protected void ensureDataCapacity(int dataLength) {
    // One reallocation may not be enough, so this loops. Each pass replaces the buffer, so its
    // address is read again and set to the new base plus dataOffset.
    while (dataBuffer.capacity() < dataOffset + dataLength) {
      VarBinaryVector binaryVector = vector.getVector();
      binaryVector.reallocDataBuffer();
      dataBuffer = binaryVector.getDataBuffer();
      dataBufferAddress = binaryVector.getDataBufferAddress() + dataOffset;
    }
    assert dataBuffer.capacity() >= dataOffset + dataLength : "Buffer capacity should be big enough to write the incoming data.";
  }

  @Override
  public boolean isFull() {
    return position >= valueCapacity;
  }

  @Override
  public void finish() {
    // Stores the closing offset: after values of 2 and 3 bytes the offsets read 0, 2, 5.
    unsafe.putInt(offsetBufferAddress, dataOffset);
    int length = setBits.getBits().length * 8;
    // Copies whole longs, the word count times 8 bytes: a capacity of 100 gives 2 longs, so 16
    // bytes.
    unsafe.copyMemory(setBits.getBits(), longArrayBaseOffset, null, validityBufferAddress, length);

    vector.getVector().setLastSet(position - 1);
    vector.setValueCount(position);
  }
}

/*
 * Adds nullable binary values pulled by index from a ValueAccessor, using the base writer's offset
 * cursor, data buffer and validity bits. Only the producer path is overridden, so
 * writeFromIterable keeps the interface default.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.io.vector.BinaryVectorWrapper;
import io.siren.federate.core.io.vector.ValueAccessor;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;

public class NullableVarBinaryWriter extends BaseVarBinaryWriter {

  private final NullableVarBinaryHolder holder = new NullableVarBinaryHolder();

  public NullableVarBinaryWriter(BinaryVectorWrapper vector) {
    super(vector);
  }

  @Override
  public void writeFromProducer(ValueAccessor producer, int index) {
    producer.readNullableVarBinary(index, holder);
    writeVarBinary();
  }

  private void writeVarBinary() {
    assertHolderValid();
    if (holder.isSet == 1) {
      int length = holder.end - holder.start;
      ensureDataCapacity(length);

      setBits.set(position);

      unsafe.putInt(offsetBufferAddress, dataOffset);
      offsetBufferAddress += 4L;

      // Copies through the ArrowBuf at dataOffset, so the base's data address cursor is not moved
      // here.
      dataBuffer.setBytes(this.dataOffset, holder.buffer, holder.start, length);
      dataOffset += length;
    } else {
      writeNull();
    }
    ++position;
  }

  private void writeNull() {
    // A null repeats the current offset, so its length reads as 0: "ab", null, "xyz" gives offsets
    // 0, 2, 2, 5.
    unsafe.putInt(offsetBufferAddress, dataOffset);
    offsetBufferAddress += 4L;
  }

  private void assertHolderValid() {
    super.assertInvariants();
    if (holder.isSet == 1) {
      assert holder.end - holder.start >= 0 : "expecting non-negative arrowbuf length";
    }
  }
}

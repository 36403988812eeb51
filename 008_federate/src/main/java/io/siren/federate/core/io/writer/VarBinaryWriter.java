/*
 * Appends binary values from an iterable producer, an indexed accessor or a raw BytesRef, all
 * ending in writeValue. writeValue writes the slot's start offset. When the value is present, it
 * also grows the data buffer, sets the validity bit and copies the bytes with Unsafe at
 * dataBufferAddress. A null BytesRef or an unset holder leaves a zero-length slot.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.util.Reflect;
import io.siren.federate.core.io.vector.BinaryVectorWrapper;
import io.siren.federate.core.io.vector.BytesRefHolder;
import io.siren.federate.core.io.vector.ValueAccessor;
import io.siren.federate.core.io.vector.IterableValueProducer;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public class VarBinaryWriter extends BaseVarBinaryWriter {

  private final BytesRefHolder holder = new BytesRefHolder();

  private static final long byteArrayBaseOffset = Reflect.arrayBaseOffset(byte[].class);
  
  public VarBinaryWriter(BinaryVectorWrapper vector) {
    super(vector);
  }

  @Override
  public void writeFromIterable(IterableValueProducer producer) throws IOException {
    // Checked before the producer is advanced, so a full writer fails this assertion without
    // consuming a value.
    assert position < valueCapacity;
    producer.nextVarBinary(holder);
    writeValue(holder.isSet, holder.bytes);
  }

  @Override
  public void writeFromProducer(ValueAccessor producer, int index) {
    producer.readVarBinary(index, holder);
    writeValue(holder.isSet, holder.bytes);
  }

  @Override
  public void writeBytes(BytesRef value) {
    writeValue(value != null ? 1 : 0, value);
  }

  private void writeValue(int isSet, BytesRef bytesRef) {
    assertBytesValid(bytesRef);
    if (isSet == 1) {
      int length = bytesRef.length;
      // Must run before the copy, since growing the buffer resets dataBufferAddress.
      ensureDataCapacity(length);

      setBits.set(position);

      unsafe.putInt(offsetBufferAddress, dataOffset);
      offsetBufferAddress += 4L;

      dataOffset += length;

      // The source is the array at its base offset plus bytesRef.offset. The null target makes
      // dataBufferAddress an absolute address.
      unsafe.copyMemory(
        bytesRef.bytes, byteArrayBaseOffset + bytesRef.offset, null, dataBufferAddress, length
      );
      dataBufferAddress += length;
    } else {
      unsafe.putInt(offsetBufferAddress, dataOffset);
      offsetBufferAddress += 4L;
    }

    ++position;
  }

  private void assertBytesValid(BytesRef bytesRef) {
    super.assertInvariants();
    assert bytesRef == null || bytesRef.length >= 0 : "Expecting non-negative data length";
  }
}

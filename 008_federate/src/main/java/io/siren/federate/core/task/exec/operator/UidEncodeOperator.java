/*
 * Mirrors the decode operator with IdCodec.encode: the binary key column is replaced under the
 * same name and type by a column of encoded values. Each key is read in order, encoded into a
 * reused BytesRef, and appended. finish is called after the last value, then the batch is emitted.
 * The replaced vector is closed when the try block ends.
 */
package io.siren.federate.core.task.exec.operator;

import io.siren.federate.core.io.accessor.VarBinaryReader;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.vector.BinaryVectorWrapper;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.io.writer.VarBinaryWriter;
import io.siren.federate.core.task.exec.idcodec.IdCodec;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.lucene.util.BytesRef;

/**
 * Encode the values of the given `_id` related field.
 */
public class UidEncodeOperator extends AbstractBatchOperator {

  private final Field keyField;
  private final Field encodedCopy;
  private final NullableVarBinaryHolder valueHolder;
  private final BytesRef encodedBytes;

  public UidEncodeOperator(Field keyField) {
    if (VectorType.fromArrowType(keyField.getType()) != VectorType.BINARY) {
      throw new IllegalArgumentException("Unexpected vector type");
    }
    this.keyField = keyField;
    // A new Field with the key's name and field type and no children, so the new vector takes the
    // old one's place in the container.
    this.encodedCopy = new Field(keyField.getName(), keyField.getFieldType(), null);
    this.valueHolder = new NullableVarBinaryHolder();
    this.encodedBytes = new BytesRef();
  }

  @Override
  protected String name() {
    return "uid_encode_operator";
  }

  @Override
  protected void onStart() {
    VectorContainer container = batch.getContainer();
    // The old vector returned by replaceVector stays readable inside the try block and is closed
    // when the block ends.
    try (BinaryVectorWrapper keyColumn = (BinaryVectorWrapper) container.replaceVector(keyField,
        encodedCopy)) {
      BinaryVectorWrapper encodedKeyColumn =
          (BinaryVectorWrapper) container.getOrAddVector(encodedCopy);
      VarBinaryReader reader = new VarBinaryReader(keyColumn);
      VarBinaryWriter writer = new VarBinaryWriter(encodedKeyColumn);
      int nbKeys = keyColumn.size();
      for (int i = 0; i < nbKeys; i++) {
        reader.loadVarBinary(valueHolder);
        assert valueHolder.isSet == 1 : "Got a null value";
        // Emptied before each encode so the bytes written always start at offset 0 and cover only
        // the current key.
        encodedBytes.offset = 0;
        encodedBytes.length = 0;
        IdCodec.encode(valueHolder, encodedBytes);
        writer.writeBytes(encodedBytes);
      }
      writer.finish();
      emit(batch);
    }
  }
}

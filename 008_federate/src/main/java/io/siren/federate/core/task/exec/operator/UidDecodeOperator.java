/*
 * Swaps a binary key column for one holding the IdCodec-decoded value of each key, keeping the
 * same name and field type. Each value is read in order, decoded into a reused BytesRef, and
 * appended to the new vector. The same batch is then emitted, and the replaced vector is closed
 * afterwards.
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
 * Decode the values of the given `_id` related field.
 */
public class UidDecodeOperator extends AbstractBatchOperator {

  private final Field keyField;
  private final Field keyCopy;
  private final NullableVarBinaryHolder valueHolder;
  private final BytesRef decodedBytes;

  public UidDecodeOperator(Field keyField) {
    if (VectorType.fromArrowType(keyField.getType()) != VectorType.BINARY) {
      throw new IllegalArgumentException("Unexpected vector type");
    }
    this.keyField = keyField;
    // A fresh Field with the key's name and type and no children, used as the container key for
    // the replacement vector.
    this.keyCopy = new Field(keyField.getName(), keyField.getFieldType(), null);
    this.valueHolder = new NullableVarBinaryHolder();
    this.decodedBytes = new BytesRef();
  }

  @Override
  protected String name() {
    return "uid_decode_operator";
  }

  @Override
  protected void onStart() {
    VectorContainer container = batch.getContainer();
    // replaceVector hands back the old vector, and try-with-resources closes it only after the
    // batch has been emitted.
    try (BinaryVectorWrapper keyColumn = (BinaryVectorWrapper) container.replaceVector(keyField,
        keyCopy)) {
      BinaryVectorWrapper decodedKeyColumn = (BinaryVectorWrapper) container.getOrAddVector(keyCopy);
      VarBinaryReader reader = new VarBinaryReader(keyColumn);
      VarBinaryWriter writer = new VarBinaryWriter(decodedKeyColumn);
      // The count comes from the old column, so the new column gets exactly one value per key.
      int nbKeys = keyColumn.size();
      for (int i = 0; i < nbKeys; i++) {
        reader.loadVarBinary(valueHolder);
        assert valueHolder.isSet == 1 : "Got a null value";
        // Reset to empty before each decode so the output starts at offset 0 and leaves no bytes
        // from the previous key.
        decodedBytes.offset = 0;
        decodedBytes.length = 0;
        IdCodec.decode(valueHolder, decodedBytes);
        writer.writeBytes(decodedBytes);
      }
      writer.finish();
      emit(batch);
    }
  }
}

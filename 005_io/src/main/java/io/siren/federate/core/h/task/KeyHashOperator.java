package io.siren.federate.core.h.task;

import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.c.read.NullableVarBinaryReader;
import io.siren.federate.core.io.direct.writer.UInt8Writer;
import io.siren.federate.core.io.vector.BinaryVector;
import io.siren.federate.core.io.vector.PlainLongVector;
import io.siren.federate.core.io.vector.PlainValuesType;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.util.HashUtil;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * <p>KeyHashOperator consumes vector containers and replaces the input key column with an
 * equivalent hash column of the same name.
 *
 * </p>
 */
public class KeyHashOperator implements Operator<VectorContainer, VectorContainer> {
  /**
   * Fixed seed, so a given key hashes to the same value in every operator instance. Changing it
   * changes every hash.
   */
  public static final int HASH_SEED = 0;

  private final Field keyField;
  private final Field hashField;

  private Sink<VectorContainer> output;
  private VectorContainer currentContainer;

  // Reusable holder - avoid allocations but avoid sharing across operators.
  private final NullableVarBinaryHolder holder;

  public KeyHashOperator(Field keyField) {
    this.keyField = keyField;
    this.hashField = createHashField(keyField);
    this.holder = new NullableVarBinaryHolder();
  }

  /**
   * Construct a hash field for a given key field. The hash field can be used to create
   * schemas consistent with the vectors produced by this operator.
   *
   * @param key an input key field to be hashed into a long column.
   * @return a new long field, with the same name as the given input key.
   */
  private static Field createHashField(Field key) {
    // The field is not nullable, so every key must be non-null. It keeps the key's name so
    // downstream schemas see the same column name.
    FieldType type = new FieldType(false, new PlainValuesType(VectorType.LONG), null, null);
    return new Field(key.getName(), type, null);
  }

  @Override
  public void setOutput(Sink<VectorContainer> receiver) {
    this.output = receiver;
  }

  @Override
  public void finish() {
    // The key vector returned by replaceVector is closed when this block ends, after all hashes
    // are written.
    try (BinaryVector keyColumn =
           (BinaryVector) this.currentContainer.replaceVector(keyField, hashField)) {
      // Allocate and init hash vector
      PlainLongVector hashColumn = (PlainLongVector)
        this.currentContainer.getOrAddVector(hashField);
      NullableVarBinaryReader columnReader = new NullableVarBinaryReader(keyColumn);
      UInt8Writer hashColumnWriter = new UInt8Writer(hashColumn);

      // Hash and write hash column.
      hashKeys(keyColumn, columnReader, hashColumnWriter);
      hashColumnWriter.finish();

      // Emit received vector container, with new hash column.
      receive(this.currentContainer);
    }
  }

  @Override
  public void accept(VectorContainer t) {
    // Each accepted container is hashed and emitted at once; nothing is buffered between calls.
    this.currentContainer = t;
    finish();
  }

  private void hashKeys(ValueVector keys, NullableVarBinaryReader columnReader,
                        UInt8Writer hashColumnWriter) {
    // Iterate over keys and write hashes.
    for (int i = 0; i < keys.getValueCount(); i++) {
      columnReader.readVarBinary(holder);
      // The hash column cannot hold nulls. This check runs only when assertions are enabled.
      assert holder.isSet == 1 : "Got a null value";
      hashColumnWriter.writeLong(hash(holder));
    }
  }

  @Override
  public void receive(VectorContainer value) {
    this.output.accept(value);
  }

  /**
   * <p>Hash the value enclosed in the given holder.
   *
   * </p>
   *
   * @param holder the value holder
   * @return partition value hash of the value enclosed in given holder
   */
  private long hash(NullableVarBinaryHolder holder) {
    int start = holder.start;
    // The range is half-open [start, end), so start 8 and end 13 hash 5 bytes.
    int length = holder.end - start;
    return HashUtil.hash(holder.buffer, start, length, HASH_SEED);
  }

  public Field getHashField() {
    return hashField;
  }

}

/*
 * Defines a single-operand SQL function named "hash". Its result type becomes the HASH Java type
 * when the operand's Java class is hashable according to FieldKind, and stays the operand's own
 * type otherwise.
 */
package io.siren.federate.core.planner.schema;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperatorBinding;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

public class HashFunction extends SqlFunction {

  /**
   * Sole instance; the private constructor stops any other from being made.
   */
  public static final HashFunction INSTANCE = new HashFunction();

  private HashFunction() {
    super("hash",
        SqlKind.CAST,
        new HashReturnType(),
        InferTypes.FIRST_KNOWN,
        null,
        SqlFunctionCategory.USER_DEFINED_FUNCTION
    );
  }

  private static class HashReturnType implements SqlReturnTypeInference {

    @Override
    public RelDataType inferReturnType(SqlOperatorBinding opBinding) {
      // These asserts only act with assertions enabled. Without them, an operand type that is not
      // a Java type fails at the cast below with ClassCastException.
      assert opBinding.getOperandCount() == 1;
      RelDataType type = opBinding.getOperandType(0);
      assert type instanceof RelDataTypeFactoryImpl.JavaType;
      RelDataTypeFactoryImpl.JavaType javaType = (RelDataTypeFactoryImpl.JavaType) type;
      if (FieldKind.isHashable(javaType.getJavaClass())) {
        return opBinding.getTypeFactory().createJavaType(FieldKind.HASH.class);
      }
      return type;
    }

  }
}

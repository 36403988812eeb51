/*
 * Defines a single-operand SQL function named "nullability". Its result keeps the operand's Java
 * class but forces nullability: true for NULLABLE, false for NOT_NULLABLE.
 */
package io.siren.federate.core.planner.schema;

import io.siren.federate.core.planner.QueryPlanner;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperatorBinding;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

public class NullabilityFunction extends SqlFunction {

  /**
   * Two shared instances, one per nullability. The private constructor allows no others, and both
   * carry the same SQL name.
   */
  public static final NullabilityFunction NULLABLE = new NullabilityFunction(true);

  public static final NullabilityFunction NOT_NULLABLE = new NullabilityFunction(false);

  private NullabilityFunction(boolean isNullable) {
    super("nullability",
        SqlKind.CAST,
        new NullabilityReturnType(isNullable),
        InferTypes.FIRST_KNOWN,
        null,
        SqlFunctionCategory.USER_DEFINED_FUNCTION
    );
  }

  private static class NullabilityReturnType implements SqlReturnTypeInference {

    private final boolean nullable;

    /**
     * Only the flag differs between the two return-type inferences; the operand's Java class is
     * always carried over.
     */
    private NullabilityReturnType(boolean isNullable) {
      this.nullable = isNullable;
    }

    @Override
    public RelDataType inferReturnType(SqlOperatorBinding opBinding) {
      assert opBinding.getOperandCount() == 1;
      RelDataType type = opBinding.getOperandType(0);
      // Enforced only with assertions on; otherwise a non-Java operand type fails at the cast with
      // ClassCastException.
      assert type instanceof RelDataTypeFactoryImpl.JavaType;
      RelDataTypeFactoryImpl.JavaType javaType = (RelDataTypeFactoryImpl.JavaType) type;
      // Requires the binding's factory to be the planner's QueryPlanner.TypeFactory; any other
      // factory fails here with ClassCastException.
      QueryPlanner.TypeFactory typeFactory = (QueryPlanner.TypeFactory) opBinding.getTypeFactory();
      return typeFactory.createJavaType(javaType.getJavaClass(), nullable);
    }

  }
}

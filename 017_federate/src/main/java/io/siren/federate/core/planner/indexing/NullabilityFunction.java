/*
 * Provides two Calcite operators of kind CAST that keep an operand's Java type but set its
 * nullability to true or false. Return-type inference rebuilds the type through the binding's
 * EsJavaTypeFactory. When the operand is an EsJavaType, the indexed, aggregatable and
 * runtime-field flags are carried over.
 */
package io.siren.federate.core.planner.indexing;

import io.siren.federate.core.planner.indexing.schema.EsJavaTypeFactory;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperatorBinding;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

/**
 * fake cast function to change nullability.
 */
public class NullabilityFunction extends SqlFunction {
    /**
     * The constructor is private, so these two constants are the only instances.
     */
    public static final NullabilityFunction NULLABLE = new NullabilityFunction(true);
    public static final NullabilityFunction NOT_NULLABLE = new NullabilityFunction(false);

    private NullabilityFunction(boolean isNullable) {
        // Operand types are inferred from the first known operand, and no operand type checker is
        // supplied.
        super("nullability",
                SqlKind.CAST,
                new NullabilityReturnType(isNullable),
                InferTypes.FIRST_KNOWN,
                null,
                SqlFunctionCategory.USER_DEFINED_FUNCTION);
    }

    private static class NullabilityReturnType implements SqlReturnTypeInference {
        private final boolean nullable;

        private NullabilityReturnType(boolean isNullable) {
            this.nullable = isNullable;
        }

        @Override
        public RelDataType inferReturnType(SqlOperatorBinding opBinding) {
            // Exactly one Java-typed operand is expected. Both checks are asserts, so with
            // assertions off a non-Java type fails at the cast below. The binding's factory must
            // be an EsJavaTypeFactory, or the cast throws ClassCastException.
            assert opBinding.getOperandCount() == 1;
            RelDataType type = opBinding.getOperandType(0);
            assert type instanceof RelDataTypeFactoryImpl.JavaType;
            RelDataTypeFactoryImpl.JavaType javaType = (RelDataTypeFactoryImpl.JavaType) type;
            EsJavaTypeFactory typeFactory = (EsJavaTypeFactory) opBinding.getTypeFactory();
            // Plain Java types keep only their class, and the requested nullability is applied.
            if (javaType instanceof EsJavaTypeFactory.EsJavaType) {
                return typeFactory.createJavaType(javaType.getJavaClass(),
                        ((EsJavaTypeFactory.EsJavaType) javaType).isIndexed(),
                        ((EsJavaTypeFactory.EsJavaType) javaType).isAggregatable(),
                        ((EsJavaTypeFactory.EsJavaType) javaType).isRuntimeField(),
                        nullable);
            } else {
                return typeFactory.createJavaType(javaType.getJavaClass(), nullable);
            }
        }
    }
}

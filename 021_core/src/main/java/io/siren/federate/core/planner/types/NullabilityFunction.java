/*
 * Declares a SQL function named nullability, in two fixed instances, that returns its single
 * operand's type with nullability forced on or off. Its return type inference requires the operand
 * to be a Calcite JavaType and the type factory to be a JavaTypeFactory2. For a FieldMetadataType
 * it rebuilds the field type and keeps the indexed, doc values, stored and original type settings;
 * any other Java type is recreated from its Java class alone. The function is registered with kind
 * CAST and takes its operand type from the first known operand.
 */
package io.siren.federate.core.planner.types;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperatorBinding;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

import io.siren.federate.core.planner.aqp.resolve.types.JavaTypeFactory2;
import io.siren.federate.core.planner.aqp.resolve.types.JavaTypeFactory2.FieldMetadataType;

/**
 * SQL operator for changing nullability of the type.
 */
public class NullabilityFunction extends SqlFunction {

    public static final NullabilityFunction NULLABLE = new NullabilityFunction(true);
    public static final NullabilityFunction NOT_NULLABLE = new NullabilityFunction(false);

    /**
     * The constructor is private, so NULLABLE and NOT_NULLABLE are the only instances.
     */
    private NullabilityFunction(boolean isNullable) {
        super("nullability", SqlKind.CAST, new NullabilityReturnType(isNullable), InferTypes.FIRST_KNOWN, null,
                SqlFunctionCategory.USER_DEFINED_FUNCTION);
    }

    private static class NullabilityReturnType implements SqlReturnTypeInference {

        private final boolean nullable;

        private NullabilityReturnType(boolean isNullable) {
            this.nullable = isNullable;
        }

        @Override
        public RelDataType inferReturnType(SqlOperatorBinding opBinding) {
            // These asserts only run with assertions enabled; without them a non-JavaType operand
            // fails at the cast below with a ClassCastException.
            assert opBinding.getOperandCount() == 1;
            final RelDataType type = opBinding.getOperandType(0);
            assert type instanceof RelDataTypeFactoryImpl.JavaType;
            final RelDataTypeFactoryImpl.JavaType javaType = (RelDataTypeFactoryImpl.JavaType) type;
            final JavaTypeFactory2 typeFactory = (JavaTypeFactory2) opBinding.getTypeFactory();
            // Field metadata would be lost if the plain createType path were used, so metadata
            // types are rebuilt with every flag copied and only nullability replaced.
            if (javaType instanceof FieldMetadataType metadataType) {
                return typeFactory.createFieldType(javaType.getJavaClass(), metadataType.isIndexed(),
                        metadataType.isDocValues(), metadataType.isStored(), nullable, metadataType.getOriginalType());
            }
            return typeFactory.createType(javaType.getJavaClass(), nullable);
        }

    }

}

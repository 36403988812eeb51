/*
 * Defines a Calcite function, named nullability and of kind CAST, that returns its single
 * operand's type with nullability forced on or off; NULLABLE and NOT_NULLABLE are its only two
 * instances. When the operand type is an ElasticsearchJavaType, its indexed, aggregatable,
 * runtime-field and meta properties are kept on the new type. Any other Java type is only
 * rewrapped with the chosen nullability.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperatorBinding;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

public class NullabilityFunction extends SqlFunction {
    public static final NullabilityFunction NULLABLE = new NullabilityFunction(true);
    public static final NullabilityFunction NOT_NULLABLE = new NullabilityFunction(false);

    private NullabilityFunction(boolean isNullable) {
        super(
            "nullability",
            SqlKind.CAST,
            new NullabilityReturnTypeInference(isNullable),
            InferTypes.FIRST_KNOWN,
            null,
            SqlFunctionCategory.USER_DEFINED_FUNCTION
        );
    }

    /**
     * Expects exactly one operand of a Java type and a type factory that is an
     * ElasticsearchTypeFactory. The asserts check the first two only when assertions are enabled,
     * and any other factory makes the cast throw ClassCastException.
     */
    private static class NullabilityReturnTypeInference implements SqlReturnTypeInference {
        private final boolean nullable;

        private NullabilityReturnTypeInference(boolean isNullable) {
            this.nullable = isNullable;
        }

        @Override
        public RelDataType inferReturnType(SqlOperatorBinding opBinding) {
            assert opBinding.getOperandCount() == 1;
            final RelDataType type = opBinding.getOperandType(0);
            assert type instanceof RelDataTypeFactoryImpl.JavaType;
            final RelDataTypeFactoryImpl.JavaType javaType = (RelDataTypeFactoryImpl.JavaType)type;
            final ElasticsearchTypeFactory typeFactory = (ElasticsearchTypeFactory)opBinding.getTypeFactory();
            if (javaType instanceof ElasticsearchTypeFactory.ElasticsearchJavaType metadataType) {
                return typeFactory.createFieldType(javaType.getJavaClass(), metadataType.isIndexed(), metadataType.isAggregatable(), metadataType.isRuntimeField(), nullable, metadataType.getMeta());
            } else {
                return typeFactory.createNullableJavaType(javaType.getJavaClass(), nullable);
            }
        }
    }
}

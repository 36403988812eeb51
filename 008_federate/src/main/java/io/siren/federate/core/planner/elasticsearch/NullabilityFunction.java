/*
 * Calcite function named "nullability", declared with the CAST kind, that returns its single
 * operand's type with nullability forced on or off. NULLABLE and NOT_NULLABLE are the only
 * instances. Operand types are inferred from the first known operand.
 */
package io.siren.federate.core.planner.elasticsearch;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl.JavaType;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperatorBinding;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory.ElasticsearchJavaType;

public class NullabilityFunction extends SqlFunction {

    public static final NullabilityFunction NULLABLE = new NullabilityFunction(true);
    public static final NullabilityFunction NOT_NULLABLE = new NullabilityFunction(false);

    /**
     * The flag is passed to the return-type inference, and that inference is the only difference
     * between the two instances.
     */
    private NullabilityFunction(boolean isNullable) {
        super("nullability", SqlKind.CAST, new NullabilityReturnTypeInference(isNullable),
                InferTypes.FIRST_KNOWN, null, SqlFunctionCategory.USER_DEFINED_FUNCTION);
    }

    private static class NullabilityReturnTypeInference implements SqlReturnTypeInference {

        private final boolean nullable;

        private NullabilityReturnTypeInference(boolean isNullable) {
            this.nullable = isNullable;
        }

        @Override
        public RelDataType inferReturnType(SqlOperatorBinding opBinding) {
            // The assertions run only with assertions enabled. Without them, a non-JavaType
            // operand fails on the cast that follows.
            assert opBinding.getOperandCount() == 1;
            RelDataType type = opBinding.getOperandType(0);
            assert type instanceof JavaType;
            JavaType javaType = (JavaType) type;
            // Requires the planner's type factory to be an ElasticsearchTypeFactory.
            ElasticsearchTypeFactory typeFactory = (ElasticsearchTypeFactory) opBinding.getTypeFactory();
            // Elasticsearch field types keep their indexed, aggregatable and runtime flags and
            // their meta; only nullability changes.
            if (javaType instanceof ElasticsearchJavaType) {
                ElasticsearchJavaType metadataType = (ElasticsearchJavaType) javaType;
                return typeFactory.createFieldType(javaType.getJavaClass(),
                        metadataType.isIndexed(),
                        metadataType.isAggregatable(),
                        metadataType.isRuntimeField(),
                        nullable,
                        metadataType.getMeta());
            }
            // Other Java types are rebuilt from their Java class with the requested nullability.
            return typeFactory.createNullableJavaType(javaType.getJavaClass(), nullable);
        }
    }
}

/*
 * A Calcite function whose return type is its single operand's Java type with nullability forced
 * to true or false; the two shared instances cover both cases. When the operand is a
 * FieldMetadataType, the indexed, aggregatable, metadata-field flags and the field metadata are
 * carried over, so only nullability changes.
 */
package io.siren.federate.core.planner.aqp.resolve;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperatorBinding;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

import io.siren.federate.core.planner.aqp.resolve.calcite.JavaTypeFactory2;

/***
 * Function that returns the type of its operand with the given nullability
 */
public class NullabilityFunction extends SqlFunction {

    /**
     * The constructor is private, so these two instances are the only ones.
     */
    public final static NullabilityFunction NULLABLE = new NullabilityFunction(true);
    public final static NullabilityFunction NOT_NULLABLE = new NullabilityFunction(false);

    private NullabilityFunction(boolean isNullable) {
        // Named nullability with kind CAST; operand types are inferred from the first known
        // operand, and the null argument means no operand type checker is set.
        super("nullability", SqlKind.CAST,
                new NullabilityTypeInference(isNullable), InferTypes.FIRST_KNOWN, null, SqlFunctionCategory.USER_DEFINED_FUNCTION);
    }

    private static class NullabilityTypeInference implements SqlReturnTypeInference {

        private final boolean nullable;

        private NullabilityTypeInference(boolean isNullable) {
            nullable = isNullable;
        }

        public RelDataType inferReturnType(final SqlOperatorBinding opBinding) {
            // The assertions require exactly one operand of Java type; with assertions off, a
            // non-Java type fails at the cast below.
            assert opBinding.getOperandCount() == 1;
            final RelDataType type = opBinding.getOperandType(0);
            assert type instanceof RelDataTypeFactoryImpl.JavaType;
            final RelDataTypeFactoryImpl.JavaType javaType = (RelDataTypeFactoryImpl.JavaType) type;

            // The binding's type factory must be a JavaTypeFactory2, otherwise this cast throws.
            JavaTypeFactory2 typeFactory = (JavaTypeFactory2) opBinding.getTypeFactory();

            if(javaType instanceof JavaTypeFactory2.FieldMetadataType) {
               JavaTypeFactory2.FieldMetadataType metadataType = (JavaTypeFactory2.FieldMetadataType) javaType;
               // Rebuilds the field type with every attribute taken from the operand except
               // nullability.
               return typeFactory.createFieldType(javaType.getJavaClass(), metadataType.isIndexed(),metadataType.isAggregatable(),
                    metadataType.isMetadataField(), nullable,metadataType.getFieldMetadata());
            } else {
                // Plain Java types are rebuilt from their Java class alone, so only class and
                // nullability survive.
                return typeFactory.createJavaType(javaType.getJavaClass(), nullable);
            }
        }
    }
}

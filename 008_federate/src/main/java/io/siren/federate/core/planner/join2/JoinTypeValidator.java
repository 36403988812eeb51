/*
 * Checks whether a join condition between two Elasticsearch fields may be planned. It looks up the
 * exact pair of field type classes, together with the SQL operator kind of the join call, in a
 * fixed allow-list. The allow-list is a set of record keys filled once in a static initializer, so
 * it is complete before any call to validateJoinFieldTypes, and the class holds no other state. A
 * lookup either returns silently or throws IllegalArgumentException naming both field types, and
 * runtime fields bypass the lookup altogether.
 */
package io.siren.federate.core.planner.join2;

import java.util.HashSet;
import java.util.Set;

import io.siren.federate.core.planner.elasticsearch.FieldType2;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory.ElasticsearchJavaType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.sql.SqlKind;

public class JoinTypeValidator {
    // Left field type, right field type and join operator combinations that are allowed
    private static final Set<CompatibilityKey> compatibleJoinTypes = new HashSet<>();

    static {
        // Keys match on exact classes and on the operator, with left and right kept apart. A pair
        // is accepted in both orders only when both orders are listed, as with IdType and
        // KeywordFieldType. IdType against BinaryType is listed only with IdType on the left, so
        // BinaryType against IdType is rejected. A subclass of a listed type does not match its
        // parent's entry.
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.BinaryType.class, FieldType2.BinaryType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.BooleanType.class, FieldType2.BooleanType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.ByteType.class, FieldType2.ByteType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.DateType.class, FieldType2.DateType.class, SqlKind.EQUALS));
        // Dates, integers, longs and IPs also allow the four ordering comparisons; every other
        // scalar type listed here allows only EQUALS.
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.DateType.class, FieldType2.DateType.class, SqlKind.GREATER_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.DateType.class, FieldType2.DateType.class, SqlKind.LESS_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.DateType.class, FieldType2.DateType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.DateType.class, FieldType2.DateType.class, SqlKind.LESS_THAN_OR_EQUAL));

        // Range joins fix which side holds the range: BETWEEN expects the single value on the left
        // and the range on the right, CONTAINS expects the range on the left and the value on the
        // right, and INTERSECT needs ranges on both sides.
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.DateType.class, FieldType2.DateRangeType.class, SqlKind.BETWEEN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.DateRangeType.class, FieldType2.DateType.class, SqlKind.CONTAINS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.DateRangeType.class, FieldType2.DateRangeType.class, SqlKind.INTERSECT));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.DoubleType.class, FieldType2.DoubleType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.FloatType.class, FieldType2.FloatType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.HalfFloatType.class, FieldType2.HalfFloatType.class, SqlKind.EQUALS));

        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerType.class, FieldType2.IntegerType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerType.class, FieldType2.IntegerType.class, SqlKind.GREATER_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerType.class, FieldType2.IntegerType.class, SqlKind.LESS_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerType.class, FieldType2.IntegerType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerType.class, FieldType2.IntegerType.class, SqlKind.LESS_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerType.class, FieldType2.IntegerRangeType.class, SqlKind.BETWEEN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerRangeType.class, FieldType2.IntegerType.class, SqlKind.CONTAINS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerRangeType.class, FieldType2.IntegerRangeType.class, SqlKind.INTERSECT));

        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IpType.class, FieldType2.IpType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IpType.class, FieldType2.IpType.class, SqlKind.GREATER_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IpType.class, FieldType2.IpType.class, SqlKind.LESS_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IpType.class, FieldType2.IpType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IpType.class, FieldType2.IpType.class, SqlKind.LESS_THAN_OR_EQUAL));

        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IpType.class, FieldType2.IpRangeType.class, SqlKind.BETWEEN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IpRangeType.class, FieldType2.IpType.class, SqlKind.CONTAINS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IpRangeType.class, FieldType2.IpRangeType.class, SqlKind.INTERSECT));

        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.KeywordFieldType.class, FieldType2.KeywordFieldType.class, SqlKind.EQUALS));

        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongType.class, FieldType2.LongType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongType.class, FieldType2.LongType.class, SqlKind.GREATER_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongType.class, FieldType2.LongType.class, SqlKind.LESS_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongType.class, FieldType2.LongType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongType.class, FieldType2.LongType.class, SqlKind.LESS_THAN_OR_EQUAL));

        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongType.class, FieldType2.LongRangeType.class, SqlKind.BETWEEN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongRangeType.class, FieldType2.LongType.class, SqlKind.CONTAINS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongRangeType.class, FieldType2.LongRangeType.class, SqlKind.INTERSECT));

        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.ShortType.class, FieldType2.ShortType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IdType.class, FieldType2.KeywordFieldType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IdType.class, FieldType2.IdType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IdType.class, FieldType2.BinaryType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.KeywordFieldType.class, FieldType2.IdType.class, SqlKind.EQUALS));

        // Integer and long fields may be mixed: every comparison is listed in both orders, and a
        // point of one width may be tested against a range of the other. No INTERSECT is listed
        // between an integer range and a long range.
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerType.class, FieldType2.LongType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerType.class, FieldType2.LongType.class, SqlKind.GREATER_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerType.class, FieldType2.LongType.class, SqlKind.LESS_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerType.class, FieldType2.LongType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerType.class, FieldType2.LongType.class, SqlKind.LESS_THAN_OR_EQUAL));

        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerType.class, FieldType2.LongRangeType.class, SqlKind.BETWEEN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.IntegerRangeType.class, FieldType2.LongType.class, SqlKind.CONTAINS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongType.class, FieldType2.IntegerType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongType.class, FieldType2.IntegerType.class, SqlKind.GREATER_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongType.class, FieldType2.IntegerType.class, SqlKind.LESS_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongType.class, FieldType2.IntegerType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongType.class, FieldType2.IntegerType.class, SqlKind.LESS_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongType.class, FieldType2.IntegerRangeType.class, SqlKind.BETWEEN));
        compatibleJoinTypes.add(new CompatibilityKey(FieldType2.LongRangeType.class, FieldType2.IntegerType.class, SqlKind.CONTAINS));
    }

    /**
     * Private so the class is used only through its static members.
     */
    private JoinTypeValidator() {
    }

    /**
     * Record equality and hashing cover all three components, so a freshly built key finds a
     * listed entry only when both classes and the operator kind are all equal.
     */
    public record CompatibilityKey(Class<? extends FieldType2> leftClass, Class<? extends FieldType2> rightClass,
                                   SqlKind kind) {
        /**
         * Returns the same value as the generated leftClass() accessor; getRightClass mirrors it
         * for the right side.
         */
        public Class<? extends FieldType2> getLeftClass() {
            return leftClass;
        }

        public Class<? extends FieldType2> getRightClass() {
            return rightClass;
        }
    }

    /**
     * Filled by String.format with the simple class names, left first, giving for example "left
     * field is of type KeywordFieldType and right field is of type LongType".
     */
    public static final String INCOMPATIBLE_JOIN_TYPES_MESSAGE = "Incompatible join field types, left field is of type %s and right field is of type %s";

    /**
     * Returns normally when the combination is allowed. The types of both fields must be
     * ElasticsearchJavaType instances, otherwise the casts throw ClassCastException before any
     * other check runs.
     */
    public static void validateJoinFieldTypes(RelDataTypeField leftFieldType, RelDataTypeField rightFieldType, RexCall join) {
        // Both classes are read before the runtime-field test, so these casts run even when
        // validation is later skipped.
        Class<? extends FieldType2> leftFieldClass = ((ElasticsearchJavaType) leftFieldType.getType()).getJavaClass();
        Class<? extends FieldType2> rightFieldClass = ((ElasticsearchJavaType) rightFieldType.getType()).getJavaClass();

        // If either field is a runtime field, skip validation
        if (((ElasticsearchJavaType) leftFieldType.getValue()).isRuntimeField() || ((ElasticsearchJavaType) rightFieldType.getValue()).isRuntimeField()) {
            // Runtime-field joins are accepted whatever their types or operator, because the
            // allow-list is never consulted for them.
            return;
        }


        // Worked trace: a DateType left field, a DateType right field and a GREATER_THAN call
        // build a key that is in the set, so the method returns. A KeywordFieldType against a
        // LongType with EQUALS builds a key that is absent, so it throws.
        boolean compatibilityCheck = compatibleJoinTypes.contains(new CompatibilityKey(leftFieldClass, rightFieldClass, join.getKind()));

        if(!compatibilityCheck) {
            // Rejection is signalled only by this exception, so callers must treat the method as
            // throwing rather than returning a result.
            throw new IllegalArgumentException(String.format(INCOMPATIBLE_JOIN_TYPES_MESSAGE, leftFieldClass.getSimpleName(), rightFieldClass.getSimpleName() ));
        }
    }


}

/*
 * Keeps a fixed whitelist of (left field type, right field type, operator) triples for join
 * conditions, and rejects any comparison whose triple is not in it. The static block fills the set
 * once at class load. After that, checkJoinFieldTypes only reads the set: it resolves each side's
 * field type class and looks up a CompatibilityKey built from the two classes and the call's
 * SqlKind. Entries are directional, so allowing a pair in one order does not allow it in the
 * other. A field of any-type on either side skips the check entirely.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.planner.adapter.java.type.es.EsJavaType;
import io.siren.federate.core.planner.schema.EsFieldType;

import java.util.HashSet;
import java.util.Set;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.sql.SqlKind;

public class JoinFieldCompatibility {
    /**
     * Membership is decided by exact class and kind equality through the record's equals. A
     * subclass of a listed field type does not match its parent's entry.
     */
    private static final Set<CompatibilityKey> compatibleJoinTypes = new HashSet<>();

    static {
        // string to string
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.StringKeywordType.class,
                EsFieldType.StringKeywordType.class, SqlKind.EQUALS));

        // text to text
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.TextType.class,
                EsFieldType.TextType.class, SqlKind.EQUALS));

        // ip to ip
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.IpType.class,
                EsFieldType.IpType.class, SqlKind.EQUALS));

        // number to number
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.NumberType.class,
                EsFieldType.NumberType.class, SqlKind.EQUALS));
        // Numeric fields also accept the four ordering comparisons, not just equality.
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.NumberType.class,
                EsFieldType.NumberType.class, SqlKind.GREATER_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.NumberType.class,
                EsFieldType.NumberType.class, SqlKind.LESS_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.NumberType.class,
                EsFieldType.NumberType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.NumberType.class,
                EsFieldType.NumberType.class, SqlKind.LESS_THAN_OR_EQUAL));
        // BETWEEN is accepted only with the plain number on the left and the range field on the
        // right. The reverse order has no entry and is rejected.
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.NumberType.class,
                EsFieldType.NumberRangeType.class, SqlKind.BETWEEN));
        // CONTAINS runs the other way: the range field is on the left and the plain value on the
        // right.
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.NumberRangeType.class,
                EsFieldType.NumberType.class, SqlKind.CONTAINS));
        // INTERSECT is listed only between two range fields of the same family.
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.NumberRangeType.class,
                EsFieldType.NumberRangeType.class, SqlKind.INTERSECT));

        // boolean to boolean
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.BooleanType.class,
                EsFieldType.BooleanType.class, SqlKind.EQUALS));

        // binary to binary
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.BinaryType.class,
                EsFieldType.BinaryType.class, SqlKind.EQUALS));

        // geo to geo
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.GeoType.class,
                EsFieldType.GeoType.class, SqlKind.EQUALS));

        // date to date
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateType.class,
                EsFieldType.DateType.class, SqlKind.EQUALS));
        // Date fields get the same operator set as numbers: equality, the four orderings, BETWEEN,
        // CONTAINS and INTERSECT.
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateType.class,
                EsFieldType.DateType.class, SqlKind.GREATER_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateType.class,
                EsFieldType.DateType.class, SqlKind.LESS_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateType.class,
                EsFieldType.DateType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateType.class,
                EsFieldType.DateType.class, SqlKind.LESS_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateType.class,
                EsFieldType.DateRangeType.class, SqlKind.BETWEEN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateRangeType.class,
                EsFieldType.DateType.class, SqlKind.CONTAINS));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateRangeType.class,
                EsFieldType.DateRangeType.class, SqlKind.INTERSECT));

        // quarter to quarter
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.QuarterType.class,
                EsFieldType.QuarterType.class, SqlKind.EQUALS));
        // Quarter fields follow the same pattern as numbers and dates.
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.QuarterType.class,
                EsFieldType.QuarterType.class, SqlKind.GREATER_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.QuarterType.class,
                EsFieldType.QuarterType.class, SqlKind.LESS_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.QuarterType.class,
                EsFieldType.QuarterType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.QuarterType.class,
                EsFieldType.QuarterType.class, SqlKind.LESS_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.QuarterType.class,
                EsFieldType.QuarterRangeType.class, SqlKind.BETWEEN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.QuarterRangeType.class,
                EsFieldType.QuarterType.class, SqlKind.CONTAINS));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.QuarterRangeType.class,
                EsFieldType.QuarterRangeType.class, SqlKind.INTERSECT));

        // scaled float to scaled float
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.ScaledFloatType.class,
                EsFieldType.ScaledFloatType.class, SqlKind.EQUALS));

        // long to long
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongType.class,
                EsFieldType.LongType.class, SqlKind.EQUALS));
        // Long fields also follow that pattern. Scaled float, half float, boolean, binary, ip,
        // geo, keyword and text fields are limited to EQUALS.
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongType.class,
                EsFieldType.LongType.class, SqlKind.GREATER_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongType.class,
                EsFieldType.LongType.class, SqlKind.LESS_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongType.class,
                EsFieldType.LongType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongType.class,
                EsFieldType.LongType.class, SqlKind.LESS_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongType.class,
                EsFieldType.LongRangeType.class, SqlKind.BETWEEN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongRangeType.class,
                EsFieldType.LongType.class, SqlKind.CONTAINS));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongRangeType.class,
                EsFieldType.LongRangeType.class, SqlKind.INTERSECT));

        // half float to half float
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.HalfFloatType.class,
                EsFieldType.HalfFloatType.class, SqlKind.EQUALS));

        // unsupportedTypes
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.UnsupportedType.class,
                EsFieldType.ScaledFloatType.class, SqlKind.EQUALS));
        // UnsupportedType may equal-join with itself, and with ScaledFloatType in either order.
        // With StringKeywordType, only the order with UnsupportedType on the left is listed.
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.UnsupportedType.class,
                EsFieldType.UnsupportedType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.UnsupportedType.class,
                EsFieldType.StringKeywordType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.ScaledFloatType.class,
                EsFieldType.UnsupportedType.class, SqlKind.EQUALS));

        // date and long
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateType.class,
                EsFieldType.LongType.class, SqlKind.EQUALS));
        // Date and long mix in both directions for equality and orderings. For a date on the left,
        // (DateType, LongType, GREATER_THAN) matches here.
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateType.class,
                EsFieldType.LongType.class, SqlKind.GREATER_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateType.class,
                EsFieldType.LongType.class, SqlKind.LESS_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateType.class,
                EsFieldType.LongType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateType.class,
                EsFieldType.LongType.class, SqlKind.LESS_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateType.class,
                EsFieldType.LongRangeType.class, SqlKind.BETWEEN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.DateRangeType.class,
                EsFieldType.LongType.class, SqlKind.CONTAINS));
        // These are the mirror entries with long on the left, so (LongType, DateType,
        // GREATER_THAN) also passes.
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongType.class,
                EsFieldType.DateType.class, SqlKind.EQUALS));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongType.class,
                EsFieldType.DateType.class, SqlKind.GREATER_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongType.class,
                EsFieldType.DateType.class, SqlKind.LESS_THAN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongType.class,
                EsFieldType.DateType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongType.class,
                EsFieldType.DateType.class, SqlKind.LESS_THAN_OR_EQUAL));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongType.class,
                EsFieldType.DateRangeType.class, SqlKind.BETWEEN));
        compatibleJoinTypes.add(new CompatibilityKey(EsFieldType.LongRangeType.class,
                EsFieldType.DateType.class, SqlKind.CONTAINS));
    }

    /**
     * Format template with two %s slots, filled with the simple class names of the left and right
     * field types.
     */
    public static final String INCOMPATIBLE_FIELD_TYPES_MESSAGE = "Incompatible join field types, left field is"
            + " of type %s and right field is of type %s";

    /**
     * The class holds only static state and checks, so construction is blocked.
     */
    private JoinFieldCompatibility() {
        // avoid instantiating
    }

    /**
     * Check for incompatible left and right join field types
     *
     * @param left  the left field
     * @param right the right field
     * @param join  the join condition
     * @throws IllegalArgumentException if an incompatible type is use in the join condition
     */
    public static void checkJoinFieldTypes(RelDataTypeField left, RelDataTypeField right, RexCall join) {
        // Both fields must carry EsJavaType types, or these casts throw ClassCastException. The
        // casts run before the any-type check, so that check does not protect them.
        Class<? extends EsFieldType> leftFieldClass = ((EsJavaType) left.getType()).getJavaClass();
        Class<? extends EsFieldType> rightFieldClass = ((EsJavaType) right.getType()).getJavaClass();
        // The any-type test reads each field's type through its Map.Entry value. If either side is
        // any-type, the method returns without consulting the whitelist.
        if (((EsJavaType) left.getValue()).isAnyType() || ((EsJavaType) right.getValue())
                .isAnyType()) {
            return;
        }
        // The key combines both field classes with the call's SqlKind. For example, DateRangeType
        // against LongRangeType with INTERSECT has no entry, so it is rejected.
        boolean compatibilityCheck = compatibleJoinTypes.contains(new CompatibilityKey(leftFieldClass,
                rightFieldClass, join.getKind()));
        if (!compatibilityCheck) {
            // The message names only the two field types, not the operator. A TextType against a
            // LongType would report those two simple names.
            throw new IllegalArgumentException(
                    String.format(INCOMPATIBLE_FIELD_TYPES_MESSAGE, leftFieldClass.getSimpleName(),
                            rightFieldClass.getSimpleName()));
        }
    }

    /**
     * A record gives value-based equals and hashCode, which is what lets a freshly built key find
     * a matching entry in the HashSet.
     */
    public record CompatibilityKey(
            Class<? extends EsFieldType> leftClass,
            Class<? extends EsFieldType> rightClass,
            SqlKind joinKind) {
    }
}

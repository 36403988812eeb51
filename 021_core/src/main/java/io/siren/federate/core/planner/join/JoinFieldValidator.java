/*
 * Checks that the two fields on either side of a join condition have types that may be combined
 * with the condition's operator, and throws an IllegalArgumentException when they may not. A
 * static set of allowed triples (left type class, right type class, operator kind) is built once
 * when the class loads. validateJoinFields looks up the exact triple formed by the two fields'
 * Java classes and the call's SqlKind. Pairs are ordered, so a combination passes in one direction
 * only unless both directions are listed. Either field may opt out of the check entirely.
 */
package io.siren.federate.core.planner.join;

import java.util.HashSet;
import java.util.Set;

import io.siren.federate.core.planner.aqp.relbuild.OperatorConverter;
import io.siren.federate.core.planner.aqp.resolve.types.FieldMetadataType;
import io.siren.federate.core.planner.types.PlannerTypes;
import io.siren.federate.core.planner.types.PlannerTypes.BinaryArrayType;
import io.siren.federate.core.planner.types.PlannerTypes.BlobType;
import io.siren.federate.core.planner.types.PlannerTypes.BooleanType;
import io.siren.federate.core.planner.types.PlannerTypes.ByteArrayType;
import io.siren.federate.core.planner.types.PlannerTypes.ByteType;
import io.siren.federate.core.planner.types.PlannerTypes.BytesType;
import io.siren.federate.core.planner.types.PlannerTypes.ClobType;
import io.siren.federate.core.planner.types.PlannerTypes.DateType;
import io.siren.federate.core.planner.types.PlannerTypes.DoubleType;
import io.siren.federate.core.planner.types.PlannerTypes.FloatType;
import io.siren.federate.core.planner.types.PlannerTypes.GeoPointType;
import io.siren.federate.core.planner.types.PlannerTypes.HalfFloatType;
import io.siren.federate.core.planner.types.PlannerTypes.IntType;
import io.siren.federate.core.planner.types.PlannerTypes.LargeBinaryType;
import io.siren.federate.core.planner.types.PlannerTypes.LongType;
import io.siren.federate.core.planner.types.PlannerTypes.ShortType;
import io.siren.federate.core.planner.types.PlannerTypes.SparseVectorType;
import io.siren.federate.core.planner.types.PlannerTypes.TextType;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.sql.SqlKind;

/**
 * This class performs join field validations.
 */
public class JoinFieldValidator {
    /**
     * Lookup set of allowed triples, filled only in the static initializer below and read by
     * validateJoinFields.
     */
    private static final Set<CompatiblePair> compatiblePairs;
    /**
     * Format arguments, in order: the operator text, the left field name, the left type's simple
     * name, the right field name and the right type's simple name.
     */
    public static final String incompatibleMessage = "Incompatible join fields used with the %s operator: left field %s is of type %s and right field %s is of type %s.";

    static {
        // Membership relies on the record's generated equals and hashCode over all three
        // components, so classes must match exactly: a subclass of a listed type is not accepted
        // through its parent.
        compatiblePairs = new HashSet<>();

        // Several types accept only EQUALS against the same type; the groups with more entries
        // list further operators.
        compatiblePairs.add(new CompatiblePair(TextType.class, TextType.class, SqlKind.EQUALS));

        compatiblePairs.add(new CompatiblePair(BooleanType.class, BooleanType.class, SqlKind.EQUALS));

        compatiblePairs.add(new CompatiblePair(ByteType.class, ByteType.class, SqlKind.EQUALS));

        // This group, and the IntType, GeoPointType and LongType groups, follow one shape: the
        // same type on both sides for EQUALS and the four comparisons, then BETWEEN with a second
        // type on the right, CONTAINS with those two types swapped, and INTERSECT with the second
        // type on both sides.
        compatiblePairs.add(new CompatiblePair(DateType.class, DateType.class, SqlKind.EQUALS));
        compatiblePairs.add(new CompatiblePair(DateType.class, DateType.class, SqlKind.GREATER_THAN));
        compatiblePairs.add(new CompatiblePair(DateType.class, DateType.class, SqlKind.LESS_THAN));
        compatiblePairs.add(new CompatiblePair(DateType.class, DateType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatiblePairs.add(new CompatiblePair(DateType.class, DateType.class, SqlKind.LESS_THAN_OR_EQUAL));
        compatiblePairs.add(new CompatiblePair(DateType.class, ClobType.class, SqlKind.BETWEEN));
        compatiblePairs.add(new CompatiblePair(ClobType.class, DateType.class, SqlKind.CONTAINS));
        compatiblePairs.add(new CompatiblePair(ClobType.class, ClobType.class, SqlKind.INTERSECT));

        compatiblePairs.add(new CompatiblePair(DoubleType.class, DoubleType.class, SqlKind.EQUALS));

        compatiblePairs.add(new CompatiblePair(FloatType.class, FloatType.class, SqlKind.EQUALS));

        compatiblePairs.add(new CompatiblePair(HalfFloatType.class, HalfFloatType.class, SqlKind.EQUALS));

        compatiblePairs.add(new CompatiblePair(IntType.class, IntType.class, SqlKind.EQUALS));
        compatiblePairs.add(new CompatiblePair(IntType.class, IntType.class, SqlKind.GREATER_THAN));
        compatiblePairs.add(new CompatiblePair(IntType.class, IntType.class, SqlKind.LESS_THAN));
        compatiblePairs.add(new CompatiblePair(IntType.class, IntType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatiblePairs.add(new CompatiblePair(IntType.class, IntType.class, SqlKind.LESS_THAN_OR_EQUAL));
        compatiblePairs.add(new CompatiblePair(IntType.class, BlobType.class, SqlKind.BETWEEN));
        compatiblePairs.add(new CompatiblePair(BlobType.class, IntType.class, SqlKind.CONTAINS));
        compatiblePairs.add(new CompatiblePair(BlobType.class, BlobType.class, SqlKind.INTERSECT));

        compatiblePairs.add(new CompatiblePair(GeoPointType.class, GeoPointType.class, SqlKind.EQUALS));
        compatiblePairs.add(new CompatiblePair(GeoPointType.class, GeoPointType.class, SqlKind.GREATER_THAN));
        compatiblePairs.add(new CompatiblePair(GeoPointType.class, GeoPointType.class, SqlKind.LESS_THAN));
        compatiblePairs.add(new CompatiblePair(GeoPointType.class, GeoPointType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatiblePairs.add(new CompatiblePair(GeoPointType.class, GeoPointType.class, SqlKind.LESS_THAN_OR_EQUAL));
        compatiblePairs.add(new CompatiblePair(GeoPointType.class, LargeBinaryType.class, SqlKind.BETWEEN));
        compatiblePairs.add(new CompatiblePair(LargeBinaryType.class, GeoPointType.class, SqlKind.CONTAINS));
        compatiblePairs.add(new CompatiblePair(LargeBinaryType.class, LargeBinaryType.class, SqlKind.INTERSECT));

        compatiblePairs.add(new CompatiblePair(ByteArrayType.class, ByteArrayType.class, SqlKind.EQUALS));

        compatiblePairs.add(new CompatiblePair(LongType.class, LongType.class, SqlKind.EQUALS));
        compatiblePairs.add(new CompatiblePair(LongType.class, LongType.class, SqlKind.GREATER_THAN));
        compatiblePairs.add(new CompatiblePair(LongType.class, LongType.class, SqlKind.LESS_THAN));
        compatiblePairs.add(new CompatiblePair(LongType.class, LongType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatiblePairs.add(new CompatiblePair(LongType.class, LongType.class, SqlKind.LESS_THAN_OR_EQUAL));
        compatiblePairs.add(new CompatiblePair(LongType.class, BinaryArrayType.class, SqlKind.BETWEEN));
        compatiblePairs.add(new CompatiblePair(BinaryArrayType.class, LongType.class, SqlKind.CONTAINS));
        compatiblePairs.add(new CompatiblePair(BinaryArrayType.class, BinaryArrayType.class, SqlKind.INTERSECT));

        compatiblePairs.add(new CompatiblePair(ShortType.class, ShortType.class, SqlKind.EQUALS));

        // BytesType matches ByteArrayType in both directions, but TextType only as the right
        // field: a TextType left field against a BytesType right field under EQUALS has no entry
        // and is rejected.
        compatiblePairs.add(new CompatiblePair(BytesType.class, ByteArrayType.class, SqlKind.EQUALS));
        compatiblePairs.add(new CompatiblePair(BytesType.class, BytesType.class, SqlKind.EQUALS));
        compatiblePairs.add(new CompatiblePair(BytesType.class, TextType.class, SqlKind.EQUALS));
        compatiblePairs.add(new CompatiblePair(ByteArrayType.class, BytesType.class, SqlKind.EQUALS));

        // Mixed IntType and LongType comparisons are listed for both orders. An IntType left field
        // compared with GREATER_THAN to a LongType right field therefore finds its triple and
        // passes, while ShortType against IntType has no entry and fails even for EQUALS.
        compatiblePairs.add(new CompatiblePair(IntType.class, LongType.class, SqlKind.EQUALS));
        compatiblePairs.add(new CompatiblePair(IntType.class, LongType.class, SqlKind.GREATER_THAN));
        compatiblePairs.add(new CompatiblePair(IntType.class, LongType.class, SqlKind.LESS_THAN));
        compatiblePairs.add(new CompatiblePair(IntType.class, LongType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatiblePairs.add(new CompatiblePair(IntType.class, LongType.class, SqlKind.LESS_THAN_OR_EQUAL));
        // The cross-type BETWEEN and CONTAINS entries here go one per direction, pairing IntType
        // and LongType with the second type of the other group.
        compatiblePairs.add(new CompatiblePair(IntType.class, BinaryArrayType.class, SqlKind.BETWEEN));
        compatiblePairs.add(new CompatiblePair(BlobType.class, LongType.class, SqlKind.CONTAINS));
        compatiblePairs.add(new CompatiblePair(LongType.class, IntType.class, SqlKind.EQUALS));
        compatiblePairs.add(new CompatiblePair(LongType.class, IntType.class, SqlKind.GREATER_THAN));
        compatiblePairs.add(new CompatiblePair(LongType.class, IntType.class, SqlKind.LESS_THAN));
        compatiblePairs.add(new CompatiblePair(LongType.class, IntType.class, SqlKind.GREATER_THAN_OR_EQUAL));
        compatiblePairs.add(new CompatiblePair(LongType.class, IntType.class, SqlKind.LESS_THAN_OR_EQUAL));
        compatiblePairs.add(new CompatiblePair(LongType.class, BlobType.class, SqlKind.BETWEEN));
        compatiblePairs.add(new CompatiblePair(BinaryArrayType.class, IntType.class, SqlKind.CONTAINS));


        // SparseVectorType is accepted only with EQUALS, as the left field, against a
        // ByteArrayType right field; no entry has it on the right.
        compatiblePairs.add(new CompatiblePair(SparseVectorType.class, ByteArrayType.class, SqlKind.EQUALS));
    }

    /**
     * Cannot instantiate this class.
     */
    private JoinFieldValidator() {

    }

    /**
     * Key of the lookup set: two instances are equal when the left class, the right class and the
     * operator kind all match. The getters return the same values as the record's own leftClass()
     * and rightClass() accessors.
     */
    public record CompatiblePair(Class<? extends PlannerTypes> leftClass,
                                 Class<? extends PlannerTypes> rightClass, SqlKind kind) {
        public Class<? extends PlannerTypes> getLeftClass() {
            return leftClass;
        }

        public Class<? extends PlannerTypes> getRightClass() {
            return rightClass;
        }
    }

    /**
     * Both field types must be FieldMetadataType, or the casts throw ClassCastException. Each
     * field's Java class comes from that type. If neither field skips the type check, the method
     * builds the triple from the two classes and the call's SqlKind. It throws with the formatted
     * message when the set lacks that triple and returns normally otherwise.
     */
    public static void validateJoinFields(final RelDataTypeField leftFieldType, final RelDataTypeField rightFieldType, final RexCall join) {
        var leftFieldClass = ((FieldMetadataType) leftFieldType.getType()).getJavaClass();
        var rightFieldClass = ((FieldMetadataType) rightFieldType.getType()).getJavaClass();
        // One field that skips the type check is enough to bypass the lookup for both sides.
        if (!(((FieldMetadataType) leftFieldType.getValue()).skipsTypeCheck() ||  ((FieldMetadataType) rightFieldType.getValue()).skipsTypeCheck())) {
            var compatibilityCheck = compatiblePairs.contains(new CompatiblePair(leftFieldClass, rightFieldClass, join.getKind()));
            if (!compatibilityCheck) {
                // Example: a field a of ShortType and a field b of IntType under EQUALS produce a
                // message naming a, ShortType, b and IntType.
                throw new IllegalArgumentException(String.format(incompatibleMessage, OperatorConverter.toOperator(join.getOperator()), leftFieldType.getName(), leftFieldClass.getSimpleName(), rightFieldType.getName(), rightFieldClass.getSimpleName()));
            }
        }

    }
}

/*
 * Walks a join condition and marks, on the left and right DeweyPathNode scans, which projected
 * fields are join keys and how the right field's id is encoded. AND and OR nodes are recursed
 * into. Each comparison leaf goes to markJoinFields, which uses encodingOf to pick NONE, ENCODE or
 * DECODE from whether each operand's type is an id or alias.
 */
package io.siren.federate.core.planner.joinrules;

import io.siren.federate.core.planner.join.JoinUtils;
import io.siren.federate.core.planner.physical.DeweyPathNode;
import io.siren.federate.core.planner.physical.FieldSettings;
import io.siren.federate.core.planner.physical.FieldSettings.IdFieldEncoding;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

public class JoinEncodingUtil {

    private JoinEncodingUtil(){}
    /**
     * Outcome: only the left operand id/alias gives ENCODE, only the right gives DECODE, and both
     * or neither give NONE. Only operands 0 and 1 are read, so a BETWEEN's third operand plays no
     * part.
     */
    public static IdFieldEncoding encodingOf(RexCall condition){
        final RexNode left = condition.getOperands().get(0);
        final RexNode right = condition.getOperands().get(1);

        IdFieldEncoding idFieldEncoding = IdFieldEncoding.NONE;

        final boolean leftIdOrAlias = JoinUtils.isIdOrAlias(left.getType());
        final boolean rightIdOrAlias = JoinUtils.isIdOrAlias(right.getType());

        if(leftIdOrAlias && !rightIdOrAlias) {
            idFieldEncoding = IdFieldEncoding.ENCODE;
        }
        else if (!leftIdOrAlias && rightIdOrAlias){
            idFieldEncoding = IdFieldEncoding.DECODE;
        }
        return idFieldEncoding;
    }

    /**
     * Each AND/OR operand is cast to RexCall, so a bare input reference or literal under AND fails
     * with ClassCastException. Any kind not listed throws IllegalArgumentException.
     */
    public static void encodeJoinFields(DeweyPathNode left, DeweyPathNode right, RexCall condition) {
        switch (condition.getKind()) {
            case AND:
            case OR:
                for (RexNode rexNode : condition.getOperands()) {
                    encodeJoinFields(left, right, (RexCall) rexNode);
                }
                break;
            case EQUALS:
            case LESS_THAN:
            case LESS_THAN_OR_EQUAL:
            case GREATER_THAN:
            case GREATER_THAN_OR_EQUAL:
            case CONTAINS:
            case BETWEEN:
            case INTERSECT:
                markJoinFields(left, right, condition);
                break;
            default:
                throw new IllegalArgumentException(String.format("Unsupported operator (%s)", condition.getKind()));
        }
    }

    private static void markJoinFields(DeweyPathNode left, DeweyPathNode right, RexCall condition) {
        final IdFieldEncoding idFieldEncoding = encodingOf(condition);

        // Both compared operands must be RexInputRef. Their indexes point into the join's combined
        // row, with the left fields first and the right fields after them.
        final int leftIndex = ((RexInputRef) condition.getOperands().get(0)).getIndex();
        final int rightIndex = ((RexInputRef) condition.getOperands().get(1)).getIndex();
        // right-side indexes follow the left-side fields
        assert rightIndex - left.getProjectFields().length >= 0;
        left.getProjectFields()[leftIndex].getSettings().setKey(true);
        // Example: with 3 left project fields, rightIndex 4 maps to right field 1.
        right.getProjectFields()[rightIndex - left.getProjectFields().length].getSettings().setKey(true);
        final FieldSettings settings = right.getProjectFields()[rightIndex - left.getProjectFields().length].getSettings();
        // A right field used in several conditions must get the same encoding each time. Marking
        // it ENCODE in one equality and DECODE in another throws. Only the right field's encoding
        // is recorded.
        if (settings.getIdEncoding().isPresent() && settings.getIdEncoding().get() != idFieldEncoding) {
            throw new IllegalArgumentException("Fields have conflicting encoding");
        }
        settings.setIdEncoding(idFieldEncoding);
    }
}

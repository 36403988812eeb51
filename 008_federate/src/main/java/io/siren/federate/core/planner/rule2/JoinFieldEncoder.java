/*
 * Works out and records how the fields on each side of a join condition must be encoded.
 * encodeCondition walks the condition tree through AND and OR nodes. For each supported comparison
 * it marks both referenced fields as join keys and stores an encoding on the right-hand field. The
 * encoding depends on which operand has a range type: ENCODE if only the left does, DECODE if only
 * the right does, and NONE otherwise.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.planner.join2.RelValidationUtils;
import io.siren.federate.core.planner.physical.FieldSettings;
import io.siren.federate.core.planner.physical.FieldSettings.IdFieldEncoding;
import io.siren.federate.core.planner.physical.TableSearchScan;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

public class JoinFieldEncoder {
    private JoinFieldEncoder(){}
    /**
     * Expects a binary call, with operand 0 as the left side and operand 1 as the right. For
     * example, a range-typed left and a plain right give ENCODE, while two range-typed operands or
     * two plain ones give NONE.
     */
    public static IdFieldEncoding encodingOf(RexCall condition) {
        RexNode left = condition.getOperands().get(0);
        RexNode right = condition.getOperands().get(1);

        IdFieldEncoding idFieldEncoding = IdFieldEncoding.NONE;

        boolean leftIdOrAlias = RelValidationUtils.isRangeType(left.getType());
        boolean rightIdOrAlias = RelValidationUtils.isRangeType(right.getType());
        if(leftIdOrAlias && !rightIdOrAlias) {
            idFieldEncoding = IdFieldEncoding.ENCODE;
        }
        else if (!leftIdOrAlias && rightIdOrAlias) {
            idFieldEncoding = IdFieldEncoding.DECODE;
        }
        return idFieldEncoding;
    }

    /**
     * Recursion handles nested AND/OR trees, and every operand of those nodes must itself be a
     * RexCall for the cast. Any kind not listed, such as NOT, stops the walk with an
     * IllegalArgumentException.
     */
    public static void encodeCondition(TableSearchScan left, TableSearchScan right, RexCall condition) {
        switch (condition.getKind()) {
            case AND:
            case OR:
                for(RexNode operand : condition.getOperands()) {
                    encodeCondition(left, right, (RexCall)operand);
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
                applyEncoding(left, right, condition);
                break;
            default:
                final String errMsg = String
                        .format("Unsupported operator (%s)", condition.getKind());
                throw new IllegalArgumentException(errMsg);
        }
    }

    private static void applyEncoding(TableSearchScan left, TableSearchScan right, RexCall condition) {
        final IdFieldEncoding idFieldEncoding = encodingOf(condition);
        // Both operands must be RexInputRefs into the joined row, where the left scan's fields
        // come first. For example, if the left scan has 3 fields, a right index of 4 refers to
        // right field 1.
        int leftIndex = ((RexInputRef)condition.getOperands().get(0)).getIndex();
        int rightIndex = ((RexInputRef)condition.getOperands().get(1)).getIndex();
        assert rightIndex - left.createFieldNodes().length >= 0;
        left.createFieldNodes()[leftIndex].getSettings().setKey(true);
        right.createFieldNodes()[rightIndex - left.createFieldNodes().length].getSettings().setKey(true);
        final FieldSettings fieldSettings = right.createFieldNodes()[rightIndex - left.createFieldNodes().length].getSettings();
        // An encoding already stored on the same right field by an earlier comparison must match.
        // Applying ENCODE and then DECODE throws, while repeating the same encoding is accepted.
        if(fieldSettings.getEncoding().isPresent() && fieldSettings.getEncoding().get() != idFieldEncoding) {
            final String errMsg = "Fields have conflicting encoding";
            throw new IllegalArgumentException(errMsg);
        }

        fieldSettings.setEncoding(idFieldEncoding);
    }
}

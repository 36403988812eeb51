/*
 * Rejects join conditions that reference runtime fields typed "federate_object" on either input.
 * The operand matches a Join over two scans, and object field names are collected from each scan's
 * search request. A RexShuttle then visits the join's expressions and maps each input reference to
 * a field name of the join's row type. All offending references are reported together in one
 * exception.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.join2.SirenTableFunctionScan;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;

public class VirtualJoinConditionRule extends ObjectFieldJoinRule {

    public static final VirtualJoinConditionRule INSTANCE = new VirtualJoinConditionRule();

    private VirtualJoinConditionRule() {
        super(operand(Join.class, some(
                        operand(SirenTableFunctionScan.class, any()), operand(SirenTableFunctionScan.class, any()))),
                VirtualJoinConditionRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        var join = (Join) call.rel(0);
        var scanLeft = (SirenTableFunctionScan) call.rel(1);
        var scanRight = (SirenTableFunctionScan) call.rel(2);

        // Object fields are not supported in join conditions
        Set<String> leftObjects = ObjectFieldCollector.collectObjectFields(scanLeft.getSearchRequest());
        Set<String> rightObjects = ObjectFieldCollector.collectObjectFields(scanRight.getSearchRequest());
        List<String> fieldNames = join.getRowType().getFieldNames();
        Set<String> errors = new HashSet<>();
        join.accept(new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef inputRef) {
                // The reference index is looked up in the field names of the join's row type.
                var fieldName = fieldNames.get(inputRef.getIndex());
                // Splits at the first dot only: "addr.city" gives root "addr" and is reported as
                // based on addr, while "addr" alone gives one part and the shorter message.
                String[] parts = fieldName.split("\\.", 2);
                if (leftObjects.contains(parts[0]) || rightObjects.contains(parts[0])) {
                    if (parts.length == 2) {
                        errors.add("unable to join on the field [%s] based on [%s] with type [%s]"
                                .formatted(fieldName, parts[0], "federate_object"));
                    } else {
                        errors.add("unable to join on the field [%s] with type [%s]"
                                .formatted(fieldName, "federate_object"));
                    }
                }
                // The shuttle returns each reference unchanged; it is used only to collect errors.
                return inputRef;
            }
        });
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid join condition: " + String.join(", ", errors));
        }
    }
}

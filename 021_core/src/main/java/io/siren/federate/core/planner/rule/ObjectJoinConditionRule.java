/*
 * Rejects a join between two Elasticsearch scans when its expressions refer to a federate_object
 * field of either scan, or to a subfield of one. It collects object field names from both requests
 * and checks each input reference of the join against the join's output field names. One message
 * is gathered per offending reference before a single IllegalArgumentException is thrown.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.EsScan;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;

public class ObjectJoinConditionRule extends AbstractObjectFieldRule {
    
    public static final ObjectJoinConditionRule INSTANCE = new ObjectJoinConditionRule();
    
    private ObjectJoinConditionRule() {
        super(operand(Join.class, some(operand(EsScan.class, any()),
                operand(EsScan.class, any()))), ObjectJoinConditionRule.class.getSimpleName());
    }
    
    @Override
    public void onMatch(RelOptRuleCall call) {
        Join join = call.rel(0);
        EsScan scanLeft = call.rel(1);
        EsScan scanRight = call.rel(2);
        // Left and right names are pooled in the check below, so a reference is rejected if its
        // top-level name is an object field on either side.
        Set<String> leftObjects = ObjectFieldCollector.collect(scanLeft.getRequest());
        Set<String> rightObjects = ObjectFieldCollector.collect(scanRight.getRequest());
        List<String> fieldNames = join.getRowType().getFieldNames();
        Set<String> errors = new HashSet<>();
        // RelNode.accept with a RexShuttle visits the row expressions the join holds, including
        // its condition.
        join.accept(new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef inputRef) {
                // Each reference index is resolved to a name in the join's output row type.
                String fieldName = fieldNames.get(inputRef.getIndex());
                // Splits at the first dot only, so addr.city.zip yields [addr, city.zip], and only
                // the first part is compared with the object names.
                String[] parts = fieldName.split("\\.", 2);
                if (leftObjects.contains(parts[0])
                        || rightObjects.contains(parts[0])) {
                    if (parts.length == 2) {
                        // a field within an object
                        errors.add("unable to join on the field [%s] based on [%s] with type [%s]"
                                .formatted(fieldName, parts[0], "federate_object"));
                    } else {
                        errors.add("unable to join on the field [%s] with type [%s]".formatted(fieldName, "federate_object"));
                    }
                }
                // Returns the reference unchanged, because the shuttle is used only to inspect the
                // expressions and not to rewrite them.
                return inputRef;
            }
        });
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid join condition: " + String.join(", ", errors));
        }
    }
}

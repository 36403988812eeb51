/*
 * Rejects joins keyed on _id when either side scans a virtual index. The operand fires on a
 * BaseJoin whose first left or right key is _id and whose two inputs are scans; onMatch then
 * checks the table definitions of both scans.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.join2.BaseJoin;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchVirtualIndexTable;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Throws a validation exception if the '_id' field is used as a join key field with a virtual index.
 *
 */
public final class IdJoinKeyRule extends RelOptRule {

    public static final String ID_JOIN_KEY_MESSAGE =
            "The use of the _id field as join key field is not supported with virtual indices";

    public static final IdJoinKeyRule INSTANCE  = new IdJoinKeyRule();

    private IdJoinKeyRule() {
        super(operandJ(BaseJoin.class,
                null, join -> ("_id").equals(join.leftFieldName(0)) || ("_id").equals(join.rightFieldName(0)),
                some(operand(SirenTableFunctionScan.class, any()), operand(SirenTableFunctionScan.class, any()))),
                IdJoinKeyRule.class.getSimpleName());
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        // Operands are numbered depth first, so rel(0) is the join and rel(1) and rel(2) are its
        // left and right scans.
        var left = (SirenTableFunctionScan) call.rel(1);
        var right = (SirenTableFunctionScan) call.rel(2);
        // One virtual side is enough: a physical index joined on _id with a virtual index still
        // throws.
        if (left.getTableDefinition() instanceof ElasticsearchVirtualIndexTable ||
                right.getTableDefinition() instanceof ElasticsearchVirtualIndexTable) {
            throw new IllegalArgumentException(ID_JOIN_KEY_MESSAGE);
        }
    }
}

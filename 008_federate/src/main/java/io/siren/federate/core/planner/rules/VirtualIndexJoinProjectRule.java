/*
 * Rejects any named projection over a simple join that has a scan of a virtual index table among
 * its children. onMatch never transforms the plan. Once the pattern matches, it always throws a
 * PlannerException naming the projected fields and the scan's indices.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchVirtualIndexTable;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.join2.NamedProject;
import io.siren.federate.core.planner.join2.SimpleJoin;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;

import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * This rule aims at denying a query with a virtual index join with a projection.
 */
public class VirtualIndexJoinProjectRule extends RelOptRule {
    public final static VirtualIndexJoinProjectRule INSTANCE = new VirtualIndexJoinProjectRule();

    private VirtualIndexJoinProjectRule() {
        // The unordered operand lets the virtual-index scan be either child of the join; the other
        // child is unconstrained.
        super(operand(NamedProject.class,
                        operand(SimpleJoin.class,
                                unordered(operandJ(SirenTableFunctionScan.class, null, scan -> scan.getTableDefinition() instanceof ElasticsearchVirtualIndexTable, any()))
                        )),
                VirtualIndexJoinProjectRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        io.siren.federate.core.planner.join2.NamedProject project = call.rel(0);

        // Internal fields are left out, so the message lists only the projected names that
        // IndexTable.isInternalField rejects.
        String fieldNames = project.getRowType().getFieldNames().stream()
                .filter(Predicate.not(IndexTable::isInternalField))
                .collect(Collectors.joining(", "));

        // Rel 2 is the matched virtual-index scan, whichever side of the join it sits on.
        SirenTableFunctionScan scan = call.rel(2);
        String indices = String.join(", ", scan.getSearchRequest().indices());

        // The field list and index list are passed as the arguments for the message's two
        // placeholders.
        throw new PlannerException("Projecting fields ({}) is not supported when virtual indices ({}) are involved in a join",
                fieldNames, indices);
    }
}

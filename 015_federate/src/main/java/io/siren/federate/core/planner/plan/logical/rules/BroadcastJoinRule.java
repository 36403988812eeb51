package io.siren.federate.core.planner.plan.logical.rules;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.elasticsearch.schema.VirtualIndexTable;
import io.siren.federate.core.planner.plan.logical.LogicalExchange;
import io.siren.federate.core.planner.plan.logical.LogicalJoin;
import io.siren.federate.core.planner.plan.logical.LogicalScan;
import io.siren.federate.core.planner.plan.logical.PlanNode;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;

/**
 * Forces the broadcast algorithm on joins where either side scans a virtual index through an
 * exchange. An explicitly chosen different algorithm is rejected.
 */
public final class BroadcastJoinRule implements JoinRule {

    private boolean isDatasourceScanInput(RelNode node) {
        return node instanceof LogicalExchange && node.getInput(0) instanceof LogicalScan logicalScan
                && logicalScan.getScanTable() instanceof VirtualIndexTable;
    }

    @Override
    public boolean matches(PlanNode node) {
        if (node instanceof LogicalJoin join) {
            // Matching only needs one virtual side. For rewrite, both inputs must still have a
            // LogicalScan as their first input.
            return isDatasourceScanInput(join.getLeft()) || isDatasourceScanInput(join.getRight());
        }
        return false;
    }

    @Override
    public PlanNode rewrite(PlanNode node) {
        LogicalJoin join = (LogicalJoin) node;

        // These casts throw ClassCastException if either side's first input is not a LogicalScan.
        var leftScan = (LogicalScan) join.getLeft().getInput(0);
        var rightScan = (LogicalScan) join.getRight().getInput(0);

        // Check Virtual Index (cross-datasource)
        if (leftScan.getScanTable() instanceof VirtualIndexTable && rightScan.getScanTable() instanceof VirtualIndexTable) {
            var leftDatasourceMetadata = (VirtualIndexTable) leftScan.getScanTable();
            var leftDatasourceIds = leftDatasourceMetadata.getDatasourceIds();
            var rightDatasourceMetadata = (VirtualIndexTable) rightScan.getScanTable();
            var rightDatasourceIds = rightDatasourceMetadata.getDatasourceIds();

            // Virtual indices over different datasource sets can only be joined by broadcast. A
            // conflicting explicit algorithm throws a PlannerException here.
            if (!leftDatasourceIds.equals(rightDatasourceIds)) {
                throwVirtualIndexError(join, leftScan, rightScan);
                // This is reached only when no algorithm was set or broadcast was already chosen.
                join.setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN);
            } else {
                var leftDatasourceType = leftDatasourceMetadata.getConfigurationTypes();
                var rightDatasourceType = rightDatasourceMetadata.getConfigurationTypes();
                // When both sides use the same datasources, the algorithm is left untouched unless
                // both include ELASTIC.
                if (!(leftDatasourceType.contains(ConfigurationType.ELASTIC) && rightDatasourceType.contains(ConfigurationType.ELASTIC))) {
                    return node;
                }
                join.setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN);
            }
        }

        // A join with exactly one virtual side gets the same treatment as mismatched datasources.
        if (leftScan.getScanTable() instanceof VirtualIndexTable && !(rightScan.getScanTable() instanceof VirtualIndexTable)) {
            throwVirtualIndexError(join, leftScan, rightScan);
            join.setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN);
        }

        if (!(leftScan.getScanTable() instanceof VirtualIndexTable) && rightScan.getScanTable() instanceof VirtualIndexTable) {
            throwVirtualIndexError(join, leftScan, rightScan);
            join.setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN);
        }

        return node;
    }

    private void throwVirtualIndexError(LogicalJoin join, LogicalScan leftScan, LogicalScan rightScan) {
        var algoType = join.getAlgoType();

        // do not use with other algorithms
        if (algoType != null && join.getAlgoType() != JoinQueryBuilder.AlgoType.BROADCAST_JOIN) {
            // This assumes the condition is a call whose first two operands are input references.
            var condition = (RexCall) join.getCondition();

            var leftInputRef = (RexInputRef) condition.getOperands().get(0);
            var rightInputRef = (RexInputRef) condition.getOperands().get(1);

            // Operand indices are resolved against the join's combined row type to name the fields
            // in the message.
            var fieldNames = join.getRowType().getFieldNames();

            throw new PlannerException(
                    "Join between {}.{} and {}.{} cannot use the {} algorithm because some of the indices are virtual",
                    leftScan.getSourceTable().getName(), fieldNames.get(leftInputRef.getIndex()),
                    rightScan.getSourceTable().getName(), fieldNames.get(rightInputRef.getIndex()), algoType
            );
        }
    }
}

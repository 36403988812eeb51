/*
 * Forces the broadcast join algorithm on logical joins that involve a VirtualIndexTable. A join
 * matches when at least one input is an exchange directly over a scan of such a table. The rewrite
 * classifies each side by the scan under its first input. For a virtual side, it checks that no
 * other algorithm was explicitly set, then sets BROADCAST_JOIN on the join in place. One case is
 * returned with its algorithm unchanged: both sides are virtual over the same datasources but are
 * not both configured as ELASTIC.
 */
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

public final class BroadcastJoinRule implements JoinRule {

    private boolean isDatasourceScanInput(RelNode node) {
        // Requires exactly the shape exchange over scan; a virtual scan reached any other way does
        // not count for matching.
        return node instanceof LogicalExchange && node.getInput(0) instanceof LogicalScan logicalScan
                && logicalScan.getScanTable() instanceof VirtualIndexTable;
    }

    @Override
    public boolean matches(PlanNode node) {
        if (node instanceof LogicalJoin join) {
            // Matching only needs one virtual side. For rewrite, the other input may be any operator.
            return isDatasourceScanInput(join.getLeft()) || isDatasourceScanInput(join.getRight());
        }
        return false;
    }

    @Override
    public PlanNode rewrite(PlanNode node) {
        LogicalJoin join = (LogicalJoin) node;

        // A side whose first input is not a LogicalScan yields null here.
        var leftScan = scanOf(join.getLeft());
        var rightScan = scanOf(join.getRight());

        // Check Virtual Index (cross-datasource)
        if (isVirtual(leftScan) && isVirtual(rightScan)) {
            var leftDatasourceMetadata = (VirtualIndexTable) leftScan.getScanTable();
            var leftDatasourceIds = leftDatasourceMetadata.getDatasourceIds();
            var rightDatasourceMetadata = (VirtualIndexTable) rightScan.getScanTable();
            var rightDatasourceIds = rightDatasourceMetadata.getDatasourceIds();

            // Both sides are virtual over different datasource id sets. An explicitly chosen
            // algorithm other than broadcast raises an error; otherwise broadcast is set.
            if (!leftDatasourceIds.equals(rightDatasourceIds)) {
                throwVirtualIndexError(join, leftScan, rightScan);
                join.setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN);
            } else {
                var leftDatasourceType = leftDatasourceMetadata.getConfigurationTypes();
                var rightDatasourceType = rightDatasourceMetadata.getConfigurationTypes();
                // Same datasources: broadcast is forced only when both sides' configuration types
                // include ELASTIC. Otherwise the join returns unchanged here, skipping the
                // one-sided checks below.
                if (!(leftDatasourceType.contains(ConfigurationType.ELASTIC) && rightDatasourceType.contains(ConfigurationType.ELASTIC))) {
                    return node;
                }
                join.setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN);
            }
        }

        // This check and the next one fire only when exactly one side is virtual, so they never
        // repeat the both-virtual case above.
        if (isVirtual(leftScan) && !isVirtual(rightScan)) {
            throwVirtualIndexError(join, leftScan, rightScan);
            join.setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN);
        }

        if (!isVirtual(leftScan) && isVirtual(rightScan)) {
            throwVirtualIndexError(join, leftScan, rightScan);
            join.setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN);
        }

        return node;
    }

    private static LogicalScan scanOf(RelNode side) {
        // Looks at the first input whatever the side's own type, and returns null when the side
        // has no inputs.
        return !side.getInputs().isEmpty() && side.getInput(0) instanceof LogicalScan scan ? scan : null;
    }

    private static boolean isVirtual(LogicalScan scan) {
        return scan != null && scan.getScanTable() instanceof VirtualIndexTable;
    }

    private void throwVirtualIndexError(LogicalJoin join, LogicalScan leftScan, LogicalScan rightScan) {
        // A null algorithm or BROADCAST_JOIN passes silently; any other explicit choice, for
        // example HASH_JOIN, throws.
        var algoType = join.getAlgoType();

        // do not use with other algorithms
        if (algoType != null && join.getAlgoType() != JoinQueryBuilder.AlgoType.BROADCAST_JOIN) {
            // Assumes a binary condition whose two operands are input references.
            var condition = (RexCall) join.getCondition();

            var leftInputRef = (RexInputRef) condition.getOperands().get(0);
            var rightInputRef = (RexInputRef) condition.getOperands().get(1);

            // The reference indexes point into the join's combined row type, so both references
            // are looked up in the same field list.
            var fieldNames = join.getRowType().getFieldNames();

            // A side without a scan is named by its relational type name instead of a table name.
            throw new PlannerException(
                    "Join between {}.{} and {}.{} cannot use the {} algorithm because some of the indices are virtual",
                    leftScan != null ? leftScan.getSourceTable().getName() : join.getLeft().getRelTypeName(),
                    fieldNames.get(leftInputRef.getIndex()),
                    rightScan != null ? rightScan.getSourceTable().getName() : join.getRight().getRelTypeName(),
                    fieldNames.get(rightInputRef.getIndex()), algoType
            );
        }
    }
}

/*
 * Chooses the broadcast join algorithm for joins where at least one side is an exchange over a
 * table-function scan of a virtual index table. matches only inspects the join's two inputs. apply
 * reads the scan under each input, compares the datasource names and types of the virtual sides,
 * and either sets BROADCAST_JOIN on the join in place or leaves it alone. rejectIfAlgoSet throws
 * before most overrides if the join already carries a different algorithm; the same-datasource
 * Elastic case replaces the algorithm without that check.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.index.query.JoinQueryBuilder.AlgoType;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.sql.logical.LogicalExchange;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.sql.logical.PlanNode;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchVirtualIndexTable;

import java.util.List;
import java.util.Set;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;

/**
 * Sets the broadcast join algorithm on joins involving virtual indices:
 * <ul>
 *     <li>Virtual to virtual with different datasources</li>
 *     <li>Virtual to virtual with the same datasources when they are all Elastic</li>
 *     <li>Virtual to non-virtual and vice versa</li>
 * </ul>
 * A join that already uses another algorithm is rejected, except for virtual to virtual with the same datasources.
 * <br>
 * Otherwise, leave as default.
 */
public final class BroadcastJoinRule2 implements PlanRule {
    /**
     * True only for an exchange whose first child is a table-function scan over a virtual index
     * table; a bare scan, or an exchange over anything else, returns false.
     */
    private boolean isRemoteScanInput(RelNode logicalInput) {
        if (logicalInput instanceof LogicalExchange &&
                logicalInput.getInput(0) instanceof LogicalTableFunctionScan) {
            LogicalTableFunctionScan logicalTableFunctionScan = (LogicalTableFunctionScan) logicalInput.getInput(0);
            return logicalTableFunctionScan.getIndexTable() instanceof ElasticsearchVirtualIndexTable;
        }
        return false;
    }

    @Override
    public boolean matches(PlanNode rel) {
        // A join matches if either side is a virtual remote scan, so apply also receives mixed
        // virtual and non-virtual joins.
        if (rel instanceof LogicalJoin join) {
            return isRemoteScanInput(join.getLeft()) || isRemoteScanInput(join.getRight());
        } else {
            return false;
        }
    }

    @Override
    public PlanNode apply(PlanNode rel) {
        LogicalJoin join = (LogicalJoin) rel;
        // Precondition: each side's first child must be a LogicalTableFunctionScan, although
        // matches checked this only for the virtual side.
        LogicalTableFunctionScan scanLeft = (LogicalTableFunctionScan) join.getLeft().getInput(0);
        LogicalTableFunctionScan scanRight = (LogicalTableFunctionScan) join.getRight().getInput(0);

        if (scanLeft.getIndexTable() instanceof ElasticsearchVirtualIndexTable &&
            scanRight.getIndexTable() instanceof ElasticsearchVirtualIndexTable) {

            ElasticsearchVirtualIndexTable leftDatasourceMetadata = (ElasticsearchVirtualIndexTable) scanLeft.getIndexTable();
            Set<String> leftDatasourceIds = leftDatasourceMetadata.getDatasourceNames();
            ElasticsearchVirtualIndexTable rightDatasourceMetadata = (ElasticsearchVirtualIndexTable) scanRight.getIndexTable();
            Set<String> rightDatasourceIds = rightDatasourceMetadata.getDatasourceNames();
            // Set equality ignores order: {ds1, ds2} against {ds2, ds1} counts as the same
            // datasources, while {ds1} against {ds1, ds2} differs and forces a broadcast join.
            if (!leftDatasourceIds.equals(rightDatasourceIds)) {
                rejectIfAlgoSet(join, scanLeft, scanRight);
                join.setAlgoType(AlgoType.BROADCAST_JOIN);
            } else {
                Set<ConfigurationType> leftDatasourceType = leftDatasourceMetadata.getDatasourceTypes();
                Set<ConfigurationType> rightDatasourceType = rightDatasourceMetadata.getDatasourceTypes();
                // Both sides must list ELASTIC; if only one does, the flag is false and the join
                // is returned untouched with whatever algorithm it had.
                boolean remoteDatasourceIsElastic = leftDatasourceType.contains(ConfigurationType.ELASTIC) &&
                    rightDatasourceType.contains(ConfigurationType.ELASTIC);
                if (!remoteDatasourceIsElastic) {
                    return rel;
                } else {
                    // The algorithm is overwritten here without calling rejectIfAlgoSet, so an
                    // existing non-broadcast algorithm is replaced rather than rejected.
                    join.setAlgoType(AlgoType.BROADCAST_JOIN);
                }
            }
        }

        // This check and the next are mutually exclusive, and neither fires when both sides are
        // virtual. A join with no virtual side passes through unchanged.
        if (scanLeft.getIndexTable() instanceof ElasticsearchVirtualIndexTable &&
            !(scanRight.getIndexTable() instanceof ElasticsearchVirtualIndexTable)) {
            rejectIfAlgoSet(join, scanLeft, scanRight);
            join.setAlgoType(AlgoType.BROADCAST_JOIN);
        }
        if (!(scanLeft.getIndexTable() instanceof ElasticsearchVirtualIndexTable) &&
            scanRight.getIndexTable() instanceof ElasticsearchVirtualIndexTable) {
            rejectIfAlgoSet(join, scanLeft, scanRight);
            join.setAlgoType(AlgoType.BROADCAST_JOIN);
        }
        return rel;
    }

    private void rejectIfAlgoSet(
        LogicalJoin join,
        LogicalTableFunctionScan scanLeft,
        LogicalTableFunctionScan scanRight
    ) {
        AlgoType algoType = join.getAlgoType();

        // A null algorithm or one that is already BROADCAST_JOIN passes; any other value aborts
        // planning with a PlannerException.
        if (algoType != null && join.getAlgoType() != AlgoType.BROADCAST_JOIN) {
            // The error message assumes the condition is a call whose first two operands are input
            // references. Their indexes are looked up in the join's output field names to name the
            // joined fields.
            RexCall condition = (RexCall) join.getCondition();
            RexInputRef leftInputRef = (RexInputRef) condition.getOperands().get(0);
            RexInputRef rightInputRef = (RexInputRef) condition.getOperands().get(1);
            List<String> fieldNames = join.getRowType().getFieldNames();

            throw new PlannerException("Join between {}.{} and {}.{} cannot use the {} algorithm because some of the indices are virtual",
                    scanLeft.getRexSearchRequest().getIndices(), fieldNames.get(leftInputRef.getIndex()),
                    scanRight.getRexSearchRequest().getIndices(), fieldNames.get(rightInputRef.getIndex()),
                    algoType);
        }
    }
}

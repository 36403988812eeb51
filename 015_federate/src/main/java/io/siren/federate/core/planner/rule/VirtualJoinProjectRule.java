/*
 * Rewrites a FederateProject over a FederateJoin into the same projection over a BroadcastJoin
 * when at least one join input scans a virtual index. The operand tree matches only when some join
 * input is a FunctionScanFactory on a VirtualIndexTable; onMatch then requires both inputs to be
 * scans, rejects multi-condition joins, and checks any requested algorithm. When both sides are
 * virtual with the same set of datasource names, the rewrite happens only if both sides include
 * the Elastic type, and the requested algorithm is not checked. Joins whose inputs are not both
 * scans are left untouched.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.index.query.JoinQueryBuilder.AlgoType;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rel.BroadcastJoin;
import io.siren.federate.core.planner.rel.FederateJoin;
import io.siren.federate.core.planner.rel.FederateProject;
import io.siren.federate.core.planner.rel.FunctionScanFactory;
import io.siren.federate.core.planner.rel.JoinUtils;
import io.siren.federate.core.planner.rel.LogicalDataConvention;
import io.siren.federate.core.planner.schema.VirtualIndexTable;

import java.util.Set;
import java.util.function.Predicate;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Convert a {@link FederateProject} + {@link FederateJoin} to a {@link FederateProject} + {@link BroadcastJoin}
 * when:
 * 1. One of the side of the join is a virtual index
 * 2. The join condition is not multi-conditional
 * 3. The join indicator is null or BROADCAST_JOIN
 * 4. If both sides are virtual indices from the same datasource, the datasource type is Elastic
 */
public final class VirtualJoinProjectRule extends RelOptRule {

    // Check if the scan is on a virtual index.
    public static final Predicate<FunctionScanFactory> IS_VIRTUAL_SCAN =
        scan -> scan.getTable() instanceof VirtualIndexTable;

    public static final VirtualJoinProjectRule INSTANCE = new VirtualJoinProjectRule();

    /**
     * Placeholders are filled in order by validateAlgoType: left indices, left field, right
     * indices, right field, then the requested algorithm.
     */
    public static final String VIRTUAL_INDEX_MESSAGE = "Join between {}.{} and {}.{} cannot use " +
        "the {} algorithm because some of the indices are virtual";
    public static final String MULTI_CONDITION_MESSAGE = "Multi conditional join is not supported with virtual indices";

    /**
     * The project must sit directly on the join, and any of the join's inputs may be the virtual
     * scan; any() lets that scan have children of any kind.
     */
    private VirtualJoinProjectRule() {
        super(
            operand(FederateProject.class,
                operand(FederateJoin.class,
                    unordered(
                    operandJ(FunctionScanFactory.class, null, IS_VIRTUAL_SCAN, any())
                ))),
            VirtualJoinProjectRule.class.getSimpleName()
        );
    }

    @Override
    public Convention getOutConvention() {
        return LogicalDataConvention.INSTANCE;
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        // Retrieve matched relations
        final FederateProject project = call.rel(0);
        final FederateJoin join = call.rel(1);
        // Both join inputs must be a FunctionScanFactory; a join with any other input is skipped.
        if (!(call.getChildRels(join).get(0) instanceof FunctionScanFactory)
            || !(call.getChildRels(join).get(1) instanceof FunctionScanFactory))
            return;
        // These casts follow the instanceof checks just above, which return early for any other
        // input type.
        final FunctionScanFactory leftScan = (FunctionScanFactory) call.getChildRels(join).get(0);
        final FunctionScanFactory rightScan = (FunctionScanFactory) call.getChildRels(join).get(1);

        // Return when both left and right indices are regular indices
        if (!(leftScan.getTable() instanceof VirtualIndexTable)
            && !(rightScan.getTable() instanceof VirtualIndexTable))
            return;

        // Only single conditional joins are supported for virtual indices
        if (!JoinUtils.hasSingleCondition(join)) {
            throw new IllegalArgumentException(MULTI_CONDITION_MESSAGE);
        }

        // Both indices are virtual: when they are located in the same datasource,
        // the datasource type must be Elastic
        if (leftScan.getTable() instanceof VirtualIndexTable
            && rightScan.getTable() instanceof VirtualIndexTable) {
            VirtualIndexTable leftDatasourceMetadata = (VirtualIndexTable) leftScan.getTable();
            Set<String> leftDatasourceIds = leftDatasourceMetadata.getDatasourceNames();
            VirtualIndexTable rightDatasourceMetadata = (VirtualIndexTable) rightScan.getTable();
            Set<String> rightDatasourceIds = rightDatasourceMetadata.getDatasourceNames();
            // Set equality compares the whole name sets, so for example {a} against {a, b} counts
            // as different datasources; then the algorithm is validated and the join becomes a
            // broadcast join.
            if (!leftDatasourceIds.equals(rightDatasourceIds)) {
                validateAlgoType(call, join);
                transformToProjectedJoin(call, project, join);
            } else {
                Set<ConfigurationType> leftDatasourceType = leftDatasourceMetadata.getDatasourceTypes();
                Set<ConfigurationType> rightDatasourceType = rightDatasourceMetadata.getDatasourceTypes();
                // Same datasource names: the rewrite happens only when both sides list the Elastic
                // type, otherwise the rule returns with no rewrite and no exception; the requested
                // algorithm is not validated on this path.
                if (leftDatasourceType.contains(ConfigurationType.ELASTIC)
                    && rightDatasourceType.contains(ConfigurationType.ELASTIC)) {
                    transformToProjectedJoin(call, project, join);
                } else {
                    return;
                }
            }
        }

        // The two one-sided cases exclude each other and the both-virtual block, so at most one
        // transformTo happens per match.
        if (leftScan.getTable() instanceof VirtualIndexTable
            && !(rightScan.getTable() instanceof VirtualIndexTable)) {
            validateAlgoType(call, join);
            transformToProjectedJoin(call, project, join);
        }

        if (!(leftScan.getTable() instanceof VirtualIndexTable)
            && rightScan.getTable() instanceof VirtualIndexTable) {
            validateAlgoType(call, join);
            transformToProjectedJoin(call, project, join);
        }
    }

    /**
     * Keeps the project's traits, expressions and row type and swaps its input for a BroadcastJoin
     * built from the original join's inputs, condition and join type.
     */
    private static void transformToProjectedJoin(RelOptRuleCall call, FederateProject project, FederateJoin join) {
        call.transformTo(
            project.copy(
            project.getTraitSet(),
            BroadcastJoin.create(
                join.getLeft(),
                join.getRight(),
                join.getCondition(),
                join.getJoinType()
            ),
            project.getProjects(),
            project.getRowType())
        );
    }

    private void validateAlgoType(RelOptRuleCall call, FederateJoin join) {
        AlgoType algoType = join.getAlgoType();
        // No requested algorithm, or BROADCAST_JOIN, passes; any other request fails with a
        // PlannerException naming both sides' indices and fields, for example a ROUTING_JOIN
        // request on a join between a virtual and a regular index.
        if (algoType != null && algoType != AlgoType.BROADCAST_JOIN) {
            FunctionScanFactory leftScan = (FunctionScanFactory) call.getChildRels(join).get(0);
            FunctionScanFactory rightScan = (FunctionScanFactory) call.getChildRels(join).get(1);
            throw new PlannerException(
                VIRTUAL_INDEX_MESSAGE,
                leftScan.getSearchRequest().indices(),
                join.getLeftField(0),
                rightScan.getSearchRequest().indices(),
                join.getRightField(0),
                algoType
            );
        }
    }
}

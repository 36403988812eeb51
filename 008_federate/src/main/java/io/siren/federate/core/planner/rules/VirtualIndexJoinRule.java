/*
 * Turns a projected join that reads a virtual index into a broadcast join. The operand matches a
 * NamedProject over an AlgoJoin that has a virtual-index scan among its inputs, and onMatch then
 * looks at both join inputs. It rejects non-equality conditions, and it rejects any explicitly
 * requested algorithm other than broadcast when the datasources differ or only one side is
 * virtual. It then rewrites the project over a BroadcastJoin with the same inputs, condition and
 * join type. When both sides are virtual and share their datasource names, the rewrite happens
 * only if both type sets contain ELASTIC; otherwise the plan is left unchanged.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.join2.AlgoJoin;
import io.siren.federate.core.planner.join2.BroadcastJoin;
import io.siren.federate.core.planner.join2.NamedProject;
import io.siren.federate.core.planner.join2.RelValidationUtils;
import io.siren.federate.core.planner.join2.SirenConvention;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchVirtualIndexTable;

import java.util.function.Predicate;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;

/**
 * Plans a join with a virtual index on one or both sides as a broadcast join. If the join condition is not an
 * "equals" condition, we throw an error.
 *
 */
public final class VirtualIndexJoinRule extends RelOptRule {

    public static final Predicate<SirenTableFunctionScan> virtualScanFilter =
            scan -> scan.getTableDefinition() instanceof ElasticsearchVirtualIndexTable;

    public static final VirtualIndexJoinRule INSTANCE = new VirtualIndexJoinRule();
    public static final String VIRTUAL_JOIN_ALGORITHM_MESSAGE =
            "Join between {}.{} and {}.{} cannot use the {} algorithm because some of the indices are virtual";
    public static final String MULTI_CONDITION_VIRTUAL_MESSAGE =
            "Multi conditional join is not supported with virtual indices";

    private VirtualIndexJoinRule() {
        super(operand(NamedProject.class,
                operand(AlgoJoin.class,
                unordered(operandJ(SirenTableFunctionScan.class, null, virtualScanFilter, any())))),
                VirtualIndexJoinRule.class.getSimpleName());
    }

    @Override
    public Convention getOutConvention() {
        // Nodes produced by this rule are declared in the Siren convention.
        return SirenConvention.CONVENTION;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        var project = (NamedProject) call.rel(0);
        var join = (AlgoJoin) call.rel(1);
        // asScan gives null for an input that is not a scan, and isVirtual treats null as not
        // virtual, so a non-scan input counts as a physical side.
        var leftScan = asScan(call.getChildRels(join).get(0));
        var rightScan = asScan(call.getChildRels(join).get(1));
        // nothing to do when neither side of the join is a virtual index
        if (!isVirtual(leftScan) && !isVirtual(rightScan)) {
            return;
        }
        // Join needs to be equals when a virtual index is involved
        if (!RelValidationUtils.isEqualsJoin((Join) join)) {
            throw new IllegalArgumentException(MULTI_CONDITION_VIRTUAL_MESSAGE);
        }

        if (isVirtual(leftScan) && isVirtual(rightScan)) {
            final var leftDatasourceMetadata = (ElasticsearchVirtualIndexTable) leftScan.getTableDefinition();
            final var leftDatasourceIds = leftDatasourceMetadata.getDatasourceNames();
            final var rightDatasourceMetadata = (ElasticsearchVirtualIndexTable) rightScan.getTableDefinition();
            final var rightDatasourceIds = rightDatasourceMetadata.getDatasourceNames();
            // The two datasource name collections are compared with equals; if they differ, the
            // algorithm check runs before the rewrite.
            if (!leftDatasourceIds.equals(rightDatasourceIds)) {
                // a join between different datasources may only use the broadcast algorithm
                checkJoinAlgorithm(call, join);
                transformProjectOverJoin(call, project, join);
            } else {
                final var leftDatasourceType = leftDatasourceMetadata.getDatasourceTypeSet();
                final var rightDatasourceType = rightDatasourceMetadata.getDatasourceTypeSet();
                // With the same datasources, the rewrite happens only when both sides include
                // ELASTIC; for any other combination no transformation is registered and the join
                // keeps its algorithm.
                if (leftDatasourceType.contains(ConfigurationType.ELASTIC) &&
                        rightDatasourceType.contains(ConfigurationType.ELASTIC)) {
                    transformProjectOverJoin(call, project, join);
                }
            }
        }

        // The three branches cover disjoint cases, so at most one transformation is registered per
        // match.
        if (isVirtual(leftScan) && !isVirtual(rightScan)) {
            checkJoinAlgorithm(call, join);
            transformProjectOverJoin(call, project, join);
        }

        if (!isVirtual(leftScan) && isVirtual(rightScan)) {
            checkJoinAlgorithm(call, join);
            transformProjectOverJoin(call, project, join);
        }
    }

    private static void transformProjectOverJoin(RelOptRuleCall call, NamedProject project, AlgoJoin join) {
        // Only the join node is replaced; the project keeps its traits, expressions and row type,
        // and the new BroadcastJoin reuses the original inputs.
        call.transformTo(project.copy(project.getTraitSet(),
                BroadcastJoin.create(join.getLeft(), join.getRight(), join.getCondition(), join.getJoinType()),
                project.getProjects(),
                project.getRowType()));
    }

    private void checkJoinAlgorithm(RelOptRuleCall call, AlgoJoin join) {
        final JoinQueryBuilder.AlgoType algoType = join.getAlgoType();
        // A null algorithm type is accepted, as is BROADCAST_JOIN; any other explicit choice
        // throws. The message placeholders are filled in order with the left indices, the first
        // left key field, the right indices, the first right key field and the algorithm.
        if (algoType != null && algoType != JoinQueryBuilder.AlgoType.BROADCAST_JOIN) {
            var leftScan = asScan(call.getChildRels(join).get(0));
            var rightScan = asScan(call.getChildRels(join).get(1));
            throw new PlannerException(
                    VIRTUAL_JOIN_ALGORITHM_MESSAGE,
                    leftScan != null ? leftScan.getSearchRequest().indices() : null,
                    join.leftFieldName(0),
                    rightScan != null ? rightScan.getSearchRequest().indices() : null,
                    join.rightFieldName(0),
                    algoType);
        }
    }

    private static SirenTableFunctionScan asScan(RelNode rel) {
        return rel instanceof SirenTableFunctionScan ? (SirenTableFunctionScan) rel : null;
    }

    private static boolean isVirtual(SirenTableFunctionScan scan) {
        return scan != null && scan.getTableDefinition() instanceof ElasticsearchVirtualIndexTable;
    }
}

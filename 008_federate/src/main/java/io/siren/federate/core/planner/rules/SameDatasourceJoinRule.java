package io.siren.federate.core.planner.rules;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.planner.join2.NamedProject;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchVirtualIndexTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;

/**
 * Matches a plan of the form
 * <p>
 *              SirenTableFunctionScan: table [[A, B]]
 *                |- NamedProject
 *                      |- Join
 *                              |- SirenTableFunctionScan: table [[A]]
 *                              |- SirenTableFunctionScan: table [[B]]
 * </p>
 * If both sides of the join belong to the same non-Elasticsearch datasources, the NamedProject input is replaced
 * by the inputs of the right SirenTableFunctionScan.
 */
public final class SameDatasourceJoinRule extends RelOptRule {

    /**
     * The top scan must itself be a virtual index table for the rule to fire.
     */
    public static final Predicate<SirenTableFunctionScan> virtualScanFilter = scan ->
            scan.getTableDefinition() instanceof ElasticsearchVirtualIndexTable;

    public static final SameDatasourceJoinRule INSTANCE = new SameDatasourceJoinRule();

    private SameDatasourceJoinRule() {
        // unordered() lets the NamedProject match any input of the SirenTableFunctionScan, not only the first one
        super(operandJ(SirenTableFunctionScan.class, null, virtualScanFilter,
                unordered(operand(NamedProject.class, any()))), SameDatasourceJoinRule.class.getSimpleName());

    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final var tableScan = (SirenTableFunctionScan) call.rel(0);
        // A child that is not a NamedProject over a Join of two SirenTableFunctionScans is kept as
        // it is.
        final var projects = call.getChildRels(tableScan);

        final List<RelNode> newInputs = new ArrayList<>();
        for (RelNode relNode : projects) {
            if (!(relNode instanceof NamedProject project)) {
                newInputs.add(relNode);
                continue;
            }
            // Inputs are unwrapped from HepRelVertex, so this rule only works under a HepPlanner.
            if (!(((HepRelVertex) project.getInput()).getCurrentRel() instanceof Join join)
                    || !(((HepRelVertex) join.getLeft()).getCurrentRel() instanceof SirenTableFunctionScan leftScan)
                    || !(((HepRelVertex) join.getRight()).getCurrentRel() instanceof SirenTableFunctionScan rightScan)) {
                newInputs.add(project);
                continue;
            }

            // if either side of the join is not a virtual index, the project is kept as it is
            if (!(leftScan.getTableDefinition() instanceof ElasticsearchVirtualIndexTable) ||
                    !(rightScan.getTableDefinition() instanceof ElasticsearchVirtualIndexTable)) {
                newInputs.add(project);
                continue;
            }

            final var leftDatasourceMetadata = (ElasticsearchVirtualIndexTable) leftScan.getTableDefinition();
            final var leftDatasourceIds = leftDatasourceMetadata.getDatasourceNames();
            final var rightDatasourceMetadata = (ElasticsearchVirtualIndexTable) rightScan.getTableDefinition();
            final var rightDatasourceIds = rightDatasourceMetadata.getDatasourceNames();
            final var leftDatasourceType = leftDatasourceMetadata.getDatasourceTypeSet();
            final var rightDatasourceType = rightDatasourceMetadata.getDatasourceTypeSet();

            // Counts as Elasticsearch only when both sides include ELASTIC; a pair where just one
            // side does can still be merged.
            var remoteDatasourceIsElastic = leftDatasourceType.contains(ConfigurationType.ELASTIC) &&
                            rightDatasourceType.contains(ConfigurationType.ELASTIC);

            // Same datasource names on both sides: the project is replaced by the right scan's
            // inputs. Example: inputs [P1, P2], P1 qualifies and its right scan has inputs [X],
            // giving [X, P2]. A right scan with no inputs drops the project entirely.
            if (leftDatasourceIds.equals(rightDatasourceIds) && !remoteDatasourceIsElastic) {
                if (rightScan.getInputs().size() > 0) {
                    newInputs.addAll(rightScan.getInputs());
                }
            } else {
                newInputs.add(project);
            }
        }

        // Transform only when at least one project was replaced; otherwise the plan is left
        // untouched.
        if (!(projects.equals(newInputs))) {
            call.transformTo(tableScan.copyWith(tableScan.getTraitSet(), newInputs, tableScan.getCall(),
                    tableScan.getElementType(), tableScan.getRowType(), tableScan.getColumnMappings()));
        }
    }
}

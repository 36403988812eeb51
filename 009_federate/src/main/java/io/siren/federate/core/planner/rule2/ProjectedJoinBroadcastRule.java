package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.compute.collector.impl.broadcast.BroadcastCollector;
import io.siren.federate.core.planner.logical.BroadcastJoin;
import io.siren.federate.core.planner.rel.TableSearchScan;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.sql.SqlKind;
import org.elasticsearch.common.settings.Settings;

/**
 * Replaces each projected input of a table search scan by the right branch of the broadcast join below
 * the projection. That branch is collected with a broadcast collector over the indices of the scan.
 * Only equality join conditions are supported.
 */
public class ProjectedJoinBroadcastRule extends RelOptRule {

    /**
     * Shared stateless instance. The package-private constructor below is what the rule is built
     * with.
     */
    public static final ProjectedJoinBroadcastRule INSTANCE = new ProjectedJoinBroadcastRule();

    ProjectedJoinBroadcastRule() {
        // Matches a TableSearchScan with at least one Project among its inputs. The other inputs
        // are handled in onMatch.
        super(operand(TableSearchScan.class,
                unordered(
                        operand(Project.class, none()))),
                ProjectedJoinBroadcastRule.class.getSimpleName());
    }

    @Override public void onMatch(RelOptRuleCall call) {
        List<RelNode> newInputs = new ArrayList<>();

        TableSearchScan tableSearchScan = call.rel(0);

        for (RelNode input : tableSearchScan.getInputs()) {
            // Every input is cast to HepRelVertex, so this rule only runs under a Hep planner,
            // where inputs are wrapped in vertices and getCurrentRel unwraps them.
            HepRelVertex vertex = (HepRelVertex) input;
            if (vertex.getCurrentRel() instanceof Project) {
                Project project = (Project) vertex.getCurrentRel();
                // Each projected input is expected to be a BroadcastJoin whose right side is a
                // TableSearchScan. Any other shape fails with a ClassCastException.
                BroadcastJoin join = (BroadcastJoin) ((HepRelVertex) project.getInput()).getCurrentRel();
                TableSearchScan right = (TableSearchScan) ((HepRelVertex) join.getRight()).getCurrentRel();
                // A join condition other than a single equality aborts planning for the whole
                // scan.
                if (!join.getCondition().isA(SqlKind.EQUALS)) {
                    throw new RuntimeException("Unsupported operator");
                } else {
                    // todo check that condition is deterministic
                    // todo check that left project contains only AND
                    // todo check for projections?

                    right.setCollectorSettings(new CollectorSettings()
                        .withCollector(BroadcastCollector.class)
                        .withIndices(tableSearchScan.getEsTable().getIndexNames())
                        .withSettings(
                            Settings.builder()
                                .put("collector.broadcast.distinct", true)
                        )
                    );
                    // The right scan takes the place of the whole Project-over-join input, so the
                    // join and its left side are no longer inputs of the scan.
                    newInputs.add(right);
                }
            } else {
                // Non-projected inputs are kept as they are, so the input count and order match
                // the original scan.
                newInputs.add(vertex);
            }
        }

        // Only the inputs change; the copy keeps the original trait set.
        call.transformTo(tableSearchScan.copy(tableSearchScan.getTraitSet(), newInputs));
    }
}

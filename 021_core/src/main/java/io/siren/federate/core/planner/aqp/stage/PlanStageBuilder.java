/*
 * Records on a Blackboard the node and signature resources of each stage as a StageVisitor walks
 * the stage tree, and links them into a graph. The before hooks create a node resource for each
 * scan and link the index entries of its table to it. For a join, they also create the join
 * resource and bind the signatures of the join and both its scans to it. The after hooks look up
 * each child join's signature key and link it to the parent's resource. So the before hook of
 * every child must have run before the parent's after hook.
 */
package io.siren.federate.core.planner.aqp.stage;

import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.resolve.table.EsTable;
import io.siren.federate.core.planner.aqp.scope.Blackboard;
import io.siren.federate.core.planner.aqp.scope.RelResource;
import io.siren.federate.core.planner.aqp.scope.ResourceType;
import io.siren.federate.core.planner.aqp.scope.SignatureKey;
import io.siren.federate.core.planner.aqp.scope.keys.IndexKey;
import io.siren.federate.core.planner.aqp.join.stage.JoinStageNode;
import io.siren.federate.core.planner.aqp.stage.search.ParentStageNode;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers the resources of each stage and their relationships in the {@link Blackboard}.
 */
public class PlanStageBuilder implements StageVisitor {
    private static final Logger LOG = LogManager.getLogger(PlanStageBuilder.class);

    private final Blackboard blackboard;
    /**
     * Passed to getOrCreate each time this builder creates a node resource.
     */
    private final IndexKey job;

    public PlanStageBuilder(Blackboard blackboard, IndexKey job) {
        this.blackboard = blackboard;
        this.job = job;
    }

    /**
     * Creates the {@link RelResource} of the scan of a {@link ParentStageNode}.
     */
    @Override
    public void beforeJoinStage(ParentStageNode stageNode) {
        RelNode relNode = stageNode.getPlanNode().getRelNode();
        // The parent plan's relation is expected to have the scan as its first input; any other
        // node type makes this cast throw ClassCastException.
        FederatedTableFunctionScan logicalTableFunctionScan = (FederatedTableFunctionScan) relNode.getInput(0);
        RelResource logicalRelResource = buildScanResource(logicalTableFunctionScan);
        // The deweyPath attribute is set only when debug logging is on, and the parent stage is
        // labelled Root.
        if (LOG.isDebugEnabled()) {
            logicalRelResource.setAttribute("deweyPath", "Root");
        }
    }

    /**
     * Link each child scope with the node `FederatedTableFunctionScan`.
     */
    @Override
    public void afterJoinStage(ParentStageNode stageNode) {
        RelNode relNode = stageNode.getPlanNode().getRelNode();
        FederatedTableFunctionScan logicalTableFunctionScan = (FederatedTableFunctionScan) relNode.getInput(0);
        // Reads the scan resource that beforeJoinStage created for this same scan.
        RelResource root = blackboard.getResource(ResourceType.NODE, logicalTableFunctionScan);
        stageNode.getChildren().forEach(stage -> {
            // Each child is a join stage whose plan's child operator is its LogicalJoin, and that
            // join's signature was bound in the child's beforeJoinStage.
            SignatureKey child = blackboard.get(ResourceType.SIGNATURE, stage.getPlanNode().getChildOperator().getSignature());
            blackboard.link(child, root);
        });
    }

    /**
     * Creates the {@link RelResource} that represent the {@link JoinStageNode} operator.
     */
    @Override
    public void beforeJoinStage(JoinStageNode stageNode) {
        LogicalJoin logicalJoin = stageNode.getPlanNode().getChildOperator();
        RelResource logicalRelResource =
            blackboard.getOrCreate(ResourceType.NODE, logicalJoin, RelResource::new, job);
        if (LOG.isDebugEnabled()) {
            // Joins the path segments with commas; for example, segments 0 and 1 give "0,1".
            logicalRelResource.setAttribute("deweyPath",
                Arrays.stream(logicalJoin.getDeweyPath().getSegments())
                    .mapToObj(String::valueOf)
                    .collect(Collectors.joining(",")));
        }

        // Bind the signatures of the join and of both its scans to the join resource.
        blackboard.bind(ResourceType.SIGNATURE, logicalJoin.getSignature(),
            id -> new SignatureKey(logicalJoin.getSignature()), logicalRelResource);

        // Each join input is expected to have its scan as its first input, and both the left and
        // right sides are handled the same way. Their scan signatures are bound to the join
        // resource, so a signature lookup of either scan refers to this join.
        FederatedTableFunctionScan logicalTableFunctionScan = (FederatedTableFunctionScan) logicalJoin.getLeft().getInput(0);
        buildScanResource(logicalTableFunctionScan);
        blackboard.bind(ResourceType.SIGNATURE, logicalTableFunctionScan.getSignature(),
            id -> new SignatureKey(logicalTableFunctionScan.getSignature()), logicalRelResource);

        FederatedTableFunctionScan rightTableFunctionScan = (FederatedTableFunctionScan) logicalJoin.getRight().getInput(0);
        buildScanResource(rightTableFunctionScan);
        blackboard.bind(ResourceType.SIGNATURE, rightTableFunctionScan.getSignature(),
            id -> new SignatureKey(rightTableFunctionScan.getSignature()), logicalRelResource);
    }

    /**
     * Link the join scope with the output of the children.
     */
    @Override
    public void afterJoinStage(JoinStageNode stageNode) {
        LogicalJoin logicalJoin = stageNode.getPlanNode().getChildOperator();
        RelResource root = blackboard.getResource(ResourceType.NODE, logicalJoin);
        stageNode.getChildren().forEach(stage -> {
            SignatureKey child = blackboard.get(ResourceType.SIGNATURE, stage.getPlanNode().getChildOperator().getSignature());
            // The assert runs only with assertions enabled, and it requires the child's signature
            // to have been bound by that child's beforeJoinStage.
            assert child != null;
            blackboard.link(child, root);
        });
    }

    /**
     * Gets the scan's node resource, creating it with RelResource::new if needed, and links the
     * INDEX entry of each index named in the table's index info to it; for example, two indices
     * give two links.
     */
    private RelResource buildScanResource(FederatedTableFunctionScan logicalTableFunctionScan) {
        RelResource logicalRelResource =
            blackboard.getOrCreate(ResourceType.NODE, logicalTableFunctionScan, RelResource::new, job);
        EsTable table = logicalTableFunctionScan.getIndexTable();
        Arrays.stream(table.getIndexInfo().indices())
            .forEach(index -> {
                blackboard.link(blackboard.get(ResourceType.INDEX, index), logicalRelResource);
            });
        return logicalRelResource;
    }
}

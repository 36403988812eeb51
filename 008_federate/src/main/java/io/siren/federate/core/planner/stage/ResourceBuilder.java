/*
 * Registers the lock resources of a stage tree with a ResourceManager as the tree is visited.
 * Entering a stage acquires a RelNodeResource under the job for each table function scan and links
 * the scan's index resources to it. Entering a join stage also acquires resources for the join,
 * for its output data and for the output data of both input scans. Visiting a stage later links
 * the output data resource of each child join stage to this stage's resource, so each child's
 * enter step must run before its parent's visit step.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.lock.LogicalDataResource;
import io.siren.federate.core.planner.lock.RelNodeResource;
import io.siren.federate.core.planner.lock.Resource;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;
import io.siren.federate.core.planner.stage.execution.CompositeStageNode;
import io.siren.federate.core.planner.stage.join.JoinStageNode;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A {@link StageNodeVisitor} that registers the resources of a stage tree */
public class ResourceBuilder implements StageNodeVisitor {
    private static final Logger LOGGER = LogManager.getLogger(ResourceBuilder.class);

    /**
     * All resources are acquired, looked up and linked through this manager, keyed by a ResourceId
     * kind plus a plan node or signature.
     */
    private final ResourceManager blackboard;
    /**
     * Parent of every RelNodeResource acquired here, for joins and for scans alike.
     */
    private final Resource job;
    private final Optional<Resource> pit;

    public ResourceBuilder(ResourceManager blackboard, Resource job, Optional<Resource> pit) {
        this.blackboard = blackboard;
        this.job = job;
        this.pit = pit;
    }

    @Override
    public void enterStage(CompositeStageNode stageNode) {
        // Pre-processing of a stage node

        RelNode relNode = stageNode.getPlanNodeHolder().getRelNode();
        // The composite stage's rel is expected to have a LogicalTableFunctionScan as its first
        // input; the cast throws ClassCastException otherwise.
        var logicalTableFunctionScan = (LogicalTableFunctionScan) relNode.getInput(0);
        // lock resources of the logical rel
        var logicalRelResource = registerScan(logicalTableFunctionScan);
        // The deweyPath attribute is set only when debug logging is on; the root stage has no join
        // position, so it is labelled Root.
        if (LOGGER.isDebugEnabled()) {
            logicalRelResource.setAttribute("deweyPath", "Root");
        }
    }

    @Override
    public void visitStage(CompositeStageNode stageNode) {
        // links the output data of each child stage to the resource of this stage

        RelNode relNode = stageNode.getPlanNodeHolder().getRelNode();
        var logicalTableFunctionScan = (LogicalTableFunctionScan) relNode.getInput(0);
        // Looks up the resource that enterStage acquired for this same scan, so enterStage must
        // already have run on this node.
        var root = blackboard.get(ResourceId.relNodeResourceId, logicalTableFunctionScan);

        stageNode
                .getChildren()
                .forEach(
                        stage -> {
                            // Each child is a join stage whose output data resource, keyed by the
                            // join signature, was acquired in that child's enterJoinStage.
                            var child =
                                    blackboard.get(
                                            ResourceId.logicalDataResourceId,
                                            stage.getPlanNodeHolder().getJoinNode().getSignature());
                            blackboard.link(child, root);
                        });
    }

    @Override
    public void enterJoinStage(JoinStageNode stageNode) {
        var logicalJoin = stageNode.getPlanNodeHolder().getJoinNode();

        // create a new resource of type RelNodeResource for the logical rel
        var logicalRelResource = blackboard.acquireWithParent(ResourceId.relNodeResourceId, logicalJoin, RelNodeResource::new, job);
        // The debug label joins the path segments with commas, so segments 0 and 1 give "0,1".
        if (LOGGER.isDebugEnabled()) {
            logicalRelResource.setAttribute(
                    "deweyPath",
                    Arrays.stream(logicalJoin.getDeweyPath().getSegments())
                            .mapToObj(String::valueOf)
                            .collect(Collectors.joining(",")).toString());
        }

        // create a new resource of type LogicalDataResource for the output data of the logical rel
        blackboard.acquireWithParent(
                ResourceId.logicalDataResourceId,
                logicalJoin.getSignature(),
                id -> new LogicalDataResource(id, logicalJoin.getSignature()),
                logicalRelResource);

        // the input of the left side is a table scan
        var logicalTableFunctionScan = (LogicalTableFunctionScan) logicalJoin.getLeft().getInput(0);
        // The left scan gets its own RelNodeResource under the job, with its index resources
        // linked to it.
        registerScan(logicalTableFunctionScan);

        // The left scan's output data resource is parented to the join's resource, not to the
        // scan's own resource.
        blackboard.acquireWithParent(
                ResourceId.logicalDataResourceId,
                logicalTableFunctionScan.getSignature(),
                id -> new LogicalDataResource(id, logicalTableFunctionScan.getSignature()),
                logicalRelResource);

        // the input of the right side is a table scan
        var rightTableFunctionScan = (LogicalTableFunctionScan) logicalJoin.getRight().getInput(0);
        // The right scan is registered the same way as the left one, and its output data is also
        // parented to the join's resource.
        registerScan(rightTableFunctionScan);

        blackboard.acquireWithParent(
                ResourceId.logicalDataResourceId,
                rightTableFunctionScan.getSignature(),
                id -> new LogicalDataResource(id, rightTableFunctionScan.getSignature()),
                logicalRelResource);
    }

    @Override
    public void visitJoinStage(JoinStageNode stageNode) {
        var logicalJoin = stageNode.getPlanNodeHolder().getJoinNode();
        // This is the join resource acquired in enterJoinStage for this node.
        var root = blackboard.get(ResourceId.relNodeResourceId, logicalJoin);

        stageNode
                .getChildren()
                .forEach(
                        stage -> {
                            var child =
                                    blackboard.get(
                                            ResourceId.logicalDataResourceId,
                                            stage.getPlanNodeHolder().getJoinNode().getSignature());
                            // Checked only when assertions are enabled; it fails when a child's
                            // enterJoinStage did not acquire a data resource for that child's join
                            // signature.
                            assert child != null;
                            blackboard.link(child, root);
                        });
    }

    /**
     * Acquires a RelNodeResource for the scan under the job, then links the resource of each index
     * named by the table's search locks to it. Index resources are only looked up here and are
     * never created.
     */
    private RelNodeResource registerScan(LogicalTableFunctionScan logicalTableFunctionScan) {
        // create a new resource of type RelNodeResource for the logical rel
        var logicalRelResource = blackboard.acquireWithParent(ResourceId.relNodeResourceId,
                logicalTableFunctionScan, RelNodeResource::new, job);

        ElasticsearchTable table = logicalTableFunctionScan.getIndexTable();

        // link the index resources to the resource of the logical rel
        Arrays.stream(table.getSearchLocks().indices())
                .forEach(index -> blackboard.link(blackboard.get(ResourceId.indexResourceId, index), logicalRelResource));
        return logicalRelResource;
    }
}

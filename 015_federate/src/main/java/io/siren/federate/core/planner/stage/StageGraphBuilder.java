/*
 * Records a stage tree's resources on a resource blackboard. A join stage registers one resource
 * under the join id and binds the join signature and both scan signatures to it. Each scan
 * registers a resource under its scan id, with every index bound together with a callback that
 * releases that index's search lock. The children visits then look up each child join's resource
 * by its signature and link it to the parent join's or root scan's resource. For this, a child's
 * resources must be registered before the parent's children visit runs.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.engine.logical.LogicalJoin;
import io.siren.federate.core.planner.engine.logical.LogicalScan;
import io.siren.federate.core.planner.resource.IndexResource;
import io.siren.federate.core.planner.resource.Resource;
import io.siren.federate.core.planner.resource.ResourceKey;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;
import io.siren.federate.core.planner.engine.resource.ResourceNode;
import io.siren.federate.core.planner.search.SearchLockTracker;
import io.siren.federate.core.planner.elasticsearch.schema.IndexTable;
import io.siren.federate.core.planner.stage.join.JoinStage;
import io.siren.federate.core.planner.job.stage.search.ScanStage;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StageGraphBuilder implements StageVisitor {
    private static final Logger LOGGER = LogManager.getLogger(StageGraphBuilder.class);

    private final ResourceManagementBlackboard blackboard;
    private final SearchLockTracker searchLockTracker;
    private final ResourceNode job;
    private final Optional<ResourceNode> pit;

    public StageGraphBuilder(
            ResourceManagementBlackboard blackboard,
            SearchLockTracker indexRegistry,
            ResourceNode job,
            Optional<ResourceNode> pit) {
        this.blackboard = blackboard;
        this.searchLockTracker = indexRegistry;
        this.job = job;
        this.pit = pit;
    }

    @Override
    public void visitScanRoot(ScanStage stageNode) {
        RelNode relNode = stageNode.getContext().getRelNode();
        // The stage's rel node holds the scan as its first input; the cast fails if that input is
        // not a LogicalScan.
        LogicalScan logicalScan = (LogicalScan) relNode.getInput(0);
        Resource logicalRelResource = createScanResource(logicalScan);

        if (LOGGER.isDebugEnabled()) {
            // Only the root scan gets the fixed "Root" label, and only when debug logging is
            // enabled.
            logicalRelResource.putAttribute("deweyPath", "Root");
        }
    }

    @Override
    public void visitScanChildren(ScanStage stageNode) {
        RelNode relNode = stageNode.getContext().getRelNode();
        LogicalScan logicalScan = (LogicalScan) relNode.getInput(0);
        // Looks up, by the same id string, the resource that visitScanRoot registered.
        ResourceNode root = blackboard.getResource(String.valueOf(logicalScan.getId()));

        // Visit the children
        stageNode.getChildren().forEach(stage -> {
            // Each child is found by its join signature, which visitJoinResources bound to that
            // join's resource.
            ResourceNode child = blackboard.getResourceByKey(ResourceKey.of(stage.getContext().getJoin().getSignature()));
            blackboard.link(child, root);
        });
    }

    @Override
    public void visitJoinResources(JoinStage stageNode) {
        LogicalJoin logicalJoin = stageNode.getContext().getJoin();
        // Register the resource for the join
        Resource logicalRelResource = blackboard.register(new Resource(String.valueOf(logicalJoin.getId())), job);

        // Add the dewey path if debugging is enabled
        if (LOGGER.isDebugEnabled()) {
            // Joins the dewey path numbers with commas, so a path of 1, 0, 2 becomes "1,0,2"; this
            // is computed only when debug logging is on.
            logicalRelResource.putAttribute(
                    "deweyPath",
                    Arrays.stream(logicalJoin.getDewey().getPath())
                            .mapToObj(String::valueOf)
                            .collect(Collectors.joining(","))
                            .toString());
        }

        // Bind the join signature to the join resource
        blackboard.bind(new ResourceKey(logicalJoin.getSignature()), logicalRelResource);

        // Register the left scan and bind its signature
        LogicalScan leftScan = (LogicalScan) logicalJoin.getLeft().getInput(0);
        createScanResource(leftScan);
        // Both scan signatures are bound to the join resource, the same one as the join signature,
        // rather than to the scan resources created just before them.
        blackboard.bind(new ResourceKey(leftScan.getSignature()), logicalRelResource);

        // Register the right scan and bind its signature
        LogicalScan rightScan = (LogicalScan) logicalJoin.getRight().getInput(0);
        createScanResource(rightScan);
        blackboard.bind(new ResourceKey(rightScan.getSignature()), logicalRelResource);
    }

    @Override
    public void visitJoinChildren(JoinStage stageNode) {
        LogicalJoin logicalJoin = stageNode.getContext().getJoin();
        ResourceNode root = blackboard.getResource(String.valueOf(logicalJoin.getId()));

        // Visit the children
        stageNode.getChildren()
                .forEach(
                        stage -> {
                            ResourceNode child =
                                    blackboard.getResourceByKey(
                                            ResourceKey.of(stage.getContext().getJoin().getSignature()));
                            // The assertion catches a child whose signature was not bound before
                            // this parent is linked.
                            assert child != null;
                            blackboard.link(child, root);
                        });
    }

    /**
     * Registers the scan resource under the job by the scan's id string. It then binds each index
     * of the scanned table to that resource, passing a callback that releases the index in the
     * search lock tracker.
     */
    private Resource createScanResource(LogicalScan logicalScan) {
        Resource logicalRelResource =
                blackboard.register(new Resource(String.valueOf(logicalScan.getId())), job);

        // Bind each index of the scanned table, releasing it from the tracker when done
        IndexTable table = logicalScan.getTable();
        Arrays.stream(table.getIndexSet().getIndices())
                .forEach(
                        index ->
                                blackboard.bindIndex(
                                        new IndexResource(index),
                                        logicalRelResource,
                                        () -> searchLockTracker.release(index)));

        return logicalRelResource;
    }
}

/*
 * Turns a physical plan into a search TaskNode by being passed to the plan's accept method. Join
 * visits throw. A scan visit builds an Elasticsearch search request from the table's indices and
 * the job's search settings and point in time, wraps it in a TaskNode and pushes that onto a
 * stack. Callers run accept first and then read the result with getTaskNode, which expects exactly
 * one node to have been pushed.
 */
package io.siren.federate.core.planner.aqp.stage.search;

import io.siren.federate.core.client.request.EsRequestBuilder;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.fields.AbstractEsTableScan;
import io.siren.federate.core.planner.aqp.fields.FederateScanRel;
import io.siren.federate.core.planner.aqp.fields.HashJoinNode;
import io.siren.federate.core.planner.aqp.fields.NestedLoopJoinNode;
import io.siren.federate.core.planner.aqp.fields.PlanVisitor;
import io.siren.federate.core.planner.aqp.response.TaskNode;

import java.util.ArrayDeque;
import java.util.Deque;

public class PhysicalTaskBuilder implements PlanVisitor {
    private final PlannerServices esContext;
    private final JobContext jobContext;
    /**
     * Task nodes built so far; each scan visit pushes to the front, and getTaskNode reads the
     * front.
     */
    private final Deque<TaskNode> taskNodes;

    public PhysicalTaskBuilder(PlannerServices esContext, JobContext jobContext) {
        this.esContext = esContext;
        this.jobContext = jobContext;
        this.taskNodes = new ArrayDeque<>();
    }

    public TaskNode getTaskNode() {
        // The assertion is checked only when assertions are enabled; otherwise peek returns the
        // front node, or null if no scan was visited.
        assert taskNodes.size() == 1;
        return taskNodes.peek();
    }

    @Override
    public void visitNestedLoopJoin(NestedLoopJoinNode relNode) {
        throw new UnsupportedOperationException(
            "Unexpected physical relation encountered during transposition process."
        );
    }

    @Override
    public void visitHashJoin(HashJoinNode relNode) {
        throw new UnsupportedOperationException(
            "Unexpected physical relation encountered during transposition process."
        );
    }

    @Override
    public void visitFederateScanRel(FederateScanRel relNode) {
        EsRequestBuilder builder = new EsRequestBuilder(esContext.getClient(), relNode.getTable().getSearchAction());
        // The scan relation must be an AbstractEsTableScan, otherwise this cast throws
        // ClassCastException.
        builder.request().indices(((AbstractEsTableScan) relNode).getTable().getIndices());
        builder.setSearchSettings(jobContext.getSearchSettings());
        builder.setPointInTime(jobContext.getPointInTime());
        // Without a point in time the table's preference is applied. Elasticsearch rejects a
        // search that names both a point in time and indices, so the indices set above are cleared
        // in that case.
        if (builder.request().pointInTimeBuilder() == null) {
            builder.setPreference(((AbstractEsTableScan) relNode).getTable().getIndexOptions().getPreference());
        } else {
            builder.clearIndices();
        }
        TaskNode taskNode = new TaskNode(relNode, jobContext, builder);
        taskNodes.addFirst(taskNode);
    }
}

/*
 * Visitor that turns a physical plan into TaskNodes for execution. Only JoinTableScan is
 * supported: each visit creates a task node carrying a point-in-time search request for the scan's
 * concrete indices and pushes it on a stack. Join nodes throw UnsupportedOperationException. After
 * traversal, getRootTaskNode expects exactly one node on the stack.
 */
package io.siren.federate.core.planner.stage.execution;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.query.JobContext;
import io.siren.federate.core.planner.join.data.FederateJoin;
import io.siren.federate.core.planner.join.data.FederateJoinAlt;
import io.siren.federate.core.planner.join.data.JoinScanVisitor;
import io.siren.federate.core.planner.join.data.JoinTableScan;
import io.siren.federate.core.planner.join.data.PhysicalDataSignature;
import io.siren.federate.core.planner.report.TaskNode;
import io.siren.federate.core.searchcontext.PointInTimeSearchRequestBuilder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

public class TaskNodeBuilder implements JoinScanVisitor {
    private final PlannerContext esContext;
    private final RequestContext requestContext;
    private final JobContext jobContext;
    private final Set<PhysicalDataSignature> physicalDataSignatures;
    /**
     * Stack of built nodes, where addFirst pushes and peek reads the top.
     */
    private final Deque<TaskNode> taskNodeStack;

    public TaskNodeBuilder(
        PlannerContext esContext,
        RequestContext requestContext,
        JobContext jobContext,
        Set<PhysicalDataSignature> physicalDataSignatures
    ) {
        this.jobContext = jobContext;
        this.esContext = esContext;
        this.requestContext = requestContext;
        this.physicalDataSignatures = physicalDataSignatures;
        this.taskNodeStack = new ArrayDeque<>();
    }

    /**
     * With assertions disabled the size check is skipped, and peek returns the most recently
     * pushed node, or null if there is none.
     */
    public TaskNode getRootTaskNode() {
        // Make sure all the nodes have been processed and the stack only contains the root
        assert (taskNodeStack.size() == 1);
        return taskNodeStack.peek();
    }

    @Override
    public void visit(FederateJoinAlt relNode) {
        throw new UnsupportedOperationException("Unexpected physical relation encountered during transposition process.");
    }

    @Override
    public void visit(FederateJoin relNode) {
        throw new UnsupportedOperationException("Unexpected physical relation encountered during transposition process.");
    }

    @Override
    public void visit(JoinTableScan relNode) {
        TaskNode taskNode = new TaskNode(relNode);

        // Inject the job id
        taskNode.setJobId(requestContext.getJobId());

        // The request is built from the scan's search request, then restricted to the table's
        // concrete indexes, replacing any indices it already had.
        PointInTimeSearchRequestBuilder builder = new PointInTimeSearchRequestBuilder(
            esContext.getClient(),
            relNode.getSearchRequest().buildRequest()
        );
        builder.request().indices(relNode.getElasticsearchTable().getConcreteIndexes());
        builder.withJobId(requestContext.getJobId());
        // Use the table's point in time unless the request already carries one
        if (builder.request().pointInTimeBuilder() == null) {
            builder.withPointInTime(
                relNode.getElasticsearchTable().getSearchLocks().encodeToString()
            );
        } else {
            // When a point in time is already set, it is kept and only withProfile is called.
            builder.withProfile();
        }
        taskNode.setRequest(builder);

        // Pushes the node so that getRootTaskNode can return it.
        taskNodeStack.addFirst(taskNode);
    }
}

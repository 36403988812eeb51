/*
 * Converts a physical plan made of a single DistributedTableScan into one TaskNode that holds a
 * search request builder. Join nodes are rejected with UnsupportedOperationException. Tasks are
 * collected on a stack, and getRootTask expects exactly one entry once the plan has been visited.
 */
package io.siren.federate.core.planner.job.stage.search;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.job.JobContext;
import io.siren.federate.core.planner.join.DistributedTableScan;
import io.siren.federate.core.planner.join.PhysicalBucketJoin;
import io.siren.federate.core.planner.join.PhysicalDataSignature;
import io.siren.federate.core.planner.join.PhysicalHashJoin;
import io.siren.federate.core.planner.join.PhysicalVisitor;
import io.siren.federate.core.planner.response.TaskNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.elasticsearch.action.search.SearchAction;

public class SearchTaskVisitor implements PhysicalVisitor {

    private final PlannerContext esContext;
    private final RequestContext requestContext;
    private final JobContext jobContext;
    private final Set<PhysicalDataSignature> physicalDataSignatures;
    private final Deque<TaskNode> taskStack;

    public SearchTaskVisitor(PlannerContext esContext, RequestContext requestContext, JobContext jobContext, Set<PhysicalDataSignature> physicalDataSignatures) {
        this.jobContext = jobContext;
        this.esContext = esContext;
        this.requestContext = requestContext;
        this.physicalDataSignatures = physicalDataSignatures;
        this.taskStack = new ArrayDeque<>();
    }

    /**
     * Call only after the plan has been accepted; with assertions enabled, an empty stack or
     * several tasks fail here.
     */
    public TaskNode getRootTask() {
        assert taskStack.size() == 1;
        return taskStack.peek();
    }

    @Override
    public void visit(PhysicalBucketJoin physicalInputs) {
        throw new UnsupportedOperationException(
                "Unexpected physical relation encountered during transposition process.");
    }

    @Override
    public void visit(PhysicalHashJoin relNode) {
        throw new UnsupportedOperationException("Unexpected physical relation encountered during transposition process.");
    }

    @Override
    public void visit(DistributedTableScan relNode) {
        // The request is built from the node's rex search request and then limited to the table's
        // concrete indexes, replacing any indices that buildSearchRequest set.
        TaskNode taskNode = new TaskNode(relNode);
        taskNode.setJobId(requestContext.getJobId());

        org.elasticsearch.action.search.e builder = new org.elasticsearch.action.search.e(esContext.getClient(),
                SearchAction.INSTANCE, relNode.getRexSearchRequest().buildSearchRequest());

        builder.request().indices(relNode.getElasticsearchTable().getConcreteIndexes());

        builder.a(requestContext.getJobId());

        // if no point in time is set on the request, use the one from the table's context ids
        if (builder.request().pointInTimeBuilder() == null) {
            builder.b(relNode.getElasticsearchTable().getContextIds().getPointInTime());
        } else {
            builder.a();
        }
        // The builder itself, not a finished request, is stored on the task.
        taskNode.setRequest(builder);

        // Pushed on the stack so getRootTask can return it; a single scan yields exactly one
        // entry.
        taskStack.addFirst(taskNode);
    }
}

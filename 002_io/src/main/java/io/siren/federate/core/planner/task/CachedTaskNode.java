/*
 * Stands in for a task whose output is already cached. It keeps the wrapped node's relation, job
 * id and request, but runs nothing and yields an empty response. Its responses are
 * CachedTaskNodeResponse instances, created by the factory passed to the parent constructor. The
 * node is a leaf: adding a child or setting a request throws, since both already come from the
 * wrapped node.
 */
package io.siren.federate.core.planner.task;

import io.siren.federate.core.task.TaskNodesResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.NotImplementedException;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class CachedTaskNode extends TaskNode {

    /**
     * The replaced node. CacheAwareRewriter releases it before wrapping it, and it is kept here
     * for its job id, relation and request.
     */
    private final TaskNode taskNode;

    CachedTaskNode(final TaskNode taskNode) {
        super(taskNode.getRelation(), thiz -> new CachedTaskNodeResponse(thiz));
        this.taskNode = taskNode;
    }

    public TaskNode getTaskNode() {
        return taskNode;
    }

    @Override
    public String getJobId() {
        return taskNode.getJobId();
    }

    @Override
    public void addChild(final TaskNode child) {
        throw new NotImplementedException("should have been done by the ElasticsearchRelImplementor");
    }

    @Override
    public void setRequest(final ActionRequestBuilder requestBuilder) {
        throw new NotImplementedException("should have been done by the ElasticsearchRelImplementor");
    }

    @Override
    public ActionRequestBuilder getRequest() {
        return taskNode.getRequest();
    }

    /**
     * Completes at once with an empty response and zero counts. It does not wait on the
     * data-creation and child futures, and it does not use the executor.
     */
    @Override
    protected CompletableFuture<ExecutionResult> runTask(final CompletableFuture<Void> allOfCreateDataAndChildrenFutures,
                                                         final ExecutorService executorService) {
        return CompletableFuture.completedFuture(new ExecutionResult(new EmptyActionResponse(), 0, 0));
    }

    /**
     * A response with no nodes, no failures and no timeout, whose XContent form adds nothing to
     * the builder.
     */
    private static class EmptyActionResponse extends TaskNodesResponse {

        @Override
        public ClusterName getClusterName() {
            return ClusterName.DEFAULT;
        }

        @Override
        public List<Throwable> failures() {
            return Collections.emptyList();
        }

        @Override
        public List getNodes() {
            return Collections.emptyList();
        }

        @Override
        public Map getNodesMap() {
            return Collections.emptyMap();
        }

        protected List readNodesFrom(final StreamInput in) {
            return Collections.emptyList();
        }

        /**
         * Nothing is written, since there are never any nodes.
         */
        protected void writeNodesTo(final StreamOutput out, final List nodes) {

        }

        @Override
        public boolean isTimedOut() {
            return false;
        }

        /**
         * All four tuple counters return -1 instead of a count.
         */
        @Override
        public long getTuplesInCount() {
            return -1;
        }

        @Override
        public long getTuplesInSize() {
            return -1;
        }

        @Override
        public long getTuplesOutCount() {
            return -1;
        }

        @Override
        public long getTuplesOutSize() {
            return -1;
        }

        @Override
        public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
            return builder;
        }
    }
}

package io.siren.federate.core.planner.execution.task;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Stands in for a child whose output the cache already holds for its parent's search. It keeps the
 * pruned node's relation, job id and request, but never runs the pruned node nor its children.
 */
public class PrunedTaskNode extends TaskNode {

    private final TaskNode prunedNode;

    public PrunedTaskNode(TaskNode prunedNode) {
        super(prunedNode.getRelation(), TaskNodeResponse::new);
        this.prunedNode = prunedNode;
        setJobId(prunedNode.getJobId());
        setRequest(prunedNode.getRequest());
    }

    public TaskNode getPrunedNode() {
        return prunedNode;
    }

    /**
     * Completes at once with an empty response, since the parent reads the output from the cache.
     */
    @Override
    protected CompletableFuture<TimedResponse> executeTask(CompletableFuture<Void> allOfCreateDataAndChildrenFutures,
                                                           ExecutorService executorService) {
        return allOfCreateDataAndChildrenFutures.thenApply(r -> {
            long now = System.currentTimeMillis();
            return new TimedResponse(new PrunedResponse(), now, now);
        });
    }

    private static class PrunedResponse extends ActionResponse {
        @Override
        public void writeTo(StreamOutput out) throws IOException {
        }
    }
}

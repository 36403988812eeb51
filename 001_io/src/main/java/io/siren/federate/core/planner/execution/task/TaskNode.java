/*
 * Represents one executable node of a task tree built from a physical plan, holding its request,
 * its child nodes and a response holder. prepare builds a future chain once per node. The chain
 * creates the node's data entry and waits for all children, then sends the request through the
 * concurrency limiter. It then builds the response from this node's result and the children's
 * results, fetches metadata when needed, and finally releases the node's resources. The limiter
 * and planner task are set on a node and pushed down its subtree, and they must be set before the
 * chain runs the request.
 */
package io.siren.federate.core.planner.execution.task;

import io.siren.federate.core.action.ActionTimeouts;
import io.siren.federate.core.action.data.CreateDataResponse;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.data.metadata.MetadataAction;
import io.siren.federate.core.action.data.metadata.MetadataRequest;
import io.siren.federate.core.action.job.CancelledJobException;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.physical.PhysicalRel;
import io.siren.federate.core.planner.resource.BlackboardKey;
import io.siren.federate.core.planner.resource.ResourceBlackboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;

public class TaskNode {
    /**
     * A synchronized list; addChild keeps it free of duplicates.
     */
    private final List<TaskNode> children;
    private ActionRequestBuilder requestBuilder;
    private final TaskNodeResponse responseHolder;
    /**
     * Null until the first call to prepare, which stores the chain here so later calls reuse it.
     */
    private CompletableFuture<TaskNodeResponse> future;
    private final PhysicalRel planNode;
    private String jobId;
    private ConcurrentTaskLimiter concurrentTaskLimiter;
    private PlannerTask plannerTask;

    private static final Logger logger = LogManager.getLogger(TaskNode.class);

    /**
     * Children start empty and are added later, and the response holder is bound to this node.
     */
    public TaskNode(PhysicalRel rel) {
        this.planNode = rel;
        this.children = Collections.synchronizedList(new ArrayList<>());
        this.responseHolder = new TaskNodeResponse(this);
    }

    /**
     * Nodes built this way keep an immutable empty child list, so addChild on them throws
     * UnsupportedOperationException. The response factory receives this node with only planNode
     * and children assigned.
     */
    protected TaskNode(PhysicalRel rel, Function<TaskNode, TaskNodeResponse> response) {
        this.planNode = rel;
        this.children = Collections.emptyList();
        this.responseHolder = response.apply(this);
    }

    public void addChild(TaskNode child) {
        // Checking and adding under the list's lock makes the duplicate test atomic with the add.
        // TaskNode does not override equals, so only the same instance counts as a duplicate.
        synchronized (children) {
            if (!children.contains(child)) {
                children.add(child);
            }
        }
    }

    public List<TaskNode> getChildren() {
        return children;
    }

    public void setRequestBuilder(ActionRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    public ActionRequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    public TaskNodeResponse getResponseHolder() {
        return responseHolder;
    }

    public PhysicalRel getPlanNode() {
        return planNode;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * Walks the subtree recursively. Children added afterwards do not receive the limiter, so this
     * must be called once the tree is complete.
     */
    public void setConcurrentTaskLimiter(ConcurrentTaskLimiter concurrentTaskLimiter) {
        this.concurrentTaskLimiter = concurrentTaskLimiter;
        for (TaskNode child : this.children) {
            child.setConcurrentTaskLimiter(concurrentTaskLimiter);
        }
    }

    /**
     * Uses the same recursive push-down as the limiter. runTask reads this task to check for
     * cancellation.
     */
    public void setPlannerTask(PlannerTask task) {
        this.plannerTask = task;
        for (TaskNode child : this.children) {
            child.setPlannerTask(task);
        }
    }

    /**
     * Synchronized so that concurrent callers, such as two parents sharing this child, get the
     * same future and the request runs only once. The request builder must already be set, because
     * the debug call reads its request.
     */
    public synchronized CompletableFuture<TaskNodeResponse> prepare(ExecutorService executorService, EsContext esContext,
                                                                    ResourceBlackboard resourceManagementBlackboard) {
        if (this.future == null) {
            logger.debug("[{}] Preparing future for task node: {}", getJobId(), getRequestBuilder().request());
            this.future = buildFuture(executorService, esContext, resourceManagementBlackboard);
        }
        return this.future;
    }

    private CompletableFuture<TaskNodeResponse> buildFuture(ExecutorService executorService, EsContext esContext,
                                                            ResourceBlackboard resourceManagementBlackboard) {
        // The create-data request is sent at once, in parallel with the children's chains.
        CompletableFuture<Void> createDataFuture = createData(esContext);
        @SuppressWarnings("unchecked")
        CompletableFuture<TaskNodeResponse>[] childrenFutures = childFutures(executorService, esContext, resourceManagementBlackboard);
        // The task waits for its own data entry and for every child. If any of them fails, the
        // request is skipped and the failure propagates down the chain.
        CompletableFuture<Void> allOfCreateDataAndChildrenFutures = CompletableFuture.allOf(createDataFuture, CompletableFuture.allOf(childrenFutures));
        CompletableFuture<TimedResponse> taskFuture = runTask(allOfCreateDataAndChildrenFutures, executorService);
        // The resources are released only once the response has been built.
        CompletableFuture<TaskNodeResponse> safeResponseFuture = buildResponse(taskFuture, childrenFutures, executorService);
        safeResponseFuture = fetchMetadata(safeResponseFuture, executorService, esContext);
        // Attached after the metadata step, and it runs whether the chain succeeded or failed.
        return releaseResources(safeResponseFuture, executorService, resourceManagementBlackboard);
    }

    private CompletableFuture<Void> createData(EsContext esContext) {
        final CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // Only plan nodes with a data id need a data entry; all other nodes complete at once.
        final Optional<DataId> dataId = getPlanNode().getDataId();
        if (dataId.isPresent()) {
            PhysicalField[] fields = getPlanNode().getFields();
            CreateDataRequest createDataRequest = new CreateDataRequest();
            createDataRequest.timeout(ActionTimeouts.timeoutFrom(esContext.getClusterService()));
            createDataRequest.setJobId(getJobId());
            createDataRequest.setDataId(dataId.get());
            createDataRequest.setFields(fields);
            esContext.getClient().execute(CreateDataAction.INSTANCE,
                    createDataRequest,
                    new ActionListener<CreateDataResponse>() {
                        @Override
                        public void onResponse(CreateDataResponse rsp) {
                            // Failures reported in the response fail the future with a
                            // TaskNodeException that names the data id.
                            if (rsp.hasFailures()) {
                                if (!actionFuture.isCompletedExceptionally()) {
                                    actionFuture.completeExceptionally(
                                            new TaskNodeException(rsp.failures(), "Failed to create data entry {}", dataId));
                                }
                            } else {
                                actionFuture.complete(null);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            if (!actionFuture.isCompletedExceptionally()) {
                                actionFuture.completeExceptionally(e);
                            }
                        }
                    }
            );
        } else {
            actionFuture.complete(null);
        }
        return actionFuture;
    }

    private CompletableFuture<TaskNodeResponse>[] childFutures(ExecutorService executorService, EsContext esContext,
                                                               ResourceBlackboard resourceManagementBlackboard) {
        // Each child prepares its own subtree inside this call, so futures are built bottom-up.
        return children.stream().map(c -> c.prepare(executorService, esContext, resourceManagementBlackboard))
                .toArray(CompletableFuture[]::new);
    }

    protected CompletableFuture<TimedResponse> runTask(CompletableFuture<Void> allOfCreateDataAndChildrenFutures, ExecutorService executorService) {
        return allOfCreateDataAndChildrenFutures.thenComposeAsync(r -> {
            CompletableFuture<TimedResponse> actionFuture = new CompletableFuture<>();
            // Cancellation is checked after the dependencies finish and just before dispatch, so a
            // cancelled job sends no request for this node.
            if (plannerTask.isCancelled()) {
                logger.debug("[{}] Cancelling request: {}", jobId, getRequestBuilder().request());
                if (!actionFuture.isCompletedExceptionally()) {
                    actionFuture.completeExceptionally(new CancelledJobException());
                }
                return actionFuture;
            }
            // The limiter sends the request and is handed the future to complete with the timed
            // response.
            concurrentTaskLimiter.execute(getRequestBuilder(), actionFuture);
            return actionFuture;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> buildResponse(CompletableFuture<TimedResponse> taskFuture,
                                                              CompletableFuture<TaskNodeResponse>[] childrenFutures,
                                                              ExecutorService executorService) {
        return taskFuture.thenApplyAsync(response -> {
            final ResponseAdapter<ActionResponse> adapter = ResponseAdapterRegistry.getInstance().adapt(response.response);
            logger.debug("[{}] Received task node response: {}", jobId, adapter);
            responseHolder.setAdapter(adapter);
            responseHolder.setStartTimestamp(response.startTimestamp);
            responseHolder.setStopTimestamp(response.stopTimestamp);
            // Every child future had already completed before the task ran, so join returns at
            // once here.
            Arrays.stream(childrenFutures).map(CompletableFuture::join).forEach(responseHolder::addChildResponse);
            // If the holder reports failures once the child responses are added, the chain fails
            // with them.
            if (responseHolder.hasFailures()) {
                throw new TaskNodeException(responseHolder.getFailures(), "Failures present in task node response");
            }
            return responseHolder;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> fetchMetadata(CompletableFuture<TaskNodeResponse> safeResponseFuture,
                                                              ExecutorService executorService, EsContext esContext) {
        return safeResponseFuture.thenComposeAsync(r -> {
            CompletableFuture<TaskNodeResponse> actionFuture = new CompletableFuture<>();
            // Metadata is requested only when the response asks for it and the node has a data id.
            // Otherwise the response passes through unchanged.
            if (r.needsMetadata()) {
                DataId dataId  = getPlanNode().getDataId().orElse(null);
                if (dataId != null) {
                    MetadataRequest request = new MetadataRequest();
                    request.setJobId(getJobId());
                    request.timeout(ActionTimeouts.timeoutFrom(esContext.getClusterService()));
                    request.setDataId(dataId);
                    // MetadataListener is handed the future, the data id and the response so that
                    // it can complete the chain.
                    esContext.getClient().execute(MetadataAction.INSTANCE, request,
                            new MetadataListener(this, actionFuture, dataId, r));
                } else {
                    actionFuture.complete(r);
                }
            } else {
                actionFuture.complete(r);
            }
            return actionFuture;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> releaseResources(CompletableFuture<TaskNodeResponse> safeResponseFuture,
                                                                 ExecutorService executorService,
                                                                 ResourceBlackboard resourceManagementBlackboard) {
        // whenCompleteAsync runs on success and on failure alike. It passes on the original
        // outcome unless release itself throws.
        return safeResponseFuture.whenCompleteAsync((r, t) -> resourceManagementBlackboard.release(BlackboardKey.TASK_NODE, this, true),
                executorService);
    }

    @Override
    public String toString() {
        // Prints the children recursively, so a node shared by two parents appears under each of
        // them.
        return String.format("%s{%s, children=%s}", getClass().getSimpleName(), getPlanNode().getClass().getSimpleName(), children);
    }

    /**
     * Pairs the action response with the start and stop times of the request; buildResponse copies
     * these times into the holder.
     */
    protected static class TimedResponse {
        final ActionResponse response;
        final long startTimestamp;
        final long stopTimestamp;

        public TimedResponse(ActionResponse actionResponse, long startTimestamp, long stopTimestamp) {
            this.response = actionResponse;
            this.startTimestamp = startTimestamp;
            this.stopTimestamp = stopTimestamp;
        }
    }

    /**
     * Visits this node before its children, depth first, and returns what leaveNode gives for this
     * node. A child shared by two parents is visited once per parent.
     */
    public TaskNode accept(TaskNodeVisitor visitor) {
        visitor.visitNode(this);
        for(TaskNode taskNode: children) {
            taskNode.accept(visitor);
        }
        return visitor.leaveNode(this);
    }
}

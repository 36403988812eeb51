/*
 * Builds and runs one node of a tree of Elasticsearch execution tasks as a chain of
 * CompletableFutures. prepareFuture builds a node's pipeline once and reuses it. The pipeline
 * creates a data entry for the node's output if it has one, and prepares the child pipelines
 * recursively. Once both are done, it hands the node's request to the shared ConcurrencyLimiter.
 * The outcome is then folded into the node's TaskNodeResponse with the children's responses,
 * truncated output is recorded in metadata, and the node's resources are released whether or not
 * the chain failed. setRequestBuilder, setLimiter and setTask must be called, after all children
 * are added, before prepareFuture.
 */
package io.siren.federate.core.planner.execution.tasks;

import io.siren.federate.core.action.cancel.TaskCancelledException;
import io.siren.federate.core.action.data.DataEntryResponse;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.metadata.UpdateMetadataAction;
import io.siren.federate.core.action.metadata.UpdateMetadataRequest;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;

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
     * Thread-safe list for nodes from the public constructor. Nodes from the protected constructor
     * get an immutable empty list, so they are leaves and addChild on them throws
     * UnsupportedOperationException.
     */
    private final List<TaskNode> children;

    private final ElasticsearchRel physicalRelation;

    /**
     * One response object per node, created up front and filled in by collectResponse; the
     * pipeline's future completes with this same instance.
     */
    private final TaskNodeResponse response;

    private ActionRequestBuilder requestBuilder;

    /**
     * Set once by prepareFuture. A node reached through more than one parent hands every parent
     * the same future, so it runs only once.
     */
    private CompletableFuture<TaskNodeResponse> responseFuture;

    private String jobId;

    private ConcurrencyLimiter limiter;

    private PlannerTask task;

    private static final Logger logger = LogManager.getLogger(TaskNode.class);

    public TaskNode(ElasticsearchRel rel) {
        physicalRelation = rel;
        children = Collections.synchronizedList(new ArrayList<>());
        response = new TaskNodeResponse(this);
    }

    /**
     * Lets a subclass supply its own TaskNodeResponse through a factory that receives this node;
     * such nodes never have children.
     */
    protected TaskNode(ElasticsearchRel rel, Function<TaskNode, TaskNodeResponse> response) {
        physicalRelation = rel;
        children = Collections.emptyList();
        this.response = response.apply(this);
    }

    /**
     * Locks the list itself so that contains and add happen as one step; the synchronized list
     * uses itself as its lock, so this matches its own locking. Adding the same child twice leaves
     * a single entry.
     */
    public void addChild(TaskNode child) {
        synchronized (children) {
            if ( ! children.contains(child)) {
                children.add(child);
            }
        }
    }

    public List<TaskNode> getChildren() { return children; }

    public void setRequestBuilder(ActionRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    public ActionRequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    public TaskNodeResponse getResponse() {
        return response;
    }

    public ElasticsearchRel getPhysicalRelation() { return physicalRelation; }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() { return jobId; }

    /**
     * Pushes the limiter down the whole subtree, but only to children present now; children added
     * later keep a null limiter and fail when runTask reaches them.
     */
    public void setLimiter(ConcurrencyLimiter concurrentTaskLimiter) {
        this.limiter = concurrentTaskLimiter;
        for (TaskNode child: children) {
            child.setLimiter(concurrentTaskLimiter);
        }
    }

    /**
     * Same recursive propagation as setLimiter. runTask reads this task to check for cancellation,
     * so every node needs it before it runs.
     */
    public void setTask(PlannerTask task) {
        this.task = task;
        for (TaskNode child: children) {
            child.setTask(task);
        }
    }

    /**
     * Synchronized together with the null check, so concurrent parents cannot build two pipelines.
     * Example: if A and B both have child C, A's call builds C's future and B's call gets that
     * same future.
     */
    public synchronized CompletableFuture<TaskNodeResponse> prepareFuture(
            ExecutorService executorService,
            PlannerContext esContext,
            ResourceManagementBlackboard resourceManagementBlackboard) {
        if (responseFuture == null) {
            // The request() argument is evaluated even when debug logging is off, so a node
            // without a request builder throws here.
            logger.debug("[{}] Preparing future for task node: {}", getJobId(), getRequestBuilder().request());
            responseFuture = buildFuture(executorService, esContext, resourceManagementBlackboard);
        }
        return responseFuture;
    }

    private CompletableFuture<TaskNodeResponse> buildFuture(
            ExecutorService executorService,
            PlannerContext esContext,
            ResourceManagementBlackboard resourceManagementBlackboard) {

        // Started at once, not after the children, so creating the data entry overlaps with the
        // children's work.
        CompletableFuture<Void> createDataFuture = createDataEntry(esContext);

        // Recursing here builds the whole subtree's pipeline depth-first; because each parent
        // waits on its children, leaves execute first.
        CompletableFuture<TaskNodeResponse>[] childrenFutures = createChildFutures(
                executorService, esContext, resourceManagementBlackboard);

        // If the data entry or any child fails, this completes exceptionally. runTask's stage is
        // then skipped and the failure flows on to releaseResources.
        CompletableFuture<Void> allOfCreateDataAndChildrenFutures = CompletableFuture.allOf(
                createDataFuture,
                CompletableFuture.allOf(childrenFutures));

        CompletableFuture<TaskResult> taskFuture = runTask(allOfCreateDataAndChildrenFutures, executorService);

        CompletableFuture<TaskNodeResponse> safeResponseFuture = collectResponse(
                taskFuture, childrenFutures, executorService);

        // Truncation metadata is written only after the response has been collected without
        // failures.
        safeResponseFuture = updateTruncatedMetadata(safeResponseFuture, executorService, esContext);

        // The returned future completes with the same value or exception as the chain before it;
        // release is attached as a side effect.
        return releaseResources(safeResponseFuture, executorService, resourceManagementBlackboard);
    }

    private CompletableFuture<Void> createDataEntry(PlannerContext esContext) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();

        Optional<DataId> dataId = getPhysicalRelation().getDataOutputId();
        // Without an output id no request is sent and the future completes at once, so nodes
        // without output never wait here.
        if (dataId.isPresent()) {

            PhysicalField[] fields = getPhysicalRelation().getFields();

            CreateDataRequest createDataRequest = new CreateDataRequest();
            createDataRequest.setJobId(getJobId());
            createDataRequest.setDataId(dataId.get());
            createDataRequest.setFields(fields);

            esContext.getClient().execute(CreateDataAction.INSTANCE, createDataRequest,
                    new ActionListener<DataEntryResponse>() {
                        @Override
                        public void onResponse(DataEntryResponse response) {
                            if (response.hasFailures()) {
                                if ( ! actionFuture.isCompletedExceptionally()) {
                                    actionFuture.completeExceptionally(new TaskFailureException(response.failures(), "Failed to create data entry {}", dataId));
                                }
                            }
                            else {
                                actionFuture.complete(null);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            if ( ! actionFuture.isCompletedExceptionally()) {
                                actionFuture.completeExceptionally(e);
                            }
                        }
                    });
        }
        else {
            actionFuture.complete(null);
        }

        return actionFuture;
    }

    private CompletableFuture<TaskNodeResponse>[] createChildFutures(
            ExecutorService executorService,
            PlannerContext esContext,
            ResourceManagementBlackboard resourceManagementBlackboard) {
        // The unchecked cast is needed because a generic array cannot be created directly; each
        // element is a child's memoized future.
        @SuppressWarnings("unchecked")
        CompletableFuture<TaskNodeResponse>[] futures = children.stream().map(c ->
                        c.prepareFuture(executorService, esContext, resourceManagementBlackboard)).toArray(CompletableFuture[]::new);

        return futures;
    }

    /**
     * Protected so subclasses can change how the request is executed; they must return a future
     * that completes with a TaskResult or fails.
     */
    protected CompletableFuture<TaskResult> runTask(
            CompletableFuture<Void> allOfCreateDataAndChildrenFutures,
            ExecutorService executorService) {
        return allOfCreateDataAndChildrenFutures.thenComposeAsync(r -> {
            CompletableFuture<TaskResult> actionFuture = new CompletableFuture<>();
            // Cancellation is checked only once data and children are done. A cancelled task fails
            // this node with TaskCancelledException, and its request is never sent.
            if (task.isCancelled()) {
                logger.debug("[{}] Cancelling request: {}",
                        jobId,
                        getRequestBuilder().request());
                if ( ! actionFuture.isCompletedExceptionally()) {
                    actionFuture.completeExceptionally(new TaskCancelledException());
                }
                return actionFuture;
            }
            // The limiter receives the request together with actionFuture; this node's chain
            // continues only when that future completes.
            limiter.submit(getRequestBuilder(), actionFuture);
            return actionFuture;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> collectResponse(
            CompletableFuture<TaskResult> taskFuture,
            CompletableFuture<TaskNodeResponse>[] childrenFutures,
            ExecutorService executorService) {
        // Runs only when taskFuture succeeds; an exception from taskFuture skips this and passes
        // on.
        return taskFuture.thenApplyAsync((taskResult) -> {
            ResponseAdapter<ActionResponse> adapter = ResponseAdapterFactory.getInstance().create(taskResult.response);
            logger.debug("[{}] Received task node response: {}", jobId, adapter);
            response.setAdapter(adapter);
            response.setStartTimestamp(taskResult.startTimestamp);
            response.setStopTimestamp(taskResult.stopTimestamp);
            // join does not block here: runTask waited on all child futures, so each is already
            // complete. Child responses are added in children-list order.
            Arrays.stream(childrenFutures)
                    .map(CompletableFuture::join).forEach(response::addChildResponse);
            // Checks only this node's adapter; a child failure would already have failed the
            // earlier allOf. Throwing here fails the returned future.
            if (response.hasFailures()) {
                throw new TaskFailureException(response.getFailures(), "Failures present in task node response");
            }
            return response;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> updateTruncatedMetadata(
            CompletableFuture<TaskNodeResponse> safeResponseFuture, ExecutorService executorService,
            PlannerContext esContext) {
        // isTruncated also looks at the children, so a clean node with a truncated child still
        // triggers the metadata update when it has an output id.
        return safeResponseFuture.thenComposeAsync(r -> {
            CompletableFuture<TaskNodeResponse> actionFuture = new CompletableFuture<>();
            if (r.isTruncated()) {
                DataId dataId = getPhysicalRelation().getDataOutputId().orElse(null);
                if (dataId != null) {
                    UpdateMetadataRequest request = new UpdateMetadataRequest();
                    request.setJobId(getJobId());
                    request.setDataId(dataId);
                    esContext.getClient().execute(UpdateMetadataAction.INSTANCE, request,
                            new ActionListener<DataEntryResponse>() {
                                @Override
                                public void onResponse(DataEntryResponse response) {
                                    if (response.hasFailures()) {
                                        if (!actionFuture.isCompletedExceptionally()) {
                                            actionFuture.completeExceptionally(new TaskFailureException(response.failures(),
                                                    "Failed to update truncated metadata for data {}", dataId));
                                        }
                                    } else {
                                        // The request only records truncation; the future
                                        // completes with the same response r unchanged.
                                        actionFuture.complete(r);
                                    }
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    if (!actionFuture.isCompletedExceptionally()) {
                                        actionFuture.completeExceptionally(e);
                                    }
                                }
                            });
                }
                else {
                    actionFuture.complete(r);
                }
            }
            else {
                actionFuture.complete(r);
            }
            return actionFuture;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> releaseResources(
            CompletableFuture<TaskNodeResponse> safeResponseFuture, ExecutorService executorService,
            ResourceManagementBlackboard resourceManagementBlackboard) {
        // Runs on success and on failure alike, so resources held under this relation's id are
        // freed even when an earlier stage threw.
        return safeResponseFuture.whenCompleteAsync((r, t) ->
                resourceManagementBlackboard.release(
                        String.valueOf(getPhysicalRelation().getId()), true), executorService);
    }

    @Override
    public String toString() {
        // Recurses through children via the list's toString, so the output grows with the size of
        // the subtree.
        return String.format("%s{%s, children=%s}",
                getClass().getSimpleName(),
                getPhysicalRelation().getClass().getSimpleName(),
                children);
    }

    /**
     * Raw action response plus start and stop times, which collectResponse copies into the node's
     * TaskNodeResponse.
     */
    protected static class TaskResult {
        final ActionResponse response;
        final long startTimestamp;
        final long stopTimestamp;

        public TaskResult(ActionResponse actionResponse, long startTimestamp, long stopTimestamp) {
            this.response = actionResponse;
            this.startTimestamp = startTimestamp;
            this.stopTimestamp = stopTimestamp;
        }
    }

    /**
     * Accept a {@code ExecutionVisitor} to traverse the current node and its child nodes.
     *
     * @param visitor the visitor to apply to this node and its children
     * @return The resolved object for the current node.
     */
    public TaskNode accept(ExecutionVisitor visitor) {

        // Visit node on entry

        visitor.enter(this);

        // Children are visited between enter and exit, giving pre-order enter and post-order exit.
        // A node shared by two parents is visited once per parent.
        for (TaskNode taskNode : children) {
            taskNode.accept(visitor);
        }

        // Visit node on exit

        return visitor.exit(this);
    }
}

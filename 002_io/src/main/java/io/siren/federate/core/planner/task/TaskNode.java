/*
 * Runs a tree of Elasticsearch requests asynchronously, where each node sends its own request only
 * after its output data entry exists and all its children have succeeded. submit builds one
 * chained future per node, in this order: data creation and child submissions start together, the
 * request runs under a shared limiter, the summarized response is combined with the children's
 * responses, and failures raise TaskNodeException. The garbage collector, limiter and cancellation
 * token are pushed down the tree, so they must be set once all children are attached. Parents
 * retain children when attaching them and release them when done, so a shared child runs once and
 * is collected after its last parent.
 */
package io.siren.federate.core.planner.task;

import io.siren.federate.core.action.errors.CancelledException;
import io.siren.federate.core.action.tasks.CancellationToken;
import io.siren.federate.core.action.create.CreateAction;
import io.siren.federate.core.action.create.CreateRequest;
import io.siren.federate.core.action.metadata.UpdateMetadataAction;
import io.siren.federate.core.action.metadata.UpdateMetadataRequest;
import io.siren.federate.core.vector.schema.TupleSchema;
import io.siren.federate.core.job.DataResponse;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.dispatch.DataGarbageCollector;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchRel;
import io.siren.federate.core.vector.read.VectorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@code TaskNode} represents an Elasticsearch {@link ActionRequest} in a tree.
 *
 */
public class TaskNode {

    /**
     * Mutable for nodes built by the public constructor and immutable and empty for the protected
     * one, so nodes built by the protected constructor cannot take children.
     */
    private final List<TaskNode> children;

    private ActionRequestBuilder request;

    private final TaskNodeResponse response;

    /**
     * Null until the first submit, and only assigned inside the synchronized submit.
     */
    private CompletableFuture<TaskNodeResponse> cachedFuture;

    private final ElasticsearchRel relation;

    private String jobId;

    private DataGarbageCollector garbageCollector;

    /**
     * Acquired around each request execution in runTask and released afterwards.
     */
    private ConcurrencyLimiter limiter;

    /**
     * Checked once per node just before its request is sent, so a request already being executed
     * is not stopped by it.
     */
    private CancellationToken cancellable;

    private static final Logger logger = LoggerFactory.getLogger(TaskNode.class);

    public TaskNode(ElasticsearchRel relation) {
        this.relation = relation;
        children = new ArrayList<>();
        // Each node owns exactly one response object, filled in later by collectResponse, so the
        // same instance is seen before and after execution.
        response = new TaskNodeResponse(this);
    }

    /**
     * Lets subclasses supply their own response type. The children list is fixed and empty here,
     * so such nodes are always leaves.
     */
    protected TaskNode(ElasticsearchRel relation, Function<TaskNode, TaskNodeResponse> responseFactory) {
        this.relation = relation;
        children = Collections.emptyList();
        response = responseFactory.apply(this);
    }

    public void addChild(TaskNode child) {
        // contains uses equals, so attaching the same child twice is ignored and its reference
        // count rises only once per parent.
        if (!children.contains(child)) {
            children.add(child);
            // Balanced by the release in releaseChildrenAsync after this parent's response future
            // completes.
            child.retain();
        }
    }

    public List<TaskNode> getChildren() {
        return children;
    }

    public void setRequest(ActionRequestBuilder requestBuilder) {
        this.request = requestBuilder;
    }

    public ActionRequestBuilder getRequest() {
        return request;
    }

    public TaskNodeResponse getResponse() {
        return response;
    }

    public ElasticsearchRel getRelation() {
        return relation;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setGarbageCollector(DataGarbageCollector garbageCollector) {
        // Propagates recursively. Children attached after this call do not receive the collector,
        // so call it only once the tree is complete.
        this.garbageCollector = garbageCollector;
        for (TaskNode child : children) {
            child.setGarbageCollector(garbageCollector);
        }
    }

    public void setLimiter(ConcurrencyLimiter limiter) {
        // Propagates the same way as the collector. runTask calls acquire on it for every node, so
        // it must be set before submit.
        this.limiter = limiter;
        for (TaskNode child : children) {
            child.setLimiter(limiter);
        }
    }

    public void setCancellable(CancellationToken cancellable) {
        // Must be set before submit, because runTask reads it for every node.
        this.cancellable = cancellable;
        for (TaskNode child : children) {
            child.setCancellable(cancellable);
        }
    }

    /**
     * Creates a {@link CompletableFuture} to execute the relation tree.
     *
     * The future is built on the first call and returned again on later calls.
     */
    public synchronized CompletableFuture<TaskNodeResponse> submit(ExecutorService executorService, PlannerContext esContext) {
        // The lock and this check ensure a shared child builds only one future. For example, if A
        // and B both own C, the second call to C.submit returns the future built by the first
        // call.
        if (cachedFuture == null) {
            // Requires the request builder to be set, since its request is logged here and
            // executed later.
            logger.debug("[{}] Preparing future for task node: {}", getJobId(), getRequest().request().toString());
            cachedFuture = buildFuture(executorService, esContext);
        }
        return cachedFuture;
    }

    private CompletableFuture<TaskNodeResponse> buildFuture(ExecutorService executorService, PlannerContext esContext) {
        // Create data to hold intermediate/final results
        CompletableFuture<Void> createDataFuture = createDataAsync(executorService, esContext);

        // Execute children in parallel
        CompletableFuture<TaskNodeResponse>[] childrenFutures = executeChildren(executorService, esContext);

        // Execute task when all data and children are complete
        CompletableFuture<Void> allOfCreateDataAndChildrenFutures = CompletableFuture.allOf(
                createDataFuture,
                CompletableFuture.allOf(childrenFutures)
        );
        // The task starts only after the data entry exists and every child has succeeded. If
        // either fails, allOf completes exceptionally and this node's request is never sent.
        CompletableFuture<ExecutionResult> taskFuture = runTask(allOfCreateDataAndChildrenFutures, executorService);

        // Aggregate response
        CompletableFuture<TaskNodeResponse> safeResponseFuture = collectResponse(taskFuture, childrenFutures, executorService);
        // Safely mark the metadata for the current data output as truncated (if any)
        safeResponseFuture = updateTruncatedMetadata(safeResponseFuture, executorService, esContext);
        // Release children (possibly removing their data)
        releaseChildrenAsync(safeResponseFuture, executorService);

        // The future is returned without waiting for the children to be released, since that stage
        // is chained off it but not awaited.
        return safeResponseFuture;
    }

    private CompletableFuture<Void> createDataAsync(ExecutorService executorService, PlannerContext esContext) {
        // When the relation has no data output id, nothing is created and the future completes as
        // soon as the executor runs it.
        return CompletableFuture.runAsync(() -> getRelation().getDataOutputId().ifPresent((dataId) -> {
            // The data entry's schema is derived from the fields of the relation's row type.
            final TupleSchema schema = new TupleSchema(VectorFactory.toMetadata(getRelation()
                    .getRowType()
                    .getFieldList()));
            CreateRequest createDataRequest = new CreateRequest();
            createDataRequest.setJobId(getJobId());
            createDataRequest.setDataId(dataId);
            createDataRequest.setSchema(schema.getSchema());
            // Blocks an executor thread until the create action answers.
            DataResponse rsp = esContext.getClient().execute(CreateAction.INSTANCE, createDataRequest).actionGet();
            if (rsp.hasFailures()) {
                // The exception is thrown inside runAsync, so it completes createDataFuture
                // exceptionally and keeps runTask from running.
                throw new TaskNodeException(rsp.failures(), "Failed to create data entry {}", dataId);
            }
        }), executorService);
    }

    @SuppressWarnings("unchecked")
    private CompletableFuture<TaskNodeResponse>[] executeChildren(ExecutorService executorService, PlannerContext esContext) {
        return children.stream()
                .map((c) -> c.submit(executorService, esContext))
                .toArray(CompletableFuture[]::new);
    }

    /**
     * Overridable, so subclasses can change how the node's work is performed while keeping data
     * creation and response collection around it.
     */
    protected CompletableFuture<ExecutionResult> runTask(CompletableFuture<Void> allOfCreateDataAndChildrenFutures,
                                                       ExecutorService executorService) {
        return allOfCreateDataAndChildrenFutures.thenApplyAsync((r) -> {
            // Checked before taking a limiter slot, so a cancelled job never waits on the limiter.
            if (cancellable.isCancelled()) {
                logger.debug("Cancelling request: {}", getRequest().request().toString());
                throw new CancelledException();
            }
            boolean acquired = false;
            try {
                // Taken before acquire, so the recorded duration includes the time spent waiting
                // for the limiter.
                long startTimestamp = System.currentTimeMillis();
                limiter.acquire();
                acquired = true;
                logger.debug("Execute task node request: {}", getRequest().request().toString());
                ActionFuture<ActionResponse> future = getRequest().execute();
                ActionResponse response = future.actionGet();
                return new ExecutionResult(response, startTimestamp, System.currentTimeMillis());
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which is cleared when InterruptedException is
                // caught.
                Thread.currentThread().interrupt();
                throw new TaskNodeException(Collections.singletonList(e), "Execution of task node was interrupted");
            } finally {
                // The flag makes sure a slot is returned only after a successful acquire. If
                // acquire is interrupted, nothing is released.
                if (acquired) {
                    limiter.release();
                }
            }
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> collectResponse(CompletableFuture<ExecutionResult> taskFuture,
                                                                CompletableFuture<TaskNodeResponse>[] childrenFutures,
                                                                ExecutorService executorService) {
        // The children futures are already complete here, because runTask waited on all of them,
        // so the join below does not block.
        CompletableFuture<TaskNodeResponse> responseFuture = taskFuture.thenApplyAsync((executionResult) -> {
            // Wraps the raw response in a summary, which the response object later uses for
            // failures, status and output.
            ResponseSummary<ActionResponse> adapter = ResponseSummaries.getInstance().summarize(executionResult.response);
            logger.debug("Received task node response: {}", adapter);
            response.setResponse(adapter);
            response.setStartTimestamp(executionResult.startTimestamp);
            response.setStopTimestamp(executionResult.stopTimestamp);
            // Collect children's responses
            Arrays.stream(childrenFutures)
                    .map(CompletableFuture::join)
                    .forEach(response::addChild);
            return response;
        }, executorService);
        // Possibly raise an exception if the current node reports a failure
        return responseFuture.thenApplyAsync(r -> {
            // Runs in its own stage after the summary, timestamps and child responses are stored,
            // so the response tree is complete even when this throws. A failing child fails its
            // own future, which in turn makes its parent's allOf fail.
            if (r.hasFailures()) {
                throw new TaskNodeException(r.getFailures(), "Failures present in task node response");
            }
            return r;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> updateTruncatedMetadata(CompletableFuture<TaskNodeResponse> safeResponseFuture,
                                                                        ExecutorService executorService,
                                                                        PlannerContext esContext) {
        return safeResponseFuture.thenApplyAsync(r -> {
            // Runs only when the whole subtree succeeded; if any response in it has failures or
            // timed out, the data output of this node is marked as truncated.
            if (r.hasFailuresInTree()) {
                // Only a node with a data output id has metadata to mark.
                getRelation().getDataOutputId().ifPresent((dataId) -> {
                    UpdateMetadataRequest request = new UpdateMetadataRequest();
                    request.setJobId(getJobId());
                    request.setDataId(dataId);
                    // Blocks an executor thread. A failure here turns an otherwise successful
                    // response future into an exceptional one.
                    DataResponse rsp = esContext.getClient().execute(UpdateMetadataAction.INSTANCE, request).actionGet();
                    if (rsp.hasFailures()) {
                        throw new TaskNodeException(rsp.failures(), "Failed to update truncated metadata for data {}", dataId);
                    }
                });
            }
            return r;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> releaseChildrenAsync(CompletableFuture<TaskNodeResponse> safeResponseFuture,
                                                                               ExecutorService executorService) {
        // whenComplete runs on both success and failure, so children are released even when this
        // node, a child, or the metadata update failed.
        return safeResponseFuture.whenCompleteAsync((r, t) -> children.stream().forEach((c) -> c.release()), executorService);
    }

    /**
     * Counts the parents that have attached this node and not yet released it. A root node is
     * never retained by this code.
     */
    private final AtomicInteger refCount = new AtomicInteger(0);

    /**
     * Increment reference count: invoked once per parent node.
     */
    void retain() {
        refCount.incrementAndGet();
    }

    /**
     * Release this node from its parent: if the node is not
     * referenced anymore by upcoming physical relations, then run
     * the configured garbage collection cycle.
     */
    void release() {
        int counter = refCount.decrementAndGet();
        assert(counter >= 0);
        // Collection happens only when the last parent releases the node. With no collector set,
        // nothing is collected.
        if (counter == 0 && garbageCollector != null) {
            garbageCollector.collectGarbage(this);
        }
    }

    /**
     * Carries the raw response and the wall-clock times measured in runTask through to
     * collectResponse.
     */
    protected static class ExecutionResult {
        final ActionResponse response;
        final long startTimestamp;
        final long stopTimestamp;

        public ExecutionResult(ActionResponse actionResponse, long startTimestamp, long stopTimestamp) {
            this.response = actionResponse;
            this.startTimestamp = startTimestamp;
            this.stopTimestamp = stopTimestamp;
        }
    }
}

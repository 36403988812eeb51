/*
 * Builds and runs one node of a physical plan graph asynchronously, each node writing its own data
 * output. execute memoizes a future per node, so a child shared by several parents runs once. For
 * each node, a data entry is created while all children run. When both succeed, the node's request
 * goes through the shared task limiter. Its response is then joined with the children's responses,
 * the output is marked truncated if the subtree failed or timed out, and the children are
 * released. Reference counting through retain and release hands a node to the garbage collector
 * once every parent has finished; the job id, collector, limiter and task must be set before
 * execute.
 */
package io.siren.federate.core.planner.dispatch;

import io.siren.federate.core.action.data.BulkWriteResponse;
import io.siren.federate.core.storage.convert.RowTypeConverter;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.data.update.UpdateMetadataAction;
import io.siren.federate.core.action.data.update.UpdateMetadataRequest;
import io.siren.federate.core.action.exception.TaskCancelledException;
import io.siren.federate.core.action.task.CancellableQueryTask;
import io.siren.federate.core.storage.id.DataId;
import io.siren.federate.core.tuple.TupleSchema;
import io.siren.federate.core.planner.execution.DataGarbageCollector;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchRelNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Elasticsearch relational node with 'build' capabilities.
 * Each task node can be linked with other task nodes via 'addChild'.
 * All task nodes in the graph constitute the physical plan of the task.
 * The task graph is executed asynchronously and return a future.
 * Each task node is responsible for creating its own data output.
 */
public class TaskNode {

    /**
     * Direct children without duplicates; this node retained each one exactly once when adding it.
     */
    private final List<TaskNode> children;
    private ActionRequestBuilder request;
    private final TaskNodeResponse response;
    /**
     * Created by the first execute call and returned unchanged by every later call; access is
     * guarded by the synchronized execute.
     */
    private CompletableFuture<TaskNodeResponse> responseFuture;
    private final ElasticsearchRelNode planRel;
    private String jobId;
    private DataGarbageCollector garbageCollector;
    private TaskExecutor taskLimiter;
    private CancellableQueryTask task;

    static final Logger logger = LoggerFactory.getLogger(TaskNode.class);

    public TaskNode(ElasticsearchRelNode rel) {
        this.planRel = rel;
        this.children = new ArrayList<>();
        this.response = new TaskNodeResponse(this);
    }

    /**
     * Duplicates are ignored so that a child's reference count rises only once per parent,
     * matching the single release per child in notifyChildren.
     */
    public void addChild(TaskNode child) {
        if (this.children.contains(child) == false) {
            this.children.add(child);

            // to prevent the task node to be garbage collected before the parent completes
            // the parent node will delete the child node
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

    public ElasticsearchRelNode getPlanRel() {
        return planRel;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * Propagates only to children already added at call time, so it must be called after the graph
     * is linked; the limiter and task setters below follow the same rule.
     */
    public void setGarbageCollector(DataGarbageCollector garbageCollector) {
        this.garbageCollector = garbageCollector;

        for (TaskNode child : this.children) {
            child.setGarbageCollector(garbageCollector);
        }
    }

    public void setTaskLimiter(TaskExecutor concurrentTaskLimiter) {
        this.taskLimiter = concurrentTaskLimiter;

        for (TaskNode child : this.children) {
            child.setTaskLimiter(concurrentTaskLimiter);
        }
    }

    /**
     * Every node of the tree shares one cancellable task, which executeTask checks before
     * submitting its request.
     */
    public void setTask(CancellableQueryTask task) {
        this.task = task;

        for (TaskNode child : this.children) {
            child.setTask(task);
        }
    }

    /**
     * Build the task asynchronously.
     * It recursively build all of the node children and then build itself.
     */
    public synchronized CompletableFuture<TaskNodeResponse> execute(ExecutorService executorService,
                                                                    PlannerContext esContext) {
        // A node reachable from several parents is built once, and all callers share the same
        // future and therefore the same TaskNodeResponse.
        if (responseFuture == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("[{}] Preparing future for task node: {}", getJobId(), getRequest().request());
            }

            responseFuture = buildResponseFuture(executorService, esContext);
        }

        return responseFuture;
    }

    private CompletableFuture<TaskNodeResponse> buildResponseFuture(ExecutorService executorService,
                                                                    PlannerContext esContext) {
        // Creating the data entry and executing the children start together; neither waits for the
        // other.
        CompletableFuture<Void> createDataFuture = createDataEntry(executorService, esContext);
        CompletableFuture<TaskNodeResponse>[] childrenFutures = executeChildren(executorService, esContext);

        // wait for all the build of data entry and of all descendants to complete before calling this task
        CompletableFuture<Void> allOfCreateDataAndChildrenFutures =
                CompletableFuture.allOf(createDataFuture, CompletableFuture.allOf(childrenFutures));

        // If the data entry or any child fails, the combined future fails and executeTask's stage
        // is skipped, so this node's request is never submitted and the failure propagates to the
        // parent.
        CompletableFuture<TaskResult> taskFuture =
                executeTask(allOfCreateDataAndChildrenFutures, executorService);

        // create the node response, stitching the current task response with the children response
        CompletableFuture<TaskNodeResponse> safeResponseFuture = toNodeResponse(taskFuture, childrenFutures, executorService);

        // since the node response future contains all the information, we chain on it
        // to update the metadata of the data object if necessary
        safeResponseFuture = updateTruncatedMetadata(safeResponseFuture, executorService, esContext);

        // notify the children that the parent task has finished and they should now be deleted
        notifyChildren(safeResponseFuture, executorService);
        // Callers receive the truncation stage; child release is chained on it and runs on success
        // and failure alike, so this future can complete before the children are released.
        return safeResponseFuture;
    }

    /**
     * Create a data "directory" entry onto which all task representing the data can be saved.
     */
    private CompletableFuture<Void> createDataEntry(ExecutorService executorService, PlannerContext esContext) {
        // Completes with null once the entry is created, or immediately when the plan has no
        // output id; a response with failures fails it with a TaskFailureException that carries
        // every failure.
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();

        // The output lookup and the request run on the executor rather than on the caller's
        // thread, so execute returns without waiting for them.
        executorService.execute(() -> {
            Optional<DataId> dataId = getPlanRel().getDataOutputId();
            // make sure there is an output id (ie: we create a directory entry)
            if (dataId.isPresent()) {
                // The entry's metadata is the tuple schema converted from the plan's row type
                // fields.
                TupleSchema schema = new TupleSchema(RowTypeConverter.convert(getPlanRel().getRowType().getFieldList()));

                CreateDataRequest createDataRequest = new CreateDataRequest();
                createDataRequest.setJobId(getJobId());
                createDataRequest.setDataId(dataId.get());
                createDataRequest.setMetadata(schema.getSchemaMetadata());

                esContext.getClient().execute(CreateDataAction.INSTANCE, createDataRequest, new ActionListener<BulkWriteResponse>() {
                    @Override
                    public void onResponse(BulkWriteResponse rsp) {
                        if (rsp.hasFailures()) {
                            if (!actionFuture.isCompletedExceptionally()) {
                                actionFuture.completeExceptionally(
                                        new TaskFailureException(rsp.failures(), "Failed to create data entry {}", dataId));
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
                });
            } else {
                actionFuture.complete(null);
            }
        });

        return actionFuture;
    }

    /**
     * Execute the children task asynchronously as a set of future
     */
    private CompletableFuture<TaskNodeResponse>[] executeChildren(ExecutorService executorService, PlannerContext esContext) {
        // Each child's execute is memoized, so a child shared with another parent yields the same
        // future here.
        return children.stream()
            .map(child -> child.execute(executorService, esContext))
            .toArray(CompletableFuture[]::new);
    }

    /**
     * Runs only after the data entry and all children have succeeded. Cancellation is checked at
     * this single point: a cancelled task fails with TaskCancelledException and nothing is
     * submitted. Otherwise the returned future completes only when the limiter completes
     * actionFuture with a TaskResult.
     */
    protected CompletableFuture<TaskResult> executeTask(CompletableFuture<Void> allOfCreateDataAndChildrenFutures,
                                                        ExecutorService executorService) {
        return allOfCreateDataAndChildrenFutures.thenComposeAsync(r -> {
            CompletableFuture<TaskResult> actionFuture = new CompletableFuture<>();
            if (task.isCancelled()) {
                logger.debug("Cancelling request: {}", getRequest().request().toString());
                if (!actionFuture.isCompletedExceptionally()) {
                    actionFuture.completeExceptionally(new TaskCancelledException());
                }
                return actionFuture;
            }

            // to control the number of tasks executing asynchronously
            taskLimiter.submit(getRequest(), actionFuture);

            return actionFuture;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> toNodeResponse(CompletableFuture<TaskResult> taskFuture,
                                                               CompletableFuture<TaskNodeResponse>[] childrenFutures,
                                                               ExecutorService executorService) {
        // The raw response is wrapped by the factory's adapter and stored, with its timestamps, in
        // this node's single TaskNodeResponse.
        CompletableFuture<TaskNodeResponse> responseFuture = taskFuture.thenApplyAsync(taskResult -> {
            NodeResponse<ActionResponse> adapter =
                    NodeResponseFactory.getInstance().createResponse(taskResult.response);
            if (logger.isDebugEnabled()) {
                logger.debug("Received task node response: {}", adapter);
            }

            response.setResponse(adapter);
            response.setStartTime(taskResult.startTime);
            response.setStopTime(taskResult.stopTime);

            // join does not block here: this stage only runs after executeTask, which waited for
            // every child future to complete normally.
            Arrays.stream(childrenFutures)
                .map(CompletableFuture::join)
                .forEach(response::addChild);

            return response;
        }, executorService);

        // The response is populated first, then checked. Failures reported by this node's adapter
        // fail the future with a TaskFailureException, which in turn fails the parent's combined
        // future.
        return responseFuture.thenApplyAsync(r -> {
            if (r.hasFailures()) {
                throw new TaskFailureException(r.getFailures(), "Failures present in task node response");
            }
            return r;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> updateTruncatedMetadata(
        CompletableFuture<TaskNodeResponse> safeResponseFuture, ExecutorService executorService, PlannerContext esContext) {
        // The metadata update is sent only when the tree reports failures or a timeout and the
        // plan has an output id; otherwise the response passes through unchanged. A failed update
        // fails the node's future even though the task itself returned a response.
        return safeResponseFuture.thenComposeAsync(r -> {
            CompletableFuture<TaskNodeResponse> actionFuture = new CompletableFuture<>();
            // hasFailuresInTree is true for failures or a timeout in this node or a descendant.
            // The output is then marked as truncated.
            if (r.hasFailuresInTree()) {
                DataId dataId = getPlanRel().getDataOutputId().orElse(null);
                if (dataId != null) {
                    UpdateMetadataRequest request = new UpdateMetadataRequest();
                    request.setJobId(getJobId());
                    request.setDataId(dataId);

                    esContext.getClient().execute(
                        UpdateMetadataAction.INSTANCE, request, new ActionListener<BulkWriteResponse>() {
                            @Override
                            public void onResponse(BulkWriteResponse rsp) {
                                if (rsp.hasFailures()) {
                                    if (!actionFuture.isCompletedExceptionally()) {
                                        actionFuture.completeExceptionally(
                                            new TaskFailureException(
                                                rsp.failures(), "Failed to update truncated metadata for data {}", dataId));
                                    }
                                } else {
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
                } else {
                    actionFuture.complete(r);
                }
            } else {
                actionFuture.complete(r);
            }
            return actionFuture;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> notifyChildren(
        CompletableFuture<TaskNodeResponse> safeResponseFuture, ExecutorService executorService) {
        // Each child is released once per parent, balancing the retain in addChild, so the last
        // parent to finish hands the child to the collector.
        return safeResponseFuture.whenCompleteAsync((r, t) -> {
            children.stream().forEach(child -> {
                child.release();
            });
        }, executorService);
    }

    /**
     * Use a reference counter to keep track of when a target can be deleted.
     * The value of the counter should be equal to the number of parents.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    void retain() {
        pendingCount.incrementAndGet();
    }

    /**
     * For example, a child shared by two parents reaches 2 after both addChild calls and is
     * collected only when the second parent finishes and the count drops from 1 to 0. Without a
     * collector set, nothing is collected.
     */
    void release() {
        int counter = pendingCount.decrementAndGet();
        assert (counter >= 0);

        if (counter == 0 && garbageCollector != null) {
            garbageCollector.collect(this);
        }
    }

    /**
     * Carries the raw action response and the start and stop timestamps from the executed request
     * to toNodeResponse.
     */
    protected static class TaskResult {
        final ActionResponse response;
        final long startTime;
        final long stopTime;

        public TaskResult(ActionResponse actionResponse, long startTimestamp, long stopTimestamp) {
            this.response = actionResponse;
            this.startTime = startTimestamp;
            this.stopTime = stopTimestamp;
        }
    }
}

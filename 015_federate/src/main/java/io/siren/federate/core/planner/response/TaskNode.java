/*
 * Runs a tree of task requests as chains of CompletableFutures, with one chain per node that is
 * built once and reused. Each node's chain first creates its data entry, when its relation has a
 * data signature, and starts every child's chain. Once all of these finish, it submits its own
 * request through the shared ConcurrentTaskLimiter, adapts the response with
 * ResponseAdapterFactory, attaches the child responses and fails on any reported failure. Then, if
 * the response reports hasFailure and a data signature exists, it sends a metadata update.
 * setTaskLimiter and setCancellableTask must be called on the root after the tree is built and
 * before getResponseFuture, because they reach only children present at that time and runTask
 * dereferences both.
 */
package io.siren.federate.core.planner.response;

import io.siren.federate.core.action.cancel.TaskCancelledException;
import io.siren.federate.core.action.data.DataEntryResponse;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.metadata.UpdateMetadataAction;
import io.siren.federate.core.action.metadata.UpdateMetadataRequest;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.execution.tasks.TaskFailureException;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.join.DataIds;
import io.siren.federate.core.planner.join.PhysicalDataSignature;
import io.siren.federate.core.planner.join.PhysicalNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;

/**
 * Holds a task request and the child task nodes it depends on; together
 * the nodes form the task tree of a job.
 */
public class TaskNode {

    /**
     * A synchronized list so children can be added and read from several threads; addChild also
     * checks for duplicates under its lock.
     */
    private final List<TaskNode> children;
    private ActionRequestBuilder requestBuilder;
    private final NodeResponse nodeResponse;
    /**
     * Built lazily by getResponseFuture and reused afterwards, so a node reached from several
     * parents runs its request only once.
     */
    private CompletableFuture<NodeResponse> responseFuture;
    private final PhysicalNode relation;
    private String jobId;
    /**
     * This field and cancellableTask stay null until set from the root, and runTask dereferences
     * both when the node executes.
     */
    private ConcurrentTaskLimiter taskLimiter;
    private PlannerTask cancellableTask;

    private final static Logger LOG = LogManager.getLogger(TaskNode.class);

    public TaskNode(PhysicalNode rel) {
        this.relation = rel;
        this.children = Collections.synchronizedList(new ArrayList<>());
        // One NodeResponse per node is created up front; collectResponse fills it in once the
        // request completes.
        this.nodeResponse = new NodeResponse(this);
    }

    public void addChild(TaskNode child) {
        synchronized (children) {
            // Adding the same child twice is ignored, so its response is attached to this node
            // only once.
            if (!children.contains(child)) {
                children.add(child);
            }
        }
    }

    public List<TaskNode> getChildren() {
        return children;
    }

    public void setRequest(ActionRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    public ActionRequestBuilder getRequest() {
        return requestBuilder;
    }

    public NodeResponse getNodeResponse() {
        return nodeResponse;
    }

    public PhysicalNode getRelation() {
        return relation;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setTaskLimiter(ConcurrentTaskLimiter concurrentTaskLimiter) {
        this.taskLimiter = concurrentTaskLimiter;
        // Recurses through the current children only, so nodes added later do not receive the
        // limiter.
        for (TaskNode child : children) {
            child.setTaskLimiter(concurrentTaskLimiter);
        }
    }

    public void setCancellableTask(PlannerTask task) {
        this.cancellableTask = task;
        // Like setTaskLimiter, this reaches only the children present at the time of the call.
        for (TaskNode child : children) {
            child.setCancellableTask(task);
        }
    }


    /**
     * Synchronized so that concurrent callers, such as two parents sharing a child, get the same
     * future instead of building the chain twice. The request must already be set, because the
     * debug arguments are evaluated at any log level.
     */
    public synchronized CompletableFuture<NodeResponse> getResponseFuture(ExecutorService executorService, PlannerContext esContext) {
        if (responseFuture == null) {
            LOG.debug("[{}] Preparing future for task node: {}", getJobId(), getRequest().request());
            responseFuture = buildFuture(executorService, esContext);
        }
        return responseFuture;
    }

    private CompletableFuture<NodeResponse> buildFuture(ExecutorService executorService, PlannerContext esContext) {
        // Data creation and the children are both started before any waiting, so they run
        // concurrently, and the node's own request waits for both.
        CompletableFuture<Void> createDataFuture = createData(esContext);
        CompletableFuture<NodeResponse>[] childrenFutures = startChildren(executorService, esContext);
        // If any of these futures fails, the combined future fails and the task is never
        // submitted. The error then passes through the later stages to the caller.
        CompletableFuture<Void> allOfCreateDataAndChildrenFutures = CompletableFuture
            .allOf(createDataFuture, CompletableFuture.allOf(childrenFutures));
        CompletableFuture<TimedResponse> taskFuture = runTask(allOfCreateDataAndChildrenFutures, executorService);
        CompletableFuture<NodeResponse> safeResponseFuture = collectResponse(taskFuture, childrenFutures, executorService);
        return updateMetadata(safeResponseFuture, executorService, esContext);
    }

    private CompletableFuture<Void> createData(PlannerContext esContext) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        Optional<PhysicalDataSignature> physicalDataSignature = getRelation().getPhysicalDataSignature();
        // Without a data signature the future completes at once, so the node skips the create
        // step.
        if (physicalDataSignature.isPresent()) {
            PhysicalField[] fields = getRelation().getFields();
            CreateDataRequest createDataRequest = new CreateDataRequest();
            createDataRequest.setJobId(getJobId());
            DataId dataId = DataIds.fromSignature(physicalDataSignature.get());
            createDataRequest.setDataId(dataId);
            createDataRequest.setFields(fields);
            LOG.debug("Send CreateDataAction request for data {}", dataId);
            esContext.getClient().execute(CreateDataAction.INSTANCE, createDataRequest, new ActionListener<DataEntryResponse>() {
                @Override
                public void onFailure(Exception e) {
                    // Keeps an earlier failure if the future has already failed.
                    if (!actionFuture.isCompletedExceptionally()) {
                        actionFuture.completeExceptionally(e);
                    }
                }

                @Override
                public void onResponse(DataEntryResponse rsp) {
                    // A response listing failures is turned into a TaskFailureException that
                    // carries those failures and the data id.
                    if (rsp.hasFailures()) {
                        if (!actionFuture.isCompletedExceptionally()) {
                            actionFuture.completeExceptionally(new TaskFailureException(rsp.failures(), "Failed to create data entry {}", dataId));
                        }
                    } else {
                        actionFuture.complete(null);
                    }
                }
            });
        } else {
            actionFuture.complete(null);
        }
        return actionFuture;
    }

    private CompletableFuture<NodeResponse>[] startChildren(ExecutorService executorService, PlannerContext esContext) {
        // Recursive: each child builds or reuses its own chain, so starting the root starts the
        // whole tree.
        return children.stream()
            .map(c -> c.getResponseFuture(executorService, esContext))
            .toArray(CompletableFuture[]::new);
    }


    protected CompletableFuture<TimedResponse> runTask(CompletableFuture<Void> allOfCreateDataAndChildrenFutures,
                                                       ExecutorService executorService) {
        // Runs on the given executor after the data entry and all children are done.
        return allOfCreateDataAndChildrenFutures.thenComposeAsync(r -> {
            CompletableFuture<TimedResponse> actionFuture = new CompletableFuture<>();
            // Cancellation is checked just before submission, so a cancelled job stops at the next
            // node to start.
            if (cancellableTask.isCancelled()) {
                LOG.debug("[{}] Cancelling request: {}", jobId, getRequest().request());
                actionFuture.completeExceptionally(new TaskCancelledException());
                return actionFuture;
            }
            // The limiter receives the future and completes it with the timed response.
            taskLimiter.submit(getRequest(), actionFuture);
            return actionFuture;
        }, executorService);
    }

    private CompletableFuture<NodeResponse> collectResponse(CompletableFuture<TimedResponse> taskFuture,
                                                            CompletableFuture<NodeResponse>[] childrenFutures,
                                                            ExecutorService executorService) {
        return taskFuture.thenApplyAsync(response -> {
            // adapt throws PlannerException for unsupported response types, which fails this
            // node's future.
            StageResult<ActionResponse> adapter = ResponseAdapterFactory.getInstance().adapt(response.response);
            LOG.debug("[{}] Received task node response: {}", jobId, adapter);
            nodeResponse.setResponse(adapter);
            nodeResponse.setStartTimestamp(response.startTime);
            nodeResponse.setStopTimestamp(response.stopTime);
            // join does not block here: this stage runs only after every child future completed
            // successfully, because runTask waited for them.
            Arrays.stream(childrenFutures).map(CompletableFuture::join).forEach(nodeResponse::addChild);
            // A failed stage is turned into an exception so that parents waiting on this node fail
            // too.
            if (nodeResponse.hasFailures()) {
                throw new TaskFailureException(nodeResponse.getFailures(), "Failures present in task node response");
            }
            return nodeResponse;
        }, executorService);
    }

    private CompletableFuture<NodeResponse> updateMetadata(CompletableFuture<NodeResponse> safeResponseFuture, ExecutorService executorService, PlannerContext esContext) {
        return safeResponseFuture.thenComposeAsync(r -> {
            CompletableFuture<NodeResponse> actionFuture = new CompletableFuture<>();
            // Reached only when hasFailures was false, because collectResponse throws otherwise;
            // hasFailure is the separate check that triggers the metadata update.
            if (r.hasFailure()) {
                PhysicalDataSignature physicalDataSignature = getRelation().getPhysicalDataSignature().orElse(null);
                // A node without a data signature has no data entry to update, so the response is
                // passed through.
                if (physicalDataSignature != null) {
                    DataId dataId = DataIds.fromSignature(physicalDataSignature);
                    UpdateMetadataRequest request = new UpdateMetadataRequest();
                    request.setJobId(getJobId());
                    request.setDataId(dataId);
                    esContext.getClient().execute(UpdateMetadataAction.INSTANCE, request, new ActionListener<DataEntryResponse>() {
                        @Override
                        public void onFailure(Exception e) {
                            if (!actionFuture.isCompletedExceptionally()) {
                                actionFuture.completeExceptionally(e);
                            }
                        }

                        @Override
                        public void onResponse(DataEntryResponse rsp) {
                            if (rsp.hasFailures()) {
                                if (!actionFuture.isCompletedExceptionally()) {
                                    actionFuture.completeExceptionally(new TaskFailureException(rsp.failures(), "Failed to update truncated metadata for data {}", dataId));
                                }
                            } else {
                                // The response is passed on only after the metadata update
                                // succeeds.
                                actionFuture.complete(r);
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

    @Override
    public String toString() {
        // Children are printed recursively through the list's toString, so a large tree gives a
        // long string.
        return String.format("%s{%s, children=%s}", getClass().getSimpleName(),
            getRelation().getClass().getSimpleName(), children);
    }

    /**
     * Carries the action response together with the start and stop timestamps that collectResponse
     * copies onto the NodeResponse.
     */
    protected static class TimedResponse {
        final ActionResponse response;
        final long startTime;
        final long stopTime;

        public TimedResponse(ActionResponse actionResponse, long startTimestamp, long stopTimestamp) {
            this.response = actionResponse;
            this.startTime = startTimestamp;
            this.stopTime = stopTimestamp;
        }
    }
}

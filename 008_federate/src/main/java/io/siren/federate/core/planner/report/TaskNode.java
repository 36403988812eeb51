package io.siren.federate.core.planner.report;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.data.metadata.UpdateMetadataAction;
import io.siren.federate.core.action.data.metadata.UpdateMetadataRequest;
import io.siren.federate.core.action.job.CancelledJobException;
import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.task.TaskNodeException;
import io.siren.federate.core.planner.join.data.FederateRel;
import io.siren.federate.core.planner.join.data.PhysicalDataId;
import io.siren.federate.core.planner.join.data.PhysicalDataSignature;
import io.siren.federate.core.planner.physical.ProjectField;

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
 * A node of the task tree: holds the request built for a {@link FederateRel}, its child nodes and its response,
 * and runs the request once its children have completed.
 */
public class TaskNode {
    /**
     * Debug lines are prefixed with the job id, which is null until setJobId has been called.
     */
    private static final Logger logger = LogManager.getLogger(TaskNode.class);

    private final List<TaskNode> children;
    private ActionRequestBuilder request;
    private final TaskNodeResponse response;
    // future of this node's execution, created only once
    private CompletableFuture<TaskNodeResponse> future;
    private final FederateRel rel;
    private String jobId;
    private RequestExecutor limiter;
    private CancellableTask2 task;

    public TaskNode(FederateRel rel) {
        this.rel = rel;
        // Synchronized because the list is read by executeChildren and toString and can be written
        // by addChild from other threads.
        this.children = Collections.synchronizedList(new ArrayList<>());
        this.response = new TaskNodeResponse(this);
    }

    /**
     * Adds a child node, unless it is already present.
     */
    public void addChild(TaskNode child) {
        // A child listed twice would have its response added twice to this node's response,
        // because execute returns the same future for both entries.
        synchronized (children) {
            if (!children.contains(child)) {
                children.add(child);
            }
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

    public FederateRel getRel() {
        return rel;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * Only children already attached get the limiter, so the tree must be fully built before this
     * is called.
     */
    public void setLimiter(RequestExecutor limiter) {
        this.limiter = limiter;
        // propagate to the whole subtree
        for (TaskNode child : children) {
            // Recursion reaches every descendant; a node shared by several parents is simply set
            // more than once.
            child.setLimiter(limiter);
        }
    }

    /**
     * As with setLimiter, children added after this call keep a null task, and runTask would then
     * fail on it.
     */
    public void setTask(CancellableTask2 task) {
        this.task = task;
        // propagate to the whole subtree
        for (TaskNode child : children) {
            child.setTask(task);
        }
    }

    /**
     * Executes this node after its children and returns the future of its response.
     *
     * @param executorService     the executor service where the actions will be placed
     * @param plannerContext      to send the requests
     *
     * @return a future whose {@link TaskNodeResponse} object is the result of the launched action.
     */
    public synchronized CompletableFuture<TaskNodeResponse> execute(
            final ExecutorService executorService,
            PlannerContext plannerContext) {
        // the task is scheduled only once
        if (future == null) {
            // The request must be set before execute; both this log line and runTask dereference
            // it.
            logger.debug("[{}] Preparing future for task node: {}", getJobId(), getRequest().request());
            // Together with the synchronized method, this makes a node shared by several parents
            // run only once, and every parent waits on the same future.
            this.future = buildFuture(executorService, plannerContext);
        }
        return this.future;
    }

    /**
     * Assembles the future that can be used to wait on and collect the task response.
     *
     * @param executorService used to process all the tasks of the pipeline
     * @param esContext       to send data node requests
     *
     * @return future of the pipeline completion
     */
    private CompletableFuture<TaskNodeResponse> buildFuture(final ExecutorService executorService,
                                                            final PlannerContext esContext) {
        // The create-data request and the children start together; neither waits for the other.
        CompletableFuture<Void> createDataFuture = sendCreateDataRequest(esContext);
        CompletableFuture<TaskNodeResponse>[] childrenFutures = executeChildren(executorService, esContext);

        // If either the create-data request or any child fails, this future fails, runTask's step
        // is skipped and the failure reaches the caller.
        CompletableFuture<Void> allOfCreateDataAndChildrenFutures = CompletableFuture.allOf(
                createDataFuture,
                CompletableFuture.allOf(childrenFutures)
        );
        // Runs only once the data entry exists and every child has produced a response.
        CompletableFuture<TimedResponse> taskFuture = runTask(allOfCreateDataAndChildrenFutures, executorService);
        CompletableFuture<TaskNodeResponse> safeResponseFuture = collectResponse(taskFuture, childrenFutures,
                executorService);
        // The metadata update is the last step, so callers see a completed future only after any
        // truncation flag has been written.
        return updateMetadata(safeResponseFuture, executorService, esContext);
    }

    /**
     * Sends a {@link CreateDataAction} request to data nodes.
     *
     * @param esContext to send data node requests
     *
     * @return future of the action completion
     */
    private CompletableFuture<Void> sendCreateDataRequest(PlannerContext esContext) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();

        // Only output that has a physical signature gets a data entry to write into.
        Optional<PhysicalDataSignature> physicalDataSignature = getRel().physicalSignature();
        // a data entry is only created for output with a physical signature
        if (physicalDataSignature.isPresent()) {
            ProjectField[] fields = getRel().physicalFields();
            CreateDataRequest createDataRequest = new CreateDataRequest();
            createDataRequest.timeout(FederateActionSettings.getTimeout(esContext.getClusterService()));
            createDataRequest.setJobId(getJobId());
            DataId dataId = PhysicalDataId.fromSignature(physicalDataSignature.get());
            createDataRequest.setDataId(dataId);
            createDataRequest.setFields(fields);

            logger.debug("Send CreateDataAction request for data {}", dataId);

            esContext.getClient()
                    .execute(CreateDataAction.INSTANCE, createDataRequest, new ActionListener<DataNodesResponse>() {
                        @Override
                        public void onResponse(DataNodesResponse rsp) {
                            if (rsp.hasFailures()) {
                                if (!actionFuture.isCompletedExceptionally()) {
                                    actionFuture.completeExceptionally(
                                            new TaskNodeException(rsp.failures(),
                                                    "Failed to create data entry {}", dataId));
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
            // Without a physical signature nothing is created, so the node depends only on its
            // children.
            actionFuture.complete(null);
        }

        return actionFuture;
    }

    private CompletableFuture<TaskNodeResponse>[] executeChildren(ExecutorService executorService,
                                                                  PlannerContext esContext) {
        return children
                .stream()
                .map(c -> c.execute(executorService, esContext))
                .toArray(CompletableFuture[]::new);
    }

    /**
     * Protected so a subclass can change how the request is dispatched.
     */
    protected CompletableFuture<TimedResponse> runTask(CompletableFuture<Void> allOfCreateDataAndChildrenFutures,
                                                       ExecutorService executorService) {
        // The step runs on executorService, not on the thread that completed the last dependency.
        return allOfCreateDataAndChildrenFutures.thenComposeAsync(unusedVoid -> {
            CompletableFuture<TimedResponse> actionFuture = new CompletableFuture<>();
            // Cancellation is checked just before sending, after all dependencies are done; a
            // cancelled job fails here without sending the request.
            if (task.isCancelled()) {
                logger.debug("[{}] Cancelling request: {}", jobId, getRequest().request());
                actionFuture.completeExceptionally(new CancelledJobException());
                return actionFuture;
            }

            // Nothing else here completes actionFuture, so this node proceeds only when the
            // limiter completes it.
            limiter.execute(getRequest(), actionFuture);

            return actionFuture;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> collectResponse(CompletableFuture<TimedResponse> taskFuture,
                                                                CompletableFuture<TaskNodeResponse>[] childrenFutures,
                                                                ExecutorService executorService) {
        return taskFuture.thenApplyAsync(timedResponse -> {
            ActionReport<ActionResponse> report = ReportFactory.getInstance().forResponse(timedResponse.response);
            logger.debug("[{}] Received task node response: {}", jobId, report);
            // The response fields are filled even when it is about to fail, so the failing node
            // still carries its timing and report.
            response.setResponse(report);
            response.setStartTimestamp(timedResponse.startTimestamp);
            response.setStopTimestamp(timedResponse.stopTimestamp);

            // This step is reached only after every child future completed normally, so join
            // neither blocks nor throws here.
            Arrays.stream(childrenFutures).map(CompletableFuture::join).forEach(response::addChild);

            // any failure in the response stops the pipeline
            if (response.hasFailures()) {
                if (timedResponse.response.hasReferences()) {
                    // Releases the extra reference taken in TimedResponse, since a failed future
                    // never hands the response on.
                    timedResponse.response.decRef();
                }

                throw new TaskNodeException(response.getFailures(), "Failures present in task node response");
            }

            return response;
        }, executorService);
    }

    /**
     * Updates the truncated flag only if the current task or one of its children tasks has failures or timed out.
     *
     * @param safeResponseFuture to retrieve the node aggregated response
     * @param executorService    used to process all the tasks of the pipeline
     * @param esContext          to send data node requests
     *
     * @return future of {@link TaskNodeResponse} when the entry has been updated
     */
    private CompletableFuture<TaskNodeResponse> updateMetadata(CompletableFuture<TaskNodeResponse> safeResponseFuture,
                                                               ExecutorService executorService,
                                                               PlannerContext esContext) {
        // Reached only when this node's own response had no failures, so a subtree flag here comes
        // from a timeout on this node or from a descendant.
        return safeResponseFuture.thenComposeAsync(taskNodeResponse -> {
            CompletableFuture<TaskNodeResponse> actionFuture = new CompletableFuture<>();

            if (taskNodeResponse.hasFailuresInSubtree()) {
                PhysicalDataSignature physicalDataSignature = getRel().physicalSignature().orElse(null);
                // only output with a physical signature has a data entry to update
                if (physicalDataSignature != null) {
                    DataId dataId = PhysicalDataId.fromSignature(physicalDataSignature);
                    UpdateMetadataRequest request = new UpdateMetadataRequest();
                    request.timeout(FederateActionSettings.getTimeout(esContext.getClusterService()));
                    request.setJobId(getJobId());
                    request.setDataId(dataId);
                    esContext.getClient()
                            .execute(UpdateMetadataAction.INSTANCE, request, new ActionListener<DataNodesResponse>() {
                                @Override
                                public void onResponse(DataNodesResponse rsp) {
                                    if (rsp.hasFailures()) {
                                        // release the response held by this node
                                        if (taskNodeResponse.getActionResponse().hasReferences()) {
                                            taskNodeResponse.getActionResponse().decRef();
                                        }

                                        if (!actionFuture.isCompletedExceptionally()) {
                                            actionFuture.completeExceptionally(new TaskNodeException(rsp.failures(),
                                                    "Failed to update truncated metadata for data {}", dataId));
                                        }
                                    } else {
                                        // On success the response keeps its extra reference for
                                        // whoever consumes the future.
                                        actionFuture.complete(taskNodeResponse);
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
                    actionFuture.complete(taskNodeResponse);
                }
            } else {
                actionFuture.complete(taskNodeResponse);
            }

            return actionFuture;
        }, executorService);
    }

    @Override
    public String toString() {
        // Children are printed recursively, so the string grows with the whole subtree.
        return String.format("%s{%s, children=%s}", this.getClass().getSimpleName(), getRel().getClass().getSimpleName(), children);
    }

    /**
     * Pairs a response with the start and stop times of its request.
     */
    protected static class TimedResponse {
        final ActionResponse response;
        final long startTimestamp;
        final long stopTimestamp;

        public TimedResponse(ActionResponse actionResponse, long startTimestamp, long stopTimestamp) {
            // take an extra reference on the response
            actionResponse.tryIncRef();

            this.response = actionResponse;
            this.startTimestamp = startTimestamp;
            this.stopTimestamp = stopTimestamp;
        }
    }
}

package io.siren.federate.core.planner.aqp.response;

import io.siren.federate.core.action.InternalActionSettings;
import io.siren.federate.core.action.data.DataResponse;
import io.siren.federate.core.action.data.create.CreateDataRequestBuilder;
import io.siren.federate.core.action.data.metadata.UpdateMetadataAction;
import io.siren.federate.core.action.data.metadata.UpdateMetadataRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.fields.FederatePhysicalNode;
import io.siren.federate.core.planner.aqp.fields.PhysicalDataId;
import io.siren.federate.core.planner.aqp.fields.PhysicalDataSignature;
import io.siren.federate.core.planner.execution.task.TaskNodeException;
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
 * Part of a task tree. The task tree represents a leaf task and all its dependencies.
 */
public class TaskNode {

    private final List<TaskNode> children;

    private final ActionRequestBuilder request;

    private final TaskNodeResponse response;

    private CompletableFuture<TaskNodeResponse> future;

    private final FederatePhysicalNode relation;

    private final JobContext jobContext;

    private static final Logger LOGGER = LogManager.getLogger(TaskNode.class);

    public TaskNode(FederatePhysicalNode relation,
                    JobContext jobContext,
                    ActionRequestBuilder requestBuilder) {
        this.relation = relation;
        this.jobContext = jobContext;
        this.children = Collections.synchronizedList(new ArrayList<>());
        this.response = new TaskNodeResponse(this);
        this.request = requestBuilder;
    }

    /**
     * Add a child TaskNode
     *
     * @param child child node
     */
    public void addChild(TaskNode child) {
        // A child already present (by equals) is not added again, so a dependency reached twice is
        // executed and reported once.
        synchronized (children) {
            if (!children.contains(child)) {
                children.add(child);
            }
        }
    }

    /**
     * Returns the children nodes
     *
     * @return child nodes list
     */
    public List<TaskNode> getChildren() {
        return children;
    }

    /**
     * Returns the Elasticsearch Request builder
     *
     * @return ActionRequestBuilder
     */
    public ActionRequestBuilder getRequest() {
        return request;
    }

    /**
     * Returns the task node response
     *
     * @return TaskNodeResponse
     */
    public TaskNodeResponse getResponse() {
        return response;
    }

    public FederatePhysicalNode getRelation() {
        return relation;
    }

    public String getJobId() {
        return jobContext.getJobId();
    }

    /**
     * This method is meant to be called to prepare the future that will attempt to compute tasks results,
     * it returns the current Future object, or create it if not set
     *
     * @param executorService common thread pool dedicated to task execution will ES requests
     * @param esContext       holder for PlannerServices services (i.e. Client/ClusterService)
     * @return future
     */
    public synchronized CompletableFuture<TaskNodeResponse> getOrStartFuture(
            ExecutorService executorService, PlannerServices esContext) {
        // Synchronized and memoized, so a node shared by several parents starts only once and
        // every caller gets the same future.
        if (future == null) {
            LOGGER.debug("[{}] Preparing future for task node: {}", getJobId(), getRequest().request());
            future = startExecution(executorService, esContext);
        }

        return future;
    }

    /**
     * Starts this task node execution by:
     * <ul>
     *     <li>Sending a create data request to the AQP actions</li>
     *     <li>Starts executing all the input subtrees required by this Task Node</li>
     *     <li>Waiting for all input data creation and input subtrees execution to be completed</li>
     *     <li>Executing the Task (ES Results Request)</li>
     *     <li>Adding input task node responses to this task node response</li>
     *     <li>Post data update metadata request</li>
     * </ul>
     *
     * @param executorService threadpool for executing the tasks
     * @param esContext       context holding elasticsearch services
     * @return the task node response future
     */
    protected CompletableFuture<TaskNodeResponse> startExecution(
            ExecutorService executorService,
            PlannerServices esContext) {

        // Asynchronous creation of data containers
        CompletableFuture<Void> createDataFuture = createDataAsync(esContext);

        // Execute all dependencies
        CompletableFuture<TaskNodeResponse>[] childrenFutures = executeChildren(executorService, esContext);

        // Create a generic one size fit all future to handle both child subtree and parent (task node) creation
        CompletableFuture<Void> allOfCreateDataAndChildrenFutures =
                CompletableFuture.allOf(
                        createDataFuture,
                        CompletableFuture.allOf(childrenFutures));

        // Execute the Task for the node with ES Request
        CompletableFuture<TimedResponse> taskFuture = executeTask(allOfCreateDataAndChildrenFutures, executorService);

        // Gather task and child responses
        CompletableFuture<TaskNodeResponse> safeResponseFuture
                = collectResponse(taskFuture, childrenFutures, executorService);

        // update metadata
        return updateMetadataIfNeeded(safeResponseFuture, executorService, esContext);
    }

    /**
     * Create external resources asynchronously to execute the request sent.
     *
     * @param esContext holder for ES services. (e.g. Client, ClusterService, etc...)
     * @return A new Void future that completes normally or exceptionnaly depending on the job resource creation status
     */
    private CompletableFuture<Void> createDataAsync(PlannerServices esContext) {
        final CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        Optional<PhysicalDataSignature> physicalDataSignature = getRelation().getDataSignature();
        // Without a data signature there is nothing to create. The future completes at once so the
        // task is not held back.
        if (physicalDataSignature.isPresent()) {
            DataId dataId = PhysicalDataId.fromSignature(physicalDataSignature.get());
            ProjectField[] fields = getRelation().physicalColumns();
            LOGGER.debug("Send CreateDataAction request for data {}", dataId);
            new CreateDataRequestBuilder(esContext.getClient())
                    .timeout(InternalActionSettings.resolveTimeout(esContext.getClusterService()))
                    .setJobId(jobContext.getJobId())
                    .setParentTask(jobContext.getTaskId())
                    .setDataId(dataId)
                    .setFields(fields)
                    .execute(new ActionListener<DataResponse>() {

                        public void onResponse(final DataResponse rsp) {
                            if (rsp.hasFailures()) {
                                // Only the first exceptional outcome is kept; a future that is
                                // already completed is left as it is.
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
                    });
        } else {
            // No datasignature means no dataid, thus nothing to create
            actionFuture.complete(null);
        }
        return actionFuture;
    }

    /**
     * Execute all Input Children Node subtrees recursively, returning an array of futures of all the subtree tasks
     *
     * @param executorService thread pool to execute async tasks with
     * @param esContext       context holding elasticsearch services
     * @return array of subtree task executions
     */
    private CompletableFuture<TaskNodeResponse>[] executeChildren(
            ExecutorService executorService,
            PlannerServices esContext) {
        // Children go through getOrStartFuture, so a child shared with another parent is not
        // started twice. All children run concurrently with this node's data creation.
        return children.stream()
                .map(c -> c.getOrStartFuture(executorService, esContext))
                .toArray(CompletableFuture[]::new);
    }

    /**
     * Execute the Elasticsearch Request resulting from the translation of the current Physical Node
     * Execution is delayed until all data containers are created and input children node have finished
     * their execution.
     *
     * @param allOfCreateDataAndChildrenFutures future of all values and children containers creation
     * @param executorService                   thread pool executing the tasks
     * @return Future of the task execution containing the Response (or execution error), start and finish timestamps
     */
    protected CompletableFuture<TimedResponse> executeTask(
            CompletableFuture<Void> allOfCreateDataAndChildrenFutures,
            ExecutorService executorService) {
        // The lambda runs only if data creation and all children completed normally. If any of
        // them failed, this future fails too and the request is never handed to the executor.
        return allOfCreateDataAndChildrenFutures
                .thenComposeAsync(
                        r -> {
                            final CompletableFuture<TimedResponse> actionFuture = new CompletableFuture<>();
                            // The executor completes actionFuture. It may queue the request first,
                            // so this future can stay pending until a slot frees.
                            jobContext.getTaskNodeExecutor().execute(this.getRequest(), actionFuture);
                            return actionFuture;
                        }, executorService);
    }

    /**
     * Collect the task subtree response (including children) to be passed to the TaskResponse
     *
     * @param taskFuture        future of the task execution
     * @param childrenFutures   array of futures of all children subtree executions
     * @param executorService   threadpool for the resulting future
     * @return a task subtree response capturing the task, children trees and eventual failures response
     */
    protected CompletableFuture<TaskNodeResponse> collectResponse(
            CompletableFuture<TimedResponse> taskFuture,
            CompletableFuture<TaskNodeResponse>[] childrenFutures,
            ExecutorService executorService) {
        // Fills the single TaskNodeResponse created in the constructor. Every call to this method
        // writes into the same instance.
        return taskFuture
                .thenApplyAsync(
                        timedResponse -> {
                            ResponseSummary<ActionResponse> adapter = ResponseSummaries.getInstance()
                                    .summarize(timedResponse.response);
                            LOGGER.debug("[{}] Received task node response: {}", jobContext.getJobId(), adapter);
                            response.setResponse(adapter);
                            response.setStartTimestamp(timedResponse.startTimestamp);
                            response.setStopTimestamp(timedResponse.stopTimestamp);
                            // join does not block here. taskFuture only ran after all children
                            // completed normally, so each join returns at once. Child responses
                            // are added in the order of the children list.
                            Arrays.stream(childrenFutures).map(CompletableFuture::join).forEach(response::addChild);
                            if (response.hasFailures()) {
                                // On failure, the reference taken in the TimedResponse constructor
                                // is released, because the failed future carries no response for a
                                // later step to release.
                                if (timedResponse.response.hasReferences()) {
                                    timedResponse.response.decRef();
                                }
                                // Throwing makes the returned future fail, so the metadata update
                                // step is skipped for this node.
                                throw new TaskNodeException(response.getFailures(), "Failures present in task node response");
                            }
                            return response;
                        },
                        executorService);
    }

    // Marks the data metadata as truncated when the subtree has failures or timed out
    protected CompletableFuture<TaskNodeResponse> updateMetadataIfNeeded(
            CompletableFuture<TaskNodeResponse> safeResponseFuture,
            ExecutorService executorService,
            PlannerServices esContext) {
        return safeResponseFuture
                .thenComposeAsync(
                        r -> {
                            final CompletableFuture<TaskNodeResponse> actionFuture = new CompletableFuture<>();
                            // Only responses that passed the failure check in collectResponse get
                            // here. The data is marked truncated when this node or any descendant
                            // has failures or timed out.
                            if (r.hasFailureInSubtree()) {
                                Optional<PhysicalDataSignature> physicalDataSignature = getRelation().getDataSignature();
                                if (physicalDataSignature.isPresent()) {
                                    final DataId dataId = PhysicalDataId.fromSignature(physicalDataSignature.get());
                                    UpdateMetadataRequest request = new UpdateMetadataRequest();
                                    request.timeout(InternalActionSettings.resolveTimeout(esContext.getClusterService()));
                                    request.setJobId(jobContext.getJobId());
                                    request.setParentTask(jobContext.getTaskId());
                                    request.setDataId(dataId);
                                    esContext.getClient().execute(UpdateMetadataAction.INSTANCE,
                                            request, new ActionListener<DataResponse>() {
                                                @Override
                                                public void onResponse(DataResponse data) {
                                                    if (data.hasFailures()) {
                                                        // A failed update response is routed through
                                                        // onFailure so that the reference release and the
                                                        // exceptional completion happen in one place.
                                                        onFailure(new TaskNodeException(data.failures(),
                                                                "Failed to update truncated metadata for data {}", dataId));
                                                    } else {
                                                        actionFuture.complete(r);
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Exception e) {
                                                    // The future is about to fail and r is not passed
                                                    // on, so the reference held on its action response
                                                    // is released here.
                                                    if (r.getActionResponse().hasReferences()) {
                                                        r.getActionResponse().decRef();
                                                    }
                                                    if (!actionFuture.isCompletedExceptionally()) {
                                                        actionFuture.completeExceptionally(e);
                                                    }
                                                }
                                            });
                                } else {
                                    // Without a data signature there is no data to mark, and the
                                    // response passes through unchanged.
                                    actionFuture.complete(r);
                                }
                            } else {
                                actionFuture.complete(r);
                            }
                            return actionFuture;
                        },
                        executorService);
    }

    @Override
    public String toString() {
        // Children are printed through their own toString, so the whole subtree below this node
        // appears in the output.
        return String.format(
                "%s{%s, children=%s}",
                this.getClass().getSimpleName(),
                this.getRelation().getClass().getSimpleName(),
                children);
    }

    /**
     * A Tuple hosting an action response with start and stop timestamps
     */
    public static class TimedResponse {

        final ActionResponse response;
        final long startTimestamp;
        final long stopTimestamp;

        /**
         * Constructor
         *
         * @param actionResponse the action response
         * @param startTimestamp start timestamp
         * @param stopTimestamp  stop timestamp
         */
        public TimedResponse(
                ActionResponse actionResponse, long startTimestamp, long stopTimestamp) {
            // Takes a reference on the response for this node to hold. collectResponse and
            // updateMetadataIfNeeded release it on their failure paths.
            actionResponse.tryIncRef();
            this.response = actionResponse;
            this.startTimestamp = startTimestamp;
            this.stopTimestamp = stopTimestamp;
        }
    }
}

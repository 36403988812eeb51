/*
 * Runs one node of a task tree as a chain of CompletableFutures. It asks the cluster to create a
 * data entry for the node's physical data signature and starts every child node; once both finish,
 * it submits its own request through a shared ConcurrentTaskLimiter. The result is stored in the
 * node's TaskNodeResponse along with the children's responses. A truncated result triggers a
 * metadata check on the data entry, and the release callback runs at the end whatever the outcome.
 * setRequest, setJobId, setTask and setConcurrentTaskLimiter must be called before start, because
 * the futures read those fields; the task and limiter setters reach only children already added.
 */
package io.siren.federate.core.planner.job.task;

import io.siren.federate.core.action.data.CreateDataResponse;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.data.metadata.FederateMetadataResponse;
import io.siren.federate.core.action.data.metadata.MetadataAction;
import io.siren.federate.core.action.data.metadata.MetadataRequest;
import io.siren.federate.core.action.job.JobCancelledException;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.prune.PlanningException;
import io.siren.federate.core.planner.job.rel.DataIdConverter;
import io.siren.federate.core.planner.job.rel.DataSignature;
import io.siren.federate.core.planner.job.rel.FederateRel;
import io.siren.federate.core.planner.physical.PhysicalField;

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

public class TaskNode {

    private static final Logger logger = LogManager.getLogger(TaskNode.class);

    /**
     * Runs once after the node's whole future chain has finished, on success or failure; see
     * releaseOnComplete.
     */
    private final Runnable releaseCallback;
    private final FederateRel relation;
    /**
     * Synchronized list so that addChild can be called from several threads; addChild keeps each
     * child at most once, compared with equals.
     */
    private final List<TaskNode> children;
    /**
     * Created once in the constructor and filled in by handleTaskResponse, so getResponse returns
     * the same object before and after the run.
     */
    private final TaskNodeResponse response;

    private ActionRequestBuilder request;
    private ConcurrentTaskLimiter concurrentTaskLimiter;
    /**
     * Null until the first start call; every later start returns this same future, so a child
     * shared by several parents runs only once.
     */
    private CompletableFuture<TaskNodeResponse> responseFuture;
    private String jobId;
    private PlannerTask task;

    public TaskNode(FederateRel relation, Runnable releaseCallback) {
        this.releaseCallback = releaseCallback;
        this.relation = relation;
        this.children = Collections.synchronizedList(new ArrayList<>());
        this.response = new TaskNodeResponse(this);
    }

    /**
     * The contains test and the add happen under one lock on the list, so two threads adding the
     * same child cannot both pass the test.
     */
    public void addChild(TaskNode child) {
        synchronized (children) {
            if (children.contains(child) == false) {
                children.add(child);
            }
        }
    }

    /**
     * Returns the live synchronized list, not a copy; callers iterating it should hold the list's
     * lock.
     */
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

    public FederateRel getRelation() {
        return relation;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * Pushes the limiter down recursively so that every node in the subtree submits its request
     * through the same limiter in runTask.
     */
    public void setConcurrentTaskLimiter(ConcurrentTaskLimiter concurrentTaskLimiter) {
        this.concurrentTaskLimiter = concurrentTaskLimiter;
        for (TaskNode child: children) {
            child.setConcurrentTaskLimiter(concurrentTaskLimiter);
        }
    }

    /**
     * Propagated down like the limiter, so that each node can check cancellation before sending
     * its request.
     */
    public void setTask(PlannerTask task) {
        this.task = task;
        for (TaskNode child: children) {
            child.setTask(task);
        }
    }

    /**
     * Synchronized so that two parents starting a shared child at the same time do not build two
     * futures; the second caller gets the first caller's future.
     */
    public synchronized CompletableFuture<TaskNodeResponse> start(ExecutorService executorService, EsContext esContext) {
        if (responseFuture == null) {
            logger.debug("[{}] Preparing future for task node: {}", getJobId(), getRequest().request());
            responseFuture = buildFuture(executorService, esContext);
        }

        return responseFuture;
    }

    /**
     * Order of the chain: data creation and the children run concurrently; runTask waits for both;
     * handleTaskResponse collects results; cleanupData checks truncated data; the callback runs
     * last. A failure at any stage skips the later thenApply and thenCompose stages, but it still
     * reaches the release step.
     */
    private CompletableFuture<TaskNodeResponse> buildFuture(ExecutorService executorService, EsContext esContext) {
        CompletableFuture<Void> createDataFuture = createData(esContext);
        CompletableFuture<TaskNodeResponse>[] childrenFutures = startChildren(executorService, esContext);
        CompletableFuture<Void> allOfCreateDataAndChildrenFutures = CompletableFuture.allOf(
            createDataFuture,
            CompletableFuture.allOf(childrenFutures)
        );

        CompletableFuture<TaskResponse> taskFuture = runTask(allOfCreateDataAndChildrenFutures, executorService, esContext);
        CompletableFuture<TaskNodeResponse> safeResponseFuture = handleTaskResponse(taskFuture, childrenFutures, executorService);

        safeResponseFuture = cleanupData(safeResponseFuture, executorService, esContext);
        return releaseOnComplete(safeResponseFuture, executorService);
    }

    /**
     * A node without a physical data signature needs no data entry, so it gets an already
     * completed future. Otherwise a CreateDataRequest carrying the job id, data id and the
     * relation's fields is sent, and the future completes when the cluster answers.
     */
    private CompletableFuture<Void> createData(EsContext esContext) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        Optional<DataSignature> physicalDataSignature = getRelation().getPhysicalDataSignature();
        if (physicalDataSignature.isPresent()) {
            PhysicalField[] fields = getRelation().getFields();

            CreateDataRequest createDataRequest = new CreateDataRequest();
            createDataRequest.setJobId(getJobId());
            DataId dataId = DataIdConverter.toDataId(physicalDataSignature.get());
            createDataRequest.setDataId(dataId);
            createDataRequest.setFields(fields);

            logger.debug("Send CreateDataAction request for data {}", dataId);
            esContext.getClient().execute(CreateDataAction.INSTANCE, createDataRequest, new ActionListener<CreateDataResponse>() {
                @Override
                public void onResponse(CreateDataResponse rsp) {
                    // A response with failures becomes a PlanningException, so the node fails
                    // before its task runs against missing data.
                    if (rsp.hasFailures()) {
                        if (actionFuture.isCompletedExceptionally() == false) {
                            actionFuture.completeExceptionally(
                                new PlanningException(rsp.failures(), "Failed to create data entry {}", dataId));
                        }
                    } else {
                        actionFuture.complete(null);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    if (actionFuture.isCompletedExceptionally() == false) {
                        actionFuture.completeExceptionally(e);
                    }
                }
            });
        } else {
            actionFuture.complete(null);
        }

        return actionFuture;
    }

    /**
     * Calling start on each child also builds that child's own subtree of futures; the unchecked
     * cast is needed because Java cannot create a generic array.
     */
    @SuppressWarnings("unchecked")
    private CompletableFuture<TaskNodeResponse>[] startChildren(
        ExecutorService executorService,
        EsContext esContext
    ) {
        return children.stream()
            .map(c -> c.start(executorService, esContext))
            .toArray(CompletableFuture[]::new);
    }

    /**
     * Run the task represented by this node
     * @return a future that when completed contains the task response
     */
    protected CompletableFuture<TaskResponse> runTask(
        CompletableFuture<Void> allOfCreateDataAndChildrenFutures,
        ExecutorService executorService,
        EsContext esContext
    ) {
        // Runs on the executor only after data creation and every child succeeded; if either
        // failed, this stage is skipped and the failure passes through unchanged.
        return allOfCreateDataAndChildrenFutures.thenComposeAsync(r -> {
            CompletableFuture<TaskResponse> actionFuture = new CompletableFuture<>();
            // Checked after the dependencies finish and before the request is sent, so a cancelled
            // job submits no further request from this node.
            if (task.isCancelled()) {
                logger.debug("[{}] Cancelling request: {}", jobId, getRequest().request());
                actionFuture.completeExceptionally(new JobCancelledException());
                return actionFuture;
            }
            // This method returns the future without completing it, so its result comes entirely
            // from what the limiter does with it.
            concurrentTaskLimiter.submit(getRequest(), actionFuture);
            return actionFuture;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> handleTaskResponse(
        CompletableFuture<TaskResponse> taskFuture,
        CompletableFuture<TaskNodeResponse>[] childrenFutures,
        ExecutorService executorService
    ) {
        // The adapter is looked up in the registry from the concrete action response; the
        // timestamps are copied from the TaskResponse.
        return taskFuture.thenApplyAsync(taskResponse -> {
            ResponseAdapter<ActionResponse> adapter = ResponseAdapterRegistry.getInstance()
                .getAdapter(taskResponse.response);
            logger.debug("[{}] Received task node response: {}", jobId, adapter);
            response.setResponseAdapter(adapter);
            response.setStartTimestamp(taskResponse.startTimestamp);
            response.setStopTimestamp(taskResponse.stopTimestamp);
            // join cannot block here: runTask only ran after all children futures completed
            // normally. Child responses are added in the order of the children list.
            Arrays.stream(childrenFutures)
                .map(CompletableFuture::join)
                .forEach(response::addChildResponse);
            // The response now holds the children's responses as well; any reported failure fails
            // this future with a PlanningException, which also skips cleanupData.
            if (response.hasFailures()) {
                throw new PlanningException(response.getFailures(), "Failures present in task node response");
            }
            return response;
        }, executorService);
    }

    /**
     * Only a truncated response from a node with a physical data signature triggers a
     * MetadataRequest for that data entry. Every other case passes the response through unchanged.
     */
    private CompletableFuture<TaskNodeResponse> cleanupData(CompletableFuture<TaskNodeResponse> safeResponseFuture, ExecutorService executorService, EsContext esContext) {
        return safeResponseFuture.thenComposeAsync(r -> {
            CompletableFuture<TaskNodeResponse> actionFuture = new CompletableFuture<>();
            if (r.isTruncated()) {
                DataSignature physicalDataSignature = getRelation().getPhysicalDataSignature().orElse(null);
                if (physicalDataSignature != null) {
                    DataId dataId = DataIdConverter.toDataId(physicalDataSignature);
                    MetadataRequest request = new MetadataRequest();
                    request.setJobId(getJobId());
                    request.setDataId(dataId);

                    esContext.getClient().execute(MetadataAction.INSTANCE, request, new ActionListener<FederateMetadataResponse>() {
                        @Override
                        public void onResponse(FederateMetadataResponse rsp) {
                            if (rsp.hasFailures()) {
                                if (actionFuture.isCompletedExceptionally() == false) {
                                    actionFuture.completeExceptionally(
                                        new PlanningException(rsp.getFailures(), "Failed to create data entry {}", dataId));
                                }
                            } else {
                                // Finding no entries is the expected case and is only logged;
                                // finding entries completes the future with a PlanningException.
                                if (rsp.getDataId().getDataEntries().isEmpty()) {
                                    logger.debug("[{}] Expecting temporary data, no data found for dataset {}", getJobId(), dataId);
                                } else {
                                    actionFuture.completeExceptionally(new PlanningException("Expecting temporary data, Not cleaning up, found dataset {}" + dataId));
                                }
                                // In the empty case this completes the chain with the response;
                                // after the exceptional completion above it has no effect.
                                actionFuture.complete(r);
                            }

                        }

                        @Override
                        public void onFailure(Exception e) {
                            if (actionFuture.isCompletedExceptionally() == false) {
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

    /**
     * whenCompleteAsync passes the original result or exception on, so callers see the same
     * outcome, but only after the callback has run.
     */
    private CompletableFuture<TaskNodeResponse> releaseOnComplete(CompletableFuture<TaskNodeResponse> safeResponseFuture, ExecutorService executorService) {
        return safeResponseFuture.whenCompleteAsync(
            (r, t) -> releaseCallback.run()
            , executorService);
    }

    @Override
    public String toString() {
        // Children are printed through their own toString, so the whole subtree appears
        // recursively.
        return String.format("%s{%s, children=%s}", getClass().getSimpleName(),
            getRelation().getClass().getSimpleName(), children);
    }

    /**
     * Result of a submitted request: the raw action response, plus start and stop times that
     * handleTaskResponse copies into the node's response.
     */
    protected static class TaskResponse {
        final ActionResponse response;
        final long startTimestamp;
        final long stopTimestamp;

        public TaskResponse(ActionResponse actionResponse, long startTimestamp, long stopTimestamp) {
            this.response = actionResponse;
            this.startTimestamp = startTimestamp;
            this.stopTimestamp = stopTimestamp;
        }
    }

}

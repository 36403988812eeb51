package io.siren.federate.core.planner.execution.task;

import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.scope.Blackboard;
import io.siren.federate.core.planner.aqp.scope.ResourceType;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.ProjectField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.tasks.TaskId;

import io.siren.federate.core.action.InternalActionSettings;
import io.siren.federate.core.action.data.DataResponse;
import io.siren.federate.core.action.data.create.CreateDataRequestBuilder;
import io.siren.federate.core.action.data.metadata.UpdateMetadataAction;
import io.siren.federate.core.action.data.metadata.UpdateMetadataRequest;
import io.siren.federate.core.io.data.DataId;

/**
 * A node of the task tree. Its request runs only after its data entry is created and all its
 * children have responded.
 */
public class TaskNode {

    private final List<TaskNode> children;
    private ActionRequestBuilder request;
    private final TaskNodeResponse response;
    private CompletableFuture<TaskNodeResponse> responseFuture;
    private final ElasticsearchRel physicalNode;
    private final String jobId;
    private final TaskLimiter taskLimiter;
    private final TaskId taskId;

    private static final Logger LOGGER = LogManager.getLogger(TaskNode.class);

    public TaskNode(ElasticsearchRel rel, String jobId, TaskId plannerTaskId, TaskLimiter taskLimiter) {
        this.physicalNode = rel;
        this.jobId = jobId;
        this.taskId = plannerTaskId;
        this.children = Collections.synchronizedList(new ArrayList<>());
        this.response = new TaskNodeResponse(this);
        this.taskLimiter = taskLimiter;
    }

    /**
     * Stub node constructor.
     * This node copies the physical node, job id, task id and task limiter of the given task node.
     * It does not modify any states of the passed node.
     * It has no children, no request and no response future.
     *
     * @param taskNode the node to stub
     * @param responseFactory builds the response of the stub node
     */
    protected TaskNode(TaskNode taskNode, Function<TaskNode, TaskNodeResponse> responseFactory) {
        this.physicalNode = taskNode.getPhysicalNode();
        this.jobId = taskNode.getJobId();
        this.taskId = taskNode.getTaskId();
        this.taskLimiter = taskNode.getTaskLimiter();
        //the stub node and its response reference each other
        this.response = responseFactory.apply(this);
        this.children = Collections.emptyList();
        this.request = null;
        this.responseFuture = null;
    }

    public void addChild(TaskNode child) {
        // Adding the same child twice is ignored (identity, since equals is not overridden), so
        // its response is added to this node only once.
        synchronized (this.children) {
            if(!this.children.contains(child)) this.children.add(child);
        }
    }

    public void setRequest(ActionRequestBuilder requestBuilder) {
        this.request = requestBuilder;
    }

    public List<TaskNode> getChildren() {
        return children;
    }

    public ActionRequestBuilder getRequest() {
        return request;
    }

    public TaskNodeResponse getResponse() {
        return response;
    }

    public ElasticsearchRel getPhysicalNode() {
        return physicalNode;
    }

    public String getJobId() {
        return jobId;
    }

    public TaskId getTaskId() { return taskId; }

    public TaskLimiter getTaskLimiter() { return taskLimiter; }


    /**
     * Build the future to send the action request.
     * The method is synchronized so that the future is built only once;
     * if it has already been built, we just return the stored future.
     *
     * The stages are chained as follows: the data entry is created and the children are prepared,
     * then the request is dispatched through the task limiter, the response is handled,
     * the metadata is updated if the response is truncated, and finally the resources are released.
     *
     * @param executorService in which the stages are executed
     * @param esContext planner services
     * @param resourceManagementBlackboard used to release the resources of this task node
     * @return the future of the task node response
     */
    public synchronized CompletableFuture<TaskNodeResponse> prepare(ExecutorService executorService, PlannerServices esContext, Blackboard resourceManagementBlackboard) {
        // A child shared by several parents gets the same future back, so its request is sent only
        // once.
        if(Objects.isNull(this.responseFuture)) {
            // setRequest must be called before prepare: getRequest() is dereferenced here even
            // when debug logging is off.
            LOGGER.debug("[{}] Preparing future for task node: {}", getJobId(), getRequest().request());
            responseFuture = buildFuture(executorService, esContext, resourceManagementBlackboard);
        }

        return responseFuture;
    }

    private CompletableFuture<TaskNodeResponse> buildFuture(ExecutorService executorService, PlannerServices esContext, Blackboard resourceManagementBlackboard) {
        final CompletableFuture<Void> createDataFuture = sendCreateData(esContext);
        // Recursive: preparing the children builds the futures for the whole subtree.
        final CompletableFuture<TaskNodeResponse>[] childrenFutures = this.childFutures(executorService, esContext, resourceManagementBlackboard);

        // allOf fails if any input fails. The request is then never dispatched, and the later
        // stages are skipped except the resource release.
        final CompletableFuture<Void> allOfCreateDataAndChildrenFutures = CompletableFuture.allOf(createDataFuture,
                CompletableFuture.allOf(childrenFutures));

        final CompletableFuture<TaskResult> taskFuture = runTask(allOfCreateDataAndChildrenFutures, executorService);

        CompletableFuture<TaskNodeResponse> safeResponseFuture = handleResponse(taskFuture, childrenFutures, executorService);
        safeResponseFuture = updateMetadata(safeResponseFuture, executorService, esContext);

        // Added last so the release runs whether the earlier stages succeeded or failed.
        return releaseResources(safeResponseFuture, executorService, resourceManagementBlackboard);
    }

    /**
     *  Send the create data request for the data output of the physical node, if any.
     *  The future completes immediately when the physical node has no data output.
     *
     *  @param esContext planner services
     *  @return completable future completed once the data entry is created
     */
    private CompletableFuture<Void> sendCreateData(PlannerServices esContext ){
        final CompletableFuture<Void> actionFuture = new CompletableFuture<>();

        final Optional<DataId> dataId = this.getPhysicalNode().getDataOutputId();

        if (dataId.isPresent() ) {
            final ProjectField[] fields = this.getPhysicalNode().getProjectFields();

            LOGGER.debug("Send CreateDataAction request for data {}", dataId);

            new CreateDataRequestBuilder(esContext.getClient())
                    .setTimeout(InternalActionSettings.resolveTimeout(esContext.getClusterService()))
                    .setJobId(this.getJobId())
                    .setParentTaskId(this.getTaskId())
                    .setDataId(dataId.get())
                    .setFields(fields)
                    .execute(new ActionListener<DataResponse>() {

                        @Override
                        public void onResponse(DataResponse rsp) {
                            if (rsp.hasFailures()) {
                                // The guard keeps the first failure if the future was already
                                // completed exceptionally.
                                if (!actionFuture.isCompletedExceptionally()) {
                                    actionFuture.completeExceptionally(new TaskNodeException(rsp.failures(), "Failed to create data entry {}", dataId));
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

        return actionFuture;
    }

    private CompletableFuture<TaskNodeResponse>[] childFutures(ExecutorService executorService, PlannerServices esContext, Blackboard resourceManagementBlackboard) {
        return children.stream()
                .map(child -> child.prepare(executorService, esContext, resourceManagementBlackboard))
                .toArray(CompletableFuture[]::new);
    }

    /**
     * Build the future that executes the task represented by the task node.
     * The request is dispatched through the task limiter only once the data entry is created
     * and all the children of this task node are completed.
     *
     * @param allOfCreateDataAndChildrenFutures completed once the data entry is created and the children are completed
     * @param executorService in which the request is dispatched
     * @return the future of the task result
     */
    protected CompletableFuture<TaskResult> runTask(CompletableFuture<Void> allOfCreateDataAndChildrenFutures, ExecutorService executorService) {
        // Async on executorService, so dispatch does not run on the thread that completed the last
        // child or data future.
        return allOfCreateDataAndChildrenFutures.thenComposeAsync(r -> {
            CompletableFuture<TaskNode.TaskResult> actionFuture = new CompletableFuture<>();
            this.getTaskLimiter().dispatch(this.getRequest(), actionFuture);
            return actionFuture;
        }, executorService);
    }

    /**
     * Adapt the action response and store it, with its timestamps and the children responses, in the task node response.
     * If the task node response holds failures, the action response is released and a TaskNodeException is thrown.
     *
     * @param taskFuture future of the task result
     * @param childrenFutures futures of children responses
     * @param executorService in which the response is handled
     * @return the future of the task node response
     */
    private CompletableFuture<TaskNodeResponse> handleResponse(CompletableFuture<TaskResult> taskFuture, CompletableFuture<TaskNodeResponse>[] childrenFutures, ExecutorService executorService) {
        return taskFuture.thenApplyAsync(result -> {
            final TaskResult nodeResult = result;
            final TaskAdapter<ActionResponse> adapter = TaskAdapters.forResponses().adapt(result.response);

            LOGGER.debug("[{}] Received task node response: {}", this.jobId, adapter);

            this.response.setAdapter(adapter);
            this.response.setStartTimestamp(nodeResult.startTimestamp);
            this.response.setStopTimestamp(nodeResult.stopTimestamp);

            // join does not block here: runTask only dispatched after every child future completed
            // successfully.
            Arrays.stream(childrenFutures).map(CompletableFuture::join).forEach(this.response::addChild);

            if (this.response.hasFailures()) {
                // Drops the reference TaskResult took, because the response will not be passed on.
                if (nodeResult.response.hasReferences()) {
                    nodeResult.response.decRef();
                }
                // Thrown inside the async stage, so downstream stages see it wrapped in a
                // CompletionException.
                throw new TaskNodeException(this.response.getFailures(), "Failures present in task node response");
            }

            return this.response;

        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> updateMetadata(CompletableFuture<TaskNodeResponse> safeResponseFuture, ExecutorService executorService, PlannerServices esContext) {
        return safeResponseFuture.thenComposeAsync(r -> {
            final CompletableFuture<TaskNodeResponse> actionFuture = new CompletableFuture<>();

            // Only a truncated response with a data output triggers a metadata update; every other
            // response passes through unchanged.
            if(r.isTruncated()) {
                final Optional<DataId> dataId = this.getPhysicalNode().getDataOutputId();

                if (dataId.isPresent()) {

                    final UpdateMetadataRequest request = new UpdateMetadataRequest();
                    request.setJobId(this.getJobId());
                    request.setParentTask(this.getTaskId());
                    request.timeout(InternalActionSettings.resolveTimeout(esContext.getClusterService()));
                    request.setDataId(dataId.get());
                    esContext.getClient().execute(UpdateMetadataAction.INSTANCE, request, new ActionListener<>() {
                        @Override
                        public void onResponse(DataResponse rsp) {
                            if (rsp.hasFailures()) {
                                // Routed through onFailure so the held response reference is
                                // released on this path too.
                                this.onFailure(new TaskNodeException(rsp.failures(), "Failed to update truncated metadata for data {}", dataId));
                            } else {
                                actionFuture.complete(r);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // The response will not reach the caller, so its held reference is
                            // dropped before failing.
                            if (r.getActionResponse().hasReferences()) {
                                r.getActionResponse().decRef();
                            }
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

    private CompletableFuture<TaskNodeResponse> releaseResources(CompletableFuture<TaskNodeResponse> safeResponseFuture, ExecutorService executorService, Blackboard resourceManagementBlackboard) {
        // whenComplete keeps the original result or failure of the returned future while still
        // releasing this node.
        return safeResponseFuture.whenCompleteAsync((r, t) -> resourceManagementBlackboard.release(ResourceType.TASK_NODE, this,true), executorService);
    }

    @Override
    public String toString() {
        return String.format("%s{%s, children=%s}", getClass().getSimpleName(), getPhysicalNode().getClass().getSimpleName(), children);
    }


    /**
     * Timestamps are from System.currentTimeMillis, so start 1000 and stop 1250 mean the request
     * took 250 ms.
     */
    protected static class TaskResult {
        final ActionResponse response;
        final long startTimestamp;
        final long stopTimestamp;

        //Takes a reference on the action response while it is held
        public TaskResult(ActionResponse actionResponse, long startTimestamp, long stopTimestamp) {
            actionResponse.tryIncRef();
            this.response = actionResponse;
            this.startTimestamp = startTimestamp;
            this.stopTimestamp = stopTimestamp;
        }

    }

    /**
     * Depth-first walk: visitPre before the children, visitPost after them. A child shared by two
     * parents is visited once per parent. The result of visitPre is ignored.
     */
    public TaskNode accept(TaskNodeVisitor visitor) {
        visitor.visitPre(this);
        for (TaskNode taskNode : children) {
            taskNode.accept(visitor);
        }
        return visitor.visitPost(this);
    }

}

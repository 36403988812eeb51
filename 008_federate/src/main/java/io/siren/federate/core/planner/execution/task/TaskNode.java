/*
 * Represents one request in a graph of dependent requests and turns that graph into one chain of
 * futures. For each node, prepareFuture builds a pipeline just once. The pipeline creates the
 * node's data entry and waits for every child's pipeline, then runs the node's own request through
 * the limiter. It gathers this node's result and the children's results into its TaskNodeResponse,
 * updates metadata when the outcome is failed, and finally releases the node's task resource.
 * setLimiter and setTask must reach the whole tree before prepareFuture, because the pipeline uses
 * both.
 */
package io.siren.federate.core.planner.execution.task;

import io.siren.federate.core.action.job.CancelledJobException;
import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.planner.task.TaskNodeException;
import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.data.metadata.UpdateMetadataAction;
import io.siren.federate.core.action.data.metadata.UpdateMetadataRequest;
import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.ProjectField;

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
     * A synchronized list for nodes built by the public constructor; addChild also locks it, so
     * the contains check and the add happen together.
     */
    private final List<TaskNode> children;
    private ActionRequestBuilder request;
    private final TaskNodeResponse response;
    /**
     * Null until the first prepareFuture; after that, the same future goes to every parent that
     * asks, so a shared child runs once.
     */
    private CompletableFuture<TaskNodeResponse> responseFuture;
    private final ElasticsearchRel relation;
    private String jobId;
    private ConcurrentTaskLimiter limiter;
    private CancellableTask2 task;

    private static final Logger LOGGER = LogManager.getLogger(TaskNode.class);

    /**
     * Create a new node.
     */
    public TaskNode(ElasticsearchRel rel) {
        this.relation = rel;
        this.children = Collections.synchronizedList(new ArrayList<>());
        this.response = new TaskNodeResponse(this);
    }

    /**
     * Create a new node.
     */
    protected TaskNode(ElasticsearchRel rel, Function<TaskNode, TaskNodeResponse> responseFactory) {
        this.relation = rel;
        // Nodes built this way are leaves with an immutable empty child list, and their response
        // comes from the given factory instead of a plain TaskNodeResponse.
        this.children = Collections.emptyList();
        this.response = responseFactory.apply(this);
    }

    public void addChild(TaskNode child){
        synchronized (children) {
            // Duplicates are found through equals, which is identity here unless a subclass
            // overrides it. So a node linked twice to the same parent is stored once, while a
            // descendant can still be shared by several parents.
            if (!children.contains(child)){
                children.add(child);
            }
        }
    }

    public List<TaskNode> getChildren() {
        return children;
    }

    public void setRequest(ActionRequestBuilder requestBuilder){
        this.request = requestBuilder;
    }

    public ActionRequestBuilder getRequest() {
        return request;
    }

    public TaskNodeResponse getResponse(){
        return response;
    }

    public ElasticsearchRel getRelation() {
        return relation;
    }

    public void setJobId(String jobId){
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setLimiter(ConcurrentTaskLimiter concurrentTaskLimiter) {
        this.limiter = concurrentTaskLimiter;
        // Recurses so every descendant gets the same limiter; a node shared by several parents is
        // set once per parent, each time to the same value.
        for (TaskNode child : children){
            child.setLimiter(concurrentTaskLimiter);
        }
    }

    public void setTask(CancellableTask2 task) {
        this.task = task;
        // Works like setLimiter; executeTask reads task.isCancelled() on each node, so every node
        // in the tree needs the task.
        for (TaskNode child : children){
            child.setTask(task);
        }
    }

    public synchronized CompletableFuture<TaskNodeResponse> prepareFuture(
            ExecutorService executorService,
            PlannerContext esContext,
            ResourceManager resourceManagementBlackboard){
        // This method could be called several times (as many times as we have parents).
        // We need to ensure that buildFuture() is called once and that its result is shared by all parents.
        // This avoids duplicate executions.
        if (responseFuture == null){
            LOGGER.debug("[{}] Preparing future for task node: {}", getJobId(), getRequest().request());
            responseFuture = buildFuture(executorService, esContext, resourceManagementBlackboard);
        }
        return responseFuture;
    }

    private CompletableFuture<TaskNodeResponse> buildFuture(
            ExecutorService executorService,
            PlannerContext esContext,
            ResourceManager resourceManagementBlackboard){
        // Starts creating the output data entry at once, concurrently with the children's
        // pipelines that childFutures starts next.
        final CompletableFuture<Void> createDataFuture = createData(esContext);
        final CompletableFuture<TaskNodeResponse>[] childFutures = childFutures(executorService, esContext, resourceManagementBlackboard);
        // If data creation or any child fails, this combined future fails and the node's own
        // request is never sent. The failure passes through handleResponse and updateMetadata
        // untouched and still reaches releaseResources.
        final CompletableFuture<Void> allOfCreateDataAndChildrenFutures = CompletableFuture.allOf(createDataFuture, CompletableFuture.allOf(childFutures));
        final CompletableFuture<TimedResponse> taskFuture = executeTask(allOfCreateDataAndChildrenFutures, executorService);
        CompletableFuture<TaskNodeResponse> safeResponseFuture = handleResponse(taskFuture, childFutures, executorService);
        safeResponseFuture = updateMetadata(safeResponseFuture, executorService, esContext);
        return releaseResources(safeResponseFuture, executorService, resourceManagementBlackboard);
    }

    /**
     * Sends a CreateDataRequest, with the cluster's federate timeout and this node's job id, only
     * when the relation has a data output id. Otherwise it returns a future that is already
     * complete, so the pipeline does not wait. A response that reports failures fails the future
     * with a TaskNodeException listing them.
     */
    private CompletableFuture<Void> createData(PlannerContext esContext) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        Optional<DataId> dataId = getRelation().getDataOutputId();
        if (dataId.isPresent()){
            ProjectField[] fields = getRelation().createFieldNodes();
            CreateDataRequest createDataRequest = new CreateDataRequest();
            createDataRequest.timeout(FederateActionSettings.getTimeout(esContext.getClusterService()));
            createDataRequest.setJobId(getJobId());
            createDataRequest.setDataId(dataId.get());
            createDataRequest.setFields(fields);
            esContext.getClient().execute(CreateDataAction.INSTANCE, createDataRequest, new ActionListener<>() {
                @Override
                public void onResponse(DataNodesResponse rsp) {
                    if (rsp.hasFailures()){
                        if (!actionFuture.isCompletedExceptionally()){
                            actionFuture.completeExceptionally(new TaskNodeException(rsp.failures(), "Failed to create data entry {}", dataId));
                        }
                    }else{
                        actionFuture.complete(null);
                    }
                }
                @Override
                public void onFailure(Exception e) {
                    if (!actionFuture.isCompletedExceptionally()){
                        actionFuture.completeExceptionally(e);
                    }
                }
            });
        }else{
            actionFuture.complete(null);
        }
        return actionFuture;
    }

    private CompletableFuture<TaskNodeResponse>[] childFutures(
            ExecutorService executorService,
            PlannerContext esContext,
            ResourceManager resourceManagementBlackboard){
        // Each child's prepareFuture returns its one cached future, so a child shared by two
        // parents gives the same future to both arrays.
        return children.stream().map(child -> child.prepareFuture(executorService, esContext, resourceManagementBlackboard)).toArray(CompletableFuture[]::new);
    }

    protected CompletableFuture<TimedResponse> executeTask(
            CompletableFuture<Void> allOfCreateDataAndChildrenFutures,
            ExecutorService executorService){
        return allOfCreateDataAndChildrenFutures.thenComposeAsync(r -> {
            CompletableFuture<TimedResponse> actionFuture = new CompletableFuture<>();
            // Cancellation is checked only here, after the dependencies finish; a cancelled job
            // fails with CancelledJobException without sending the request or taking a limiter
            // slot.
            if (task.isCancelled()){
                LOGGER.debug("[{}] Cancelling request: {}", jobId, getRequest().request());
                if (!actionFuture.isCompletedExceptionally()){
                    actionFuture.completeExceptionally(new CancelledJobException());
                }
                return actionFuture;
            }
            // The limiter decides when the request actually runs; with a bounded limiter it may
            // wait in the queue, and submit completes actionFuture later.
            limiter.execute(getRequest(), actionFuture);
            return actionFuture;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> handleResponse(
            CompletableFuture<TimedResponse> taskFuture,
            CompletableFuture<TaskNodeResponse>[] childFutures,
            ExecutorService executorService){
        return taskFuture.thenApplyAsync(timed -> {
            // The raw response is wrapped into a TaskResult by the shared adapter before it is
            // stored on this node's response.
            TaskResult<ActionResponse> adapter = TaskResultAdapters.getInstance().adapt(timed.response);
            LOGGER.debug("[{}] Received task node response: {}", jobId, adapter);
            response.setResult(adapter);
            response.setStartTime(timed.startTimestamp);
            response.setStopTime(timed.stopTimestamp);
            // These joins cannot block: this stage runs only after the combined future completed
            // normally, so every child future is already done. Child responses are attached in the
            // order of children.
            Arrays.stream(childFutures).map(CompletableFuture::join).forEach(response::addChild);
            // On failure, the reference taken by TimedResponse is released before the throw, since
            // the response will not be passed on; the TaskNodeException then fails every later
            // stage.
            if (response.hasFailures()){
                if (timed.response.hasReferences()){
                    timed.response.decRef();
                }
                throw new TaskNodeException(response.getFailures(), "Failures present in task node response");
            }
            return response;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> updateMetadata(
            CompletableFuture<TaskNodeResponse> safeResponseFuture,
            ExecutorService executorService,
            PlannerContext esContext){
        return safeResponseFuture.thenComposeAsync(taskResponse -> {
            CompletableFuture<TaskNodeResponse> actionFuture = new CompletableFuture<>();
            // This stage runs only if handleResponse did not throw, yet isFailed can still be true
            // when the result timed out or a descendant failed. In that case, a node with a data
            // output id sends an UpdateMetadataRequest for that data.
            if (taskResponse.isFailed()){
                DataId dataId = getRelation().getDataOutputId().orElse(null);
                if (dataId != null){
                    UpdateMetadataRequest request = new UpdateMetadataRequest();
                    request.setJobId(getJobId());
                    request.timeout(FederateActionSettings.getTimeout(esContext.getClusterService()));
                    request.setDataId(dataId);
                    esContext.getClient().execute(UpdateMetadataAction.INSTANCE, request, new ActionListener<>() {
                        @Override
                        public void onResponse(DataNodesResponse rsp) {
                            // If the metadata update fails, the response's reference is released
                            // because the future fails instead of passing the response on; on
                            // success the response passes through unchanged.
                            if (rsp.hasFailures()){
                                if (taskResponse.getActionResponse().hasReferences()){
                                    taskResponse.getActionResponse().decRef();
                                }
                                if (!actionFuture.isCompletedExceptionally()){
                                    actionFuture.completeExceptionally(new TaskNodeException(rsp.failures(), "Failed to update truncated metadata for data {}", dataId));
                                }
                            }else{
                                actionFuture.complete(taskResponse);
                            }
                        }
                        @Override
                        public void onFailure(Exception e) {
                            if (taskResponse.getActionResponse().hasReferences()){
                                taskResponse.getActionResponse().decRef();
                            }
                            if (!actionFuture.isCompletedExceptionally()){
                                actionFuture.completeExceptionally(e);
                            }
                        }
                    });
                }else{
                    actionFuture.complete(taskResponse);
                }
            }else{
                actionFuture.complete(taskResponse);
            }
            return actionFuture;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResponse> releaseResources(
            CompletableFuture<TaskNodeResponse> safeResponseFuture,
            ExecutorService executorService,
            ResourceManager resourceManagementBlackboard){
        // whenCompleteAsync runs on success and on failure and keeps the original outcome, so the
        // task resource is always released and callers still see the result or the exception.
        return safeResponseFuture.whenCompleteAsync((r,t) -> resourceManagementBlackboard.release(ResourceId.taskResourceId, this, true), executorService);
    }

    @Override
    public String toString() {
        // Children print through their own toString, so the text shows the whole subtree, with a
        // shared child appearing once per parent.
        return String.format("%s{%s, children=%s}", getClass().getSimpleName(), getRelation().getClass().getSimpleName(), children);
    }

    protected static class TimedResponse {
        final ActionResponse response;
        final long startTimestamp;
        final long stopTimestamp;
        public TimedResponse(ActionResponse actionResponse, long startTimestamp, long stopTimestamp){
            // Takes a reference on the response so it stays usable in the later stages; the
            // failure paths in handleResponse and updateMetadata release it.
            actionResponse.tryIncRef();
            this.response = actionResponse;
            this.startTimestamp = startTimestamp;
            this.stopTimestamp = stopTimestamp;
        }
    }

    public TaskNode accept(TaskVisitor visitor) {
        // Calls enter before the children and exit after them, and returns what exit gives for
        // this node; a shared child is visited once per parent.
        visitor.enter(this);
        for (TaskNode taskNode : children) {
            taskNode.accept(visitor);
        }
        return visitor.exit(this);
    }

}

/*
 * Runs one plan operator as a node in a tree of asynchronous steps. Each node's future waits for
 * its own data entry to be created and for every child future. It then submits its request builder
 * through the shared limiter, records the timed response and merges the children's results into
 * its own result. When the result asks for it, the node also updates the data entry metadata. The
 * limiter, the planner task and the request must all be set before prepareFuture is called.
 * prepareFuture builds the future once and reuses it, so a node reached from several parents runs
 * once.
 */
package io.siren.federate.core.planner.tasknode;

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
import io.siren.federate.core.planner.engine.rel.DataIdResolver;
import io.siren.federate.core.planner.engine.rel.RelNode;
import io.siren.federate.core.planner.engine.rel.TaskRelPhysicalDataSignature;
import io.siren.federate.core.planner.execution.task.TaskNodeException;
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

/**
 * A node in the task tree representing a query plan operator.
 */
public class TaskNode {

    /**
     * Child nodes whose futures must all finish before this node's own request is sent.
     */
    private final List<TaskNode> children;
    private ActionRequestBuilder request;
    /**
     * One result per node, created up front; handleResponse fills it with this node's response and
     * merges each child's result into it.
     */
    private final TaskNodeResult result;
    /**
     * Null until prepareFuture builds it; every later call returns this same future.
     */
    private CompletableFuture<TaskNodeResult> future;
    private final RelNode relation;
    private String jobId;
    /**
     * Shared by the whole tree through setLimiter; runTask dereferences it, so it must be set
     * before the tree's futures run.
     */
    private ConcurrentTaskLimiter limiter;
    /**
     * Checked for cancellation just before this node's request is submitted; setTask gives the
     * whole tree the same task.
     */
    private PlannerTask task;
    private final static Logger logger = LogManager.getLogger(TaskNode.class);

    public TaskNode(RelNode relation) {
        this.relation = relation;
        this.children = Collections.synchronizedList(new ArrayList<>());
        this.result = new TaskNodeResult(this);
    }

    public void addChild(TaskNode child) {
        // Locking the list makes the contains check and the add one step, so a child equal to an
        // existing one is never added twice, even with concurrent callers.
        synchronized (this.children) {
            if (!this.children.contains(child)) {
                this.children.add(child);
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

    public TaskNodeResult getResult() {
        return result;
    }

    public RelNode getRelation() {
        return relation;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * Set the limiter used to limit the number of operations for multiple job to be executed.
     * The limiter is set for the entire task node tree.
     */
    public void setLimiter(ConcurrentTaskLimiter concurrentTaskLimiter) {
        // Recurses into each current child, so calling this on the root covers the whole tree;
        // children added afterwards are not updated.
        this.limiter = concurrentTaskLimiter;
        //Set the limiter for the entire task nodes tree
        for (TaskNode child : children) {
            child.setLimiter(concurrentTaskLimiter);
        }
    }

    public void setTask(PlannerTask task) {
        this.task = task;
        //Set the task for the entire task nodes tree
        for (TaskNode child : children) {
            // Same recursive propagation as setLimiter, so every node checks cancellation against
            // the same task.
            child.setTask(task);
        }
    }

    /**
     * Prepare the future of the entire task nodes tree.
     * The future is only prepared once.
     */
    public synchronized CompletableFuture<TaskNodeResult> prepareFuture(ExecutorService executorService, EsContext esContext) {
        // The synchronized null check makes buildFuture run once per node, even when two parents
        // prepare the same child concurrently.
        if (future == null) {
            // The request builder is read here even when debug logging is off, so setRequest must
            // be called before prepareFuture.
            logger.debug("[{}] Preparing future for task node: {}", getJobId(), getRequest().request());
            future = buildFuture(executorService, esContext);
        }
        return future;
    }

    private CompletableFuture<TaskNodeResult> buildFuture(ExecutorService executorService, EsContext esContext) {
        // Data entry creation and the children run concurrently, and the node's request waits for
        // both. The response is then checked and merged, and finally metadata is updated. A
        // failure at any step skips the later steps and fails the returned future.
        CompletableFuture<Void> createDataFuture = createDataEntry(esContext);
        // Recursively prepares each child, so building the root's future builds the futures of the
        // whole tree.
        CompletableFuture<TaskNodeResult>[] childrenFutures = childFutures(executorService, esContext);
        CompletableFuture<Void> allOfCreateDataAndChildrenFutures = CompletableFuture
                .allOf(createDataFuture, CompletableFuture.allOf(childrenFutures));
        CompletableFuture<TimedResponse> taskFuture = runTask(allOfCreateDataAndChildrenFutures, executorService);
        CompletableFuture<TaskNodeResult> safeResponseFuture = handleResponse(taskFuture, childrenFutures, executorService);
        return updateMetadata(safeResponseFuture, executorService, esContext);
    }

    private CompletableFuture<Void> createDataEntry(EsContext esContext) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // Only an operator with a physical data signature gets a data entry; for any other
        // operator the returned future completes at once and no request is sent.
        Optional<TaskRelPhysicalDataSignature> physicalDataSignature = getRelation().getPhysicalDataSignature();
        if (physicalDataSignature.isPresent()) {
            PhysicalField[] fields = getRelation().getFields();
            CreateDataRequest createDataRequest = new CreateDataRequest();
            createDataRequest.timeout(ActionTimeouts.getTimeout(esContext.getSettings()));
            createDataRequest.setJobId(getJobId());
            // The entry is keyed by the job id and by the data id resolved from the signature, and
            // it carries the operator's fields.
            DataId dataId = DataIdResolver.resolve(physicalDataSignature.get());
            createDataRequest.setDataId(dataId);
            createDataRequest.setFields(fields);
            logger.debug("Send CreateDataAction request for data {}", dataId);
            esContext.getClient()
                    .execute(CreateDataAction.INSTANCE, createDataRequest, new ActionListener<CreateDataResponse>() {//TODO is sending request to master an option ?

                        @Override
                        public void onResponse(CreateDataResponse rsp) {
                            // A response that carries failures becomes a TaskNodeException, which
                            // fails this node before its own request is submitted.
                            if (rsp.hasFailures()) {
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

    /**
     * Prepares the futures for every sub child that recursively compute sub data sources
     * @param executorService the execution service
     * @return all futures
     */
    private CompletableFuture<TaskNodeResult>[] childFutures(ExecutorService executorService, EsContext esContext) {
        return children.stream()
                .map(c -> c.prepareFuture(executorService, esContext))
                .toArray(CompletableFuture[]::new);
    }

    protected CompletableFuture<TimedResponse> runTask(CompletableFuture<Void> allOfCreateDataAndChildrenFutures, ExecutorService executorService) {
        return allOfCreateDataAndChildrenFutures.thenComposeAsync(r -> {
            CompletableFuture<TimedResponse> actionFuture = new CompletableFuture<>();
            // Cancellation is checked only here, after every prerequisite has finished. A
            // cancelled task fails the node with CancelledJobException, and the request is never
            // handed to the limiter.
            if (task.isCancelled()) {
                logger.debug("[{}] Cancelling request: {}", jobId, getRequest().request());
                actionFuture.completeExceptionally(new CancelledJobException());
                return actionFuture;
            }
            // The limiter receives actionFuture, and the returned future completes only once
            // actionFuture is completed with a TimedResponse or an error.
            limiter.submit(getRequest(), actionFuture);
            return actionFuture;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResult> handleResponse(CompletableFuture<TimedResponse> taskFuture,
                                                              CompletableFuture<TaskNodeResult>[] childrenFutures,
                                                              ExecutorService executorService) {
        // This runs only when the request succeeded, which means the allOf before it succeeded.
        // Every child future has therefore already completed normally, and the join below does not
        // block.
        return taskFuture.thenApplyAsync((TimedResponse rsp) -> {
            ResponseAdapter<ActionResponse> adapter = ResponseAdapterFactory.getInstance().create(rsp.response);
            logger.debug("[{}] Received task node response: {}", jobId, adapter);
            result.setResponse(adapter);
            result.setStartTimestamp(rsp.startTimestamp);
            result.setStopTimestamp(rsp.stopTimestamp);
            // Each child's result is merged into this node's result before the failure check, so
            // the check covers whatever merge carries over from the children.
            Arrays.stream(childrenFutures).map(CompletableFuture::join).forEach(result::merge);//merge all results from children tasks
            if (result.hasFailures()) {
                // Throwing inside thenApplyAsync fails the returned future, which makes
                // updateMetadata skip its work and propagate the failure.
                throw new TaskNodeException(result.getFailures(), "Failures present in task node response");
            }
            return result;
        }, executorService);
    }

    private CompletableFuture<TaskNodeResult> updateMetadata(CompletableFuture<TaskNodeResult> safeResponseFuture, ExecutorService executorService, EsContext esContext) {
        return safeResponseFuture.thenComposeAsync(r -> {
            CompletableFuture<TaskNodeResult> actionFuture = new CompletableFuture<>();
            // A metadata request is sent only when the result asks for it and the operator has a
            // signature; every other path passes the result through unchanged.
            if (r.shouldUpdateMetadata()) {
                TaskRelPhysicalDataSignature physicalDataSignature = getRelation().getPhysicalDataSignature().orElse(null);
                if (physicalDataSignature != null) {
                    DataId dataId = DataIdResolver.resolve(physicalDataSignature);
                    MetadataRequest request = new MetadataRequest();
                    request.timeout(ActionTimeouts.getTimeout(esContext.getSettings()));
                    request.setJobId(getJobId());
                    request.setDataId(dataId);
                    esContext.getClient().execute(MetadataAction.INSTANCE, request,
                            new ActionListener<CreateDataResponse>() {

                                @Override
                                public void onResponse(CreateDataResponse rsp) {
                                    if (rsp.hasFailures()) {
                                        // The node's future fails here even though its own request
                                        // has already succeeded.
                                        actionFuture.completeExceptionally(new TaskNodeException(rsp.failures(), "Failed to update metadata of data entry {}", dataId));
                                    } else {
                                        actionFuture.complete(r);
                                    }
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    actionFuture.completeExceptionally(e);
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
        // Children print through the list's toString, which calls toString on each child, so the
        // output shows the whole subtree.
        return String.format("%s{%s, children=%s}", getClass().getSimpleName(), getRelation().getClass().getSimpleName(), children);
    }

    /**
     * Pairs an action response with the start and stop timestamps that handleResponse copies into
     * the node result.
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
}

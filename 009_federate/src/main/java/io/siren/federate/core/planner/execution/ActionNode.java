/*
 * Models one node of a tree of Elasticsearch requests and runs the tree asynchronously: a node's
 * own request starts only after all its children's futures, and the creation of its own output
 * data entry, have finished. executeAsync builds one future per node and reuses it, so a node
 * shared by several parents runs once. buildFuture chains these steps in order: create the data
 * entry, run the children, run the request, wrap the result into the shared ActionNodeResponse,
 * validate it, mark truncated data, and finally release the children. addChild retains a child and
 * each parent's completion releases it; when the count reaches zero the GarbageCollector deletes
 * that child's data. The request builder and job id must be set before executeAsync, which reads
 * both.
 */
package io.siren.federate.core.planner.execution;

import io.siren.federate.core.action.data.DataResponse;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataRequest;
import io.siren.federate.core.action.data.truncate.UpdateTruncatedAction;
import io.siren.federate.core.action.data.truncate.UpdateTruncatedRequest;
import io.siren.federate.core.common.schema.DataSchema;
import io.siren.federate.core.common.vector.VectorMetadataUtils;
import io.siren.federate.core.planner.ElasticsearchContext;
import io.siren.federate.core.planner.rel.ElasticsearchNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ListenableActionFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a node of the action tree to execute
 */
public class ActionNode {

    // children nodes
    private final List<ActionNode> children;

    // es request
    private ActionRequestBuilder requestBuilder;

    // response
    private final ActionNodeResponse resultNode;

    // async results
    private CompletableFuture<ActionNodeResponse> future;

    // related physical node
    private final ElasticsearchNode relNode;

    // instance specific variables
    private String jobId;

    // garbage collection
    private GarbageCollector garbageCollector;

    private static final Logger LOGGER = LoggerFactory.getLogger(ActionNode.class);

    /**
     * @param rel related physical node
     */
    public ActionNode(ElasticsearchNode rel) {
        // The response object exists from construction and is filled in later by
        // toNodeResponseAsync, so callers may hold a reference before execution completes.
        this.relNode = rel;
        this.children = new ArrayList<>();
        this.resultNode = new ActionNodeResponse(this);
    }

    /**
     * Add a child node to this action
     *
     * @param child child action node
     */
    public void addChild(ActionNode child) {
        // Adding the same child twice keeps one entry and retains it once, so each parent owns
        // exactly one reference and releases it exactly once.
        if (!children.contains(child)) {
            children.add(child);
            child.retain();
        }
    }

    /**
     * Returns all children to this action node
     *
     * @return list of children action nodes
     */
    public List<ActionNode> getChildren() {
        return children;
    }

    /**
     * Set the Elasticsearch request to perform
     *
     * @param requestBuilder request builder
     */
    public void setRequestBuilder(ActionRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    /**
     * Returns current request builder
     *
     * @return request builder
     */
    public ActionRequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    public ActionNodeResponse getResultNode() {
        return resultNode;
    }

    /**
     * This method exposes the related physical node
     *
     * @return Related physical node
     */
    public ElasticsearchNode getRelNode() {
        return relNode;
    }

    /**
     * Set executor job id
     *
     * @param jobId current job id
     */
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * Current job id
     *
     * @return job id
     */
    public String getJobId() {
        return jobId;
    }

    /**
     * The collector is pushed down the whole current subtree, so it must be set after the tree is
     * built. A child added later gets no collector and its release deletes nothing.
     */
    public void setGarbageCollector(GarbageCollector garbageCollector) {
        this.garbageCollector = garbageCollector;
        for (ActionNode child : children) {
            child.setGarbageCollector(garbageCollector);
        }
    }

    /**
     * Execute the node request and returns a future.
     *
     * @param executorService worker service to execute requests
     * @return a future holding the request result
     */
    public synchronized CompletableFuture<ActionNodeResponse> executeAsync(ExecutorService executorService, ElasticsearchContext esContext) {
        // Being synchronized with a null check, only the first call builds the chain. Later calls,
        // for example from a second parent sharing this node, get the same future, so the request
        // is never sent twice.
        if (future == null) {
            // requestBuilder must already be set here, and again when the action step runs.
            LOGGER.debug("[{}] Preparing future for action node: {}", jobId, requestBuilder.request().toString());
            future = buildFuture(executorService, esContext);
        }
        return future;
    }

    private CompletableFuture<ActionNodeResponse> buildFuture(ExecutorService executorService, ElasticsearchContext esContext) {

        // create the data structure and get a future
        CompletableFuture<Void> createDataFuture = createDataAsync(executorService, esContext);

        // retrieve children futures and wrap them in one
        CompletableFuture<ActionNodeResponse>[] childrenFutures = executeChildrenAsync(executorService, esContext);
        // Data creation and the children run concurrently, and the action waits for both. If any
        // of them fails, the combined future completes exceptionally, this node's request is never
        // sent, and the exception flows down to the release step.
        CompletableFuture<Void> allOfCreateDataAndChildrenFutures = CompletableFuture.allOf(createDataFuture, 
                CompletableFuture.allOf(childrenFutures));

        // run the action after children are done
        CompletableFuture<TimedResponse> actionFuture = executeActionAsync(allOfCreateDataAndChildrenFutures, executorService);

        // build action node response tree and validate it
        CompletableFuture<ActionNodeResponse> safeResponseFuture =
                toNodeResponseAsync(actionFuture, childrenFutures, executorService);

        // detect failure in tree and update data meta
        safeResponseFuture = updateTruncatedMetadataAsync(safeResponseFuture, executorService, esContext);

        // release children after completion
        releaseAfterCompletionAsync(safeResponseFuture, executorService);

        // Release is attached as a side branch and is not the returned future, so a caller can see
        // completion before the children have been released.
        return safeResponseFuture;
    }

    private CompletableFuture<Void> createDataAsync(ExecutorService executorService, ElasticsearchContext esContext) {
        // Runs on the executor. When the physical node produces no data output id, nothing is
        // created and the future completes normally. Otherwise the schema is derived from the row
        // type's field list.
        return CompletableFuture.runAsync(() -> getRelNode().getDataOutputId().ifPresent(dataId -> {
            DataSchema schema =
                    new DataSchema(VectorMetadataUtils.createVectorMetadatas(getRelNode().getRowType().getFieldList()));
            CreateDataRequest createDataRequest = new CreateDataRequest();
            createDataRequest.setJobId(jobId);
            createDataRequest.setDataId(dataId);
            createDataRequest.setSchema(schema.getSchema());
            // Blocks the worker thread until the create action answers.
            DataResponse rsp = esContext.getClient().execute(CreateDataAction.INSTANCE, createDataRequest).actionGet();
            if (rsp.hasFailures()) {
                // Throwing inside runAsync completes the future exceptionally, which skips this
                // node's request.
                throw new ActionNodeException(rsp.failures(), "Failed to create data entry {}", dataId);
            }
        }), executorService);
    }

    @SuppressWarnings("unchecked")
    private CompletableFuture<ActionNodeResponse>[] executeChildrenAsync(ExecutorService executorService, ElasticsearchContext esContext) {
        // Recursive: each child's executeAsync builds its own subtree chain. Shared children hand
        // back their existing future.
        return children.stream().map(c -> c.executeAsync(executorService, esContext)).
                        toArray(CompletableFuture[]::new);
    }

    private CompletableFuture<TimedResponse> executeActionAsync(CompletableFuture<Void> allOfCreateDataAndChildrenFutures, ExecutorService executorService) {
        return allOfCreateDataAndChildrenFutures.thenApplyAsync(r -> {
            // The timestamps come from System.nanoTime, so only their difference, the duration,
            // has meaning. TimedResponse converts them to milliseconds.
            long startTimestamp = System.nanoTime();
            LOGGER.debug("Execute action node request: {}", requestBuilder.request().toString());
            // actionGet below blocks the worker thread until the Elasticsearch response arrives,
            // and rethrows a request failure, which fails this future.
            ListenableActionFuture<ActionResponse> future = requestBuilder.execute();

            // run request
            ActionResponse response = future.actionGet();
            return new TimedResponse(response, startTimestamp, System.nanoTime());
        }, executorService);
    }

    private CompletableFuture<ActionNodeResponse> toNodeResponseAsync(CompletableFuture<TimedResponse> actionFuture,
                                                                      CompletableFuture<ActionNodeResponse>[] childrenFutures,
                                                                      ExecutorService executorService) {
        // The children futures are already complete here, because the action waited on them, so
        // the join calls below return at once.
        CompletableFuture<ActionNodeResponse> responseFuture = actionFuture.thenApplyAsync(response -> {
            // wrap response results
            ActionResponseWrapper<ActionResponse> adapter = ResponseWrapperFactory.getInstance().wrap(response.response);

            LOGGER.debug("Received action node response: {}", adapter);
            resultNode.setResponse(adapter);
            resultNode.setStartMillis(response.startMillis);
            resultNode.setStopMillis(response.stopMillis);
            // store children result
            Arrays.stream(childrenFutures).map(CompletableFuture::join).forEach(childResponse -> resultNode.addChild(childResponse));
            return resultNode;
        }, executorService);

        // then validate tree
        return responseFuture.thenApplyAsync(r -> {
            // Only this node's own response is checked. A child's failure has already failed the
            // chain before reaching this step, and timeouts do not count as failures, so they pass
            // through.
            if (r.hasFailures()) {
                throw new ActionNodeException(r.getFailures(), "Failures present in action node response");
            }
            return r;
        }, executorService);
    }

    private CompletableFuture<ActionNodeResponse> updateTruncatedMetadataAsync(CompletableFuture<ActionNodeResponse> safeResponseFuture,
                                                                               ExecutorService executorService,
                                                                               ElasticsearchContext esContext) {
        return safeResponseFuture.thenApplyAsync(r -> {
            // A timeout anywhere in the subtree marks this node's output data as truncated. For
            // example, a child search that times out passes validation, but the parent's data
            // entry is flagged as truncated.
            if (r.hasFailuresInTree()) {
                getRelNode().getDataOutputId().ifPresent(dataId -> {

                    // prepare update truncated request
                    UpdateTruncatedRequest request = new UpdateTruncatedRequest();
                    request.setJobId(jobId);
                    request.setDataId(dataId);

                    // run request
                    DataResponse rsp = esContext.getClient().execute(UpdateTruncatedAction.INSTANCE, request).actionGet();

                    // check failures
                    if (rsp.hasFailures()) {
                        throw new ActionNodeException(rsp.failures(), "Failed to update truncated metadata for data {}", dataId);
                    }
                });
            }

            return r;
        }, executorService);
    }


    private CompletableFuture<ActionNodeResponse> releaseAfterCompletionAsync(CompletableFuture<ActionNodeResponse> safeResponseFuture,
                                                                              ExecutorService executorService) {
        // whenComplete runs on both success and failure, so children are released even when this
        // node's chain failed. Each child is released once per parent, which matches the single
        // retain in addChild.
        return safeResponseFuture.whenCompleteAsync((r, t) ->
        children.stream().forEach(c ->
        c.release()), executorService);
    }

    /**
     * Starts at zero and grows once per parent. A node never added as a child, such as the root,
     * is never released by this class.
     */
    private final AtomicInteger referenceCount = new AtomicInteger(0);

    /**
     * Increments the use count of the current node
     */
    void retain() {
        referenceCount.incrementAndGet();
    }

    /**
     * Releases the current node and calls garbage collector if needed
     */
    void release() {
        int counter = referenceCount.decrementAndGet();
        // The assertion only fires when assertions are enabled; otherwise the count can drop below
        // zero without collection.
        assert counter >= 0;
        // The last parent to finish triggers deletion of this node's output data. Without a
        // collector, nothing is deleted.
        if (counter == 0 && garbageCollector != null) {
            garbageCollector.collectGarbage(this);
        }
    }

    /**
     * Carries an action response with its start and stop times converted from nanoseconds to
     * milliseconds. For example, 5_000_000_000 ns becomes 5000 ms.
     */
    private static class TimedResponse {
        final ActionResponse response;
        final long startMillis;
        final long stopMillis;

        public TimedResponse(ActionResponse actionResponse, long startTimestamp, long stopTimestamp) {
            this.response = actionResponse;
            this.startMillis = startTimestamp / 1000000;
            this.stopMillis = stopTimestamp / 1000000;
        }
    }
}

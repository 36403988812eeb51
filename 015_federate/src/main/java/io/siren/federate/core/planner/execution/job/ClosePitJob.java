/*
 * Closes a point in time at the most urgent priority. It first decodes the pit id into search
 * context ids and registers a CLOSE state for the pit with the planner. It then takes the pit
 * context from the request, or fetches it when the request carries none. On the executor, a
 * present context is cached and the pit's resources are released, and search locks are released
 * only when the request asks for it. Lock release never fails the chain, so the listener gets an
 * OK response unless fetching or releasing resources throws, in which case it gets the classified
 * error.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.action.planner.pit.ClosePitRequest;
import io.siren.federate.core.action.planner.pit.ClosePitResponse;
import io.siren.federate.core.action.search.lock.ContextIds;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockAction;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.codec.ErrorClassifier;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.execution.job.PitExecutionContext.PitContext;
import io.siren.federate.core.planner.stats.StatsCacheService;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.Priority;
import org.elasticsearch.rest.RestStatus;

/**
 * Immediately close a pit.
 */
public class ClosePitJob extends AbstractSearchJob<ClosePitRequest, ClosePitResponse> {

    /**
     * Holds no state of its own; everything is handed to the base job.
     */
    public ClosePitJob(ClosePitRequest request,
                       PlannerTask task,
                       ActionListener<ClosePitResponse> listener,
                       ExecutorService executorService,
                       StatsCacheService optimizerStatsCacheService,
                       PlannerContext esContext, Logger logger) {
        super(request, task, listener, executorService, optimizerStatsCacheService, esContext, logger);
    }

    @Override
    public Priority getPriority() {
        // IMMEDIATE is the most urgent Priority value.
        return Priority.IMMEDIATE;
    }

    @Override
    public void doRun() {
        var closePitRequest = getRequest();
        var listener = getListener();

        String pitId = closePitRequest.getPitId();
        // Decoding happens synchronously, before any asynchronous step, so the lock context ids
        // are ready for the later stage; a malformed pit id throws here, outside the future chain.
        SearchContextId searchContextId = SearchContextId.decode(esContext.getNamedWriteableRegistry(), pitId);
        ContextIds searchLocks = ContextIds.fromSearchContextId(searchContextId);
        // register this pit id in the planner context
        planner.registerPitContext(new PitExecutionContext(pitId, PitExecutionContext.PitRequestState.CLOSE));

        CompletableFuture<Optional<PitContext>> pitContextFuture;
        // A context carried in the request is used as it is; otherwise the fetched future may
        // still complete with an empty Optional.
        if (closePitRequest.getPitContext().isPresent()) {
            pitContextFuture = CompletableFuture.completedFuture(closePitRequest.getPitContext());
        } else {
            pitContextFuture = fetchPitContext();
        }
        // Runs on the job's executor rather than on whichever thread completed the fetch.
        pitContextFuture.thenComposeAsync(pitContext -> {
            //delete all data associated with the pit id
                    if (pitContext.isPresent()) {
                        // Both steps run only when a context exists, so a pit without one goes
                        // straight to the lock decision.
                        cachePitContext(pitContext.get());
                        resourceRegistry.releasePitResources(closePitRequest.getPitId(), true);
                    }
                    if (closePitRequest.shouldReleaseLocks()) {
                        return releaseSearchLock(esContext.getClient(), searchLocks);
                    } else {
                        // Completing with null keeps the stage type, and the response is sent
                        // without any lock request.
                        return CompletableFuture.completedFuture(null);
                    }
                }, executor
        ).whenCompleteAsync((aVoid, throwable) -> {
            // A null throwable means every stage finished; an exception thrown while building or
            // sending the response goes to onFailure instead.
            if (throwable == null) {
                try {
                    var rsp = new ClosePitResponse(RestStatus.OK);
                    listener.onResponse(rsp);
                } catch (Exception e) {
                    listener.onFailure(e);
                }
            } else {
                // The error is classified first; if the result is not an Exception, for example an
                // Error, it is wrapped in a PlannerException because the listener accepts only
                // Exceptions.
                throwable = ErrorClassifier.classify(throwable);
                Exception e;
                if (throwable instanceof Exception) {
                    e = (Exception) throwable;
                } else {
                    e = new PlannerException("Unexpected Error caught", throwable);
                }
                listener.onFailure(e);
            }
        }, executor);
    }

    /**
     * Adapts the release-lock action callback into a future that always completes with null: on
     * success, partial failure or total failure. Lock problems are therefore only logged and never
     * fail the close, and contextIds is closed in both callbacks before completion.
     */
    private CompletableFuture<Void> releaseSearchLock(Client client, ContextIds contextIds) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<Void>();
        ReleaseSearchLockRequestBuilder releaseLockBuilder = new ReleaseSearchLockRequestBuilder(client,
                ReleaseSearchLockAction.INSTANCE, contextIds);
        releaseLockBuilder.execute(new ActionListener<ReleaseSearchLockResponse>() {
            @Override
            public void onResponse(ReleaseSearchLockResponse releaseSearchLockResponse) {
                try {
                    contextIds.close();
                    // Each failed node is logged separately, and only when warn logging is
                    // enabled.
                    if (logger.isWarnEnabled()
                            && releaseSearchLockResponse.getFailureCount() > 0) {
                        for (FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
                            logger.warn(String.format("Unable to fully release the search lock for on node %s",
                                            failedNodeException.nodeId()),
                                    failedNodeException);
                        }
                    }
                } finally {
                    actionFuture.complete(null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                try {
                    contextIds.close();
                    logger.warn(() -> String.format("Unable to fully release the search lock : %s", e));
                } finally {
                    actionFuture.complete(null);
                }
            }
        });
        return actionFuture;
    }

}

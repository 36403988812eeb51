/*
 * Closes a point-in-time search. It decodes the PIT id into its search contexts, records a CLOSE
 * execution context on the job, and takes the PIT entry from the request or looks it up through
 * loadPitContext. When an entry exists, it is cleaned and the PIT id is flagged as closed on the
 * blackboard. If the request asks for it, the contexts' search locks are then released. A final
 * step on the executor answers the listener with an OK response or with the unwrapped failure.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.ActionFactory;
import io.siren.federate.core.action.planner.ref.ClosePitRequest;
import io.siren.federate.core.action.planner.ref.ClosePitResponse;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.action.search.lock.SearchContextIds;
import io.siren.federate.core.planner.EsNodeContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.blackboard.BlackboardKey;
import io.siren.federate.core.planner.cache.OptimizerCacheManager;
import io.siren.federate.core.util.ExceptionHelper;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.Priority;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.tasks.CancellableTask;

/**
 * Job in charge of closing and cleaning up the resources used by an existing PIT.
 * Once the PIT is closed, it won't be possible to use it with a search request anymore.
 *
 */
public class ClosePitJob extends AbstractPitJob<ClosePitRequest, ClosePitResponse> {

    /**
     * Instantiates a new {@link ClosePitJob}.
     *
     * @param request closePitRequest containing the search request
     * @param task cancellable task runner to track the overall request progress
     * @param listener listener used to send the final answer to the user
     * @param executorService the concurrent executor for this task
     * @param optimizerStatsCacheService optimizer stats
     */
    public ClosePitJob(final ClosePitRequest request, final CancellableTask task,
            final ActionListener<ClosePitResponse> listener,
            final ExecutorService executorService,
            final OptimizerCacheManager optimizerStatsCacheService,
            final EsNodeContext esNodeContext,
            final Logger logger) {
        super(request, task, listener, executorService, optimizerStatsCacheService, esNodeContext,
                logger);
    }

    @Override
    public Priority getPriority() {
        // IMMEDIATE is the most urgent value of the Elasticsearch Priority enum.
        return Priority.IMMEDIATE;
    }

    @Override
    protected CompletableFuture<?> execute() {
        final ClosePitRequest closePitRequest = getRequest();
        final ActionListener<ClosePitResponse> listener = getListener();

        final String pitId = closePitRequest.getPitId();
        // Decoding runs before any asynchronous step, so an exception from a malformed PIT id
        // escapes execute() itself rather than the returned future.
        final SearchContextId searchContextId = SearchContextId.decode(esContext.getNamedWriteableRegistry(), pitId);
        final SearchContextIds searchLocks = SearchContextIds.of(searchContextId);

        // The context is in place before loadPitContext may run, so that lookup already sees this
        // PIT id and the CLOSE state on the job context.
        jobContext.setPitExecutionContext(
                new PitExecutionContext(pitId, PitExecutionContext.PitRequestState.CLOSE));

        final CompletableFuture<Optional<PitExecutionContext.Entry>> pitContextFuture;
        // A caller that already holds the entry passes it in the request, which skips the
        // asynchronous lookup.
        if (closePitRequest.getPitEntry().isPresent()) {
            pitContextFuture = CompletableFuture.completedFuture(closePitRequest.getPitEntry());
        } else {
            pitContextFuture = loadPitContext();
        }

        return pitContextFuture.thenComposeAsync(pitContext -> {
            // An absent entry skips the cleanup and the blackboard flag, but the lock release
            // below still runs when the request asks for it.
            if (pitContext.isPresent()) {
                cleanPitContext(pitContext.get());
                blackboard.put(BlackboardKey.CLOSED_PIT, closePitRequest.getPitId(), true);
            }
            if (closePitRequest.shouldReleaseLocks()) {
                // releaseSearchLock completes its future normally from both listener callbacks, so
                // a failed release is only logged and does not fail the close.
                return releaseSearchLock(esContext.getClient(), searchLocks);
            }
            return CompletableFuture.completedFuture(null);
        }, executor).whenCompleteAsync((aVoid, throwable) -> {
            // If building or delivering the OK response throws, the exception is passed to
            // onFailure instead.
            if (throwable == null) {
                try {
                    final ClosePitResponse rsp = new ClosePitResponse(RestStatus.OK);
                    listener.onResponse(rsp);
                } catch (Exception e) {
                    listener.onFailure(e);
                }
            } else {

                // Unwrap if there is a wrapping CompletionException
                throwable = ExceptionHelper.unwrap(throwable);

                // ActionListener.onFailure takes only an Exception, so any other Throwable, such
                // as an Error, is wrapped in a PlannerException.
                final Exception e;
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
     * Sends a release request for the given contexts as a child of this job's task, bounded by the
     * configured action timeout. The future completes with null once the request is answered,
     * whatever the outcome.
     */
    private CompletableFuture<Void> releaseSearchLock(final Client client, final SearchContextIds contextIds) {
        final CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        final ReleaseSearchLockRequestBuilder releaseLockBuilder = new ReleaseSearchLockRequestBuilder(client, contextIds);
        releaseLockBuilder.setParentTask((jobContext.getTaskId()));
        releaseLockBuilder.setTimeout(ActionFactory.timeout(esContext.getSettings()));
        releaseLockBuilder.execute(new ActionListener<ReleaseSearchLockResponse>() {

            @Override
            public void onResponse(final ReleaseSearchLockResponse releaseSearchLockResponse) {
                try {
                    // The contexts are closed on both outcomes, before the future completes.
                    contextIds.close();

                    // Each failed node is logged separately, and the warn-level check skips the
                    // loop when warnings are off.
                    if (logger.isWarnEnabled() && releaseSearchLockResponse.getFailedNodeCount() > 0) {
                        for (final org.elasticsearch.action.FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
                            logger.warn(String.format("Unable to fully release the search lock for on node %s", failedNodeException.nodeId()), failedNodeException);
                        }
                    }
                } finally {
                    actionFuture.complete(null);
                }
            }

            @Override
            public void onFailure(final Exception e) {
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

/*
 * Closes a point in time for the planner and reports the outcome through the request's listener.
 * doRun decodes the pit id into search context ids and lock handles, and marks the planner context
 * as closing this pit. It then takes the stored pit context from the request, or loads it
 * asynchronously. When a stored context is found, it is registered and released as a job resource.
 * Search locks are released only when the request asks for it. Both continuations run on the job's
 * executor, and the listener receives either an OK response or the unwrapped failure.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.action.planner.ref.ClosePitRequest;
import io.siren.federate.core.action.planner.ref.ClosePitResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.util.ExceptionUtil;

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

public class ClosePitJob extends PlannerJob<ClosePitRequest, ClosePitResponse> {

	public ClosePitJob(ClosePitRequest closePitRequest, CancellableTask2 task, ActionListener<ClosePitResponse> listener, ExecutorService executor,
			OptimizerCacheService optimizerStatsCacheService, PlannerContext esContext, Logger logger) {
		super(closePitRequest, task, listener, executor, optimizerStatsCacheService, esContext, logger);
	}

	@Override
	public Priority getPriority() {
		// IMMEDIATE is the highest of the Elasticsearch task priorities.
		return Priority.IMMEDIATE;
	}

	@Override
	public void doRun() {
		final ClosePitRequest closePitRequest = getRequest();
		final ActionListener<ClosePitResponse> listener = getListener();
		final String pitId = closePitRequest.getPitId();

		// The pit id is decoded here as a plain search context id. If decoding throws, the
		// exception leaves doRun itself and is not passed to the listener.
		final SearchContextId searchContextId = SearchContextId.decode(esContext.getNamedWriteableRegistry(), pitId);
		// These lock handles come from the decoded context ids and are used only if the request
		// asks for search locks to be released.
		final SearchLocks searchLocks = SearchLocks.fromContextId(searchContextId);

		// initialize pitContext
		plannerContext.setPitContext(new PitExecutionContext(pitId, PitExecutionContext.PitRequestState.CLOSE));

		final CompletableFuture<Optional<PitExecutionContext.PitContext>> getPit;
		// When the request already carries a pit context, the asynchronous load is skipped and a
		// completed future feeds the same chain.
		if (closePitRequest.getPitContext().isPresent()) {
			getPit = CompletableFuture.completedFuture(closePitRequest.getPitContext());
		} else {
			getPit = loadPitContext();
		}
		// The pit is registered as a job resource, then released with its data, only when its stored context was found.
		getPit.thenComposeAsync(pitContext -> {
			if (pitContext.isPresent()) {
				registerPitContext(pitContext.get());
				jobResources.release(ResourceId.pitResourceId, closePitRequest.getPitId(), true);
			}
			// Lock release is independent of whether a stored context was found. The completed
			// null future keeps both branches returning the same type.
			if(closePitRequest.isReleaseSearchLocks()){
				return releaseSearchLocks(esContext.getClient(), searchLocks);
			} else {
				return CompletableFuture.completedFuture(null);
			}
		}, executor).whenCompleteAsync((aVoid, throwable) -> {
			// This runs once the whole chain has settled. A throwable here comes from loading,
			// registering or releasing the pit resource, never from lock release, because
			// releaseSearchLocks always completes normally.
			if (throwable == null) {
				try {
					ClosePitResponse rsp = new ClosePitResponse(RestStatus.OK);
					listener.onResponse(rsp);
				} catch (Exception e) {
					listener.onFailure(e);
				}
			} else {
				// Dependent CompletableFuture stages see failures wrapped in CompletionException.
				// The unwrapped throwable is what reaches the listener.
				throwable = ExceptionUtil.unwrapCompletion(throwable);
				// ActionListener.onFailure only accepts an Exception, so an Error or any other
				// non-Exception throwable is wrapped in a PlannerException.
				Exception e = throwable instanceof Exception ? (Exception) throwable : new PlannerException("Unexpected Error caught", throwable);
				listener.onFailure(e);
			}
		}, executor);

	}

	/**
	 * Sends a release-lock request using the cluster's federate timeout. The returned future
	 * completes with null on both response and failure, so a failed release is only logged and
	 * never fails the close.
	 */
	private CompletableFuture<Void> releaseSearchLocks(Client client, SearchLocks contextIds) {
		CompletableFuture<Void> actionFuture = new CompletableFuture<>();
		ReleaseLockRequestBuilder releaseLockBuilder = new ReleaseLockRequestBuilder(client, contextIds);

		releaseLockBuilder.setTimeout(FederateActionSettings.getTimeout(esContext.getClusterService()));

		releaseLockBuilder.execute(new ActionListener<ReleaseLockResponse>() {

			@Override
			public void onResponse(ReleaseLockResponse releaseSearchLockResponse) {
				try {
					// The handles are closed before logging. Because completion sits in the
					// finally block, the future still completes if close or logging throws.
					contextIds.close();
					// Per-node failures are logged only when some shards failed and warn logging
					// is enabled.
					if (logger.isWarnEnabled() && releaseSearchLockResponse.getFailedShards() > 0) {
						for (FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
							logger.warn(String.format("Unable to fully release the search lock for on node %s", failedNodeException.nodeId()), failedNodeException);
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

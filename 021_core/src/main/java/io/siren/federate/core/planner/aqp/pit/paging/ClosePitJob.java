/*
 * Closes a point-in-time search by releasing what its planner job left behind, then answering the
 * listener with OK. executeAsync does all the work; doExecute and close are empty. It takes the
 * PIT context from the request when present, else reads it from PitContextCache by the search
 * context id decoded from the PIT id. With a context, it registers the job and data resources
 * named in that context on a new Blackboard under the PIT key and releases that key. Search locks
 * are released only when the request asks, and when no context is found the close still reports
 * OK.
 */
package io.siren.federate.core.planner.aqp.pit.paging;

import io.siren.federate.core.action.InternalActionSettings;
import io.siren.federate.core.action.planner.aqp.pit.ClosePitRequest;
import io.siren.federate.core.action.planner.aqp.pit.ClosePitResponse;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.report.RequestTimings;
import io.siren.federate.core.planner.aqp.response.PitContext;
import io.siren.federate.core.planner.aqp.response.job.PlannerJob;
import io.siren.federate.core.planner.aqp.scope.Blackboard;
import io.siren.federate.core.planner.aqp.scope.DataResource;
import io.siren.federate.core.planner.aqp.scope.JobResource;
import io.siren.federate.core.planner.aqp.scope.ResourceType;
import io.siren.federate.core.planner.aqp.scope.keys.JobKey;
import io.siren.federate.core.support.ExceptionHelper;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.Priority;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.TaskId;

public class ClosePitJob
        extends PlannerJob<ClosePitRequest, ClosePitResponse> {

    public ClosePitJob(ClosePitRequest request,
                       RequestTimings jobReport,
                       CancellableTask task,
                       ActionListener<ClosePitResponse> listener,
                       ExecutorService executorService,
                       PlannerServices esContext,
                       Logger logger) {
        super(request, jobReport, task, listener, executorService, esContext, logger);
    }

    @Override
    protected void doExecute() {
    }

    @Override
    public Priority getPriority() {
        // Reports the highest Elasticsearch priority level for this job.
        return Priority.IMMEDIATE;
    }

    @Override
    public CompletableFuture<?> executeAsync() {

        ClosePitRequest closePitRequest = getRequest();
        ActionListener<ClosePitResponse> listener = getListener();

        BytesReference pitId = closePitRequest.getPitId();

        // The PIT id is decoded with the node's named writeable registry. A decode failure is
        // thrown out of this method before any future exists, so the listener is not called for
        // it.
        SearchContextId searchContextId = SearchContextId.decode(esContext.getNamedWriteableRegistry(), pitId);

        // Lock set is built before the lookup so it can be released whether or not a context is
        // found.
        SearchLock searchLocks = SearchLock.fromSearchContextId(searchContextId);

        CompletableFuture<Optional<PitContext>> pitContextFuture;

        // A context carried in the request saves the cache read across the nodes.
        if (closePitRequest.getPitContext().isPresent()) {
            pitContextFuture = CompletableFuture.completedFuture(closePitRequest.getPitContext());
        } else {
            PitContextCache pitContextCacheManager = new PitContextCache(esContext, executorService);
            pitContextFuture = pitContextCacheManager.lookupPitContext(searchContextId);
        }

        return pitContextFuture.thenComposeAsync(pitContext -> {
            if (pitContext.isPresent()) {
                String jobId = pitContext.get().getJobId();

                Blackboard blackboard = new Blackboard();

                // The Blackboard is local to this call, so the resources registered below exist
                // only to be released through the PIT key.
                JobKey pitResourceUser = blackboard.getOrCreate(ResourceType.PIT, pitId, id -> new JobKey(id, jobId));

                // Without a task the release runs under the empty task id; otherwise the id
                // combines the local node id with the task id.
                TaskId taskId = task == null
                        ?
                        TaskId.EMPTY_TASK_ID
                        :
                        new TaskId(esContext.getClusterService().localNode().getId(), task.getId());

                // Registers the job resource under the PIT user with a callback that releases it
                // through the client and cluster service.
                blackboard.getOrCreate(
                        ResourceType.JOB,
                        jobId,
                        id -> new JobResource(id, jobId, taskId),
                        pitResourceUser,
                        jobRes -> jobRes.release(esContext.getClient(), esContext.getClusterService()));


                TimeValue timeout = InternalActionSettings.resolveTimeout(esContext.getClusterService());

                // One data resource per projected field entry, keyed by its data id, each released
                // with the task id and the cluster-resolved timeout.
                pitContext.get()
                        .getJoinReferences()
                        .getProjectedFields()
                        .values()
                        .forEach(projectedFieldsReferences ->
                                blackboard.getOrCreate(
                                        ResourceType.DATA,
                                        projectedFieldsReferences.getDataId(),
                                        id -> new DataResource(id, jobId),
                                        pitResourceUser,
                                        phyDataRes ->
                                                phyDataRes.release(esContext.getClient(), taskId, timeout)));

                // Release the point in time resource registered above
                blackboard.release(ResourceType.PIT, closePitRequest.getPitId(), true);
            }

            // The lock-release future always completes normally (see releaseSearchLocks), so a
            // lock failure never fails the close.
            if (closePitRequest.isReleaseSearchLocks()) {
                return releaseSearchLocks(esContext.getClient(), searchLocks);
            }

            return CompletableFuture.completedFuture(null);
        }, executorService).whenCompleteAsync((aVoid, throwable) -> {
            // Building or delivering the OK response can throw; that exception is sent to
            // onFailure so the listener is still answered.
            if (throwable == null) {
                try {
                    ClosePitResponse rsp = new ClosePitResponse(RestStatus.OK);
                    listener.onResponse(rsp);
                } catch (Exception e) {
                    listener.onFailure(e);
                }
            } else {
                // Completion wrappers are removed first; a remaining non-Exception throwable is
                // wrapped in a PlannerException since the listener accepts only exceptions.
                throwable = ExceptionHelper.unwrapCompletion(throwable);

                Exception e = (throwable instanceof Exception) ? (Exception) throwable :
                        new PlannerException("Unexpected Error caught", throwable);

                listener.onFailure(e);
            }
        }, executorService);
    }

    @Override
    public void close() {

    }

    /**
     * Sends one release request for the whole lock set with the cluster-resolved timeout. Both
     * outcomes close the lock set and complete the future with null, so failures, full or per
     * node, are only logged.
     */
    private CompletableFuture<Void> releaseSearchLocks(Client client, SearchLock contextIds) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();

        ReleaseSearchLockRequestBuilder releaseLockBuilder = new ReleaseSearchLockRequestBuilder(client, contextIds);
        releaseLockBuilder.withTimeout(InternalActionSettings.resolveTimeout(esContext.getClusterService()));
        releaseLockBuilder.execute(new ActionListener<>() {

            @Override
            public void onResponse(ReleaseSearchLockResponse releaseSearchLockResponse) {
                try {
                    // Closed before logging; the finally block completes the future even if
                    // closing or logging throws.
                    contextIds.close();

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

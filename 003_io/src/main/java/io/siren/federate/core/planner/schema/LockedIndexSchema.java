/*
 * Pins a set of indices for as long as a query plan needs them. Construction first acquires a
 * search lock on the named indices and records a context id per shard target. It then fetches one
 * version number for those indices. Subclasses read indexNames, indicesVersion and contextIds
 * after the super constructor returns, to build their tables. The caller releases the lock through
 * releaseSearchLock; release is asynchronous and failures are only logged.
 */
package io.siren.federate.core.planner.schema;

import io.siren.federate.core.action.search.lock.ReleaseLockAction;
import io.siren.federate.core.action.search.lock.ReleaseLockRequest;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;
import io.siren.federate.core.action.search.lock.SearchLockAction;
import io.siren.federate.core.action.search.lock.SearchLockRequest;
import io.siren.federate.core.action.search.lock.SearchLockResponse;
import io.siren.federate.core.action.version.IndicesVersionAction;
import io.siren.federate.core.action.version.IndicesVersionRequest;
import io.siren.federate.core.action.version.IndicesVersionResponse;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.schema.impl.AbstractSchema;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.search.SearchShardTarget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LockedIndexSchema extends AbstractSchema {
    protected final PlannerContext context;
    protected final IndicesOptions indicesOptions;
    protected final String[] indexNames;
    /**
     * Maps each locked shard target to its search context id. It is filled only after a lock
     * request comes back with no failed shards.
     */
    protected final Map<SearchShardTarget, Long> contextIds;

    /**
     * Set once by fetchIndicesVersion during construction.
     */
    protected long indicesVersion;

    private static final Logger LOG = LoggerFactory.getLogger(LockedIndexSchema.class);

    protected LockedIndexSchema(PlannerContext context,
                                String preference,
                                IndicesOptions indicesOptions,
                                String[] indices) {
        this.context = context;
        this.indicesOptions = indicesOptions;
        this.indexNames = indices;
        this.contextIds = new HashMap<>();
        // If acquiring fails, acquireSearchLock has already released whatever contexts it opened,
        // so nothing needs releasing here.
        acquireSearchLock(preference);
        // the lock must not outlive a failed version lookup
        try {
            fetchIndicesVersion();
        } catch (Throwable e) {
            releaseSearchLock();
            throw e;
        }
    }

    private void fetchIndicesVersion() {
        IndicesVersionRequest indicesVersionBuilder = new IndicesVersionRequest(context.client(), IndicesVersionAction.INSTANCE);
        indicesVersionBuilder.setIndices(indexNames);
        indicesVersionBuilder.setIndicesOptions(indicesOptions);

        // Blocks until the response arrives. Any failed shard makes the whole lookup throw instead
        // of returning a partial version.
        IndicesVersionResponse indicesVersionRsp = indicesVersionBuilder.execute().actionGet();
        if (indicesVersionRsp.getFailedShards() > 0) {
            // Each shard failure's cause is attached as a suppressed exception, so one
            // PlannerException reports all of them.
            final PlannerException plannerException = new PlannerException("Unable to fetch version of indices {}", Arrays.toString(indexNames));
            Arrays.stream(indicesVersionRsp.getShardFailures()).forEach(shardFailure -> {
                 plannerException.addSuppressed(shardFailure.getCause());
            });
            throw plannerException;
        }
        this.indicesVersion = indicesVersionRsp.getVersion();
    }

    private void acquireSearchLock(String preference) {
        SearchLockRequest createLockBuilder = new SearchLockRequest(context.client(), SearchLockAction.INSTANCE)
                .preference(preference)
                .setIndices(indexNames)
                .setIndicesOptions(indicesOptions);
        SearchLockResponse createLockRsp = createLockBuilder.execute().actionGet();
        if (createLockRsp.getFailedShards() > 0) {
            // Contexts opened on the shards that did succeed are released before throwing. On this
            // path contextIds is never filled, so releaseSearchLock could not reach them.
            releaseLock(createLockRsp.getContextIds());
            final PlannerException plannerException = new PlannerException("Unable to acquire a search lock on indices {}", Arrays.toString(indexNames));
            Arrays.stream(createLockRsp.getShardFailures()).forEach(shardFailure -> {
                plannerException.addSuppressed(shardFailure.getCause());
            });
            throw plannerException;
        }
        contextIds.putAll(createLockRsp.getContextIds());
    }

    public void releaseSearchLock() {
        // Sends the release without waiting. The listener only logs, so the caller never learns
        // whether release succeeded.
        releaseLock(this.contextIds);
    }

    private void releaseLock(Map<SearchShardTarget, Long> contextIds) {

        ReleaseLockRequest releaseLockBuilder = new ReleaseLockRequest(context.client(), ReleaseLockAction.INSTANCE);
        releaseLockBuilder.setContextIds(contextIds);
        // On a response, each failed node is logged separately with its node id. A failure of the
        // whole request is logged once, in onFailure.
        releaseLockBuilder.execute(new ActionListener<ReleaseLockResponse>() {

            public void handleReleaseResponse(final ReleaseLockResponse releaseSearchLockResponse) {
                if (releaseSearchLockResponse.getFailedShards() > 0) {
                    for (final FailedNodeException failedNodeException : releaseSearchLockResponse.failures()) {
                        LOG.warn("Unable to fully release the search lock for indices " + Arrays.toString(indexNames) + " on node " + failedNodeException.nodeId(), failedNodeException);
                    }
                }
            }

            @Override
            public void onFailure(final Exception e) {
                LOG.warn("Unable to fully release the search lock for indices " + Arrays.toString(indexNames), e);
            }

            @Override
            public void onResponse(final ReleaseLockResponse response) {
                this.handleReleaseResponse(response);
            }
        });
    }

    public Map<SearchShardTarget, Long> getContextIds() {
        // Returns a read-only view of the live map rather than a copy, so later changes to
        // contextIds show through.
        return Collections.unmodifiableMap(contextIds);
    }

    public long getIndicesVersion() {
        return indicesVersion;
    }

    public int getContextCount() {
        // Number of shard targets that returned a context id when the lock was taken.
        return contextIds.size();
    }

}

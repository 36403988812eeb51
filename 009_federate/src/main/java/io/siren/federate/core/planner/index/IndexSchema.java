/*
 * Base for Calcite schemas over index patterns. Construction takes a search lock on the matching
 * indices, keeps the per-shard context ids that come back, and then fetches one version for those
 * indices. Both steps block. If either fails, the lock is released and construction ends with the
 * error, so a built schema holds both a lock and a version. Subclasses read version and contextIds
 * when they make tables, and both are set before any subclass constructor code runs. The lock is
 * freed only through releaseSearchLock.
 */
package io.siren.federate.core.planner.index;

import io.siren.federate.core.action.search.lock.CreateSearchLockAction;
import io.siren.federate.core.action.search.lock.CreateSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockAction;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.version.GetVersionAction;
import io.siren.federate.core.version.IndicesVersionRequestBuilder;
import io.siren.federate.core.version.VersionResponse;
import io.siren.federate.core.planner.EsServices;
import io.siren.federate.core.planner.PlannerException;

import java.util.Arrays;
import java.util.Map;

import org.apache.calcite.schema.impl.AbstractSchema;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.search.SearchShardTarget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@code Schema} over a set of indices.
 *
 * <p>When building a schema a search lock is acquired on the indices and their version is collected. If the version
 * cannot be fetched, the search lock is released again.</p>
 *
 * This class is <strong>not</strong> thread-safe.
 */
public abstract class IndexSchema extends AbstractSchema {

    protected final EsServices context;
    protected final String[] indexPatterns;
    /**
     * Set once by fetchVersion during construction and handed to tables as is.
     */
    protected long version;
    /**
     * Context ids per shard target returned by the lock request; these are also what
     * releaseSearchLock sends.
     */
    protected Map<SearchShardTarget, Long> contextIds;

    private final static Logger LOGGER = LoggerFactory.getLogger(IndexSchema.class);

    protected IndexSchema(EsServices context, String[] indices) {
        this.context = context;
        this.indexPatterns = indices;

        // The lock is taken first, so the version is read while the indices are already locked.
        acquireSearchLock();
        // Catching Throwable covers errors as well as the PlannerException from a failed version
        // fetch, and the original is rethrown unchanged.
        try {
            fetchVersion();
        } catch (Throwable e) {
            //Release search lock
            releaseSearchLock();
            throw e;
        }
    }

    private void fetchVersion() {
        IndicesVersionRequestBuilder indicesVersionBuilder = new IndicesVersionRequestBuilder(this.context.getClient(),
                GetVersionAction.INSTANCE);

        indicesVersionBuilder.setIndices(indexPatterns);

        VersionResponse indicesVersionRsp = indicesVersionBuilder.execute().actionGet();
        // Any failed shard makes the version incomplete, so construction fails rather than keeping
        // a partial version.
        if (indicesVersionRsp.getFailedShards() > 0) {
            throw new PlannerException("Unable to fetch version of indices " + Arrays.toString(indexPatterns));
        }

        // computeVersion reduces the response to the single long that the schema keeps.
        this.version = indicesVersionRsp.computeVersion();// TODO Do we have to compute a combined version ?
    }

    private void acquireSearchLock() {
        CreateSearchLockRequestBuilder createLockBuilder = new CreateSearchLockRequestBuilder(this.context.getClient(),
                CreateSearchLockAction.INSTANCE);

        createLockBuilder.setIndices(indexPatterns);

        CreateSearchLockResponse createLockRsp = createLockBuilder.execute().actionGet();

        // Stored before the failure check, so that releaseSearchLock can free the contexts already
        // obtained on the shards that succeeded.
        contextIds = createLockRsp.getContextIds();

        // Any failed shard releases the contexts acquired on the other shards and aborts construction.
        if (createLockRsp.getFailedShards() > 0) {
            releaseSearchLock();
            throw new PlannerException("Unable to acquire a search lock on indices " + Arrays.toString(indexPatterns));
        }
    }

    /**
     * Sends the release without waiting: the call returns at once. Any failure, whether of the
     * whole request or on single nodes, is only logged and never thrown.
     */
    public void releaseSearchLock() {
        ReleaseSearchLockRequestBuilder releaseLockBuilder = new ReleaseSearchLockRequestBuilder(this.context.getClient(),
                ReleaseSearchLockAction.INSTANCE);
        releaseLockBuilder.setContextIds(contextIds);
        releaseLockBuilder.execute(new ActionListener<ReleaseSearchLockResponse>() {
            // Logs one warning per failed node, naming that node's id.
            public void handleResponse(ReleaseSearchLockResponse releaseSearchLockResponse) {
                if (releaseSearchLockResponse.getFailedShards() > 0) {
                    for (FailedNodeException f : releaseSearchLockResponse.failures()) {
                        LOGGER.warn("Unable to fully release the search lock for indices " + Arrays.toString(indexPatterns) +
                                " on node " + f.nodeId(), f);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                LOGGER.warn("Unable to fully release the search lock for indices " + Arrays.toString(indexPatterns), e);
            }

            @Override
            public void onResponse(ReleaseSearchLockResponse releaseSearchLockResponse) {
                handleResponse(releaseSearchLockResponse);
            }
        });
    }

    /**
     * Returns the map held by the schema itself, not a copy.
     */
    public Map<SearchShardTarget, Long> getContextIds() {
        return contextIds;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Number of shard contexts held under the lock.
     */
    public int getContextCount() {
        return contextIds.size();
    }

}

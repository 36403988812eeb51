package io.siren.federate.core.planner.indexing;

import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.search.builder.PointInTimeBuilder;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.job.report.StageTimer;

/**
 * This registry keeps track of all indices involved in a request
 * by acquiring resources for every index referenced in the query.
 * Indices are registered by the method
 * {@link IndexRegistry#registerIndex(String, IndicesOptions, PointInTimeBuilder, StageTimer) registerIndex}
 * The registry should ensure complete release of these resources.
 * These resources are futures pointing to:
 *   - a lock
 *   - a fingerprint
 * that can change according to the implementation
 * The purpose of this component is to keep track of resources acquired
 * and the ability to wait for their completion.
 *
 */
public interface IndexRegistry {
    /**
     * Acquires resources for the given index, and registers the index as
     * consumer of these resources.
     * The implementation should ensure such resource are released at some time.
     * @param index the index to register
     */
    void registerIndex(String index, IndicesOptions indicesOptions, PointInTimeBuilder pointInTimeBuilder, StageTimer timeReport);

    /**
     * Returns the names of all registered indices
     */
    String[] getIndexNames();

    /**
     * Future of the search context ids held for the index. The index must have been registered
     * first.
     */
    CompletableFuture<SearchLocks> getLockFuture(String index);

    /**
     * Fingerprint future for a registered index. The locking implementation returns null for an
     * index that was never registered.
     */
    CompletableFuture<Long> getFingerprintFuture(String index);
}

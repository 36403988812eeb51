package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.search.lock.SearchLock;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.search.builder.PointInTimeBuilder;

/**
 * A registry to keep track of locks and fingerprints.
 */
public interface SearchLockRegistry {
    /**
     * SearchLockManager treats a null pointInTimeBuilder as no pit and acquires its own lock for
     * the index.
     */
    void addIndex(String index, IndicesOptions indicesOptions, PointInTimeBuilder pointInTimeBuilder);

    String[] getIndexNames();

    /**
     * Returns the SearchLock associated to an index.
     */
    CompletableFuture<SearchLock> getLocks(String index);

    Collection<CompletableFuture<SearchLock>> getAllLocks();

    /**
     * SearchLockManager returns null for an index that was never added.
     */
    CompletableFuture<Long> getFingerprint(String index);

    CompletableFuture<Void> releaseAll();
}

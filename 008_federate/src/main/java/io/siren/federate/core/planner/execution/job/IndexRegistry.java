package io.siren.federate.core.planner.execution.job;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.search.builder.PointInTimeBuilder;

import io.siren.federate.core.action.search.lock.SearchLocks;

/**
 * Collects the indices searched by a plan and exposes futures for their locks and versions.
 */
public interface IndexRegistry {
    /**
     * Registers an index accessed by a search request.
     */
    void searchIndex(String index, IndicesOptions indicesOptions, PointInTimeBuilder pit);

    /**
     * Returns the searched indices
     */
    String[] indices();

    /**
     * Returns a future of the locks of the given index.
     */
    CompletableFuture<SearchLocks> lockIndex(String index);

    /**
     * Returns the futures of the index locks.
     */
    Collection<CompletableFuture<SearchLocks>> pendingLocks();

    /**
     * Returns a future of the version of the given index.
     */
    CompletableFuture<Long> indexVersion(String index);

    CompletableFuture<Void> refreshAll();
}

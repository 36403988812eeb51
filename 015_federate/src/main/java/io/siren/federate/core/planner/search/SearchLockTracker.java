/*
 * Contract for tracking per-index search locks and fingerprints as futures: acquire registers an
 * index, the getters read what was registered by index name, and release or releaseAll give the
 * locks back once the caller is done.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.codec.OperationTiming;
import io.siren.federate.core.action.search.lock.ContextIds;

import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.search.builder.PointInTimeBuilder;

public interface SearchLockTracker {

    void acquire(final String index,
                 final IndicesOptions indicesOptions,
                 final PointInTimeBuilder pointInTimeBuilder,
                 final OperationTiming timeReport);

    String[] getIndices();

    CompletableFuture<ContextIds> getSearchLock(String index);

    CompletableFuture<Long> getFingerprint(String index);

    CompletableFuture<Void> release(final String index);

    CompletableFuture<Void> releaseAll();
}

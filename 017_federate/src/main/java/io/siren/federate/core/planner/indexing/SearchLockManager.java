/*
 * Keeps one shared lock future per index together with a reference count, so users of the same
 * index share one lock acquisition, and the release callback runs once, when the count falls to
 * zero. acquire creates the entry inside compute, so the supplier is invoked only when no entry
 * exists for the index. retain and release adjust the count. releaseAll runs the callbacks and
 * empties the map whatever the counts are. Count changes and removal at zero for acquire and
 * release happen inside ConcurrentHashMap's per-key compute methods.
 */
package io.siren.federate.core.planner.indexing;

import com.google.common.annotations.VisibleForTesting;
import io.siren.federate.core.action.search.lock.SearchLocks;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Holds search locks per index.
 * For each index, a ref count is associated to the future of its locks
 * and a release function.
 */
public class SearchLockManager {

    private final ConcurrentMap<String, RefCount> refCounts = new ConcurrentHashMap<>();

    public void acquire(String index,
                        Supplier<CompletableFuture<SearchLocks>> future,
                        Consumer<CompletableFuture<SearchLocks>> onRelease) {
        // Only the caller that creates the entry has its supplier invoked and its onRelease kept;
        // later acquirers just increment the count and share the first caller's lock future and
        // callback.
        refCounts.compute(index, (key, existing) -> {
            RefCount refCount = existing == null ? new RefCount(future.get(), onRelease) : existing;
            refCount.count.incrementAndGet();
            return refCount;
        });
    }

    public String[] indices() {
        return refCounts.keySet().toArray(new String[0]);
    }

    public void release(String index) {
        // A one-element array lets the lambda pass the removed entry out of computeIfPresent,
        // which itself returns null both on removal and when the key is absent.
        RefCount[] removed = new RefCount[1];
        RefCount refCount = refCounts.computeIfPresent(index, (key, existing) -> {
            if (existing.count.decrementAndGet() == 0) {
                removed[0] = existing;
                return null;
            }
            return existing;
        });
        // A null result with nothing removed means the index had no entry. For example, acquire
        // twice, then release leaves count 1; a second release reaches 0, removes the entry and
        // runs the callback; a third release throws here.
        if (refCount == null && removed[0] == null) {
            throw new IllegalArgumentException("No search lock associated with " + index);
        }
        if (removed[0] != null) {
            // The callback runs after computeIfPresent returns, not inside the remapping function.
            removed[0].release();
        }
    }

    /**
     * Only increments an existing entry and never creates one, so the index must have been
     * acquired first.
     */
    public void retain(String index) {
        RefCount refCount = refCounts.get(index);
        if (refCount == null) {
            throw new IllegalArgumentException("No search lock associated with " + index);
        }
        refCount.count.incrementAndGet();
    }

    @VisibleForTesting
    public int totalRefCount() {
        return refCounts.values().stream().mapToInt(refCount -> refCount.count.intValue()).sum();
    }

    /**
     * Releases every held lock, regardless of its ref count, and clears the manager.
     */
    public void releaseAll() {
        // Every callback runs once here whatever its count, so entries with count above one are
        // released only once.
        refCounts.forEach((index, refCount) -> refCount.release());
        refCounts.clear();
    }

    public CompletableFuture<SearchLocks> lockFuture(String index) {
        RefCount refCount = refCounts.get(index);
        if (refCount == null) {
            throw new IllegalArgumentException("No search lock associated with " + index);
        }
        return refCount.lockFuture;
    }

    private static final class RefCount {

        /**
         * Starts at zero; acquire increments it straight after creating the entry, so a live entry
         * holds at least 1 through acquire.
         */
        final AtomicInteger count = new AtomicInteger();
        final CompletableFuture<SearchLocks> lockFuture;
        final Consumer<CompletableFuture<SearchLocks>> onRelease;

        RefCount(CompletableFuture<SearchLocks> futureLocks, Consumer<CompletableFuture<SearchLocks>> onRelease) {
            this.lockFuture = futureLocks;
            this.onRelease = onRelease;
        }

        void release() {
            this.onRelease.accept(this.lockFuture);
        }
    }
}

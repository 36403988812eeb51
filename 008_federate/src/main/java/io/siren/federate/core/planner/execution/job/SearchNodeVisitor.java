/*
 * Walks a rewritten plan and, for each search or join node, registers every resolved index of its
 * search request with an IndexRegistry, then attaches callbacks to that index's lock and version
 * futures. setTime seeds both the fixed start time and latestTime. Each future completion runs on
 * the given executor and can only raise latestTime, so getLatestTime never goes below getTime.
 */
package io.siren.federate.core.planner.execution.job;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.action.search.SearchRequest;

import io.siren.federate.core.planner.rewrite.JoinNode;
import io.siren.federate.core.planner.rewrite.PlanVisitor;
import io.siren.federate.core.planner.rewrite.SearchRequestNode;

public class SearchNodeVisitor implements PlanVisitor<Void> {
    private final ExecutorService executor;
    private final IndexRegistry indexRegistry;
    /**
     * Written only by setTime; the callbacks never touch it.
     */
    private long time;
    /**
     * Atomic because the future callbacks update it from executor threads.
     */
    private final AtomicLong latestTime;

    public SearchNodeVisitor(ExecutorService executorService, IndexRegistry indexRegistry) {
        this.latestTime = new AtomicLong();
        this.indexRegistry = indexRegistry;
        this.executor = executorService;
    }

    public void setTime(long time) {
        this.time = time;
        this.latestTime.set(time);
    }

    /**
     * @return The time given to {@link #setTime(long)}.
     */
    public long getTime() {
        return time;
    }

    /**
     * @return The latest completion time of the index lock and version futures.
     */
    public long getLatestTime() {
        return latestTime.get();
    }

    @Override
    public Void visit(SearchRequestNode node, List<Void> list) {
        indexSearchRequest(node);
        return null;
    }

    @Override
    public Void visit(JoinNode node, List<Void> list) {
        // JoinNode is passed where a SearchRequestNode is expected, so the indices of its own
        // search request are registered just as for a plain search node.
        indexSearchRequest(node);
        return null;
    }

    private void updateLatestTime() {
        long end = System.currentTimeMillis();
        // Taking the max keeps a late-running callback with an older timestamp from lowering the
        // value. Example: with prev 1500 and end 1400, it stays 1500.
        latestTime.updateAndGet(prev -> Math.max(prev, end));
    }

    private void indexSearchRequest(SearchRequestNode node) {
        final SearchRequest searchRequest = node.getSearchRequest();
        for (String index : node.getResolvedIndices()) {
            this.indexRegistry.searchIndex(index, searchRequest.indicesOptions(), searchRequest.pointInTimeBuilder());
            if (this.indexRegistry.lockIndex(index) == null) {
                continue; // registry closed: nothing was registered for this index
            }
            this.indexRegistry.lockIndex(index)
                    .thenRunAsync(this::updateLatestTime, executor);
            this.indexRegistry.indexVersion(index)
                    .thenRunAsync(this::updateLatestTime, executor);
        }
    }
}

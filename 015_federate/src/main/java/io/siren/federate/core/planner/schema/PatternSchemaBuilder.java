/*
 * Visitor that starts one asynchronous DocumentSchema build per visited search node, plain or
 * join. Each build waits for every index's locks and fingerprint and for the node's index schema.
 * It then runs on the executor to merge the locks, compute a version from the fingerprints,
 * register fields, and push latestTime forward. collectSchemas waits on all builds started so far
 * and returns their schemas in visit order. setStartTime is expected before visiting so latestTime
 * has a base.
 */
package io.siren.federate.core.planner.schema;

import io.siren.federate.core.action.lock.context.ContextIds;
import io.siren.federate.core.index.IndexMetadataSchema;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerSession;
import io.siren.federate.core.planner.execution.job.SearchLockRegistry;
import io.siren.federate.core.planner.search2.CanMatchNodeVisitor;
import io.siren.federate.core.planner.search2.JoinSearchRequestNode;
import io.siren.federate.core.planner.search2.SearchRequestNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Visits search request nodes and asynchronously builds a {@link DocumentSchema} for each of them.
 */
public class PatternSchemaBuilder implements CanMatchNodeVisitor<Void> {
    private final PlannerSession planner;

    private final ExecutorService executor;
    private final PlannerContext elasticsearchContext;
    private final SearchLockRegistry jobService;

    /**
     * Read by collectSchemas when it is called, so builds started after that call are not part of
     * its result.
     */
    private final List<CompletableFuture<DocumentSchema>> pendingSchemas;
    private long startTime;
    /**
     * Atomic because builds finish on executor threads and may update it concurrently; it only
     * ever grows to the latest finish time.
     */
    private AtomicLong latestTime = new AtomicLong();

    public PatternSchemaBuilder(final ExecutorService executorService, final PlannerContext elasticsearchContext,
                                final PlannerSession planner) {
        this.executor = executorService;
        this.elasticsearchContext = elasticsearchContext;
        this.planner = planner;
        this.jobService = planner.getSearchLockRegistry();
        this.pendingSchemas = new ArrayList<>();
    }

    /**
     * Resets latestTime too, so a later completion time is never compared against a stale value.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        latestTime.set(startTime);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLatestTime() {
        return latestTime.get();
    }

    private CompletableFuture<DocumentSchema> buildSchemaFuture(SearchRequestNode node) {
        final String[] concreteIndices = node.getConcreteIndices();
        // Two futures per index (locks and fingerprint) plus the index schema; for example three
        // indices give capacity 7.
        final List<CompletableFuture<?>> futureCollectors = new ArrayList<>(concreteIndices.length * 2 + 1);
        for (String index : concreteIndices) {
            futureCollectors.add(jobService.getLocks(index));
            futureCollectors.add(jobService.getFingerprint(index));
        }
        final CompletableFuture<IndexMetadataSchema> futureIndexSchema = node.getIndexSchema();
        futureCollectors.add(futureIndexSchema);
        // If any collected future fails, allOf completes exceptionally, the function below is
        // skipped, and the returned future fails too.
        final CompletableFuture<Void> futureContextIdsCollectors = CompletableFuture.allOf(futureCollectors.toArray(new CompletableFuture<?>[0]));
        return futureContextIdsCollectors.thenApplyAsync(v -> {
                    int nbLocks = 0;
                    for (String index : concreteIndices) {
                        // Lock counts are summed first so the merged ContextIds can be sized
                        // before any merge.
                        nbLocks += jobService.getLocks(index).join().getLockCount();
                    }
                    final ContextIds mergedLocks = new ContextIds(nbLocks);
                    // A TreeMap orders fingerprints by index name, so the version does not depend
                    // on the order of concreteIndices.
                    final Map<String, Long> mergedFingerprints = new TreeMap<>();
                    for (String index : concreteIndices) {
                        mergedLocks.merge(jobService.getLocks(index).join());
                        mergedFingerprints.put(index, jobService.getFingerprint(index).join());
                    }
                    final IndexMetadataSchema schema = futureIndexSchema.join();
                    // The node's dewey path string becomes the schema alias.
                    final DocumentSchema indexPatternSchema = new DocumentSchema(node.getDeweyPathString(), elasticsearchContext, planner.getTypeFactory(), computeVersion(mergedFingerprints), concreteIndices, mergedLocks, schema);
                    indexPatternSchema.registerFields(schema.getFields());
                    final long end = System.currentTimeMillis();
                    latestTime.updateAndGet(prev -> Math.max(prev, end));
                    return indexPatternSchema;
                }
                , executor);
    }

    /**
     * Polynomial hash over the fingerprints in map order, starting at 1. For example {a:5, b:7}
     * gives 31*1+5=36, then 31*36+7=1123. An empty map gives 1, and long overflow wraps silently.
     */
    private static long computeVersion(Map<String, Long> fingerprints) {
        long version = 1;
        for (Long indexFingerprint : fingerprints.values()) {
            version = 31 * version + indexFingerprint;
        }
        return version;
    }

    public CompletableFuture<DocumentSchema[]> collectSchemas(PlannerSession planner) {
        CompletableFuture<Void> futureCalciteSchemas = CompletableFuture.allOf(pendingSchemas.toArray(new CompletableFuture<?>[0]));
        // The schemas keep the order of pendingSchemas, which is visit order; a failed build makes
        // the returned future fail.
        return futureCalciteSchemas.thenApplyAsync(aVoid -> pendingSchemas.stream().map(CompletableFuture::join).toArray(DocumentSchema[]::new), executor);
    }

    private void collectNode(final SearchRequestNode node) {
        pendingSchemas.add(buildSchemaFuture(node));
    }

    @Override
    public Void visit(final SearchRequestNode node, List<Void> list) {
        // Child results are ignored and null is returned, because the visitor's value type is
        // Void.
        collectNode(node);
        return null;
    }

    @Override
    public Void visit(final JoinSearchRequestNode node, List<Void> list) {
        // Join nodes get the same treatment as plain search nodes: one schema built from their own
        // concrete indices.
        collectNode(node);
        return null;
    }
}

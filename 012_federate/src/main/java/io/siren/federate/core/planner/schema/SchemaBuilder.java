/*
 * Visits a plan and starts an asynchronous SearchSchema build on the executor for each index
 * pattern or data source node. Each build waits for the search lock and fingerprint of every
 * concrete index and for the node's field types. It then merges the locks, derives a version from
 * the fingerprints and populates the schema. buildSchemas should be called after the traversal; it
 * returns one future holding every schema in visit order. lastModifiedTime records when the latest
 * build finished, while startTime is only stored for callers.
 */
package io.siren.federate.core.planner.schema;

import io.siren.federate.core.engine.search.context.SearchContextIds;
import io.siren.federate.core.index.IndexFieldTypes;
import io.siren.federate.core.planner.BasePlanner;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.execution.IndexRegistry;
import io.siren.federate.core.planner.plan.DataSourceNode;
import io.siren.federate.core.planner.plan.IndexPatternNode;
import io.siren.federate.core.planner.plan.PlanVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

public class SchemaBuilder implements PlanVisitor<Void> {
    private final ExecutorService executor;
    private final PlannerContext context;
    private final IndexRegistry indexRegistry;

    /**
     * One future is appended per visited node, in visit order, and buildSchemas reads the list
     * back in that order.
     */
    private final List<CompletableFuture<SearchSchema>> pendingSchemas;

    private long startTime;
    /**
     * This field is atomic because builds finish on executor threads. It keeps the largest
     * completion time, in milliseconds, seen so far.
     */
    private AtomicLong lastModifiedTime = new AtomicLong();


    public SchemaBuilder(ExecutorService executorService,
                         PlannerContext elasticsearchContext, IndexRegistry indexRegistry) {
        executor = executorService;
        context = elasticsearchContext;
        this.indexRegistry = indexRegistry;

        pendingSchemas = new ArrayList<>();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime.get();
    }

    private CompletableFuture<SearchSchema> buildSchema(IndexPatternNode node) {
        final String[] concreteIndices = node.getConcreteIndices();
        // The capacity allows two futures per index plus the field-types future.
        final List<CompletableFuture<?>> futureCollectors = new ArrayList<>(concreteIndices.length * 2 + 1);
        for (final String index : concreteIndices) {
            futureCollectors.add(indexRegistry.getSearchLock(index));
            futureCollectors.add(indexRegistry.getFingerprint(index));
        }
        final CompletableFuture<IndexFieldTypes> futureIndexSchema = node.getIndexSchema();
        futureCollectors.add(futureIndexSchema);
        final CompletableFuture<Void> futureContextIdsCollectors =
                CompletableFuture.allOf(futureCollectors.toArray(new CompletableFuture[0]));

        return futureContextIdsCollectors.thenApplyAsync((v) -> {
            // Lock counts are summed first so SearchContextIds is sized for every lock before any
            // are merged.
            int nbLocks = 0;
            for (final String index : concreteIndices) {
                nbLocks += indexRegistry.getSearchLock(index).join().count();
            }
            final SearchContextIds mergedLocks = new SearchContextIds(nbLocks);
            // A TreeMap iterates by index name, so computeVersion gives the same result whatever
            // order the indices arrive in. If an index name repeats, only one fingerprint is kept.
            final Map<String, Long> mergedFingerprints = new TreeMap<>();
            for (final String index : concreteIndices) {
                mergedLocks.merge(indexRegistry.getSearchLock(index).join());
                mergedFingerprints.put(index, indexRegistry.getFingerprint(index).join());
            }
            final List<String> fields = node.getFields();
            final SearchSchema indexPatternSchema = new SearchSchema(node.getAlias(), context,
                    computeVersion(mergedFingerprints), concreteIndices, mergedLocks, futureIndexSchema.join());
            indexPatternSchema.populate(node.getMappings().types(), fields);
            long end = System.currentTimeMillis();
            // Taking the maximum keeps the latest time even when builds finish out of order.
            lastModifiedTime.updateAndGet(prev -> Math.max(prev, end));
            return indexPatternSchema;
        }, executor);
    }

    /**
     * Builds a global fingerprint from the fingerprints of all the considered indices.
     * @param fingerprints all fingerprints
     * @return the global fingerprint
     */
    private static long computeVersion(Map<String, Long> fingerprints) {
        long version = 1;
        for (final Long indexFingerprint : fingerprints.values()) {
            // Example: fingerprints 5 then 7 give 31*1+5 = 36, then 31*36+7 = 1123. With no
            // indices the version stays 1. Long arithmetic wraps silently on overflow.
            version = 31 * version + indexFingerprint;
        }
        return version;
    }

    public CompletableFuture<SearchSchema[]> buildSchemas(BasePlanner planner) {
        final CompletableFuture<Void> futureCalciteSchemas =
                CompletableFuture.allOf(pendingSchemas.toArray(new CompletableFuture[0]));
        // If any pending build fails, allOf and therefore the returned future complete
        // exceptionally.
        return futureCalciteSchemas.thenApplyAsync(aVoid ->
                pendingSchemas.stream()
                        .map(CompletableFuture::join).toArray(SearchSchema[]::new), executor);
    }

    private void scheduleSchema(IndexPatternNode node) {
        pendingSchemas.add(buildSchema(node));
    }

    @Override
    public Void visitIndexPattern(IndexPatternNode node, List<Void> childResults) {
        scheduleSchema(node);
        return null;
    }

    @Override
    public Void visitDataSource(DataSourceNode node, List<Void> childResults) {
        // A DataSourceNode is scheduled exactly like an index pattern, since it is passed where an
        // IndexPatternNode is expected.
        scheduleSchema(node);
        return null;
    }
}

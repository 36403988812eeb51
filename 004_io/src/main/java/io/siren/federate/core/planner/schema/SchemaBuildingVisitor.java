/*
 * Schedules one asynchronous IndexSchema build per index or composite node while walking a query
 * plan, then gathers the results. Each build waits for the context ids and fingerprint of every
 * concrete index, plus the node's field mappings. It then merges them on the executor into one
 * schema, with a version derived from the fingerprints and every mapped field added. Visit the
 * plan first, then call collectSchemas, which returns the schemas in scheduling order. latestTime
 * records the latest build completion, starting from the value passed to setStartTime.
 */
package io.siren.federate.core.planner.schema;

import io.siren.federate.core.planner.ElasticsearchContext;
import io.siren.federate.core.planner.QueryPlanner;
import io.siren.federate.core.planner.cache.index.IndexRegistry;
import io.siren.federate.core.planner.node.CompositeNode;
import io.siren.federate.core.planner.node.IndexNode;
import io.siren.federate.core.planner.node.NodeVisitor;
import io.siren.federate.core.index.FieldMappings;
import io.siren.federate.core.common.cache.context.ContextIdSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This visitor iterates through the query plan and builds, asynchronously, an {@link IndexSchema} for each index node,
 * taking into account the fingerprints of the concrete indices of that node.
 */
public class SchemaBuildingVisitor implements NodeVisitor<Void> {

    /**
     * Runs the merge step of each build and the final collection step.
     */
    private final ExecutorService executor;
    private final ElasticsearchContext esContext;
    private final IndexRegistry indexRegistry;

    /**
     * Holds the futures in the order the nodes were visited, and collectSchemas keeps this order.
     */
    private final List<CompletableFuture<IndexSchema>> pendingSchemas;
    private long startTime;
    /**
     * Holds the running maximum of the start time and each build's finish time in milliseconds. It
     * is atomic because builds finish on executor threads.
     */
    private AtomicLong latestTime = new AtomicLong();

    public SchemaBuildingVisitor(ExecutorService executorService,
                                 ElasticsearchContext esContext,
                                 IndexRegistry indexRegistry) {
        this.executor = executorService;
        this.esContext = esContext;
        this.indexRegistry = indexRegistry;
        this.pendingSchemas = new ArrayList<>();
    }

    /**
     * Call this before visiting, since builds only ever raise latestTime above this value.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        this.latestTime.set(startTime);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLatestTime() {
        return this.latestTime.get();
    }

    private CompletableFuture<IndexSchema> buildIndexSchema(IndexNode node) {
        String[] concreteIndices = node.getConcreteIndices();

        // wait for the context ids and the fingerprint of each index, and for the field mappings of the node
        List<CompletableFuture<?>> futureCollectors = new ArrayList<>(concreteIndices.length * 2 + 1);
        // Each index adds two futures and the mappings add one, which matches the capacity given
        // to the list.
        for (String index : concreteIndices) {
            futureCollectors.add(indexRegistry.getContextIds(index));
            futureCollectors.add(indexRegistry.getFingerprint(index));
        }

        CompletableFuture<FieldMappings> futureIndexSchema = node.getFieldMappings();
        futureCollectors.add(futureIndexSchema);

        // allOf completes only when every collected future does, and it fails if any of them
        // fails. In that case the merge below never runs and the returned future fails too.
        CompletableFuture<Void> futureContextIdsCollectors = CompletableFuture
                .allOf(futureCollectors.toArray(new CompletableFuture[0]));

        // use the async version to delegate the completion flow to the provided executor
        return futureContextIdsCollectors
                .thenApplyAsync(v -> {
                    // The sum of context id set sizes sizes the merged set up front. For example,
                    // indices with 2 and 3 context ids give a capacity of 5.
                    int nbLocks = 0;
                    for (String index : concreteIndices) {
                        nbLocks += indexRegistry.getContextIds(index).join().size();
                    }

                    ContextIdSet mergedLocks = new ContextIdSet(nbLocks);
                    // The TreeMap orders fingerprints by index name, so the version does not
                    // depend on the order of concreteIndices.
                    Map<String, Long> mergedFingerprints = new TreeMap<>();
                    for (String index : concreteIndices) {
                        mergedLocks.addDisjoint(indexRegistry.getContextIds(index).join());
                        mergedFingerprints.put(index, indexRegistry.getFingerprint(index).join());
                    }

                    FieldMappings schema = futureIndexSchema.join();
                    IndexSchema indexPatternSchema = new IndexSchema(node.getAlias(),
                                                                     esContext,
                                                                     fingerprintVersion(mergedFingerprints),
                                                                     concreteIndices,
                                                                     mergedLocks,
                                                                     schema);

                    // Every field in the mappings is added, so the schema's table covers the
                    // node's whole mapping.
                    indexPatternSchema.addFields(schema.getFields());
                    long end = System.currentTimeMillis();
                    // Taking the max keeps latestTime from going backwards when builds finish out
                    // of order.
                    latestTime.updateAndGet(prev -> Math.max(prev, end));
                    return indexPatternSchema;
                }, executor);
    }

    private static long fingerprintVersion(Map<String, Long> fingerprints) {
        // Folds the fingerprints as version = 31 * version + fingerprint, starting at 1. For
        // fingerprints 2 then 3, this gives 31 * (31 * 1 + 2) + 3 = 1026. Long arithmetic wraps on
        // overflow without error, and an empty map yields 1.
        long version = 1;
        for (Long indexFingerprint: fingerprints.values()) {
            version = 31 * version + indexFingerprint;
        }

        return version;
    }

    public CompletableFuture<IndexSchema[]> collectSchemas(QueryPlanner planner) {
        // The array is taken when this is called, so call it only after every node has been
        // visited.
        CompletableFuture<Void> futureCalciteSchemas = CompletableFuture
                .allOf(pendingSchemas.toArray(new CompletableFuture[0]));
        // The joins here do not block because allOf has already completed, and the results keep
        // their scheduling order.
        return futureCalciteSchemas.thenApplyAsync(aVoid ->
                pendingSchemas.stream().map(CompletableFuture::join)
                        .toArray(IndexSchema[]::new), executor);
    }

    private void scheduleIndexNode(IndexNode node) {
        // Starts the build immediately; nothing waits on it until collectSchemas.
        pendingSchemas.add(buildIndexSchema(node));
    }


    @Override
    public Void visitIndexNode(IndexNode node, List<Void> children) {
        // Index nodes and composite nodes are handled the same way, with one schema each; the
        // children's results are ignored.
        scheduleIndexNode(node);
        return null;
    }

    @Override
    public Void visitCompositeNode(CompositeNode node, List<Void> childViews) {
        scheduleIndexNode(node);
        return null;
    }
}

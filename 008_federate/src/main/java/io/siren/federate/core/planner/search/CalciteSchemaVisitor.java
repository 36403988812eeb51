/*
 * Builds one Calcite schema per visited plan node, asynchronously. Visiting a node only schedules
 * a future that waits for the search locks and fingerprints of each concrete index, taken from the
 * job's resource registry, and for the field metadata future stored on the node. Once all of these
 * are done, it merges them into an ElasticsearchSchema on the executor. collectIndexSchemas then
 * waits for every scheduled future and returns the schemas in visit order, so it must be called
 * after the traversal. The registry resources and the node's index schema must therefore exist
 * before the visit.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.query.JobContext;
import io.siren.federate.core.planner.join.FieldMetadataResolver;
import io.siren.federate.core.planner.join.JoinRequestNode;
import io.siren.federate.core.planner.join.NodeVisitor;
import io.siren.federate.core.planner.join.PlanNodeImpl;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchSchema;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory;
import io.siren.federate.core.util.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public class CalciteSchemaVisitor implements NodeVisitor<Void> {
    private final PlannerContext context;
    private final ResourceManager registry;
    private final ExecutorService executor;
    private final List<CompletableFuture<ElasticsearchSchema>> pendingSchemas;
    private final Stopwatch timeReport;

    private final static ElasticsearchTypeFactory typeFactory = new ElasticsearchTypeFactory();

    public CalciteSchemaVisitor(final PlannerContext elasticsearchContext,
                                final JobContext jobContext,
                                final ExecutorService executorService,
                                final Stopwatch timeReport) {
        this.context = elasticsearchContext;
        this.registry = jobContext.getResourceBlackboard();
        this.timeReport = timeReport;
        this.executor = executorService;
        this.pendingSchemas = new ArrayList<>();
    }

    private CompletableFuture<ElasticsearchSchema> buildIndexSchema(final PlanNodeImpl node) {
        final var concreteIndices = node.getIndices();

        // Collect all pending future
        final List<CompletableFuture<?>> futureCollectors = new ArrayList<>(concreteIndices.length*2 + 1);
        for(final var index: concreteIndices) {
            final var tableResource = registry.get(ResourceId.indexResourceId, index);
            futureCollectors.add(tableResource.getSearchLocks());
            futureCollectors.add(tableResource.getFingerprint());
        }

        // Add the schema collector
        final CompletableFuture<FieldMetadataResolver> futureIndexSchema =  node.getIndexSchema();
        futureCollectors.add(futureIndexSchema);

        // Wait on all futures
        final CompletableFuture<Void> futureContextIdsCollectors = CompletableFuture.allOf(futureCollectors.toArray(new CompletableFuture[0]));
        // Runs only once allOf completes, so every join below returns at once instead of blocking;
        // a failure in any input future fails the returned schema future.
        return futureContextIdsCollectors.thenApplyAsync(v -> {
            // Merge the searchLocks
            int nbLocks = 0;
            for(final var indexName: concreteIndices) {
                final var tableResource = registry.get(ResourceId.indexResourceId, indexName);
                nbLocks += tableResource.getSearchLocks().join().size();
            }
            final SearchLocks mergedLocks = new SearchLocks(nbLocks);
            // Sorted by index name so the schema version below does not depend on the order of the
            // concrete indices.
            final Map<String, Long> mergedFingerprints = new TreeMap<>();
            for(final var indexName: concreteIndices) {
                final var tableResource = registry.get(ResourceId.indexResourceId, indexName);
                mergedLocks.addAll(tableResource.getSearchLocks().join());
                mergedFingerprints.put(indexName, tableResource.getFingerprint().join());
            }

            // Create the final schema
            final FieldMetadataResolver schema = futureIndexSchema.join();
            final ElasticsearchSchema indexPatternSchema = new ElasticsearchSchema(node.getDeweyPathString(),
                context,
                typeFactory,
                computeSchemaVersion(mergedFingerprints),
                concreteIndices,
                mergedLocks,
                schema);
            indexPatternSchema.registerTable(schema.getProjectFields());

            // End the schema scan stopwatch
            timeReport.stop();

            return indexPatternSchema;
        }, this.executor);
    }

    /**
     * Combines the fingerprints in key order as version = 31 * version + fingerprint, starting
     * from 1. For example, fingerprints {a: 5, b: 7} give 31 + 5 = 36, then 31 * 36 + 7 = 1123. An
     * empty map gives 1, and long overflow wraps without error.
     */
    private static long computeSchemaVersion(final Map<String, Long> fingerprints) {
        long version = 1L;
        for (final Long indexFingerprint : fingerprints.values()) {
            version = 31L * version + indexFingerprint;
        }

        return version;
    }

    /**
     * The result array follows the order in which nodes were visited; it fails if any scheduled
     * schema future failed.
     */
    public CompletableFuture<ElasticsearchSchema[]> collectIndexSchemas() {
        final CompletableFuture<Void> futureCalciteSchemas = CompletableFuture.allOf(pendingSchemas.toArray(new CompletableFuture[0]));
        return futureCalciteSchemas.thenApplyAsync(aVoid -> pendingSchemas.stream()
                .map(CompletableFuture::join)
                .toArray(ElasticsearchSchema[]::new), executor);
    }

    private void scheduleIndexSchema(final PlanNodeImpl node) {
        pendingSchemas.add(buildIndexSchema(node));
    }

    @Override
    public Void visit(PlanNodeImpl node, List<Void> list) {
        scheduleIndexSchema(node);
        return null;
    }

    @Override
    public Void visit(JoinRequestNode node, List<Void> list) {
        scheduleIndexSchema(node);
        return null;
    }
}

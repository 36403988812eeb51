/*
 * Turns each visited plan node into a future ElasticsearchSchema and keeps them for
 * collectSchemas. For a node, buildSchemaFuture waits on the registry's lock and fingerprint
 * futures for each concrete index plus the node's IndexSchema future. Then, on the executor, it
 * merges the search context ids, folds the fingerprints into one version and builds the schema
 * with its mappings. The registry entries and the node's IndexSchema future must already exist
 * when a node is visited, because they are read at that point. collectSchemas only waits on nodes
 * added so far.
 */
package io.siren.federate.core.planner.indexing;

import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.indexing.schema.ElasticsearchSchema;
import io.siren.federate.core.planner.indexing.schema.EsJavaTypeFactory;
import io.siren.federate.core.planner.plan.GroupNode;
import io.siren.federate.core.planner.plan.IndexSchema;
import io.siren.federate.core.planner.plan.PlanVisitor;
import io.siren.federate.core.planner.plan.SearchPlanNode;
import io.siren.federate.core.planner.job.report.StageTimer;
import io.siren.federate.core.action.search.lock.SearchContextIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Collects the mapping for every index-pattern, and combine with search lock
 * ids and index version.
 * The collected field information will serve to build the index schemas.
 */
public class IndexSchemaCollector implements PlanVisitor<Void> {
    private final ExecutorService executor;
    private final EsContext context;
    private final IndexRegistry indexRegistry;
    /**
     * Filled in visit order; collectSchemas returns schemas in this same order.
     */
    private final List<CompletableFuture<ElasticsearchSchema>> pendingSchemas;
    private final StageTimer timeReport;

    private static final EsJavaTypeFactory typeFactory = new EsJavaTypeFactory();

    /**
     * Construct the collector
     * @param elasticsearchContext the context that is used to issue requests to elasticsearch
     */
    public IndexSchemaCollector(ExecutorService executorService, IndexRegistry indexRegistry,
                                EsContext elasticsearchContext, StageTimer timeReport) {
        this.timeReport = timeReport;
        executor = executorService;
        context = elasticsearchContext;
        this.indexRegistry = indexRegistry;
        pendingSchemas = new ArrayList<>();
    }

    private CompletableFuture<ElasticsearchSchema> buildSchemaFuture(SearchPlanNode node) {
        String[] concreteIndices = node.getConcreteIndices();
        // Capacity for one lock and one fingerprint future per index, plus the IndexSchema future.
        List<CompletableFuture<?>> futureCollectors = new ArrayList<>(concreteIndices.length * 2 + 1);
        for (String index: concreteIndices) {
            futureCollectors.add(indexRegistry.getLockFuture(index));
            futureCollectors.add(indexRegistry.getFingerprintFuture(index));
        }
        CompletableFuture<IndexSchema> futureIndexSchema = node.getIndexSchema();
        futureCollectors.add(futureIndexSchema);
        CompletableFuture<Void> futureContextIdsCollectors = CompletableFuture.allOf(futureCollectors.toArray(new CompletableFuture[0]));
        return futureContextIdsCollectors.thenApplyAsync(v -> {
            // A first pass sums lock counts to size SearchContextIds before the second pass merges
            // them.
            int nbLocks = 0;
            for (String index : concreteIndices) {
                nbLocks += indexRegistry.getLockFuture(index).join().size();
            }
            SearchContextIds mergedLocks = new SearchContextIds(nbLocks);
            Map<String, Long> mergedFingerprints = new TreeMap<>(); // TreeMap for predictable ordering
            for (String index : concreteIndices) {
                mergedLocks.merge(indexRegistry.getLockFuture(index).join());
                mergedFingerprints.put(index, indexRegistry.getFingerprintFuture(index).join());
            }
            IndexSchema schema = futureIndexSchema.join();
            ElasticsearchSchema indexPatternSchema
                    = new ElasticsearchSchema(node.getSchemaName(), context, typeFactory,
                    combineFingerprints(mergedFingerprints), concreteIndices, mergedLocks,
                    schema);
            indexPatternSchema.addMappings(schema.getMappings());
            timeReport.end();
            return indexPatternSchema;
        }, executor);
    }

    /**
     * Folds fingerprints in map order with the 31*h+x scheme. Example: fingerprints a=5 and b=7
     * give 31*1+5=36, then 31*36+7=1123. Long arithmetic wraps on overflow.
     */
    private static long combineFingerprints(Map<String, Long> fingerprints) {
        long version = 1L;
        for (Long indexFingerprint: fingerprints.values()) {
            version = 31 * version + indexFingerprint;
        }
        return version;
    }

    public CompletableFuture<ElasticsearchSchema[]> collectSchemas() {
        // If any pending schema future fails, allOf fails and so does the returned future.
        CompletableFuture<Void> futureCalciteSchemas = CompletableFuture.allOf(pendingSchemas.toArray(new CompletableFuture[0]));
        return futureCalciteSchemas.thenApplyAsync(aVoid ->
                pendingSchemas.stream().map(CompletableFuture::join).toArray(ElasticsearchSchema[]::new), executor);
    }

    private void addNode(SearchPlanNode node) {
        pendingSchemas.add(buildSchemaFuture(node));
    }

    @Override
    public Void visit(SearchPlanNode node, List<Void> children) {
        addNode(node);
        return null;
    }

    @Override
    public Void visit(GroupNode node, List<Void> children) {
        addNode(node);
        return null;
    }
}

/*
 * Starts an asynchronous Schema build for each visited search node and keeps its future in visit
 * order; collectSchemas waits for all of them and returns them as an array. A build waits on the
 * search locks and fingerprint of every concrete index, read from the job's blackboard, and on the
 * node's field capabilities registry future. It then merges the locks, folds the fingerprints into
 * one version number, and builds a Schema named after the node's Dewey path. collectSchemas should
 * run after the whole plan has been visited, since it covers only the futures added by then.
 */
package io.siren.federate.core.planner.aqp.resolve;

import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.parser.AggsJoinRequestNode;
import io.siren.federate.core.planner.aqp.parser.FieldCapsRegistry;
import io.siren.federate.core.planner.aqp.parser.IndexedSearchNode;
import io.siren.federate.core.planner.aqp.parser.PlanVisitor;
import io.siren.federate.core.planner.aqp.parser.SearchNode;
import io.siren.federate.core.planner.aqp.resolve.schema.JavaTypeFactory2;
import io.siren.federate.core.planner.aqp.resolve.schema.Schema;
import io.siren.federate.core.planner.aqp.scope.Blackboard;
import io.siren.federate.core.planner.aqp.scope.IndexLockScope;
import io.siren.federate.core.planner.aqp.scope.ResourceType;
import io.siren.federate.core.support.TimeReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Collects, for each visited search node, a schema built from its field capabilities and from the search locks
 * and fingerprints of its concrete indices.
 */
public class IndexSchemaCollector implements PlanVisitor<Void> {

    private final PlannerServices context;
    private final Blackboard tableResources;
    private final ExecutorService executor;
    /**
     * Futures in the order nodes were finished; collectSchemas returns the schemas in that same
     * order.
     */
    private final List<CompletableFuture<Schema>> pendingSchemas;
    private final TimeReport timeReport;

    private static final JavaTypeFactory2 defaultSchemaOptions = new JavaTypeFactory2();

    public IndexSchemaCollector(PlannerServices elasticsearchContext,
                                JobContext jobContext,
                                ExecutorService executorService,
                                TimeReport timeReport
                                )
    {
        this.context = elasticsearchContext;
        this.tableResources = jobContext.getBlackboard();
        this.timeReport = timeReport;
        this.executor = executorService;
        this.pendingSchemas = new ArrayList<>();
    }

    private CompletableFuture<Schema> buildIndexSchema(IndexedSearchNode node) {

        String[] concreteIndices = node.getConcreteIndices();

        // Sized for one lock future and one fingerprint future per index, plus the registry
        // future.
        List<CompletableFuture<?>> futureCollectors = new ArrayList<>((concreteIndices.length * 2) + 1);
        for (String index : concreteIndices) {
            // The blackboard is expected to hold an index scope for every concrete index, since
            // the code dereferences the scope directly.
            IndexLockScope tableResource = tableResources.get(ResourceType.INDEX, index);
            futureCollectors.add(tableResource.getSearchLocks());
            futureCollectors.add(tableResource.getFingerprint());
        }

        CompletableFuture<FieldCapsRegistry> futureIndexSchema = node.getIndexSchema();
        futureCollectors.add(futureIndexSchema);

        CompletableFuture<Void> futureContextIdsCollectors = CompletableFuture.allOf(futureCollectors.toArray(new CompletableFuture[0]));

        // Runs on the executor once every input is complete, so the join calls below return
        // without waiting. A failed input makes the schema future fail.
        return futureContextIdsCollectors.thenApplyAsync(ignored -> {
            // The locks are counted first so the merged SearchLock can be sized up front.
            int nbLocks = 0;
            for (String index : concreteIndices) {
                nbLocks += tableResources.get(ResourceType.INDEX, index).getSearchLocks().join().size();
            }
            SearchLock mergedLocks = new SearchLock(nbLocks);
            // The TreeMap orders entries by index name, so the combined fingerprint does not
            // depend on the order of the concrete indices.
            Map<String, Long> mergedFingerprints = new TreeMap<>();
            for (String index : concreteIndices) {
                IndexLockScope tableResource = tableResources.get(ResourceType.INDEX, index);
                mergedLocks.merge(tableResource.getSearchLocks().join());
                mergedFingerprints.put(index, tableResource.getFingerprint().join());
            }

            FieldCapsRegistry schema = futureIndexSchema.join();
            Schema indexPatternSchema = new Schema(
                    node.getDeweyPathString(),
                    context,
                    defaultSchemaOptions,
                    combineFingerprints(mergedFingerprints),
                    concreteIndices,
                    mergedLocks,
                    schema);

            timeReport.markStep();

            return indexPatternSchema;
        }, executor);
    }

    /**
     * Folds the fingerprints in key order, starting from 1 and multiplying by 31 at each step.
     * {a:5, b:7} gives 31*1+5=36, then 31*36+7=1123. An empty map gives 1, and overflow wraps as
     * long arithmetic does.
     */
    private static long combineFingerprints(Map<String, Long> fingerprints) {
        long version = 1L;
        for (Long indexFingerprint : fingerprints.values()) {
            version = 31L * version + indexFingerprint;
        }
        return version;
    }

    public CompletableFuture<Schema[]> collectSchemas() {
        // Covers only the futures pending at call time; schemas added afterwards are not included.
        CompletableFuture<Void> futureSchemas = CompletableFuture.allOf(pendingSchemas.toArray(new CompletableFuture[0]));
        return futureSchemas.thenApplyAsync(ignored ->
                        pendingSchemas.stream()
                                .map(CompletableFuture::join)
                                .toArray(Schema[]::new),
                executor
        );
    }

    private void addSchemaFuture(IndexedSearchNode node) {
        pendingSchemas.add(buildIndexSchema(node));
    }

    @Override
    public Void finishSearch(IndexedSearchNode node, List<Void> list) {
        addSchemaFuture(node);
        return null;
    }

    @Override
    public Void finishQueryJoin(SearchNode node, List<Void> list) {
        addSchemaFuture(node);
        return null;
    }

    @Override
    public Void finishAggsJoin(AggsJoinRequestNode node, List<Void> list) {
        addSchemaFuture(node);
        return null;
    }

}

/*
 * Walks a query plan and starts one asynchronous IndexSchema build for each search or join node it
 * visits. Each build waits until every resolved index of the node has a lock and a version and the
 * node's field schema has arrived, then merges the locks and folds the versions into one number on
 * the given executor. getSchemas waits for all started builds and returns their results in visit
 * order. setStartTime should be called first, since latestEndTime starts at that value and records
 * the latest build end time.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.index.FieldMetadataMap;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.QueryPlannerBase;
import io.siren.federate.core.planner.execution.job.IndexRegistry;
import io.siren.federate.core.planner.rewrite.JoinNode;
import io.siren.federate.core.planner.rewrite.PlanVisitor;
import io.siren.federate.core.planner.rewrite.SearchRequestNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

public class SchemaCollector implements PlanVisitor<Void> {
    private final ExecutorService executor;
    private final PlannerContext context;
    private final QueryPlannerBase planner;
    private final IndexRegistry jobs;
    private final List<CompletableFuture<IndexSchema>> schemaFutures;
    private long startTime;
    /**
     * Atomic because schema builds finish on executor threads and may update it concurrently.
     */
    private final AtomicLong latestEndTime = new AtomicLong();

    public SchemaCollector(ExecutorService executorService, PlannerContext context, QueryPlannerBase planner) {
        this.executor = executorService;
        this.context = context;
        this.planner = planner;
        this.jobs = planner.getJobRunner();
        this.schemaFutures = new ArrayList<>();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        latestEndTime.set(startTime);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLatestEndTime() {
        return latestEndTime.get();
    }

    private CompletableFuture<IndexSchema> buildSchema(SearchRequestNode node) {
        String[] concreteIndices = node.getResolvedIndices();
        // Two futures per index (lock and version) plus one for the field schema.
        List<CompletableFuture<?>> futureCollectors = new ArrayList<>(concreteIndices.length * 2 + 1);
        // lock the indices we will visit
        for (String index : concreteIndices) {
            futureCollectors.add(jobs.lockIndex(index));
            futureCollectors.add(jobs.indexVersion(index));
        }
        CompletableFuture<FieldMetadataMap> futureIndexSchema = node.getIndexSchemaFuture();
        futureCollectors.add(futureIndexSchema);
        CompletableFuture<Void> futureContextIdsCollectors = CompletableFuture.allOf(
            futureCollectors.toArray(new CompletableFuture[0])
        );
        // Runs only after every collected future has completed; if any of them fails, the returned
        // future fails too and no IndexSchema is built.
        return futureContextIdsCollectors.thenApplyAsync(aVoid -> {
            // merge search locks
            int nbLocks = 0;
            // First pass sums the lock counts so the merged SearchLocks can be sized up front.
            for (String index : concreteIndices) {
                nbLocks += jobs.lockIndex(index).join().size();
            }
            SearchLocks mergedLocks = new SearchLocks(nbLocks);
            // A TreeMap orders fingerprints by index name, so the combined version does not depend
            // on the order of the resolved indices; a repeated index name keeps one fingerprint.
            Map<String, Long> mergedFingerprints = new TreeMap<>();
            for (String index : concreteIndices) {
                mergedLocks.addAll(jobs.lockIndex(index).join());
                mergedFingerprints.put(index, jobs.indexVersion(index).join());
            }
            FieldMetadataMap schema = futureIndexSchema.join();
            IndexSchema indexSchema = new IndexSchema(
                node.getDeweyPathString(),
                context,
                planner.getTypeFactory(),
                computeVersion(mergedFingerprints),
                concreteIndices,
                mergedLocks,
                schema
            );
            long end = System.currentTimeMillis();
            // Keeps the maximum, so a build that finishes early cannot lower a later end time.
            latestEndTime.updateAndGet(prev -> Math.max(prev, end));
            return indexSchema;
        }, executor);
    }

    /**
     * Computes a summary of the index fingerprints, in the iteration order of the given map:
     * <pre>
     * version = 1
     * for f in fingerprints:
     *   version = version * 31 + f
     * </pre>
     * @param fingerprints a map of index names and corresponding fingerprints
     */
    private static long computeVersion(Map<String, Long> fingerprints) {
        // Starts at 1, so an empty map yields 1. Example: fingerprints a=5, b=7 give 31*1+5=36,
        // then 31*36+7=1123; long overflow wraps without error.
        long version = 1;
        for (Long indexFingerprint : fingerprints.values()) {
            version = 31 * version + indexFingerprint;
        }
        return version;
    }

    /**
     * Call after the plan has been visited: allOf waits only on futures already added when this is
     * called. The array follows visit order.
     */
    public CompletableFuture<IndexSchema[]> getSchemas() {
        CompletableFuture<Void> futureCalciteSchemas = CompletableFuture.allOf(schemaFutures.toArray(new CompletableFuture[0]));
        return futureCalciteSchemas.thenApplyAsync(
            aVoid -> schemaFutures.stream()
                .map(CompletableFuture::join)
                .toArray(IndexSchema[]::new),
            executor
        );
    }

    private void collect(SearchRequestNode node) {
        schemaFutures.add(buildSchema(node));
    }

    @Override
    public Void visit(SearchRequestNode node, List<Void> list) {
        collect(node);
        return null;
    }

    @Override
    public Void visit(JoinNode node, List<Void> list) {
        // A JoinNode is collected the same way as a search node, with its own resolved indices and
        // schema.
        collect(node);
        return null;
    }
}

/*
 * Builds the table schema for each search node of a plan asynchronously. Visiting a search or
 * empty-search node starts a future. It waits on the search lock and fingerprint of every concrete
 * index and on the node's field capabilities, then merges them on the executor into one
 * IndexSchema. resolveAll is called once visiting is done and yields the schemas in visit order.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.action.context.lock.ContextIds;
import io.siren.federate.core.codec.OperationTiming;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.plan.parser.EmptySearchNode;
import io.siren.federate.core.planner.plan.parser.FieldCapabilitiesResult;
import io.siren.federate.core.planner.plan.parser.NodeVisitor;
import io.siren.federate.core.planner.plan.parser.SearchRequestNode;
import io.siren.federate.core.planner.elasticsearch.schema.FederateJavaTypeFactory;
import io.siren.federate.core.planner.elasticsearch.schema.IndexSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public class IndexSchemaBuilder implements NodeVisitor<Void> {

  private final ExecutorService executor;
  private final PlannerContext esContext;
  private final SearchLockTracker indexRegistry;
  private final List<CompletableFuture<IndexSchema>> pendingSchemas;
  private final OperationTiming timeReport;
  private final static FederateJavaTypeFactory typeFactory = new FederateJavaTypeFactory();

  public IndexSchemaBuilder(ExecutorService executorService, SearchLockTracker indexRegistry, PlannerContext elasticsearchContext, OperationTiming timeReport) {
    this.timeReport = timeReport;
    this.executor = executorService;
    this.esContext = elasticsearchContext;
    this.indexRegistry = indexRegistry;
    this.pendingSchemas = new ArrayList<>();
  }

  /**
   * If any awaited future fails, allOf completes exceptionally, the merge step is skipped and this
   * schema future fails too.
   */
  private CompletableFuture<IndexSchema> buildSchemaFuture(SearchRequestNode node) {
    String[] concreteIndices = node.getConcreteIndices();
    List<CompletableFuture<?>> futureCollectors =
        new ArrayList<>(concreteIndices.length * 2 + 1);

    for (String index : concreteIndices) {
      futureCollectors.add(indexRegistry.getSearchLock(index));
      futureCollectors.add(indexRegistry.getFingerprint(index));
    }
    CompletableFuture<FieldCapabilitiesResult> futureIndexSchema = node.getIndexSchema();
    futureCollectors.add(futureIndexSchema);
    CompletableFuture<Void> futureContextIdsCollectors =
        CompletableFuture.allOf(futureCollectors.toArray(new CompletableFuture[0]));
    return futureContextIdsCollectors.thenApplyAsync(
        v -> {
          // Lock counts are summed first to size the merged ContextIds before the merge.
          int nbLocks = 0;
          for (String indexName : concreteIndices) {
            nbLocks += indexRegistry.getSearchLock(indexName).join().getLockCount();
          }
          ContextIds mergedLocks = new ContextIds(nbLocks);
          // A TreeMap orders fingerprints by index name, so the combined value does not depend on
          // the order of the concrete indices.
          Map<String, Long> mergedFingerprints = new TreeMap<>();

          for (String indexName : concreteIndices) {
            mergedLocks.merge(indexRegistry.getSearchLock(indexName).join());
            mergedFingerprints.put(indexName, indexRegistry.getFingerprint(indexName).join());
          }

          FieldCapabilitiesResult schema = futureIndexSchema.join();
          IndexSchema indexPatternSchema =
              new IndexSchema(node.getDeweyPath(),
                  esContext,
                  typeFactory,
                  combineFingerprints(mergedFingerprints),
                  concreteIndices,
                  mergedLocks,
                  schema
              );
          indexPatternSchema.setFields(schema.getFields());
          timeReport.stop();
          return indexPatternSchema;
        }, executor
    );
  }

  /**
   * Folds fingerprints in map order as version = 31 * version + fingerprint, starting from 1. For
   * example, fingerprints 5 and 7 give 31 * 1 + 5 = 36, then 31 * 36 + 7 = 1123. Long overflow
   * wraps around, and an empty map gives 1.
   */
  private static long combineFingerprints(Map<String, Long> fingerprints) {
    long version = 1;
    for (Long indexFingerprint : fingerprints.values()) {
      version = 31 * version + indexFingerprint;
    }
    return version;
  }

  /**
   * Waits on every schema future scheduled so far and returns them as an array in scheduling
   * order. A failure in any of them fails the result.
   */
  public CompletableFuture<IndexSchema[]> resolveAll() {
    CompletableFuture<Void> futureCalciteSchemas =
        CompletableFuture.allOf(pendingSchemas.toArray(new CompletableFuture<?>[0]));
    return futureCalciteSchemas.thenApplyAsync(
        aVoid ->
            pendingSchemas.stream()
                .map(CompletableFuture::join)
                .toArray(IndexSchema[]::new),
        executor
    );
  }

  private void scheduleSchema(SearchRequestNode node) {
    pendingSchemas.add(buildSchemaFuture(node));
  }

  @Override
  public Void visitSearchRequest(SearchRequestNode node, List<Void> list) {
    scheduleSchema(node);
    return null;
  }

  @Override
  public Void visitEmptySearch(EmptySearchNode node, List<Void> list) {
    scheduleSchema(node);
    return null;
  }

}

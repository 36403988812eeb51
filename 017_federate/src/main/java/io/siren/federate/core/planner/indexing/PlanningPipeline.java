/*
 * Runs the planning passes over a parsed plan tree and produces the Calcite schemas for it, timing
 * each stage in the supplied report. Index expansion, prefilter dispatch and alias filter
 * expansion run on the calling thread in that order. The prefilter requests finish asynchronously,
 * and only after all of them complete do the lock acquisition and field capability passes run,
 * each as its own task on the executor, so the two may overlap. Once both finish, the schema
 * collector visits the tree, and its schemas complete the returned future.
 */
package io.siren.federate.core.planner.indexing;

import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.indexing.schema.ElasticsearchSchema;
import io.siren.federate.core.planner.plan.PlanNode;
import io.siren.federate.core.planner.job.report.SchemaReport;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public class PlanningPipeline {

    private final EsContext context;
    private final ExecutorService executor;

    public PlanningPipeline(EsContext elasticsearchContext, ExecutorService executorService) {
        this.context = elasticsearchContext;
        this.executor = executorService;
    }

    public CompletableFuture<ElasticsearchSchema[]> plan(PlanNode parserNode, IndexRegistry indexRegistry,
                                                         SchemaReport report) {
        // Every visitor is created per call, so any state a visitor gathers, such as the prefilter
        // futures, belongs to this one plan.
        final ConcreteIndexResolver indexExpansionVisitor = new ConcreteIndexResolver(context);
        final PreFilterVisitor preFilterVisitor = new PreFilterVisitor(context);
        final AliasFilterVisitor aliasFilterExpansionVisitor = new AliasFilterVisitor(context);
        final LockAcquisitionVisitor indexRegistryVisitor = new LockAcquisitionVisitor(indexRegistry,
                report.indexRegistry());
        final FieldCapsCollector fieldCapabilitiesVisitor = new FieldCapsCollector(executor, context,
                report.fieldMetadata());
        final IndexSchemaCollector calciteSubSchemaVisitor = new IndexSchemaCollector(executor, indexRegistry,
                context, report.calciteSchemaCreation());
        // The overall schema timer stops only in the last stage, so it does not stop if any
        // earlier stage completes exceptionally.
        report.schema().start();

        report.indexExpansion().start();
        parserNode.accept(indexExpansionVisitor);
        report.indexExpansion().stop();

        report.indexPrefilter().start();
        parserNode.accept(preFilterVisitor);
        // The prefilter timer stops when every can-match response has been handled, not when
        // dispatch returns; a failed prefilter request fails this future and every stage chained
        // after it.
        CompletableFuture<Void> futureExpansion = preFilterVisitor.allDone().thenRunAsync(() -> {
            report.indexPrefilter().stop();
        }, executor);

        // Alias filter expansion runs right away on the calling thread and does not wait for the
        // prefilter responses.
        report.aliasFilterExpansion().start();
        parserNode.accept(aliasFilterExpansionVisitor);
        report.aliasFilterExpansion().stop();

        // Both branches wait for the prefilter future, so they see each node's concrete indices
        // after the can-match responses have narrowed them.
        CompletableFuture<Void> futureIndexRegistry = futureExpansion.thenRunAsync(() -> {
            // This report section is also handed to the visitor's constructor, and it is not
            // stopped in this method.
            report.indexRegistry().start();
            parserNode.accept(indexRegistryVisitor);
        }, executor);
        CompletableFuture<Void> futureFieldCapabilities = futureExpansion.thenRunAsync(() -> {
            report.fieldMetadata().start();
            parserNode.accept(fieldCapabilitiesVisitor);
        }, executor);

        // Collect schemas
        return CompletableFuture.allOf(futureIndexRegistry, futureFieldCapabilities).thenComposeAsync((aVoid) -> {
            // Runs only after both the lock and field capability tasks succeed; collectSchemas
            // returns a future, which is why thenComposeAsync flattens it.
            report.calciteSchemaCreation().start();
            parserNode.accept(calciteSubSchemaVisitor);
            return calciteSubSchemaVisitor.collectSchemas();
        }, executor).thenApplyAsync((schemas) -> {
            report.schema().stop();
            return schemas;
        }, executor);
    }
}

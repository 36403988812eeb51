/*
 * Runs the planning steps that turn a parsed plan into one Elasticsearch schema per plan node,
 * each step a visitor over the whole tree, timed with its own stopwatch in the report. Index
 * expansion runs and pre-filter requests are sent on the calling thread. Once every pre-filter
 * response is in, alias filters are applied; then resource registration and field capability
 * fetching run in parallel, and schema building starts only after both. The order matters: the
 * pre-filter narrows the indices that expansion produced, and every later step reads the narrowed
 * list. A failure at any stage fails the returned future and skips the stages after it.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.query.JobContext;
import io.siren.federate.core.planner.plan.report.SchemaReport;
import io.siren.federate.core.planner.join.ParserNode;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchSchema;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public class QueryPlanner {
    private final PlannerContext context;
    private final JobContext jobContext;
    private final RequestContext requestContext;
    private final ExecutorService executor;

    public QueryPlanner(final PlannerContext elasticsearchContext,
                        final JobContext jobContext,
                        final RequestContext requestContext,
                        final ExecutorService executorService) {
        this.context = elasticsearchContext;
        this.jobContext = jobContext;
        this.requestContext = requestContext;
        this.executor = executorService;
    }

    public CompletableFuture<ElasticsearchSchema[]> execute(final ParserNode parserNode, final SchemaReport report) {
        // Build all the visitors
        final IndexExpansionVisitor indexExpansionVisitor = new IndexExpansionVisitor(context);
        final PreFilterVisitor preFilterVisitor = new PreFilterVisitor(context);
        final AliasFilterVisitor aliasFilterExpansionVisitor = new AliasFilterVisitor(context);
        final SearchNodeVisitor tableResourceRegistration = new SearchNodeVisitor(context, jobContext, requestContext, executor, parserNode, report.indexRegistry());
        final FieldCapabilitiesVisitor fieldCapabilitiesVisitor = new FieldCapabilitiesVisitor(executor, context, report.fieldMetadata());
        final CalciteSchemaVisitor calciteSubSchemaVisitor = new CalciteSchemaVisitor(context, jobContext, executor, report.calciteSchemaCreation());

        // Time the schema creation
        report.schema().start();
        report.indexExpansion().start();

        // Wildcard expansion
        parserNode.accept(indexExpansionVisitor);
        report.indexExpansion().stop();

        // CanMatch filter
        // Note: this step should happen after index expansion and before index registration
        report.indexPrefilter().start();
        parserNode.accept(preFilterVisitor);

        // Alias filters are added only after all can-match requests finish, so the pre-filter
        // evaluated the node's query without them, and alias expansion sees the narrowed index
        // list.
        final var futureExpansion = preFilterVisitor.awaitAllSearches()
                .thenRunAsync(() -> {
                    report.indexPrefilter().stop();
                    report.aliasFilterExpansion().start();
                    parserNode.accept(aliasFilterExpansionVisitor);
                    report.aliasFilterExpansion().stop();
                }, this.executor);

        // Field caps request
        final var futureIndexRegistry = futureExpansion.thenRunAsync(() -> {
            // Resource registration
            report.indexRegistry().start();
            parserNode.accept(tableResourceRegistration);
        }, this.executor);

        final var futureFieldCapabilities = futureExpansion.thenRunAsync(() -> {
            report.fieldMetadata().start();
            parserNode.accept(fieldCapabilitiesVisitor);
        }, this.executor);

        // Schema creation
        // Note that the resource must be acquired before fetching the schemas
        return CompletableFuture.allOf(futureIndexRegistry, futureFieldCapabilities)
                .thenComposeAsync(aVoid -> {
                    report.calciteSchemaCreation().start();
                    parserNode.accept(calciteSubSchemaVisitor);
                    return calciteSubSchemaVisitor.collectIndexSchemas();
                }, this.executor)
                .thenApplyAsync(schemas -> {
                    // The overall schema stopwatch stops only after every node schema is built.
                    report.schema().stop();
                    return schemas;
                }, this.executor);
    }
}

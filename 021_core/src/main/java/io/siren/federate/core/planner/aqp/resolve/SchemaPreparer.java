/*
 * Prepares Calcite schemas for a parsed request by running several plan visitors over the same
 * ParserNode, timing each stage in the SchemaReport. Index expansion runs on the caller's thread;
 * can-match requests are then sent and awaited, and alias filters are resolved on the executor.
 * Table registration and field-capability loading both wait only on that stage, so they may run at
 * the same time; schema collection starts once both finish, and its schemas are merged and their
 * tables built. A failure at any stage fails the returned future and skips later stages.
 */
package io.siren.federate.core.planner.aqp.resolve;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.parser.ParserNode;
import io.siren.federate.core.planner.aqp.report.SchemaReport;
import io.siren.federate.core.planner.aqp.resolve.calcite.Schema;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

/**
 * Prepares the schemas of a parsed request
 */
public class SchemaPreparer {

    private final PlannerServices esContext;
    private final JobContext jobContext;
    private final RequestContext requestContext;
    private final ExecutorService executor;

    public SchemaPreparer(
            PlannerServices elasticsearchContext,
            JobContext jobContext,
            RequestContext requestContext,
            ExecutorService executorService) {
        this.esContext = elasticsearchContext;
        this.jobContext = jobContext;
        this.requestContext = requestContext;
        this.executor = executorService;
    }

    /***
     * Execute several steps (resolving concrete indices, registering tables and fetching mappings)
     * and then return the schemas.
     */
    public CompletableFuture<Schema[]> prepareSchemas(ParserNode parserNode,
                                                      SchemaReport report,
                                                      Function<PlannerServices, AliasFilterVisitor> aliasFilterFactory) {

        //Visitor that replaces index patterns by concrete indices
        ConcreteIndexResolver indexExpansionVisitor = new ConcreteIndexResolver(esContext);
        //Visitor that removes indices that no match from query
        CanMatchVisitor preFilterVisitor = new CanMatchVisitor(esContext, jobContext.getTaskId());
        //To resolve alias filters
        AliasFilterVisitor aliasFilterExpansionVisitor = aliasFilterFactory.apply(esContext);
        //To reserve the table
        TableRegistrationVisitor tableResourceRegistration = new TableRegistrationVisitor(esContext, jobContext,
                requestContext, executor,parserNode,report.tableRegistrationTime());

        // Its timer is started just before the visitor runs.
        FieldCapsLoader fieldCapabilitiesVisitor = new FieldCapsLoader(executor, esContext,report.fieldCapabilitiesTime());

        //To init Calcite schema
        IndexSchemaCollector calciteSubSchemaVisitor = new IndexSchemaCollector(esContext, jobContext, executor,report.schemaTime());

        //Resolve All indices in all request
        report.totalTime().start();
        report.indexExpansionTime().start();
        // Must complete before the can-match step, which sends requests for each node's concrete
        // indices.
        parserNode.accept(indexExpansionVisitor);
        report.indexExpansionTime().stop();

        // 1- Filter indices with can-match requests
        report.canMatchTime().start();
        // Only sends the requests; traversal returns before responses arrive.
        parserNode.accept(preFilterVisitor);
        // Here we wait all canMatch requests asyncly
        CompletableFuture<Void> futureExpansion = preFilterVisitor.whenAllDone().thenRunAsync(() -> {
            report.canMatchTime().stop();
            report.aliasFilterTime().start();
            // Runs after can-match has narrowed each node's concrete indices.
            parserNode.accept(aliasFilterExpansionVisitor);
            report.aliasFilterTime().stop();
        }, executor);

        // 2-  Register index (after futureExpansion)
        CompletableFuture<Void> futureIndexRegistry = futureExpansion.thenRunAsync(() -> {
            // The timer is stopped by TableRegistrationVisitor when each lock or fingerprint
            // computation completes.
            report.tableRegistrationTime().start();
            parserNode.accept(tableResourceRegistration);
        }, executor);

        // 3- Fetch mappings (also after futureExpansion)
        CompletableFuture<Void> futureFieldCapabilities = futureExpansion.thenRunAsync(() -> {
            // Runs alongside table registration; neither stage waits for the other.
            report.fieldCapabilitiesTime().start();
            parserNode.accept(fieldCapabilitiesVisitor);
        }, executor);

        return CompletableFuture
                .allOf(futureIndexRegistry, futureFieldCapabilities)
                .thenComposeAsync(aVoid -> {
                    report.schemaTime().start();
                    parserNode.accept(calciteSubSchemaVisitor);
                    return calciteSubSchemaVisitor.getSchemas();
                }, executor).thenApplyAsync(schemas -> {
                    // Merging must precede the build below, since each table builder is replaced
                    // by its built table.
                    FieldSchemaMerger.merge(schemas, parserNode);
                    for(Schema schema: schemas) {
                        schema.setTable(schema.getTable().build());
                    }
                    report.totalTime().stop();
                    return schemas;
                }, executor);
    }
}

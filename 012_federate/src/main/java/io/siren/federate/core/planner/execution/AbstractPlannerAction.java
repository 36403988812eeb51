/*
 * Turns one search request into an executable task node, timing each stage into a PlannerReport.
 * The constructor builds a DefaultPlanner and wraps the given executor so that each task sent
 * through execute first registers the planner's metadata providers on its worker thread; every
 * async stage below runs on that wrapped executor. planSearch parses on the calling thread.
 * resolveSchemas then runs index expansion and pre-filtering, then the index-registry and
 * field-mapping visitors side by side, then schema building. The schemas feed a synchronized chain
 * of logical conversion, optional Volcano join selection, physical conversion and rewriting, and
 * stats collection then yields the TaskNode. Subclasses supply run and getPriority.
 */
package io.siren.federate.core.planner.execution;

import com.google.common.util.concurrent.ForwardingExecutorService;

import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.action.search.PlannerRequest;
import io.siren.federate.core.action.search.PlannerTask;
import io.siren.federate.core.index.FieldMappingsVisitor;
import io.siren.federate.core.planner.BasePlanner;
import io.siren.federate.core.planner.DefaultPlanner;
import io.siren.federate.core.planner.FederateRelBuilder;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.parser.IndexExpansionVisitor;
import io.siren.federate.core.planner.parser.ParserNode;
import io.siren.federate.core.planner.parser.PreFilterVisitor;
import io.siren.federate.core.planner.parser.RelNodeConverter;
import io.siren.federate.core.planner.parser.RequestParser;
import io.siren.federate.core.planner.parser.UndefinedJoinQueryVisitor;
import io.siren.federate.core.planner.dispatch.TaskExecutor;
import io.siren.federate.core.planner.dispatch.TaskNode;
import io.siren.federate.core.planner.schema.SchemaBuilder;
import io.siren.federate.core.planner.schema.SearchSchema;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.Priority;

/**
 * Base for planner actions that reply with Response through an ActionListener; run, inherited from
 * Runnable, is left to subclasses.
 */
public abstract class AbstractPlannerAction<Request extends PlannerRequest, Response extends ActionResponse> implements Runnable {

    private final Request request;
    private final ActionListener<Response> listener;
    protected final DataGarbageCollector garbageCollector;
    protected final BasePlanner planner;
    /**
     * Holds the wrapped executor built by wrapExecutor, not the one passed to the constructor.
     */
    protected final ExecutorService executorService;
    /**
     * Not final and not set by the constructor: it stays null until setConcurrentTaskLimiter is
     * called.
     */
    protected TaskExecutor concurrentTaskLimiter;
    protected final OptimizerCacheService optimizerStatsCacheService;
    protected final PlannerContext esContext;
    protected final Logger logger;
    protected final PlannerTask task;

    public AbstractPlannerAction(Request request, PlannerTask task, ActionListener<Response> listener,
            ExecutorService executorService,
            OptimizerCacheService optimizerStatsCacheService,
            PlannerContext esContext, Logger logger) {
        this.request = request;
        this.task = task;
        this.listener = listener;
        this.optimizerStatsCacheService = optimizerStatsCacheService;
        this.esContext = esContext;
        this.logger = logger;

        // The planner is built with the unwrapped executor, because the wrapper below needs this
        // planner to exist first.
        planner = new DefaultPlanner(esContext, getRequest().getName(), request.getPlannerSettings(), optimizerStatsCacheService, executorService);

        this.executorService = wrapExecutor(executorService, planner);
        this.garbageCollector = new DataGarbageCollector(esContext.getClient(), logger);
    }

    public void setConcurrentTaskLimiter(TaskExecutor concurrentTaskLimiter) {
        this.concurrentTaskLimiter = concurrentTaskLimiter;
    }

    /**
     * Guava's ForwardingExecutorService passes every call to delegate(), and only execute is
     * overridden here. Tasks sent through submit or invokeAll reach the delegate without the
     * registration step. CompletableFuture's *Async methods go through execute, so they do get it.
     */
    private ExecutorService wrapExecutor(ExecutorService executorService, BasePlanner planner) {
        return new ForwardingExecutorService() {

            @Override
            public void execute(Runnable command) {
                // The registration runs on the worker thread just before each command, so a pooled
                // thread picks up the providers whatever it ran before.
                Runnable wrappedCommand = () -> {
                    // Register the metadata providers on the running thread before running the command
                    planner.registerMetadataProviders();
                    command.run();
                };
                super.execute(wrappedCommand);
            };

            @Override
            protected ExecutorService delegate() {
                return executorService;
            }

        };
    }

    public String getName() {
        return request.getName();
    }

    protected Request getRequest() {
        return request;
    }

    protected ActionListener<Response> getListener() {
        return listener;
    }

    public abstract Priority getPriority();

    /**
     * Turns the listener-based initJob call into a CompletableFuture that completes with the same
     * planner once every node has accepted the job.
     */
    protected CompletableFuture<BasePlanner> initializePlanner(BasePlanner planner) {
        CompletableFuture<BasePlanner> completableFuture = new CompletableFuture<>();
        ActionListener<InitJobResponse> listener = new ActionListener<InitJobResponse>() {

            public void handleResponse(InitJobResponse initJobResponse) {
                // One failed node is enough to fail the whole future. Each node's failure is
                // logged first, because the exception carries only a summary message.
                if (initJobResponse.hasFailures()) {
                    for (FailedNodeException e : initJobResponse.failures()) {
                        logger.error("**** Unable to initialize job " + planner.getJobId() + " on node " + e.nodeId(), e);
                    }
                    completableFuture
                            .completeExceptionally(new PlannerException(
                                    "Unable to initialize job " + planner.getJobId()
                                            + " due to node request failures. Please refer to error log for node failure causes."));
                } else {
                    completableFuture.complete(planner);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A transport-level failure is wrapped in a PlannerException that keeps the
                // original exception as its cause.
                completableFuture
                        .completeExceptionally(
                                new PlannerException("** Unable to initialize job {}", e, new Object[] { planner.getJobId() }));
            }

            @Override
            public void onResponse(InitJobResponse o) {
                handleResponse(o);
            }
        };
        // initJob only starts the work, so the future is returned still pending and completes when
        // one of the callbacks above fires.
        planner.initJob(listener);
        return completableFuture;
    }

    /**
     * start is taken before parsing, so the planner time recorded at the end covers parsing,
     * schema resolution, plan building and stats collection. Parsing runs on the calling thread,
     * so a parse exception is thrown straight to the caller rather than through the returned
     * future.
     */
    protected CompletableFuture<TaskNode> planSearch(SearchRequest request,
            BasePlanner planner, PlannerReport report) {
        long start = System.currentTimeMillis();

        ParserNode parserNode = parseRequest(request, report);
        // Runs after the schemas resolve. If schema resolution fails, this step is skipped and the
        // returned future fails with the same exception.
        return resolveSchemas(parserNode, planner, report).thenApplyAsync(schemas -> {
            RelNode rewrittenRelNode = buildRewrittenPlan(schemas, parserNode, planner, report);
            TaskNode taskNode = createTaskNode(planner, rewrittenRelNode, report);
            report.recordPlanner(start, System.currentTimeMillis());
            return taskNode;
        }, executorService);
    }

    /**
     * Synchronized on this action. When several searches are planned at once, only one at a time
     * converts, optimizes and rewrites its plan, while schema resolution and createTaskNode for
     * the others can still run in parallel.
     */
    private synchronized RelNode buildRewrittenPlan(SearchSchema[] schemas, ParserNode parserNode, BasePlanner planner,
            PlannerReport report) {
        RelNode relNode = buildPlan(schemas, parserNode, planner, report);

        RelNode rewrittenRelNode = rewriteRelNode(planner, relNode, report);
        return rewrittenRelNode;
    }

    /**
     * Builds a new parser for each call. getPriority also uses this method with a throwaway
     * report.
     */
    protected ParserNode parseRequest(SearchRequest searchRequest, PlannerReport report) {
        long start = System.currentTimeMillis();
        RequestParser parser = new RequestParser();
        ParserNode node = parser.parse(searchRequest);
        report.recordParse(start, System.currentTimeMillis());
        return node;
    }

    /**
     * Resolves schemas in three phases. Index expansion and pre-filtering come first. The index
     * registry and field mappings then run in parallel. Schema building starts only after both
     * have finished. Each phase's timing is copied into the report at the end.
     */
    protected CompletableFuture<SearchSchema[]> resolveSchemas(ParserNode parserNode, BasePlanner planner,
            PlannerReport report) {
        long startSchema = System.currentTimeMillis();
        IndexRegistry indexRegistry = planner.getCache();

        IndexExpansionVisitor indexExpansionVisitor = new IndexExpansionVisitor(esContext);
        PreFilterVisitor preFilterVisitor = new PreFilterVisitor(esContext);

        IndexLockingVisitor indexRegistryVisitor = new IndexLockingVisitor(executorService, indexRegistry);
        FieldMappingsVisitor fieldMappingsVisitor = new FieldMappingsVisitor(executorService, esContext);

        SchemaBuilder calciteSubSchemaVisitor = new SchemaBuilder(executorService, esContext, indexRegistry);

        // Apply Index Expansion first
        parserNode.accept(indexExpansionVisitor);
        // The expansion visitor has already run on the tree. The pre-filter visitor finishes its
        // work asynchronously, which is why its completion future, not this call, decides when the
        // next phases may start.
        parserNode.accept(preFilterVisitor);
        // The expansion span runs from startSchema, so it also covers setting up the visitors and
        // both the expansion and pre-filter passes.
        CompletableFuture<Void> futureExpansion = preFilterVisitor.getCompletionFuture()
        // record expansion
                .thenRunAsync(
                        () -> report.recordSchemaIndexExpansion(startSchema, System.currentTimeMillis()),
                        executorService);

        // Both this phase and the field-mapping phase depend only on futureExpansion, so the
        // executor may run them at the same time. Each stamps its own start time when it actually
        // begins.
        CompletableFuture<Void> futureIndexRegistry = futureExpansion.thenRunAsync(() -> {
            indexRegistryVisitor.setTime(System.currentTimeMillis());
            parserNode.accept(indexRegistryVisitor);
        }, executorService);

        CompletableFuture<Void> futureFieldmapping = futureExpansion.thenRunAsync(() -> {
            fieldMappingsVisitor.setStartTime(System.currentTimeMillis());
            parserNode.accept(fieldMappingsVisitor);
        }, executorService);

        // allOf fails if either phase fails, and schema building is then skipped. thenCompose is
        // needed because buildSchemas itself returns a future.
        return CompletableFuture.allOf(futureIndexRegistry, futureFieldmapping).thenComposeAsync(aVoid -> {
            calciteSubSchemaVisitor.setStartTime(System.currentTimeMillis());
            parserNode.accept(calciteSubSchemaVisitor);
            return calciteSubSchemaVisitor.buildSchemas(planner);
        }, executorService).thenApplyAsync(schemas -> {
            // The sub-stage times come from each visitor's recorded start and end, not from these
            // callback times. The overall schema span is then measured from startSchema to now.
            report.recordSchemaFieldMapping(fieldMappingsVisitor.getStartTime(), fieldMappingsVisitor.getEndTime());
            report.recordSchemaIndexRegistry(indexRegistryVisitor.getTime(), indexRegistryVisitor.getMaxTime());
            report.recordSchemaCalciteCreation(calciteSubSchemaVisitor.getStartTime(),
                    calciteSubSchemaVisitor.getLastModifiedTime());
            report.recordSchema(startSchema, System.currentTimeMillis());
            return schemas;
        }, executorService);
    }

    /**
     * The logical plan, after any join selection, is always converted to a physical plan before it
     * is returned.
     */
    protected RelNode buildPlan(SearchSchema[] schemas, ParserNode node, BasePlanner planner, PlannerReport report) {
        RelNode logical = ensureJoinsDefined(schemas, node, planner, report);
        RelNode physical = toPhysicalPlan(logical, planner, report);
        return physical;
    }

    /**
     * One timestamp ends creation and starts optimization. For example, start 100, convertTime 130
     * and optimizeTime 180 record 30 ms of tree creation and 50 ms of optimization.
     */
    protected RelNode convertAndOptimize(SearchSchema[] schemas, ParserNode node, BasePlanner planner, PlannerReport report) {
        long start = System.currentTimeMillis();
        FederateRelBuilder relBuilder = planner.newRelBuilder(schemas);
        RelNodeConverter converter = new RelNodeConverter(relBuilder);
        RelNode root = converter.convert(node);
        long convertTime = System.currentTimeMillis();
        RelNode optimized = planner.optimizeLogical(root);
        long optimizeTime = System.currentTimeMillis();
        report.recordLogicalTreeCreation(start, convertTime);
        report.recordLogicalTreeOptimization(convertTime, optimizeTime);

        return optimized;
    }

    /**
     * Join selection timing starts after conversion and optimization, so it measures only the
     * undefined-join check and any Volcano pass.
     */
    protected RelNode ensureJoinsDefined(SearchSchema[] schemas, ParserNode node, BasePlanner planner, PlannerReport report) {
        RelNode optimized = convertAndOptimize(schemas, node, planner, report);
        long start = System.currentTimeMillis();
        UndefinedJoinQueryVisitor hasUndefinedJoinQueryVisitor = new UndefinedJoinQueryVisitor();
        boolean hasUndefinedJoin = hasUndefinedJoinQueryVisitor.hasUndefinedJoin(optimized);
        // The Volcano optimizer runs only when an undefined join is found. Otherwise the optimized
        // logical tree is returned unchanged and the recorded span is just the check.
        if (hasUndefinedJoin) {
            optimized = planner.optimizeVolcano(optimized, report);
        }
        report.recordJoinSelection(start, System.currentTimeMillis());
        return optimized;
    }

    /**
     * Timed as the physical plan stage of the report.
     */
    protected RelNode toPhysicalPlan(RelNode logical, BasePlanner planner, PlannerReport report) {
        long start = System.currentTimeMillis();
        RelNode converted = planner.optimizePhysical(logical);
        report.recordPhysicalPlan(start, System.currentTimeMillis());
        return converted;
    }

    /**
     * The rewrite runs inside buildRewrittenPlan's lock and is recorded as query rewriting.
     */
    private RelNode rewriteRelNode(BasePlanner planner, RelNode relNode, PlannerReport plannerReport) {
        long start = System.currentTimeMillis();
        RelNode rewrittenRelNode = planner.rewrite(relNode);
        plannerReport.recordQueryRewriting(start, System.currentTimeMillis());
        return rewrittenRelNode;
    }

    /**
     * collectStats on the planner produces the executable TaskNode; this step is recorded as the
     * implementation stage.
     */
    private TaskNode createTaskNode(BasePlanner planner, RelNode relNode, PlannerReport plannerReport) {
        long start = System.currentTimeMillis();
        TaskNode taskNode = planner.collectStats(relNode);
        plannerReport.recordImplementation(start, System.currentTimeMillis());
        return taskNode;
    }

}

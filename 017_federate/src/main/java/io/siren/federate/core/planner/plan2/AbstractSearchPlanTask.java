/*
 * Turns a search request into a task plan through a chain of CompletableFuture stages. planRequest
 * parses the request into a plan node and then either builds a point-in-time search rel directly,
 * or fetches schemas, optimizes, converts to physical and rewrites; in both cases it ends by
 * building a task node. Each stage records its start and end time in the PlannerReport it is
 * given. Continuation stages run on a forwarding executor that runs work inline when the current
 * thread already belongs to the planner pool. initializeJob turns the planner's listener-based
 * initialization into a future, and submitTaskNode submits a built task node.
 */
package io.siren.federate.core.planner.plan2;

import com.google.common.util.concurrent.ForwardingExecutorService;

import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.index.FieldCapabilitiesVisitor;
import io.siren.federate.core.planner.DefaultPlanner;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.Planner;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.RelBuilder;
import io.siren.federate.core.planner.cache.OptimizerStatsCacheService;
import io.siren.federate.core.planner.execution.EsSearchRel;
import io.siren.federate.core.planner.join.AliasFilterExpansionVisitor;
import io.siren.federate.core.planner.join.IndexExpansionVisitor;
import io.siren.federate.core.planner.join.JoinTreeBuilder;
import io.siren.federate.core.planner.join.PlanNode;
import io.siren.federate.core.planner.join.PreFilterVisitor;
import io.siren.federate.core.planner.join.RelConverter;
import io.siren.federate.core.planner.join.UndefinedJoinVisitor;
import io.siren.federate.core.planner.schema.CalciteSubSchemaVisitor;
import io.siren.federate.core.planner.schema.SubSchema;
import io.siren.federate.core.planner.prune.ConcurrentTaskLimiter;
import io.siren.federate.core.planner.prune.TaskNode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.builder.PointInTimeBuilder;

/**
 * Base task that plans a SearchRequest with a planner.
 */
public abstract class AbstractSearchPlanTask<Request extends PlannerRequest, Response extends ActionResponse> implements TaskDescriptor {
    private final Request request;

    private final ActionListener<Response> listener;

    protected final PlanDiagnostics pruner;

    protected final Planner planner;

    protected final ExecutorService executor;

    /**
     * Not final and not set by the constructor: it stays null until setConcurrentTaskLimiter is
     * called, and getConcurrentTaskLimiter returns whatever was last set.
     */
    protected ConcurrentTaskLimiter concurrentTaskLimiter;

    protected final OptimizerStatsCacheService optimizerStatsCache;

    protected final EsContext esContext;

    protected final Logger logger;

    protected final PlannerTask task;

    public AbstractSearchPlanTask(Request request, PlannerTask task, ActionListener<Response> listener, final ExecutorService executorService,
                          final OptimizerStatsCacheService optimizerStatsCacheService, final EsContext esContext, final Logger logger) {
        this.request = request;
        this.task = task;
        this.listener = listener;
        this.optimizerStatsCache = optimizerStatsCacheService;
        this.esContext = esContext;
        this.logger = logger;
        // The planner is built once per task from the incoming search request and is handed the
        // raw executor service, not the forwarding wrapper created below.
        this.planner = new DefaultPlanner(esContext, getRequest().getSearchRequest(), optimizerStatsCacheService, executorService);
        // create a forward executor wrapper to the incoming executor service. If we are already
        // on a planner thread, then we will just run on it. If not, a thread on the incoming executor
        // will pick up the new task.
        this.executor = createForwardingExecutor(executorService);
        this.pruner = new PlanDiagnostics(esContext.getClient(), logger);
    }

    public void setConcurrentTaskLimiter(ConcurrentTaskLimiter concurrentTaskLimiter) {
        this.concurrentTaskLimiter = concurrentTaskLimiter;
    }

    @Override
    public ConcurrentTaskLimiter getConcurrentTaskLimiter() {
        return concurrentTaskLimiter;
    }

    /**
     * Only execute is overridden. CompletableFuture's async stages call execute, so they get the
     * inline check, while other ExecutorService methods such as submit go to the delegate through
     * the Guava forwarding base.
     */
    private ExecutorService createForwardingExecutor(ExecutorService executorService) {
        return new ForwardingExecutorService() {
            @Override
            public void execute(Runnable command) {
                // The check relies only on the thread name: any thread whose name lacks
                // "federate.planner" hands the command to the delegate, and a planner thread runs
                // it synchronously instead of queueing it back onto its own pool.
                if (Thread.currentThread().getName().contains("federate.planner")) {
                    // this is already a thread pool running planner tasks
                    command.run();
                } else {
                    super.execute(command);
                }
            }

            @Override
            protected ExecutorService delegate() {
                return executorService;
            }
        };
    }

    @Override
    public String describe() {
        return this.request.getSearchRequest().describe();
    }

    protected Request getRequest() {
        return request;
    }

    protected ActionListener<Response> getListener() {
        return listener;
    }

    /**
     * Any node failure in the init response fails the whole future, after each failed node is
     * logged with the job id. The future completes with the same planner only when no node failed.
     */
    protected CompletableFuture<Planner> initializeJob(Planner planner) {
        final CompletableFuture<Planner> completableFuture = new CompletableFuture<>();
        final ActionListener<InitJobResponse> listener = new ActionListener<>() {
            @Override
            public void onResponse(final InitJobResponse initJobResponse) {
                if (initJobResponse.hasFailures()) {
                    for (FailedNodeException e : initJobResponse.failures()) {
                        logger.error("**** Unable to initialize job " + planner.getJobId() + " on node " + e.nodeId(), e);
                    }
                    completableFuture.completeExceptionally(new PlannerException(initJobResponse.failures(),
                        "Unable to initialize job {} due to node request failures.", planner.getJobId()));
                } else {
                    completableFuture.complete(planner);
                }
            }
            @Override
            public void onFailure(final Exception e) {
                completableFuture.completeExceptionally(new PlannerException("** Unable to initialize job {}", e, planner.getJobId()));
            }
        };
        // The future already exists when initialize is called, so a listener callback that fires
        // synchronously still completes the future that is returned.
        planner.initialize(listener);
        return completableFuture;
    }

    /**
     * Parsing and the point-in-time check run on the caller's thread; later stages run on
     * executor. The planning time recorded at the end spans the whole way from parse to task node
     * creation.
     */
    protected CompletableFuture<TaskNode> planRequest(final SearchRequest request, final Planner planner, final PlannerReport report) {
        final long start = System.currentTimeMillis();
        final PlanNode parserNode = parseRequest(request, report);
        final RelNode pitNode = createPitNode(parserNode, planner);
        final CompletableFuture<RelNode> plan;
        // we neither fetch schemas nor optimize if the request has a PIT with search_after
        if (pitNode == null) {
            // The logical plan is built and rewritten only after the schema future completes, so
            // every sub-schema is available to the converter.
            plan = fetchSchemas(parserNode, planner, report)
                .thenApplyAsync(schemas -> {
                    final RelNode relNode = buildLogicalPlan(schemas, parserNode, planner, report);
                    return rewritePlan(planner, relNode, report);
                }, executor);
        } else {
            // The point-in-time rel skips schema fetch, optimization and rewrite and goes straight
            // to task node creation.
            plan = CompletableFuture.completedFuture(pitNode);
        }
        return plan.thenApplyAsync(physicalPlan -> {
            final TaskNode taskNode = createTaskNode(planner, physicalPlan, report);
            report.recordPlanning(start, System.currentTimeMillis());
            return taskNode;
        }, executor);
    }

    // parse the request into a plan node
    protected PlanNode parseRequest(final SearchRequest searchRequest, final PlannerReport report) {
        // The parse interval is recorded on its own, in addition to the overall planning interval
        // that planRequest records.
        final long start = System.currentTimeMillis();
        JoinTreeBuilder parser = new JoinTreeBuilder();
        final PlanNode node = parser.buildTree(searchRequest);
        report.recordParse(start, System.currentTimeMillis());
        return node;
    }

    // we create a pit ES rel here
    protected RelNode createPitNode(final PlanNode parserNode, final Planner planner) {
        // with both a PIT and search_after set, we create an ESRel here with a fixed PIT view.
        if (parserNode.getSearchRequest().pointInTimeBuilder() != null && parserNode.getSearchRequest().source().searchAfter() != null) {
            // Only index and alias-filter expansion are applied here; the pre-filter, registry,
            // field-capabilities and sub-schema steps of fetchSchemas are not run on this path.
            IndexExpansionVisitor indexExpansionVisitor = new  IndexExpansionVisitor(this.esContext);
            AliasFilterExpansionVisitor aliasFilterExpansionVisitor = new AliasFilterExpansionVisitor(this.esContext);
            parserNode.accept(indexExpansionVisitor);
            parserNode.accept(aliasFilterExpansionVisitor);

            PointInTimeBuilder pitBuilder = parserNode.getSearchRequest().pointInTimeBuilder();
            return new EsSearchRel(planner.getCluster(), parserNode.getSearchRequest(), pitBuilder.getEncodedId());
        }
        // Null tells planRequest to take the full schema fetch and optimization path.
        return null;
    }

    protected CompletableFuture<SubSchema[]> fetchSchemas(PlanNode parserNode, Planner planner, PlannerReport report) {
        // Index expansion and the pre-filter start synchronously on the caller's thread, and the
        // pre-filter future gates the rest. Once it completes, the refresh-time traversal and the
        // field-capabilities visitor run as two independent stages. Only when both have finished
        // is the sub-schema visitor applied and its sub-schemas fetched.
        final long startSchema = System.currentTimeMillis();
        IndexRegistry indexRegistry = planner.getIndexRegistry();
        IndexExpansionVisitor indexExpansionVisitor = new IndexExpansionVisitor(this.esContext);
        PreFilterVisitor preFilterVisitor = new PreFilterVisitor(this.esContext);
        AliasFilterExpansionVisitor aliasFilterExpansionVisitor = new AliasFilterExpansionVisitor(this.esContext);
        RefreshTimeTracker indexRegistryVisitor = new RefreshTimeTracker(executor, indexRegistry);
        FieldCapabilitiesVisitor fieldCapabilitiesVisitor = new FieldCapabilitiesVisitor(executor, esContext);
        CalciteSubSchemaVisitor calciteSubSchemaVisitor = new CalciteSubSchemaVisitor(executor, esContext, planner);

        parserNode.accept(indexExpansionVisitor);  // first, expand indices
        parserNode.accept(preFilterVisitor);  // run pre-filter rewrite

        // record the expansion time once the pre-filter is done
        final CompletableFuture<Void> futureExpansion = preFilterVisitor.getFuture().thenRunAsync(() -> {
            report.recordExpansion(startSchema, System.currentTimeMillis());
        }, executor);

        // Alias-filter expansion runs right after the pre-filter is started, without waiting for
        // the pre-filter future to complete.
        parserNode.accept(aliasFilterExpansionVisitor);

        // Each visitor is stamped with its own start time just before it runs, so its recorded
        // interval excludes the time spent waiting for expansion.
        final CompletableFuture<Void> futureIndexRegistry = futureExpansion.thenRunAsync(() -> {
            indexRegistryVisitor.setTime(System.currentTimeMillis());
            parserNode.traverse(indexRegistryVisitor);
        }, executor);
        final CompletableFuture<Void> futureFieldCapabilities = futureExpansion.thenRunAsync(() -> {
            fieldCapabilitiesVisitor.setTime(System.currentTimeMillis());
            parserNode.accept(fieldCapabilitiesVisitor);
        }, executor);

        // allOf fails if either stage fails, so a registry or field-capabilities error skips the
        // sub-schema fetch and propagates to planRequest.
        return CompletableFuture.allOf(futureIndexRegistry, futureFieldCapabilities).thenComposeAsync(aVoid -> {
            calciteSubSchemaVisitor.setTime(System.currentTimeMillis());
            parserNode.accept(calciteSubSchemaVisitor);
            return calciteSubSchemaVisitor.fetchSubSchemas(planner);
        }, executor).thenApplyAsync(schemas -> {
            // Each phase reports from its visitor's start time to the latest end time the visitor
            // tracked, while the schema-fetch interval spans the whole method.
            report.recordFieldCapabilities(fieldCapabilitiesVisitor.getTime(), fieldCapabilitiesVisitor.getMaxEndTime());
            report.recordRegistry(indexRegistryVisitor.getTime(), indexRegistryVisitor.getMaxEndTime());
            report.recordSubSchemas(calciteSubSchemaVisitor.getTime(), calciteSubSchemaVisitor.getMaxEndTime());
            report.recordSchemaFetch(startSchema, System.currentTimeMillis());
            return schemas;
        }, executor);
    }

    /**
     * Runs optimizePlan and then convertToPhysical, so the rel it returns is the physical one that
     * planRequest passes on to rewritePlan.
     */
    protected RelNode buildLogicalPlan(SubSchema[] schemas, PlanNode node, Planner planner, PlannerReport report) {
        final RelNode logical = optimizePlan(schemas, node, planner, report);
        return convertToPhysical(logical, planner, report);
    }

    /**
     * convertTime splits the span into a conversion interval and an optimization interval, and
     * afterOptimize is called inside the optimization interval.
     */
    protected RelNode convertAndOptimize(SubSchema[] schemas, PlanNode node, Planner planner, PlannerReport report) {
        final long start = System.currentTimeMillis();
        RelBuilder relBuilder = planner.createRelBuilder(schemas);
        RelConverter converter = new RelConverter(schemas, relBuilder);
        RelNode root = converter.convert(node);
        final long convertTime = System.currentTimeMillis();
        final RelNode optimized = planner.optimize(root);
        planner.afterOptimize(optimized);
        final long optimizeTime = System.currentTimeMillis();
        report.recordConversion(start, convertTime);
        report.recordOptimization(convertTime, optimizeTime);
        return optimized;
    }

    /**
     * The undefined-join check is timed separately from conversion and optimization and is
     * recorded whether or not a re-plan happens.
     */
    protected RelNode optimizePlan(SubSchema[] schemas, PlanNode node, Planner planner, PlannerReport report) {
        RelNode optimized = convertAndOptimize(schemas, node, planner, report);
        final long start = System.currentTimeMillis();
        final UndefinedJoinVisitor hasUndefinedJoinQueryVisitor = new UndefinedJoinVisitor();
        boolean hasUndefinedJoin = hasUndefinedJoinQueryVisitor.containsUndefinedJoin(optimized);
        // Only a plan that contains an undefined join is passed to planUndefinedJoins; otherwise
        // the optimized rel is returned as is.
        if (hasUndefinedJoin) {
            // re-plan the undefined joins of the optimized plan
            optimized = planner.planUndefinedJoins(optimized, report);
        }
        report.recordUndefinedJoinCheck(start, System.currentTimeMillis());
        return optimized;
    }

    /**
     * Times only the planner's toPhysical call and records it as the physical conversion interval.
     */
    protected RelNode convertToPhysical(RelNode logical, Planner planner, PlannerReport report) {
        final long start = System.currentTimeMillis();
        final RelNode converted = planner.toPhysical(logical);
        report.recordPhysicalConversion(start, System.currentTimeMillis());
        return converted;
    }

    /**
     * Times only the planner's rewrite call, which runs after physical conversion in planRequest.
     */
    private RelNode rewritePlan(Planner planner, RelNode relNode, final PlannerReport plannerReport) {
        final long start = System.currentTimeMillis();
        RelNode rewrittenRelNode = planner.rewrite(relNode);
        plannerReport.recordRewrite(start, System.currentTimeMillis());
        return rewrittenRelNode;
    }

    /**
     * The task node is built from the rewritten plan, or directly from the point-in-time rel when
     * that path is taken.
     */
    private TaskNode createTaskNode(Planner planner, RelNode relNode, final PlannerReport plannerReport) {
        final long start = System.currentTimeMillis();
        TaskNode taskNode = planner.buildTaskNode(relNode);
        plannerReport.recordTaskNode(start, System.currentTimeMillis());
        return taskNode;
    }

    /**
     * The submit interval runs from the call until the planner's submit future completes, and the
     * resulting future yields the same task node that was passed in.
     */
    protected CompletableFuture<TaskNode> submitTaskNode(Planner planner, TaskNode taskNode, final PlannerReport plannerReport) {
        final long start = System.currentTimeMillis();
        return planner.submit(taskNode).thenApplyAsync(aVoid -> {
            plannerReport.recordSubmit(start, System.currentTimeMillis());
            return taskNode;
        }, executor);
    }
}

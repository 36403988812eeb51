/*
 * Turns a federated search request into an executable task tree through a chain of asynchronous
 * stages. The stages parse the request into a query tree, resolve index schemas, build and
 * optimize a logical plan, convert it to a physical plan, rewrite it, analyze it into a PlanNode,
 * and finally prune that node. Subclasses implement run() by chaining planRequest and then
 * prepareTask, optionally after initializePlanner, with one PlannerReport per request collecting
 * each stage's start and end times. Every stage is chained on the wrapped executor, and all stages
 * share the one planner built in the constructor. A point-in-time request that also carries
 * searchAfter skips schema resolution and logical planning and goes straight to a single search
 * node.
 */
package io.siren.federate.core.planner.job;

import com.google.common.util.concurrent.ForwardingExecutorService;

import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.action.search.JobRequest;
import io.siren.federate.core.action.search.SearchJobTask;
import io.siren.federate.core.index.FieldCapabilitiesVisitor;
import io.siren.federate.core.planner.FederatePlanner;
import io.siren.federate.core.planner.FederateRelBuilder;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.RuleBasedPlanner;
import io.siren.federate.core.planner.optimizer.OptimizerStatsCache;
import io.siren.federate.core.planner.execution.task.PlanNode;
import io.siren.federate.core.planner.execution.task.TaskLimiter;
import io.siren.federate.core.planner.query.AliasFilterVisitor;
import io.siren.federate.core.planner.query.IndexExpansionVisitor;
import io.siren.federate.core.planner.query.PreFilterVisitor;
import io.siren.federate.core.planner.query.QueryNode;
import io.siren.federate.core.planner.query.QueryParser;
import io.siren.federate.core.planner.query.RelConverter;
import io.siren.federate.core.planner.query.UndefinedJoinVisitor;
import io.siren.federate.core.planner.schema.CalciteSubSchemaVisitor;
import io.siren.federate.core.planner.schema.SubSchema;
import io.siren.federate.core.planner.search.SearchRel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.Priority;
import org.elasticsearch.search.builder.PointInTimeBuilder;

/**
 * Base for a job that plans one or more search requests; the type parameters tie the request type
 * to the response type its listener expects.
 */
public abstract class AbstractSearchJob<Request extends JobRequest, Response extends ActionResponse> implements Runnable {
    /**
     * Thread context header under which initializePlanner stores the planner's job id before the
     * job is initialized.
     */
    public static final String JOB_ID_HEADER = "_siren_job_id";
    private final Request request;
    private final ActionListener<Response> listener;
    protected final JobEventLogger eventLogger;
    protected final FederatePlanner planner;
    protected final ExecutorService executor;
    /**
     * Not final and not set by the constructor, so it stays null until setTaskLimiter is called;
     * MultiSearchJob hands it to each task node before execution.
     */
    protected TaskLimiter taskLimiter;
    protected final OptimizerStatsCache optimizerStatsCacheService;
    protected final PlannerContext esContext;
    protected final Logger logger;
    protected final SearchJobTask task;

    public AbstractSearchJob(
            final Request request,
            final SearchJobTask task,
            final ActionListener<Response> listener,
            final ExecutorService executorService,
            final OptimizerStatsCache optimizerStatsCacheService,
            final PlannerContext esContext,
            final Logger logger) {
        this.request = request;
        this.task = task;
        this.listener = listener;
        this.optimizerStatsCacheService = optimizerStatsCacheService;
        this.esContext = esContext;
        this.logger = logger;
        // Built from getRequest(), so the request field must be assigned before this line. The
        // planner receives the raw executorService, not the wrapped one stored in executor.
        this.planner = new RuleBasedPlanner(
                esContext,
                getRequest().getSearchRequest(),
                optimizerStatsCacheService,
                executorService);
        // Every stage below is chained on this wrapped executor rather than on the raw one.
        this.executor = wrapExecutor(executorService);
        this.eventLogger = new JobEventLogger(esContext.getClient(), logger);
    }

    public void setTaskLimiter(final TaskLimiter concurrentTaskLimiter) {
        this.taskLimiter = concurrentTaskLimiter;
    }

    /**
     * Only execute is overridden. CompletableFuture's *Async methods hand work over through
     * execute, so the inline rule applies to every stage chained on executor. submit and the other
     * methods still forward straight to the delegate.
     */
    private ExecutorService wrapExecutor(final ExecutorService executorService) {
        return new ForwardingExecutorService() {
            @Override
            public void execute(Runnable command) {
                // A task scheduled from a thread whose name contains "federate.planner" runs on
                // that same thread instead of being queued on the pool.
                if (Thread.currentThread().getName().contains("federate.planner")) {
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

    public String getJobName() {
        return request.getSearchRequest().getName();
    }

    protected Request getRequest() {
        return request;
    }

    protected ActionListener<Response> getListener() {
        return listener;
    }

    /**
     * Subclasses decide the priority; MultiSearchJob parses its requests to choose it, while
     * SingleSearchJob returns a constant.
     */
    public abstract Priority getPriority();

    /**
     * The returned future completes with the same planner once initJob reports success. It fails
     * with a PlannerException when any node fails or when the call itself fails.
     */
    protected CompletableFuture<FederatePlanner> initializePlanner(final FederatePlanner planner) {
        final CompletableFuture<FederatePlanner> completableFuture = new CompletableFuture<>();
        // Set on the calling thread's context before initJob is called, so the job id is in that
        // context while initJob runs.
        esContext.getThreadPool().getThreadContext().putHeader(JOB_ID_HEADER, planner.getJobId());
        ActionListener<InitJobResponse> listener = new ActionListener<>() {
            @Override
            public void onResponse(final InitJobResponse initJobResponse) {
                // One failed node is enough to fail the whole initialization. Each failure is
                // logged first, and then all failures are attached to the one exception.
                if (initJobResponse.hasFailures()) {
                    for (FailedNodeException e : initJobResponse.failures()) {
                        logger.error("**** Unable to initialize job " + planner.getJobId() + " on node " + e.nodeId(), e);
                    }
                    completableFuture.completeExceptionally(new PlannerException(
                            initJobResponse.failures(),
                            "Unable to initialize job {} due to node request failures.",
                            planner.getJobId()));
                } else {
                    completableFuture.complete(planner);
                }
            }

            @Override
            public void onFailure(final Exception e) {
                completableFuture.completeExceptionally(new PlannerException(
                        "** Unable to initialize job {}",
                        e,
                        planner.getJobId()));
            }
        };
        // The future is returned at once and is completed by the listener whenever initJob
        // answers.
        planner.initJob(listener);
        return completableFuture;
    }

    /**
     * The start time is taken before parsing, so recordPlanning spans everything from parsing to
     * analysis. A failure in any stage fails the returned future, and the later stages are
     * skipped.
     */
    protected CompletableFuture<PlanNode> planRequest(
            final SearchRequest request,
            final FederatePlanner planner,
            final PlannerReport report) {
        final long start = System.currentTimeMillis();

        final QueryNode parserNode = parseRequest(request, report);
        final RelNode pitNode = buildPointInTimePlan(parserNode, planner);
        final CompletableFuture<RelNode> plan;

        // A null pitNode means the request is not a point-in-time continuation, so it goes through
        // full schema resolution, logical planning and rewriting.
        if (pitNode == null) {
            plan = resolveSchemas(parserNode, planner, report)
                    .thenApplyAsync(schemas -> {
                        final RelNode relNode = buildLogicalPlan(schemas, parserNode, planner, report);
                        return rewritePlan(planner, relNode, report);
                    }, executor);
        } else {
            // A point-in-time plan is already complete and is neither optimized nor rewritten;
            // only analysis follows.
            plan = CompletableFuture.completedFuture(pitNode);
        }

        return plan.thenApplyAsync(physicalPlan -> {
            final PlanNode taskNode = createTaskNode(planner, physicalPlan, report);
            report.recordPlanning(start, System.currentTimeMillis());

            return taskNode;
        }, executor);
    }

    /**
     * A fresh parser is created per call, and the parse interval is recorded into the given
     * report. MultiSearchJob also calls this from getPriority with a report that is then
     * discarded.
     */
    protected QueryNode parseRequest(final SearchRequest searchRequest, final PlannerReport report) {
        final long start = System.currentTimeMillis();
        final QueryParser parser = new QueryParser();
        final QueryNode node = parser.parse(searchRequest);
        report.recordParse(start, System.currentTimeMillis());
        return node;
    }

    /**
     * Returns a plan only when the request has both a point-in-time builder and searchAfter
     * values; otherwise it returns null. Index expansion and alias filter visitors still run on
     * the query tree, but prefilter, field capabilities and schema resolution are skipped. The
     * resulting SearchRel carries the encoded point-in-time id.
     */
    protected RelNode buildPointInTimePlan(final QueryNode parserNode, final FederatePlanner planner) {
        if (parserNode.getSearchRequest().pointInTimeBuilder() != null &&
                (parserNode.getSearchRequest().source().searchAfter() != null)) {
            final IndexExpansionVisitor indexExpansionVisitor = new IndexExpansionVisitor(esContext);
            final AliasFilterVisitor aliasFilterExpansionVisitor = new AliasFilterVisitor(esContext);
            parserNode.accept(indexExpansionVisitor);
            parserNode.accept(aliasFilterExpansionVisitor);

            final PointInTimeBuilder pitBuilder = parserNode.getSearchRequest().pointInTimeBuilder();
            return new SearchRel(planner.getCluster(), parserNode.getSearchRequest(), pitBuilder.getEncodedId());
        }
        return null;
    }

    /**
     * Fixed order: index expansion and prefilter visitors run synchronously, then the prefilter
     * expansion runs asynchronously. Index registry and field capability lookups both wait for
     * that expansion and may run concurrently. Calcite sub-schemas are resolved only after both
     * lookups finish, and the timings are recorded last.
     */
    protected CompletableFuture<SubSchema[]> resolveSchemas(
            final QueryNode parserNode,
            final FederatePlanner planner,
            final PlannerReport report) {

        final long startSchema = System.currentTimeMillis();

        final IndexRegistry indexRegistry = planner.getCacheManager();
        final IndexExpansionVisitor indexExpansionVisitor = new IndexExpansionVisitor(esContext);
        final PreFilterVisitor preFilterVisitor = new PreFilterVisitor(esContext);
        final AliasFilterVisitor aliasFilterExpansionVisitor = new AliasFilterVisitor(esContext);
        final IndexRegistryVisitor indexRegistryVisitor = new IndexRegistryVisitor(executor, indexRegistry);
        final FieldCapabilitiesVisitor fieldCapabilitiesVisitor = new FieldCapabilitiesVisitor(executor, esContext);
        final CalciteSubSchemaVisitor calciteSubSchemaVisitor = new CalciteSubSchemaVisitor(executor, esContext, planner);

        parserNode.accept(indexExpansionVisitor);
        parserNode.accept(preFilterVisitor);

        // The prefilter interval runs from startSchema until the expansion completes.
        final CompletableFuture<Void> futureExpansion = preFilterVisitor.expand()
                .thenRunAsync(
                    () -> report.recordPreFilter(startSchema, System.currentTimeMillis()),
                    executor);

        // Runs on the calling thread, possibly while the prefilter expansion is still in progress.
        parserNode.accept(aliasFilterExpansionVisitor);

        // This stage and the field capabilities stage below depend only on futureExpansion, not on
        // each other. Each visitor records its own start time when it actually begins.
        final CompletableFuture<Void> futureIndexRegistry = futureExpansion.thenRunAsync(() -> {
            indexRegistryVisitor.start(System.currentTimeMillis());
            parserNode.acceptIndexRegistryVisitor(indexRegistryVisitor);
        }, executor);

        final CompletableFuture<Void> futureFieldCapabilities = futureExpansion.thenRunAsync(() -> {
            fieldCapabilitiesVisitor.start(System.currentTimeMillis());
            parserNode.accept(fieldCapabilitiesVisitor);
        }, executor);

        // allOf fails if either lookup failed, in which case the schema visitor never runs and the
        // failure propagates to the caller.
        return CompletableFuture
                    .allOf(futureIndexRegistry, futureFieldCapabilities)
                    .thenComposeAsync(aVoid -> {
                        calciteSubSchemaVisitor.start(System.currentTimeMillis());
                        parserNode.accept(calciteSubSchemaVisitor);
                        return calciteSubSchemaVisitor.resolve(planner);
                    }, executor)
                    .thenApplyAsync(schemas -> {
                        report.recordFieldCapabilities(
                                fieldCapabilitiesVisitor.getStartTime(),
                                fieldCapabilitiesVisitor.getEndTime());
                        report.recordIndexRegistry(
                                indexRegistryVisitor.getStartTime(),
                                indexRegistryVisitor.getEndTime());
                        report.recordSchemas(
                                calciteSubSchemaVisitor.getStartTime(),
                                calciteSubSchemaVisitor.getEndTime());
                        report.recordSchemaTotal(startSchema, System.currentTimeMillis());
                        return schemas;
                    }, executor);
    }

    /**
     * Produces the physical plan. planRequest rewrites it afterwards; the rewrite is not part of
     * this method.
     */
    protected RelNode buildLogicalPlan(
            final SubSchema[] schemas,
            final QueryNode node,
            final FederatePlanner planner,
            final PlannerReport report) {

        final RelNode logical = optimizeUndefinedJoins(schemas, node, planner, report);
        return finalizePlan(logical, planner, report);
    }

    /**
     * The conversion interval ends at convertTime and the optimization interval starts there, so
     * the two intervals are contiguous. validate runs before optimizeTime is taken, so validation
     * counts as optimization time.
     */
    protected RelNode convertAndOptimize(
            final SubSchema[] schemas,
            final QueryNode node,
            final FederatePlanner planner,
            final PlannerReport report) {

        final long start = System.currentTimeMillis();

        final FederateRelBuilder relBuilder = planner.createRelBuilder(schemas);
        final RelConverter converter = new RelConverter(schemas, relBuilder);
        final RelNode root = converter.convert(node);
        long convertTime = System.currentTimeMillis();

        final RelNode optimized = planner.optimizeLogical(root);
        planner.validate(optimized);
        long optimizeTime = System.currentTimeMillis();

        report.recordConversion(start, convertTime);
        report.recordOptimization(convertTime, optimizeTime);

        return optimized;
    }

    /**
     * The costlier optimizeVolcano pass runs only when UndefinedJoinVisitor finds an undefined
     * join in the already optimized tree. The recorded interval starts after convertAndOptimize
     * and covers the check plus the optional pass.
     */
    protected RelNode optimizeUndefinedJoins(
            final SubSchema[] schemas,
            final QueryNode node,
            final FederatePlanner planner,
            final PlannerReport report) {

        RelNode optimized = convertAndOptimize(schemas, node, planner, report);
        final long start = System.currentTimeMillis();

        final UndefinedJoinVisitor hasUndefinedJoinQueryVisitor = new UndefinedJoinVisitor();
        final boolean hasUndefinedJoin = hasUndefinedJoinQueryVisitor.check(optimized);
        if (hasUndefinedJoin) {
            optimized = planner.optimizeVolcano(optimized, report);
        }

        report.recordUndefinedJoins(start, System.currentTimeMillis());
        return optimized;
    }

    /**
     * Converts the logical tree to its physical form and records only that conversion interval.
     */
    protected RelNode finalizePlan(
            final RelNode logical,
            final FederatePlanner planner,
            final PlannerReport report) {

        final long start = System.currentTimeMillis();
        final RelNode converted = planner.convertPhysical(logical);
        report.recordPhysical(start, System.currentTimeMillis());
        return converted;
    }

    /**
     * Applied to the output of buildLogicalPlan in the normal path; point-in-time plans never pass
     * through it.
     */
    private RelNode rewritePlan(final FederatePlanner planner, final RelNode relNode, final PlannerReport plannerReport) {
        final long start = System.currentTimeMillis();
        final RelNode rewrittenRelNode = planner.rewrite(relNode);
        plannerReport.recordLogicalRewrite(start, System.currentTimeMillis());
        return rewrittenRelNode;
    }

    /**
     * Turns the physical relational tree into the PlanNode task tree, the last planning step that
     * planRequest times.
     */
    private PlanNode createTaskNode(final FederatePlanner planner, final RelNode relNode, final PlannerReport plannerReport) {
        final long start = System.currentTimeMillis();
        final PlanNode taskNode = planner.analyze(relNode);
        plannerReport.recordAnalysis(start, System.currentTimeMillis());
        return taskNode;
    }

    /**
     * The value produced by prune's future is ignored. Once prune completes, the same taskNode
     * instance is passed on, and the prune interval is recorded from the call to completion.
     */
    protected CompletableFuture<PlanNode> prepareTask(
            final FederatePlanner planner,
            final PlanNode taskNode,
            final PlannerReport plannerReport) {

        final long start = System.currentTimeMillis();
        return planner.prune(taskNode).thenApplyAsync((aVoid) -> {
            plannerReport.recordPrune(start, System.currentTimeMillis());
            return taskNode;
        }, executor);
    }
}

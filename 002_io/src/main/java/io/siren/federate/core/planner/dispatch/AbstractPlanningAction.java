/*
 * Turns a request into a tree of executable tasks and hands the outcome to a listener, leaving the
 * request-specific flow to subclasses through run and getPriority. The constructor builds one
 * RuleBasedPlanner from the planner context, the request context and the cache. It wraps the given
 * executor so that work run on it first installs that planner's metadata providers. Subclasses
 * call initializePlanner first, then planRequest for each search, which runs parsing, index
 * registration, logical and physical planning, rewriting and task creation in that order, timing
 * each phase into a PlannerReport. pruneDag is a separate step that callers run after planning.
 */
package io.siren.federate.core.planner.dispatch;

import com.google.common.util.concurrent.ForwardingExecutorService;

import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.action.search.CancellationToken;
import io.siren.federate.core.action.search.ContextualRequest;
import io.siren.federate.core.planner.AbstractSirenPlanner;
import io.siren.federate.core.planner.EsRelBuilder;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.RuleBasedPlanner;
import io.siren.federate.core.planner.cache.CacheService;
import io.siren.federate.core.planner.task.ConcurrencyLimiter;
import io.siren.federate.core.planner.task.TaskNode;
import io.siren.federate.core.planner.plan.JoinPlanBuilder;
import io.siren.federate.core.planner.plan.PlanNode;
import io.siren.federate.core.planner.parser.PlanToRelConverter;
import io.siren.federate.core.planner.parser.UndefinedJoinVisitor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.Priority;
import org.elasticsearch.common.util.concurrent.UncategorizedExecutionException;

/**
 * Request must carry a context, which supplies the planner's settings, the explain flag and the
 * description; Response is the type the listener finally receives.
 */
public abstract class AbstractPlanningAction<
        Request extends ContextualRequest,
        Response extends ActionResponse
> implements Runnable {
    private final Request request;
    private final ActionListener<Response> listener;

    protected final DataGarbageCollector garbageCollector;
    protected final AbstractSirenPlanner planner;
    protected final ExecutorService executorService;
    /**
     * Not final and not set in the constructor, so it stays null until setConcurrentTaskLimiter is
     * called; subclasses pass it unchecked to each task node.
     */
    protected ConcurrencyLimiter concurrentTaskLimiter;
    protected final CacheService cacheService;

    protected final PlannerContext plannerContext;
    protected final Logger logger;
    protected final CancellationToken cancellationToken;

    public AbstractPlanningAction(
            Request request,
            CancellationToken cancellationToken, ActionListener<Response> listener,
            ExecutorService executorService, CacheService cacheService,
            PlannerContext plannerContext, Logger logger
    ) {
        this.request = request;
        this.cancellationToken = cancellationToken;
        this.listener = listener;

        this.cacheService = cacheService;
        this.plannerContext = plannerContext;
        this.logger = logger;
        // Must follow the assignment of request above, because getRequest() reads that field while
        // the planner is built.
        this.planner = new RuleBasedPlanner(plannerContext, getRequest().getContext(), cacheService);
        // Runs after the planner exists because the wrapper captures it; CompletableFuture async
        // stages given this executor dispatch through execute, so each of them gets the providers
        // installed.
        this.executorService = wrapExecutor(executorService, planner);
        this.garbageCollector = new DataGarbageCollector(plannerContext.getClient(), logger);
    }

    public void setConcurrentTaskLimiter(ConcurrencyLimiter concurrentTaskLimiter) {
        this.concurrentTaskLimiter = concurrentTaskLimiter;
    }

    // Every submitted task first installs the planner's metadata providers on the worker thread
    private ExecutorService wrapExecutor(ExecutorService executorService, AbstractSirenPlanner planner) {
        return new ForwardingExecutorService() {
            @Override
            public void execute(Runnable command) {
                Runnable wrappedCommand = () -> {
                    // Installed before the command runs, so the command finds the providers in
                    // place on the pool thread that happens to run it.
                    planner.installMetadataProviders();
                    command.run();
                };
                super.execute(wrappedCommand);
            }

            @Override
            protected ExecutorService delegate() {
                return executorService;
            }
        };
    }

    public String describe() {
        return request.getContext().getDescription();
    }

    protected Request getRequest() {
        return request;
    }

    protected ActionListener<Response> getListener() {
        return listener;
    }

    public abstract Priority getPriority();

    /**
     * Runs initJob on the wrapped executor and blocks that worker until the job future resolves.
     * The returned future completes with the same planner instance, or exceptionally, so later
     * stages can chain on it.
     */
    protected CompletableFuture<AbstractSirenPlanner> initializePlanner(AbstractSirenPlanner planner) {
        return CompletableFuture.supplyAsync(() -> {
            Future<InitJobResponse> futureInitJobResponse = planner.initJob();
            try {
                InitJobResponse initJobResponse = futureInitJobResponse.get();
                // Each failed node is logged on its own, then one PlannerException carrying all
                // the failures aborts initialization.
                if (initJobResponse.hasFailures()) {
                    for (FailedNodeException e: initJobResponse.failures()) {
                        logger.error("Unable to initialize job " + planner.getJobId() + " on node " + e.nodeId(), e);
                    }
                    throw new PlannerException(
                            initJobResponse.failures(),
                            "Unable to initialize job {} due to node request failures.",
                            planner.getJobId()
                    );
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting to an unchecked exception, since
                // the supplier cannot throw checked ones.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Future got interrupted", e);
            } catch (ExecutionException e) {
                // An Elasticsearch cause is unwrapped to its root: an Elasticsearch or runtime
                // root is rethrown as is, and any other root, such as an IOException, is wrapped
                // in UncategorizedExecutionException.
                if (e.getCause() instanceof ElasticsearchException) {
                    final ElasticsearchException esEx = (ElasticsearchException) e.getCause();
                    final Throwable root = esEx.unwrapCause();
                    if (root instanceof ElasticsearchException) {
                        throw (ElasticsearchException) root;
                    } else if (root instanceof RuntimeException) {
                        throw (RuntimeException) root;
                    }
                    throw new UncategorizedExecutionException("Failed execution", root);
                } else if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new UncategorizedExecutionException("Failed execution", e);
            }
            return planner;
        }, executorService);
    }

    /**
     * Each phase consumes the previous phase's output, and all of them record into the same
     * report. Index registration returns nothing and acts only through the planner, so it must run
     * before buildPlan.
     */
    protected TaskNode planRequest(SearchRequest request, AbstractSirenPlanner planner, PlannerReport plannerReport) {
        PlanNode parserNode = parseRequest(request, plannerReport);
        registerIndexes(parserNode, planner, plannerReport);
        RelNode relNode = buildPlan(parserNode, planner, plannerReport);
        RelNode rewrittenRelNode = rewritePlan(planner, relNode, plannerReport);
        return createTaskNode(planner, rewrittenRelNode, plannerReport);
    }

    protected PlanNode parseRequest(SearchRequest searchRequest, PlannerReport plannerReport) {
        long start = System.currentTimeMillis();
        // A new builder is made on each call, so concurrent planning of several searches does not
        // share parser state.
        JoinPlanBuilder parser = new JoinPlanBuilder();
        PlanNode node = parser.buildTree(searchRequest);
        plannerReport.setParseTimes(start, System.currentTimeMillis());
        return node;
    }

    protected void registerIndexes(PlanNode parserNode, AbstractSirenPlanner planner, PlannerReport plannerReport) {
        long start = System.currentTimeMillis();
        // The visitor is given the planner, and the report files this phase under schema timing.
        SearchNodeVisitor registerIndexVisitor = new SearchNodeVisitor(planner);
        parserNode.accept(registerIndexVisitor);
        plannerReport.setSchemaTimes(start, System.currentTimeMillis());
    }

    protected RelNode buildPlan(PlanNode node, AbstractSirenPlanner planner, PlannerReport plannerReport) {
        RelNode logical = buildLogicalPlan(node, planner, plannerReport);
        RelNode physical = toPhysicalPlan(logical, planner, plannerReport);
        return physical;
    }

    protected RelNode buildLogicalPlan(PlanNode node, AbstractSirenPlanner planner, PlannerReport plannerReport) {
        long start = System.currentTimeMillis();
        EsRelBuilder relBuilder = planner.newRelBuilder();
        final PlanToRelConverter converter = new PlanToRelConverter(relBuilder);
        RelNode root = converter.convert(node);

        // Timestamps are shared between phases, so each interval starts where the previous one
        // ended: with start 100, convert 130, optimize 150 and no undefined join, select is also
        // 150 and join selection records 0 ms.
        long convertTime = System.currentTimeMillis();

        RelNode optimized = planner.optimizeLogical(root);

        long optimizeTime = System.currentTimeMillis();

        // The join selection pass only runs when the plan still contains undefined joins
        final UndefinedJoinVisitor hasUndefinedJoinQueryVisitor = new UndefinedJoinVisitor();
        boolean hasUndefinedJoin = hasUndefinedJoinQueryVisitor.check(optimized);
        if (hasUndefinedJoin) {
            // Only this branch receives the report, so join selection detail can only come from
            // here.
            optimized = planner.optimizeVolcano(optimized, plannerReport);
        }

        long selectTime = System.currentTimeMillis();

        plannerReport.setLogicalCreationTimes(start, convertTime);
        plannerReport.setLogicalOptimizationTimes(convertTime, optimizeTime);
        plannerReport.setJoinSelectionTimes(optimizeTime, selectTime);

        return optimized;
    }

    protected RelNode toPhysicalPlan(RelNode logical, AbstractSirenPlanner planner, PlannerReport plannerReport) {
        long start = System.currentTimeMillis();
        RelNode converted = planner.optimizePhysical(logical);
        plannerReport.setPhysicalPlanTimes(start, System.currentTimeMillis());
        return converted;
    }

    private RelNode rewritePlan(AbstractSirenPlanner planner, RelNode relNode, PlannerReport plannerReport) {
        long start = System.currentTimeMillis();
        RelNode rewrittenRelNode = planner.rewriteForEs(relNode);
        plannerReport.setRewritingTimes(start, System.currentTimeMillis());
        return rewrittenRelNode;
    }

    private TaskNode createTaskNode(AbstractSirenPlanner planner, RelNode relNode, PlannerReport plannerReport) {
        long start = System.currentTimeMillis();
        TaskNode taskNode = planner.toPlanNode(relNode);
        plannerReport.setImplementationTimes(start, System.currentTimeMillis());
        return taskNode;
    }

    /**
     * planRequest does not call this; pruneTree receives the tree and returns nothing, so the
     * pruning acts on the node passed in.
     */
    protected void pruneDag(AbstractSirenPlanner planner, TaskNode taskNode, PlannerReport plannerReport) {
        long start = System.currentTimeMillis();
        planner.pruneTree(taskNode);
        plannerReport.setDagPruningTimes(start, System.currentTimeMillis());
    }
}

/*
 * Plans and runs federated search requests as chains of CompletableFuture stages on the
 * federate.planner thread pool. A request first initializes a job on the cluster nodes. It is then
 * parsed into a query tree, its tables are registered with the planner, and it becomes a logical
 * Calcite tree that is optimized, made physical, rewritten for Elasticsearch and turned into an
 * executable ActionNode. Each phase stamps its System.nanoTime bounds into a PlanningReport, which
 * can be rendered as an explanation. Every stage runs through plannerExecutor, and the planner is
 * closed once the chain ends, whether it succeeded or failed.
 */
package io.siren.federate.core.planner;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ForwardingExecutorService;

import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.action.plan.MultiPlanRequest;
import io.siren.federate.core.action.plan.MultiSearchResponse;
import io.siren.federate.core.action.plan.PlanRequest;
import io.siren.federate.core.action.plan.PlanResponse;
import io.siren.federate.core.planner.cache.OptimizerStatsCacheService;
import io.siren.federate.core.planner.execution.ActionNode;
import io.siren.federate.core.planner.execution.ActionNodeResponse;
import io.siren.federate.core.planner.execution.GarbageCollector;
import io.siren.federate.core.planner.execution.PlanExplainer;
import io.siren.federate.core.planner.query.LogicalTreeConverter;
import io.siren.federate.core.planner.query.NodeVisitor;
import io.siren.federate.core.planner.query.QueryNode;
import io.siren.federate.core.planner.query.SearchRequestParser;
import io.siren.federate.core.planner.query.SelectNode;
import io.siren.federate.core.planner.query.TableNode;
import io.siren.federate.core.planner.query.UndefinedJoinVisitor;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ListenableActionFuture;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;

public class PlannerService
        extends AbstractLifecycleComponent {

    private final ThreadPool threadPool;
    private final NamedWriteableRegistry namedWriteableRegistry;
    private final ClusterService clusterService;
    private final IndexNameExpressionResolver indexNameExpressionResolver;
    private final OptimizerStatsCacheService optimizerStatsCacheService;

    @Inject
    public PlannerService(Settings settings, ThreadPool threadPool,
            NamedWriteableRegistry namedWriteableRegistry,
            ClusterService clusterService,
            IndexNameExpressionResolver indexNameExpressionResolver,
            OptimizerStatsCacheService optimizerStatsCacheService) {
        super(settings);
        this.threadPool = threadPool;
        this.namedWriteableRegistry = namedWriteableRegistry;
        this.clusterService = clusterService;
        this.indexNameExpressionResolver = indexNameExpressionResolver;
        this.optimizerStatsCacheService = optimizerStatsCacheService;
    }

    /**
     * Builds a fresh EsServices bundle around the caller's client on each call. The planner and
     * the execution step each receive their own instance.
     */
    private EsServices createEsContext(Client client) {
        return new EsServices(client, clusterService, indexNameExpressionResolver, namedWriteableRegistry);
    }

    /**
     * Answers one plan request, so the listener receives either a PlanResponse or a failure. Each
     * stage runs only after the previous one completes normally. An exception in any stage
     * therefore skips the remaining stages and reaches the failure handler at the end.
     */
    public void executeRequest(PlanRequest request, ActionListener<PlanResponse> listener, Client client) {
        PlanningReport planningReport = new PlanningReport();
        // Taken before job initialization, so the response timing spans initialization, planning
        // and execution.
        long startTimestamp = System.nanoTime();
        EsServices esContext = createEsContext(client);

        AbstractPlanner planner = new HepBasedPlanner(createEsContext(client), request.getJobId(), request.getPlannerOptions(), optimizerStatsCacheService);
        GarbageCollector garbageCollector = new GarbageCollector(client, logger);

        // Nothing below runs until the job is initialized on the nodes. If initialization fails,
        // the failure travels as a CompletionException through every dependent stage.
        CompletableFuture<AbstractPlanner> futureInitializedPlanner = initializePlanner(planner);

        CompletableFuture<ActionNode> futureActionNode = futureInitializedPlanner.thenApplyAsync(initializedPlanner ->
                createActionNode(request.getSearchRequest(), initializedPlanner, planningReport), plannerExecutor(planner));
        // thenComposeAsync is used because executeAsync returns its own future. The execution
        // start is stamped only after planning, so the report keeps planning time and execution
        // time apart.
        CompletableFuture<ActionNodeResponse> futureResponse = futureActionNode.thenComposeAsync(actionNode -> {
            actionNode.setGarbageCollector(garbageCollector);
            planningReport.setExecutionStart(System.nanoTime());
            return actionNode.executeAsync(plannerExecutor(planner), esContext);
        }, plannerExecutor(planner));
        CompletableFuture<Void> futureReport = futureResponse.thenAcceptAsync(actionNodeResponse -> {
            long stopTimestamp = System.nanoTime();
            planningReport.setExecutionEnd(stopTimestamp);
            // The root action node's response is cast to SearchResponse. A response of another
            // type throws ClassCastException here and reaches the listener as a failure.
            PlanResponse rsp = new PlanResponse((SearchResponse) actionNodeResponse.getActionResponse(), startTimestamp, stopTimestamp, actionNodeResponse.status());
            rsp.setHasFailures(actionNodeResponse.hasFailuresInTree());
            // The explanation is built only when the request asks for it, from the response tree
            // and the phase timings gathered in planningReport.
            if (request.isExplain()) {
                PlanExplainer actionNodeExplanation = new PlanExplainer();
                rsp.setExplanation(actionNodeExplanation.explain(actionNodeResponse, planningReport));
            }
            listener.onResponse(rsp);
        }, plannerExecutor(planner));
        futureReport.whenCompleteAsync(((aVoid, t) -> {
            if (futureReport.isCompletedExceptionally()) {
                // Dependent stages wrap an upstream exception in a CompletionException, so the
                // cause is unwrapped to report the original. A Throwable that is not an Exception,
                // such as an Error, is wrapped in a PlannerException because onFailure accepts
                // only an Exception.
                t = t instanceof CompletionException ? t.getCause() : t;
                Exception e = t instanceof Exception ? (Exception) t : new PlannerException("Unexpected Error caught", t);
                listener.onFailure(e);
            }
        }), plannerExecutor(planner));
        // This stage is attached to futureReport on its own, so the planner is closed after
        // success and after failure alike. Its order relative to the failure handler above is not
        // fixed.
        futureReport.whenCompleteAsync(((aVoid, t) -> planner.close()), plannerExecutor(planner));
    }

    /**
     * Answers a multi-search with one shared planner and job. Every sub-request is planned in
     * parallel once initialization completes. Execution starts only after all planning futures
     * have finished. A failing sub-request becomes a failure item instead of failing the whole
     * response.
     */
    public void executeMultiRequest(MultiPlanRequest request, ActionListener<MultiSearchResponse> listener, Client client) {
        EsServices esContext = createEsContext(client);
        GarbageCollector garbageCollector = new GarbageCollector(client, logger);
        AbstractPlanner planner = new HepBasedPlanner(createEsContext(client), request.getJobId(), request.getPlannerOptions(), optimizerStatsCacheService);

        CompletableFuture<AbstractPlanner> futureInitializedPlanner = initializePlanner(planner);

        // One slot per sub-request, indexed like requests(), so the items come back in request
        // order.
        @SuppressWarnings("unchecked") CompletableFuture<ActionNode>[] futureActionNodes = new CompletableFuture[request.getMultiSearchRequest().requests().size()];
        int nbRequests = request.getMultiSearchRequest().requests().size();
        PlanningReport[] planningReports = new PlanningReport[nbRequests];
        for (int i = 0; i < nbRequests; i++) {
            // Each sub-request gets its own report. The lambdas of this iteration capture these
            // per-iteration locals.
            PlanningReport planningReport = new PlanningReport();
            planningReports[i] = planningReport;
            SearchRequest searchRequest = request.getMultiSearchRequest().requests().get(i);
            CompletableFuture<ActionNode> futureActionNode = futureInitializedPlanner.thenApplyAsync(initializedPlanner ->
                    createActionNode(searchRequest, initializedPlanner, planningReport), plannerExecutor(planner));
            // All sub-requests share one GarbageCollector, which is attached to each action node
            // before execution.
            futureActionNodes[i] = futureActionNode.thenApplyAsync(actionNode -> {
                actionNode.setGarbageCollector(garbageCollector);
                return actionNode;
            }, plannerExecutor(planner));
        }

        // The combined result and throwable are ignored because each future is inspected on its
        // own below. If job initialization failed, every planning future fails and every item
        // becomes a failure item.
        CompletableFuture.allOf(futureActionNodes).whenCompleteAsync((rIgnored, tIgnored) -> {
            @SuppressWarnings("unchecked") CompletableFuture<MultiSearchResponse.MultiSearchItem>[] futureItems = new CompletableFuture[request.getMultiSearchRequest().requests().size()];
            for (int index = 0; index < nbRequests; index++) {
                // Stamped when this loop runs, after all planning has finished, so each item's
                // timing starts when its execution is scheduled rather than when the request
                // arrived.
                long startTimestamp = System.nanoTime();
                PlanningReport planningReport = planningReports[index];
                CompletableFuture<ActionNodeResponse> futureResponse = futureActionNodes[index].thenComposeAsync(actionNode -> {
                    planningReport.setExecutionStart(System.nanoTime());
                    return actionNode.executeAsync(plannerExecutor(planner), esContext);
                }, plannerExecutor(planner));
                CompletableFuture<MultiSearchResponse.MultiSearchItem> futureReport = futureResponse.thenApplyAsync(actionNodeResponse -> {
                    long stopTimestamp = System.nanoTime();
                    planningReport.setExecutionEnd(stopTimestamp);
                    PlanResponse rsp = new PlanResponse((SearchResponse) actionNodeResponse.getActionResponse(), startTimestamp, stopTimestamp, actionNodeResponse.status());
                    rsp.setHasFailures(actionNodeResponse.hasFailuresInTree());
                    if (request.isExplain()) {
                        PlanExplainer actionNodeExplanation = new PlanExplainer();
                        rsp.setExplanation(actionNodeExplanation.explain(actionNodeResponse, planningReport));
                    }
                    return new MultiSearchResponse.MultiSearchItem(rsp);
                }, plannerExecutor(planner));

                // Both branches return an item, so each futureItems entry completes normally and
                // the join below yields a value instead of throwing.
                futureItems[index] = futureReport.handleAsync((item, t) -> {
                    if (futureReport.isCompletedExceptionally()) {
                        t = t instanceof CompletionException ? t.getCause() : t;
                        Exception failure = t instanceof Exception ? (Exception) t : new PlannerException("Unexpected Error caught", t);
                        // no exception is thrown in multisearch, must wrap in response item
                        return new MultiSearchResponse.MultiSearchItem(failure);
                    }
                    return item;
                }, plannerExecutor(planner));
            }
            // All collected, build response
            CompletableFuture<Void> futureEndWorkflow = CompletableFuture.allOf(futureItems).
                    whenCompleteAsync((aVoid, throwable) -> {
                // Items keep request order. join does not block here because allOf has already
                // completed.
                MultiSearchResponse.MultiSearchItem[] items = new MultiSearchResponse.MultiSearchItem[request.getMultiSearchRequest().requests().size()];
                for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {
                    items[itemIndex] = futureItems[itemIndex].join();
                }
                listener.onResponse(new MultiSearchResponse(items));
            }, plannerExecutor(planner));
            // The planner and its job are closed only after the whole multi-search response has
            // been handed to the listener.
            futureEndWorkflow.whenCompleteAsync((aVoid, t) -> planner.close(), plannerExecutor(planner));
        }, plannerExecutor(planner));
    }

    /**
     * Runs on the planner pool and blocks that thread in actionGet until the InitJobResponse
     * arrives. If the request itself fails, actionGet throws, which completes the returned future
     * exceptionally.
     */
    protected CompletableFuture<AbstractPlanner> initializePlanner(AbstractPlanner planner) {
        return CompletableFuture.supplyAsync(() -> {
            // Starts the job on the cluster nodes. The listener logs each failed node, and node
            // failures are turned into a PlannerException once the response is received.
            ListenableActionFuture<InitJobResponse> futureInitJobResponse = planner.initJob();
            futureInitJobResponse.addListener(new ActionListener<InitJobResponse>() {
                @Override
                public void onResponse(InitJobResponse initJobResponse) {
                    if (initJobResponse.hasFailures()) {
                        for (FailedNodeException e : initJobResponse.failures()) {
                            logger.error("Unable to initialize job " + planner.getJobId() + " on node " + e.nodeId(), e);
                        }
                        throw new PlannerException("Unable to initialize job " + planner.getJobId() + " due to node request failures. " +
                                "Please refer to error log for node failure causes.");
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    throw new PlannerException("Unable to initialize job " + planner.getJobId(), e);
                }
            });
            InitJobResponse initJobResponse = futureInitJobResponse.actionGet();
            // Node failures reported in the response end the supplier with a PlannerException,
            // which completes the returned future exceptionally and so stops every stage that
            // depends on it.
            if (initJobResponse.hasFailures()) {
                throw new PlannerException("Unable to initialize job " + planner.getJobId() + " due to node request failures. " +
                        "Please refer to error log for node failure causes.");
            }

            return planner;
        }, plannerExecutor(planner));
    }

    /**
     * Runs the planning pipeline for one search request in a fixed order: parse, register tables,
     * build the logical and physical plan, rewrite it for Elasticsearch, then build the
     * ActionNode. Each step records its own time span in the report.
     */
    protected ActionNode createActionNode(SearchRequest request, AbstractPlanner planner, PlanningReport report) {
        QueryNode parserNode = parseRequest(request, report);
        // Register every index/type in the query with the planner
        registerIndices(parserNode, planner, report);
        RelNode relNode = planNode(parserNode, planner, report);
        RelNode rewrittenRelNode = rewriteRelNode(planner, relNode, report);
        return buildActionNode(planner, rewrittenRelNode, report);
    }

    /**
     * Walks the query tree and adds one schema entry to the planner for each table or select node
     * it visits. The walk is timed as the schema phase.
     */
    private void registerIndices(QueryNode parserNode, AbstractPlanner planner, PlanningReport report) {
        long start = System.nanoTime();
        TableRegistrationVisitor registerIndexVisitor = new TableRegistrationVisitor(planner);
        parserNode.accept(registerIndexVisitor);
        report.recordSchema(start, System.nanoTime());
    }

    /**
     * Applies the planner's Elasticsearch rewrite to the physical plan and times it as the query
     * rewriting phase.
     */
    private RelNode rewriteRelNode(AbstractPlanner planner, RelNode relNode, PlanningReport planningReport) {
        long start = System.nanoTime();
        RelNode rewrittenRelNode = planner.rewriteForEs(relNode);
        planningReport.recordQueryRewriting(start, System.nanoTime());
        return rewrittenRelNode;
    }

    /**
     * collectStatistics produces the executable ActionNode from the rewritten plan. Its time is
     * recorded as the implementation phase.
     */
    private ActionNode buildActionNode(AbstractPlanner planner, RelNode relNode, PlanningReport planningReport) {
        long start = System.nanoTime();
        ActionNode actionNode = planner.collectStatistics(relNode);
        planningReport.recordImplementation(start, System.nanoTime());
        return actionNode;
    }


    /**
     * Builds a planner without planner options and registers the tables of the given node at once.
     * No job is initialized on the nodes.
     */
    @VisibleForTesting
    protected AbstractPlanner createPlanner(QueryNode node, Client client, String jobId) {
        AbstractPlanner planner = new HepBasedPlanner(createEsContext(client), jobId, optimizerStatsCacheService);
        TableRegistrationVisitor visitor = new TableRegistrationVisitor(planner);
        node.accept(visitor);
        return planner;
    }

    protected QueryNode parseRequest(SearchRequest searchRequest, PlanningReport report) {
        long start = System.nanoTime();
        SearchRequestParser parser = new SearchRequestParser();
        QueryNode node = parser.parse(searchRequest);
        report.recordParse(start, System.nanoTime());
        return node;
    }

    /**
     * Converts the query tree with a RelBuilder taken from the planner, then applies logical
     * optimization. The Volcano optimizer runs only when UndefinedJoinVisitor finds an undefined
     * join. The three recorded spans share their boundaries. For example, with start at 0, convert
     * at 5 ms, optimize at 12 ms and select at 12.01 ms, creation takes 5 ms, optimization 7 ms
     * and join selection 0.01 ms. The last is the near-zero case where no undefined join exists.
     */
    protected RelNode createLogicalTree(QueryNode node, AbstractPlanner planner, PlanningReport report) {
        long start = System.nanoTime();
        PlanBuilder relBuilder = planner.createRelBuilder();
        LogicalTreeConverter converter = new LogicalTreeConverter(relBuilder);

        RelNode root = converter.convert(node);

        long convertTime = System.nanoTime();

        RelNode optimized = planner.optimizeLogical(root);

        long optimizeTime = System.nanoTime();
        UndefinedJoinVisitor hasUndefinedJoinQueryVisitor = new UndefinedJoinVisitor();
        boolean hasUndefinedJoin = hasUndefinedJoinQueryVisitor.hasUndefinedJoin(optimized);

        if (hasUndefinedJoin) {
            optimized = planner.optimizeVolcano(optimized, report);
        }

        long selectTime = System.nanoTime();

        report.recordLogicalCreation(start, convertTime);
        report.recordLogicalOptimization(convertTime, optimizeTime);
        report.recordJoinSelection(optimizeTime, selectTime);

        return optimized;
    }


    protected RelNode implementPlan(RelNode logical, AbstractPlanner planner, PlanningReport report) {
        long start = System.nanoTime();
        // optimizePhysical turns the optimized logical tree into the physical plan. Its span is
        // reported as the physical_plan phase.
        RelNode converted = planner.optimizePhysical(logical);
        report.recordPhysicalPlan(start, System.nanoTime());
        return converted;
    }

    /**
     * The logical tree is built first and the physical plan second, and both phases write into the
     * same report.
     */
    protected RelNode planNode(QueryNode node, AbstractPlanner planner, PlanningReport report) {
        RelNode logical = createLogicalTree(node, planner, report);
        RelNode physical = implementPlan(logical, planner, report);

        return physical;
    }

    @Override
    protected void doStart() {
        logger.info("Planner service started");
    }

    @Override
    protected void doStop() {
        logger.info("Planner service stopped");
    }

    @Override
    protected void doClose() {
    }


    /**
     * Registers each TableNode and SelectNode it visits. Child results are ignored and null is
     * returned, because only the effect on the planner matters.
     */
    private class TableRegistrationVisitor implements NodeVisitor<Void> {

        private final AbstractPlanner planner;

        private TableRegistrationVisitor(AbstractPlanner planner) {
            this.planner = planner;
        }

        @Override
        public Void visitTable(TableNode node, List<Void> list) {
            registerTable(node);
            return null;
        }

        @Override
        public Void visitSelect(SelectNode node, List<Void> list) {
            registerTable(node);
            return null;
        }

        /**
         * Passes five values to planner.addSchema: the node's schema alias, the indices and types
         * from its search request, its table alias, and its projected fields copied into an array.
         */
        private void registerTable(TableNode node) {
            String[] indices = node.getSearchRequest().indices();
            String schemaAlias = node.getSchemaAlias();
            String[] types = node.getSearchRequest().types();
            String tableAlias = node.getTableAlias();
            List<String> projectedFields = node.getProjectedFields();
            String[] fields = projectedFields.toArray(new String[projectedFields.size()]);
            planner.addSchema(schemaAlias, indices, tableAlias, types, fields);
        }
    }

    /**
     * Executor to use for planning threads. Each task lets the planner set up its
     * thread providers before it runs.
     *
     * @return an executor.
     */
    private ExecutorService plannerExecutor(AbstractPlanner planner) {
        // The pool is looked up on each call. The wrapper overrides only execute, which is the
        // method CompletableFuture's async stages call. Each stage therefore installs the
        // planner's thread providers on whichever pool thread runs it. The other ExecutorService
        // methods pass straight to the pool without that step.
        ExecutorService executorService = threadPool.executor("federate.planner");
        return new ForwardingExecutorService() {
            @Override
            public void execute(Runnable command) {
                // Providers are installed per task rather than once per thread, because the same
                // pool threads run stages for every planner that uses this pool.
                Runnable wrappedCommand = () -> {
                    planner.installThreadProviders();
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


}

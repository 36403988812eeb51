/*
 * Drives one request's query through its planning phases and holds what they share: a Calcite
 * cluster with a VolcanoPlanner, the type and rex builders, the job id and an optional
 * point-in-time context. Each phase method gets a fresh planner from an abstract factory method
 * that a subclass supplies. It roots that planner at the given plan and runs findBestExp inside
 * doPrivileged, with Calcite's class loader set on the thread. Each phase returns the planner's
 * best expression, while rewrite changes the physical plan in place. close calls refreshAll on the
 * job runner and releases the job and PIT resources.
 */
package io.siren.federate.core.planner;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.job.InitJobRequestBuilder;
import io.siren.federate.core.action.job.InitJobsNodesResponse;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.relational.optimizer.PlanStatistics;
import io.siren.federate.core.planner.elasticsearch.IndexSchema;
import io.siren.federate.core.planner.execution.job.ExecutionReport;
import io.siren.federate.core.planner.execution.job.IndexRegistry;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.planner.execution.job.PitLockManager;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.execution.task.TaskPruner;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.physical.DistributedJoin;
import io.siren.federate.core.planner.physical.ElasticJoinRewriter;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.SearchRel2;
import io.siren.federate.core.planner.physical.TableSearchScan;
import io.siren.federate.core.planner.physical.TaskTreeBuilder;
import io.siren.federate.core.planner.rewrite.AggregationQueryRewriter;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.rewrite.QueryRewriter;
import io.siren.federate.core.planner.rewrite.SearchTaskCollector;
import io.siren.federate.core.planner.rex.SearchRexBuilder;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory;
import io.siren.federate.core.util.ExceptionUtil;
import io.siren.federate.core.util.RelPlanPrinter;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.volcano.VolcanoPlanner;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.core.Releasable;

/**
 * Query planner. Partition optimization logic in several passes:
 * <ol>
 * <li>{@link QueryPlannerBase#createLogicalPlanner}  - Logical planning phase.
 * <li>{@link QueryPlannerBase#createValidationPlanner} - Validation of the logical planning
 * <li>{@link QueryPlannerBase#createSelectionPlanner}  - Selection planning phase.
 * <li>{@link QueryPlannerBase#createConversionPlanner} - Conversion planning phase.
 * </ol>
 * These phases will convert a query plan step by step: starting from a logical representation that represent the query to a physical plan. A physical plan is represented as a tree
 * of tasks ({@link TaskNode}) to execute.
 */
public abstract class QueryPlannerBase implements Releasable {
    protected final PlannerContext esContext;
    private final String requestId;
    private final JavaTypeFactory typeFactory;
    private final RelOptCluster cluster;
    private final IndexRegistry jobRunner;
    private final ExecutorService executor;
    private final ResourceManager resourceBlackboard;
    private final RequestContext requestContext;
    /**
     * True only when exactly one federate data node is counted at construction; subclasses read it
     * to add rules for that case.
     */
    protected final boolean extraRuleEnabled;
    private static final Logger logger = LogManager.getLogger(QueryPlannerBase.class);
    /**
     * One TaskTreeBuilder per planner, reused by every toExecutionTask call.
     */
    private final TaskTreeBuilder physicalFactory;
    /**
     * Empty until setPitContext is called. A later call replaces the earlier value, so close
     * releases only the last PIT set, and none if it was never set.
     */
    private Optional<PitExecutionContext> pitContext = Optional.empty();

    /**
     * Order matters: typeFactory must exist before the rex builder that uses it, and both must
     * exist before the cluster. They are built inside doPrivileged so construction runs with this
     * code's own permissions rather than its callers'.
     */
    public QueryPlannerBase(PlannerContext esContext, RequestContext requestContext, OptimizerCacheService optimizerStatsCacheService, ExecutorService executorService, ResourceManager resourceManagementBlackboard) {
        this.executor = executorService;
        this.requestContext = requestContext;
        this.esContext = esContext;
        this.requestId = requestContext.getJobId();
        this.resourceBlackboard = resourceManagementBlackboard;
        this.extraRuleEnabled = FederateNodes.countFederateDataNodes(esContext.getClusterService()) == 1;
        this.typeFactory = AccessController.doPrivileged((PrivilegedAction<JavaTypeFactory>) ElasticsearchTypeFactory::new);
        var rexBuilder = AccessController.doPrivileged((PrivilegedAction<SearchRexBuilder>) () -> new SearchRexBuilder(typeFactory));
        this.physicalFactory = new TaskTreeBuilder(esContext, requestContext);
        this.jobRunner = new PitLockManager(executorService, esContext, requestContext.getPreference(), requestId);
        // Planner construction fails with an ElasticsearchException when the stats cache service
        // has no cache.
        var statsCache = optimizerStatsCacheService.getCache().orElseThrow(() -> new ElasticsearchException("Unable to get the stats cache"));
        // Rules planned on this cluster can unwrap any of these objects from the planner context.
        // getStatsContext returns the PlanStatistics created here.
        var context = Contexts.of(esContext.getRegistryHolder(), requestContext, new PlanStatistics(), statsCache, esContext.getClusterService());
        var volcanoPlanner = new VolcanoPlanner(new SimpleCost.Factory(), context);
        // addRelTraitDef returns false if the convention trait is already registered, and that is
        // treated as a setup failure.
        if (!volcanoPlanner.addRelTraitDef(ConventionTraitDef.INSTANCE)) {
            throw new PlannerException("Failed to initialize the volcano planner");
        }
        // Nodes built through createPlanningEnvironment belong to this cluster and its
        // VolcanoPlanner; the per-phase planners created later are separate objects with their own
        // contexts.
        this.cluster = RelOptCluster.create(volcanoPlanner, rexBuilder);
    }

    @VisibleForTesting
    public PlanStatistics getStatsContext() {
        return cluster.getPlanner().getContext().unwrap(PlanStatistics.class);
    }

    public IndexRegistry getJobRunner() {
        return jobRunner;
    }

    /**
     * The cast holds because the constructor always assigns an ElasticsearchTypeFactory.
     */
    public ElasticsearchTypeFactory getTypeFactory() {
        return (ElasticsearchTypeFactory) typeFactory;
    }

    /**
     * Returns the currently executing request id
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * Adds the given {@link PitExecutionContext} execution context to the current request
     */
    public void setPitContext(PitExecutionContext pitExecutionContext) {
        this.pitContext = Optional.of(pitExecutionContext);
    }

    /**
     * Returns the current {@link PitExecutionContext} execution context
     */
    public Optional<PitExecutionContext> getPitContext() {
        return pitContext;
    }

    /**
     * Sends the init-job request asynchronously for this request's job id, using the timeout from
     * the cluster settings; the response or failure goes to listener.
     */
    public void initJob(ActionListener<InitJobsNodesResponse> listener) {
        InitJobRequestBuilder initJobRequestBuilder = new InitJobRequestBuilder(esContext.getClient());
        initJobRequestBuilder.setJobId(requestId);
        initJobRequestBuilder.setTimeout(FederateActionSettings.getTimeout(esContext.getClusterService()));
        initJobRequestBuilder.execute(listener);
    }

    /**
     * Logical planning phase. Turns a logical query tree expressed in relational algebra into a canonical/logical form for the following phases.
     */
    protected abstract RelOptPlanner createLogicalPlanner();

    /**
     * Validation phase. Validates the logical plan.
     */
    protected abstract RelOptPlanner createValidationPlanner();

    /**
     * Selection phase.
     */
    @VisibleForTesting
    public abstract RelOptPlanner createSelectionPlanner();

    /**
     * Conversion phase. Last step that transforms the plan into its physical implementation.
     */
    protected abstract RelOptPlanner createConversionPlanner();

    /**
     * Registers tables with Calcite.
     * @param indices index schema
     */
    public FederateRelBuilder createPlanningEnvironment(IndexSchema[] indices) {
        // false, false: no metadata schema and no schema caching. Each index schema is then added
        // under its alias.
        CalciteSchema rootSchema = CalciteSchema.createRootSchema(false, false);
        for (IndexSchema index : indices) {
            rootSchema.add(index.getSchemaAlias(), index);
        }
        // With no default schema path, table references are resolved from the root, that is, by
        // index alias.
        List<String> defaultSchemas = Collections.emptyList();
        var reader = new CalciteCatalogReader(rootSchema, defaultSchemas, typeFactory, new CalciteConnectionConfigImpl(new Properties()));
        // The builder shares this planner's cluster, so every node it creates carries the
        // cluster's planner and type factory.
        return new FederateRelBuilder(cluster, reader);
    }

    public RelOptCluster getCluster() {
        return cluster;
    }

    public RelNode optimizeLogical(RelNode root) {
        var logicalPlanner = createLogicalPlanner();
        var optimized = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            // The thread's context class loader is swapped for Calcite's while planning, so
            // lookups made through it find Calcite classes. The finally block restores the
            // caller's loader even when planning throws.
            var oldCCL = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                try {
                    logicalPlanner.setRoot(root);
                    var bestExp = logicalPlanner.findBestExp();
                    // The guard skips the cost of explaining both plans when debug logging is off.
                    if (logger.isDebugEnabled()) {
                        logger.debug("[{}] \n\n***** ROOT ******\n\n{}\n***********\n", requestId, RelPlanPrinter.explain(root));
                        logger.debug("[{}] \n\n***** OPTIMIZED ******\n\n{}\n***********\n", requestId, RelPlanPrinter.explain(bestExp));
                    }
                    return bestExp;
                } catch (RuntimeException e) {
                    // Every RuntimeException from planning passes through
                    // ExceptionUtil.toRuntimeException before it leaves the privileged block.
                    throw ExceptionUtil.toRuntimeException(e);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });
        return optimized;
    }

    public RelNode validate(RelNode root) {
        var validationPlanner = createValidationPlanner();
        var validated = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            var oldCCL = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                try {
                    validationPlanner.setRoot(root);
                    RelNode validate = validationPlanner.findBestExp();
                    if (logger.isDebugEnabled()) {
                        // Logs the plan as it was given to validation, not the validated result.
                        logger.debug("[{}] \n\n***** VALIDATION ******\n\n{}\n***********\n", requestId, RelPlanPrinter.explain(root));
                    }
                    return validate;
                } catch (RuntimeException e) {
                    throw ExceptionUtil.toRuntimeException(e);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });
        return validated;
    }

    public RelNode optimizeVolcano(RelNode root, ExecutionReport plannerReport) {
        var selectionPlanner = createSelectionPlanner();
        var volcano = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            var oldCCL = Thread.currentThread().getContextClassLoader();
            // Stays null until unwrap succeeds, so the finally block records nothing if the run
            // fails before statistics are obtained.
            PlanStatistics statisticsReport = null;
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                // The selection planner's context must supply a PlanStatistics. reset runs before
                // setRoot so the recorded numbers cover only this run.
                statisticsReport = selectionPlanner.getContext().unwrap(PlanStatistics.class);
                statisticsReport.reset();
                try {
                    selectionPlanner.setRoot(root);
                    var bestExp = selectionPlanner.findBestExp();
                    if (logger.isDebugEnabled()) {
                        logger.debug("[{}] \n\n***** VOLCANO ******\n\n{}\n***********\n", requestId, RelPlanPrinter.explain(bestExp));
                    }
                    return bestExp;
                } catch (RuntimeException e) {
                    throw ExceptionUtil.toRuntimeException(e);
                }
            } finally {
                // Because recording happens in finally, the report also gets whatever statistics
                // were gathered before a failing findBestExp.
                if (statisticsReport != null) {
                    plannerReport.record(statisticsReport.toReport());
                }
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });
        return volcano;
    }

    public RelNode convert(RelNode root) {
        RelOptPlanner conversionPlanner = createConversionPlanner();
        var physical = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            var oldCCL = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                try {
                    conversionPlanner.setRoot(root);
                    // Asks the planner for the root in ElasticsearchRel.CONVENTION; the node this
                    // call returns is ignored, and findBestExp gives the result.
                    conversionPlanner.changeTraits(root, conversionPlanner.emptyTraitSet().plus(ElasticsearchRel.CONVENTION));
                    var bestExp = conversionPlanner.findBestExp();
                    if (logger.isDebugEnabled()) {
                        logger.debug("[{}] \n\n***** PHYSICAL ******\n\n{}\n***********\n", requestId, RelPlanPrinter.explain(bestExp));
                    }
                    return bestExp;
                } catch (RuntimeException e) {
                    throw ExceptionUtil.toRuntimeException(e);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });
        return physical;
    }

    /**
     * Mutates the physical plan in place and returns the same root. The passes run in this order,
     * so each one sees the search requests as changed by the ones before it, and
     * collectSearchTasks sees the final requests.
     */
    public RelNode rewrite(RelNode root) {
        annotateTopNodes(root);
        rewriteAggregations(root);
        rewritePhysicalNodes(root);
        collectSearchTasks(root);
        if (logger.isDebugEnabled()) {
            logger.debug("[{}] \n\n***** REWRITTEN ******\n\n{}\n***********\n", requestId, RelPlanPrinter.explain(root));
        }
        return root;
    }

    private void annotateTopNodes(RelNode root) {
        // childrenAccept starts at root's inputs, so root reaches visit only as a parent. A
        // DistributedJoin at the root still has its left input handled.
        root.childrenAccept(new RelVisitor() {
            private final QueryRewriter queryRewriter = new QueryRewriter();

            @Override
            public void visit(RelNode node, int ordinal, RelNode parent) {
                // Only the left input (ordinal 0) of a DistributedJoin is rewritten, and it must
                // be a TableSearchScan. Its digest is recomputed because the request it depends on
                // has just changed.
                if (parent instanceof DistributedJoin && ordinal == 0) {
                    assert node instanceof TableSearchScan;
                    this.queryRewriter.rewriteRequest(((TableSearchScan) node).getSearchRequest());
                    node.recomputeDigest();
                }
                // Calling super continues the walk into this node's inputs, so nested joins are
                // reached too.
                super.visit(node, ordinal, parent);
            }
        });
    }

    private void collectSearchTasks(RelNode root) {
        // Only nodes below root are checked; root itself is never passed to visit.
        root.childrenAccept(new RelVisitor() {
            private final SearchTaskCollector collector = new SearchTaskCollector();

            @Override
            public void visit(RelNode node, int ordinal, RelNode parent) {
                if(node instanceof SearchRel2 searchTask) {
                    collector.collect(searchTask);
                    node.recomputeDigest();
                }
                super.visit(node, ordinal, parent);
            }
        });
    }

    private void rewritePhysicalNodes(RelNode root) {
        ClusterSettings settings = esContext.getClusterService().getClusterSettings();
        var rewriter = new ElasticJoinRewriter(settings, requestId);
        // go(root) also visits root, with a null parent, so root is rewritten too. super.visit
        // runs first, so inputs are rewritten before their parent. Every node except a
        // DistributedJoin's left input must be an ElasticsearchRel, or the cast fails.
        new RelVisitor() {
            @Override
            public void visit(RelNode node, int ordinal, RelNode parent) {
                super.visit(node, ordinal, parent);
                if (!(parent instanceof DistributedJoin) || ordinal != 0) {
                    rewriter.rewriteRel((ElasticsearchRel) node);
                }
            }
        }.go(root);
    }

    private void rewriteAggregations(RelNode root) {
        // root must be a TableSearchScan. The rewriter is built from its search request and the
        // request context, and the tree is walked only when hasPathFilters is true.
        AggregationQueryRewriter aggregationRewriter = new AggregationQueryRewriter(((TableSearchScan) root).getSearchRequest(), requestContext);
        if (aggregationRewriter.hasPathFilters()) {
            new RelVisitor() {
                @Override
                public void visit(RelNode node, int ordinal, RelNode parent) {
                    if (parent instanceof DistributedJoin p && ordinal == 0) {
                        // Each left scan of a DistributedJoin gets the path filter for the
                        // DeweyPath taken from that join's right input; the scan is cast without a
                        // check.
                        DeweyPath deweyPath = p.getRightInput().getRequestInfo();
                        aggregationRewriter.applyPathFilter(deweyPath, (TableSearchScan) node);
                    }
                    super.visit(node, ordinal, parent);
                }
            }.go(root);
        }
    }

    /**
     * Pruning phase. Prunes the given task tree.
     */
    public CompletableFuture<Void> prune(TaskNode root) {
        // The pruner is given this planner's client and executor, and its future is returned
        // directly without waiting on it.
        var pruner = new TaskPruner(esContext.getClient(), executor);
        return pruner.prune(root);
    }

    /**
     * Implementation phase. Generate a task tree from a physical plan.
     */
    public TaskNode toExecutionTask(RelNode root) {
        // The physical root must be an ElasticsearchRel; implement builds the task tree through
        // the shared TaskTreeBuilder.
        return ((ElasticsearchRel) root).implement(physicalFactory);
    }

    /**
     * Releases the resources held by this planner.
     */
    @Override
    public void close() {
        // refreshAll runs first, then the job id resource is released, then the PIT if one was
        // set. The two release calls differ only in their final flag.
        jobRunner.refreshAll();
        this.resourceBlackboard.release(ResourceId.jobIdResourceId, requestId, true);
        pitContext.ifPresent(pitExecutionContext -> this.resourceBlackboard.release(ResourceId.pitResourceId, pitExecutionContext.getPitId(), false));
    }
}

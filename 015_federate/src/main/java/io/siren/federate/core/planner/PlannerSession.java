/*
 * Carries the planning state of one request and runs its query plan through a series of Calcite
 * planner phases. The constructor builds a RelOptCluster around a VolcanoPlanner whose context
 * exposes the query registry, the request context, a StatisticsReport, the stats cache and the
 * cluster service; the same type factory and rex builder are used by createRelBuilder. optimize,
 * validate, planVolcano and convertToPhysical each get a planner from a subclass factory, set the
 * root and return findBestExp under doPrivileged, with the context class loader switched to
 * Calcite's. rewritePhysical, buildExecutionPlan and pruneTasks then rework the physical tree and
 * turn it into task nodes. close releases the search locks, plus the blackboard entries for the
 * job id and for any point-in-time id.
 */
package io.siren.federate.core.planner;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.job.InitJobAction;
import io.siren.federate.core.action.job.InitJobRequestBuilder;
import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.codec.ErrorClassifier;
import io.siren.federate.core.codec.PlanPrinter;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;
import io.siren.federate.core.planner.elasticsearch.schema.FederateJavaTypeFactory;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.planner.execution.job.PlannerReport;
import io.siren.federate.core.planner.execution.job.SearchLockManager;
import io.siren.federate.core.planner.execution.job.SearchLockRegistry;
import io.siren.federate.core.planner.execution.tasks.TaskNode;
import io.siren.federate.core.planner.execution.tasks.TaskPruner;
import io.siren.federate.core.planner.physical.EquiJoinRel;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.Implementor;
import io.siren.federate.core.planner.physical.JoinQueryRewriter;
import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.TableSearchScan;
import io.siren.federate.core.planner.rex.FederateRexBuilder;
import io.siren.federate.core.planner.schema.DocumentSchema;
import io.siren.federate.core.planner.search2.ExistsFilterRewriter;
import io.siren.federate.core.planner.search2.SearchRequestCollector;
import io.siren.federate.core.planner.stats.StatsCache;
import io.siren.federate.core.planner.stats.StatsCacheService;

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
import org.apache.calcite.plan.Context;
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
 * The <code>PlannerSession</code> class: holds the Calcite planning state of a single request
 * and runs its planning phases.
 */
public abstract class PlannerSession implements Releasable {

    protected final PlannerContext esContext;
    /**
     * The request's job id. It serves as the log prefix, the lock manager's queue name, the id
     * sent by initJob and the blackboard key released on close.
     */
    private final String executionQueue;
    private final JavaTypeFactory typeFactory;
    private final RelOptCluster cluster;
    /**
     * Lock manager for this request's searches; close releases everything it holds.
     */
    private final SearchLockRegistry jobExecutor;
    private final ExecutorService executor;
    private final ResourceManagementBlackboard blackboard;
    /**
     * True when the cluster state has exactly one data node; computed once, at construction.
     */
    protected final boolean dataNodeOnly;
    private static final Logger logger = LogManager.getLogger(PlannerSession.class);
    /**
     * Implementor handed to the physical tree in buildExecutionPlan.
     */
    private final Implementor fieldResolver;
    /**
     * Empty until setPitContext is called; once set, close also releases its PIT id from the
     * blackboard.
     */
    private Optional<PitExecutionContext> pitContext = Optional.empty();

    public PlannerSession(PlannerContext esContext, RequestContext requestContext,
                          StatsCacheService optimizerStatsCacheService, ExecutorService executorService,
                          ResourceManagementBlackboard resourceManagementBlackboard) {

        executor = executorService;
        this.esContext = esContext;
        this.executionQueue = requestContext.getJobId();
        this.blackboard = resourceManagementBlackboard;
        this.dataNodeOnly = esContext.getClusterService().state().getNodes().getDataNodes().size() ==1;
        // The type factory and rex builder are created under doPrivileged; the rex builder wraps
        // this type factory and becomes part of the cluster.
        this.typeFactory = AccessController.doPrivileged((PrivilegedAction<JavaTypeFactory>)
                FederateJavaTypeFactory::new);

        final FederateRexBuilder rexBuilder = AccessController.doPrivileged((PrivilegedAction<FederateRexBuilder>)
                () -> new FederateRexBuilder(typeFactory));

        fieldResolver = new Implementor(esContext, resourceManagementBlackboard, requestContext);
        jobExecutor = new SearchLockManager(executorService, esContext, requestContext.getParentTask(), executionQueue);

        // The whole session fails to construct if no stats cache is available.
        StatsCache statsCache = optimizerStatsCacheService.getStatsCache()
                .orElseThrow(() -> new ElasticsearchException("Unable to get the stats cache"));

        // Objects placed here can be reached from the planner through Context.unwrap;
        // getStatisticsReport recovers the StatisticsReport this way.
        Context context = Contexts.of(esContext.getQueryRegistry(), requestContext, new StatisticsReport(), statsCache,
                esContext.getClusterService());

        VolcanoPlanner volcanoPlanner = new VolcanoPlanner(new FederateCost.Factory(), context);

        // addRelTraitDef returns false when the convention trait is already registered. On this
        // fresh planner that is treated as a setup failure.
        if (!volcanoPlanner.addRelTraitDef(ConventionTraitDef.INSTANCE)) {
            throw new PlannerException("Failed "+
                    "to initialize the volcano planner");
        }
        // The cluster ties the planner to the rex builder; getCluster returns it and
        // createRelBuilder builds on it.
        this.cluster = RelOptCluster.create(volcanoPlanner, rexBuilder);
    }

    @VisibleForTesting
    public StatisticsReport getStatisticsReport() {
        // Unwraps the report from the cluster planner's context, whereas planVolcano reads
        // statistics from the selection planner's context.
        return cluster.getPlanner().getContext().unwrap(StatisticsReport.class);
    }

    public SearchLockRegistry getLockRegistry() {
        return jobExecutor;
    }

    public FederateJavaTypeFactory getTypeFactory() {
        // The cast holds because the constructor always creates a FederateJavaTypeFactory.
        return (FederateJavaTypeFactory) typeFactory;
    }

    public String getRequestName() {
        return executionQueue;
    }

    public void setPitContext(PitExecutionContext pitExecutionContext) {
        this.pitContext = Optional.of(pitExecutionContext);
    }

    public Optional<PitExecutionContext> getPitContext() {
        return pitContext;
    }

    /**
     * Sends an InitJobAction for this request's job id; the response or failure arrives
     * asynchronously through listener.
     */
    public void initJob(final ActionListener<InitJobResponse> listener) {
        final InitJobRequestBuilder initJobRequestBuilder = new InitJobRequestBuilder(esContext.getClient(), InitJobAction.INSTANCE);
        initJobRequestBuilder.setJobId(executionQueue);
        initJobRequestBuilder.execute(listener);
    }

    /**
     * Factory for the planner used by optimize. validate, planVolcano and convertToPhysical use
     * the three factories below in the same way, calling them once per invocation.
     */
    protected abstract RelOptPlanner createLogicalPlanner();

    protected abstract RelOptPlanner createValidationPlanner();

    @VisibleForTesting
    public abstract RelOptPlanner createSelectionPlanner();

    protected abstract RelOptPlanner createConversionPlanner();

    /**
     * Registers each schema under its alias in a new root schema built without metadata schema or
     * caching. The default schema path is empty, so tables are looked up through their schema
     * alias.
     */
    public FederateRelBuilder createRelBuilder(DocumentSchema[] schemas) {
        CalciteSchema rootSchema = CalciteSchema.createRootSchema(false, false);
        for(DocumentSchema schema : schemas) {
            rootSchema.add(schema.getSchemaAlias(), schema);
        }
        List<String> defaultSchemas = Collections.emptyList();
        CalciteCatalogReader reader = new CalciteCatalogReader(rootSchema, defaultSchemas, typeFactory,
                new CalciteConnectionConfigImpl(new Properties()));
        return new FederateRelBuilder(cluster, reader);
    }

    public RelOptCluster getCluster() {
        return cluster;
    }

    public RelNode optimize(final RelNode root) {

        RelOptPlanner logicalPlanner = createLogicalPlanner();

        // The context class loader is switched to Calcite's for the duration of planning and
        // restored in finally, even when planning throws.
        final RelNode optimized = AccessController.doPrivileged( (PrivilegedAction<RelNode>) () -> {
            ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                try {
                    logicalPlanner.setRoot(root);
                    RelNode bestExp = logicalPlanner.findBestExp();

                    if (logger.isDebugEnabled()) {
                        // Both plans are rendered only when debug logging is on, because explain
                        // walks the whole tree.
                        logger.debug("[{}] \n\n***** ROOT ******\n\n{}\n***********\n", executionQueue, PlanPrinter.explain(root));
                        logger.debug("[{}] \n\n***** OPTIMIZED ******\n\n{}\n***********\n", executionQueue, PlanPrinter.explain(bestExp));
                    }
                    return bestExp;
                } catch (RuntimeException e) {
                    // Runtime failures go through ErrorClassifier, so callers get its classified
                    // exception instead of the raw one.
                    throw ErrorClassifier.classify(e);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });
        return optimized;
    }

    public RelNode validate(final RelNode root) {
        RelOptPlanner validationPlanner = createValidationPlanner();

        // Same privileged, class-loader-switched pattern as optimize, using the validation
        // planner.
        final RelNode validated = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                try {
                    validationPlanner.setRoot(root);
                    final RelNode validate = validationPlanner.findBestExp();
                    if (logger.isDebugEnabled()) {
                        logger.debug("[{}] \n\n***** VALIDATION ******\n\n{}\n***********\n", executionQueue, PlanPrinter.explain(root));
                    }
                    return validate;
                } catch (RuntimeException e) {
                    throw ErrorClassifier.classify(e);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });

        return validated;
    }

    public RelNode planVolcano(final RelNode root, final PlannerReport plannerReport) {
        final RelOptPlanner selectionPlanner = createSelectionPlanner();

        // Same pattern again, with statistics collection added around the selection planner.
        final RelNode volcano = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
            StatisticsReport statisticsReport = null;
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                statisticsReport = selectionPlanner.getContext().unwrap(StatisticsReport.class);//clear the stats
                // Resetting before setRoot keeps statistics from an earlier run on the same
                // context out of this report.
                statisticsReport.reset();
                try {
                    selectionPlanner.setRoot(root);
                    final RelNode bestExp = selectionPlanner.findBestExp();
                    if (logger.isDebugEnabled()) {
                        logger.debug("[{}] \n\n***** VOLCANO ******\n\n{}\n***********\n", executionQueue, PlanPrinter.explain(bestExp));
                    }
                    return bestExp;
                } catch (RuntimeException e) {
                    throw ErrorClassifier.classify(e);
                }
            } finally {
                // statisticsReport stays null if the class-loader switch or the unwrap threw,
                // leaving nothing to copy. Otherwise the statistics are copied into plannerReport
                // even when planning failed.
                if (statisticsReport != null) {// copy the statistics
                    plannerReport.setStatistics(statisticsReport.getStatistics());
                }
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });


        return volcano;
    }

    public RelNode convertToPhysical(final RelNode root) {
        final RelOptPlanner conversionPlanner = createConversionPlanner();

        final RelNode physical = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                try {
                    conversionPlanner.setRoot(root);
                    // Requests the root in the ElasticsearchRel convention, so findBestExp has to
                    // reach a plan in that convention or fail.
                    conversionPlanner.changeTraits(root, conversionPlanner.emptyTraitSet().plus(ElasticsearchRel.CONVENTION));
                    final RelNode bestExp = conversionPlanner.findBestExp();
                    if (logger.isDebugEnabled()) {
                        logger.debug("[{}] \n\n***** PHYSICAL ******\n\n{}\n***********\n", executionQueue, PlanPrinter.explain(bestExp));
                    }
                    return bestExp;
                } catch (RuntimeException e) {
                    throw ErrorClassifier.classify(e);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });


        return physical;
    }

    public RelNode rewritePhysical(final RelNode root) {
        // Three passes run in turn on the same tree: search requests are collected, every node is
        // attached to a JoinQueryRewriter, and exists filters are rewritten in joins. The tree is
        // changed in place, and the same root is returned.
        attachSearchVisitor(root);

        final ClusterSettings settings = esContext.getClusterService().getClusterSettings();
        JoinQueryRewriter rewriter = new JoinQueryRewriter(settings, executionQueue);

        rewriteRelTree(root, rewriter);

        trimPhysicalTasks(root);

        if (logger.isDebugEnabled()) {
            logger.debug("[{}] \n\n***** REWRITTEN ******\n\n{}\n***********\n", executionQueue, PlanPrinter.explain(root));
        }
        return root;
    }

    /**
     * One SearchRequestCollector receives the search request of the left input (ordinal 0) of
     * every EquiJoinRel. The scan's digest is then recomputed to reflect its current state. Only
     * the root's descendants are visited, because childrenAccept starts at its inputs.
     */
    private void attachSearchVisitor(final RelNode root) {
        root.childrenAccept(new RelVisitor() {
            private final SearchRequestCollector collector = new SearchRequestCollector();
            @Override
            public void visit(RelNode node, int ordinal, RelNode parent) {
                if (parent instanceof EquiJoinRel && ordinal == 0) {
                    // Left inputs of equi-joins must be TableSearchScan nodes; with assertions
                    // off, any other node type fails on the cast below.
                    assert node instanceof TableSearchScan;
                    collector.collect(((TableSearchScan) node).getSearchRequest());
                    node.recomputeDigest();
                }
                super.visit(node, ordinal, parent);
            }

        });
    }

    /**
     * One ExistsFilterRewriter is applied to every JoinRel below the root; as above, the root
     * itself is not visited.
     */
    private void trimPhysicalTasks(final RelNode root) {
        root.childrenAccept(new RelVisitor() {
            private final ExistsFilterRewriter rewriter = new ExistsFilterRewriter();
            @Override
            public void visit(RelNode node, int ordinal, RelNode parent) {
                if (node instanceof JoinRel ) {
                    rewriter.rewriteJoin((JoinRel) node);
                    // re-generate the query digest
                    node.recomputeDigest();
                }
                super.visit(node, ordinal, parent);
            }
        });
    }

    /**
     * Post-order traversal: inputs are attached before their parent, so a node reaches the
     * rewriter only after its whole subtree has. Every node, including the root, must be an
     * ElasticsearchRel or the cast throws.
     */
    private void rewriteRelTree(RelNode rel, JoinQueryRewriter rewriter) {
        for (RelNode input : rel.getInputs()) {
            rewriteRelTree(input, rewriter);
        }
        rewriter.attachRel((ElasticsearchRel) rel);
    }

    /**
     * Returns the pruner's future directly; the pruner runs with the session's client and
     * executor.
     */
    public CompletableFuture<Void> pruneTasks(final TaskNode root) {
        TaskPruner pruner = new TaskPruner(esContext.getClient(), executor);
        return pruner.prune(root);
    }

    public TaskNode buildExecutionPlan(RelNode root) {
        // The root is cast to ElasticsearchRel, so it must be a physical node; field resolution
        // goes through the shared Implementor.
        return ((ElasticsearchRel) root).implement(fieldResolver);
    }

    @Override
    public void close() {
        // Releases the search locks, then the job's blackboard entry with true, then the PIT
        // entry, if one was set, with false.
        jobExecutor.releaseAll();
        blackboard.release(executionQueue, true);
        pitContext.ifPresent((pitExecutionContext) -> blackboard.release(pitExecutionContext.getPitId(), false));
    }
}

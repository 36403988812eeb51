/*
 * Drives one job's query plan through Calcite optimization phases and owns the resources those
 * phases share. A caller builds a relational tree with newRelBuilder, then passes roots to
 * optimizeLogical, optimizeVolcano and optimizePhysical. Each of these asks the subclass for a
 * planner, runs it under Calcite's class loader and wraps runtime failures. rewrite and
 * collectStats cast their root to ElasticsearchRelNode, so they need a tree already converted to
 * that convention, as optimizePhysical requests. Every builder and the volcano phase share one
 * RelOptCluster whose VolcanoPlanner context carries the job id and statistics objects, while
 * initJob and close send init and clean requests under the same job id.
 */
package io.siren.federate.core.planner;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.job.CleanJobAction;
import io.siren.federate.core.action.job.CleanJobRequestBuilder;
import io.siren.federate.core.action.job.CleanJobResponse;
import io.siren.federate.core.action.job.InitJobAction;
import io.siren.federate.core.action.job.InitJobRequestBuilder;
import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.common.PlanDumper;
import io.siren.federate.core.common.PlannerExceptions;
import io.siren.federate.core.planner.cache.SearchResponseCache;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchImplementor;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchRelNode;
import io.siren.federate.core.planner.elasticsearch.QueryRewriter;
import io.siren.federate.core.planner.execution.DefaultIndexRegistry;
import io.siren.federate.core.planner.execution.IndexRegistry;
import io.siren.federate.core.planner.execution.PlannerReport;
import io.siren.federate.core.planner.dispatch.TaskNode;
import io.siren.federate.core.planner.rex.QueryRexBuilder;
import io.siren.federate.core.planner.schema.SearchSchema;
import io.siren.federate.core.planner.statistics.RelMdAverageValues;
import io.siren.federate.core.planner.statistics.RelMdCardinality;
import io.siren.federate.core.planner.statistics.RelMdSample;
import io.siren.federate.core.planner.statistics.RelMdTotalHits;
import io.siren.federate.core.planner.statistics.ThreadProviders;

import java.io.Closeable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.volcano.VolcanoPlanner;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.ChainedRelMetadataProvider;
import org.apache.calcite.rel.metadata.DefaultRelMetadataProvider;
import org.apache.calcite.rel.metadata.JaninoRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.sql.SqlExplainLevel;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.core.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePlanner implements Closeable {

    /**
     * Compiled chain of the custom statistics handlers ahead of Calcite's defaults;
     * registerMetadataProviders publishes it.
     */
    private final JaninoRelMetadataProvider metadataProvider;
    protected final PlannerContext context;
    private final String jobId;
    private final JavaTypeFactory typeFactory;
    private final QueryRexBuilder customTypeFactory;
    private final RelOptCluster cluster;
    private final IndexRegistry executorCache;
    private final ExecutorService executorService;
    /**
     * Read once from the cluster setting at construction, so a later change of the setting does
     * not affect an existing planner.
     */
    protected final boolean volcanoEnabled;
    /**
     * Snapshot of cluster state at construction: exactly one data node gives true, while zero or
     * three give false.
     */
    protected final boolean singleDataNode;
    private static final Logger logger = LoggerFactory.getLogger(BasePlanner.class);

    private final ElasticsearchImplementor ruleContext;

    public BasePlanner(PlannerContext esContext, String jobId, @Nullable Long taskTimeout, OptimizerCacheService optimizerStatsCacheService, ExecutorService executorService) {
        this.executorService = executorService;
        // The chain asks providers in list order, so the custom RelMd sources answer before
        // DefaultRelMetadataProvider; doPrivileged runs Janino's runtime code generation with this
        // code's own permissions.
        metadataProvider = AccessController.doPrivileged((PrivilegedAction<JaninoRelMetadataProvider>) () ->
                JaninoRelMetadataProvider.of(
                        ChainedRelMetadataProvider.of(
                                Arrays.asList(new RelMetadataProvider[]{RelMdAverageValues.SOURCE, RelMdCardinality.SOURCE,
                                        RelMdTotalHits.SOURCE, RelMdSample.SOURCE, DefaultRelMetadataProvider.INSTANCE}))));
        this.context = esContext;
        this.jobId = jobId;
        // With a security manager installed, a caller lacking SpecialPermission gets a
        // SecurityException here and no planner is built.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        this.volcanoEnabled = esContext.getClusterService().getClusterSettings().get(PlannerSettings.VOLCANO_ENABLE);
        this.singleDataNode = esContext.getClusterService().state().getNodes().getDataNodes().size() == 1;
        typeFactory = AccessController.doPrivileged((PrivilegedAction<JavaTypeFactory>) () -> new JavaTypeFactoryImpl(RelDataTypeSystem.DEFAULT));
        // This QueryRexBuilder becomes the cluster's rex builder, which FederateRelBuilder later
        // casts back to QueryRexBuilder.
        customTypeFactory = AccessController.doPrivileged((PrivilegedAction<QueryRexBuilder>) () -> new QueryRexBuilder(typeFactory));
        // Shared by every collectStats call on this planner.
        ruleContext = new ElasticsearchImplementor(context, jobId, taskTimeout);
        executorCache = new DefaultIndexRegistry(executorService, esContext);

        // Construction fails when the cache service has no cache, so a planner never exists
        // without its stats cache.
        SearchResponseCache statsCache = optimizerStatsCacheService
            .getCache()
            .orElseThrow(() -> new ElasticsearchException("Unable to get the stats cache"));

        // Planner rules and this class fetch these objects back by class through unwrap, as
        // getVolcanoReport does with TookStats.
        Context plannerContext = Contexts.of(
            esContext.getNamedWriteables(),
            new DataNodeCounter(esContext.getClusterService()),
            jobId,
            new TookStats(),
            statsCache
        );
        VolcanoPlanner volcanoPlanner = new VolcanoPlanner(new NetworkCost.DefaultCostFactory(), plannerContext);
        // Registering the convention trait lets the volcano planner convert nodes between calling
        // conventions.
        volcanoPlanner.addRelTraitDef(ConventionTraitDef.INSTANCE);
        // One cluster per planner: every builder from newRelBuilder and the volcano selection
        // phase share this planner and its context.
        cluster = RelOptCluster.create(volcanoPlanner, customTypeFactory);
    }

    @VisibleForTesting
    public TookStats getVolcanoReport() {
        // Returns the same TookStats instance that optimizeVolcano resets when the selection
        // planner is the cluster's own volcano planner.
        return cluster.getPlanner().getContext().unwrap(TookStats.class);
    }
    
    VolcanoPlanner getVolcanoPlanner(){
        // The cast holds because the constructor builds the cluster on a VolcanoPlanner.
        return (VolcanoPlanner)cluster.getPlanner();
    }

    public IndexRegistry getCache() {
        return executorCache;
    }

    public String getJobId() {
        return jobId;
    }

    public void registerMetadataProviders() {
        // Publishes this planner's metadata chain through ThreadProviders; call it before
        // optimizing so the custom statistics are available.
        ThreadProviders.THREAD_PROVIDERS.set(metadataProvider);
    }

    /**
     * Asynchronous: the listener receives the init response or the failure; nothing waits for it
     * here.
     */
    public void initJob(ActionListener<InitJobResponse> listener) {
        InitJobRequestBuilder initJobRequestBuilder = new InitJobRequestBuilder(context.getClient(), InitJobAction.INSTANCE);
        initJobRequestBuilder.setJobId(jobId);
        initJobRequestBuilder.execute(listener);
    }

    protected abstract RelOptPlanner createLogicalPlanner();

    @VisibleForTesting
    public abstract RelOptPlanner createSelectionPlanner();

    protected abstract RelOptPlanner createConversionPlanner();

    /**
     * Each call builds a fresh root schema holding only the given schemas, keyed by alias.
     */
    public FederateRelBuilder newRelBuilder(SearchSchema[] schemas) {
        CalciteSchema rootSchema = CalciteSchema.createRootSchema(false, false);
        for (SearchSchema schema: schemas){
            rootSchema.add(schema.getSchemaAlias(), schema);
        }
        // With no default schema path, functions must be looked up by a name qualified with the
        // schema alias, as FederateRelBuilder does.
        List<String> defaultSchemas = Collections.emptyList();
        CalciteCatalogReader reader = new CalciteCatalogReader(
            rootSchema,
            defaultSchemas,
            typeFactory,
            new CalciteConnectionConfigImpl(new Properties()));
        return new FederateRelBuilder(cluster, reader);
    }

    /**
     * A new logical planner is made per call, so no rule state carries over between roots.
     */
    public RelNode optimizeLogical(RelNode root) {
        RelOptPlanner logicalPlanner = createLogicalPlanner();
        RelNode optimized = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
            try {
                // Class lookups made through the thread's context loader during planning then
                // resolve against the loader that holds Calcite; the finally block restores the
                // caller's loader even when planning fails.
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                try {
                    logicalPlanner.setRoot(root);
                    RelNode bestExp = logicalPlanner.findBestExp();
                    // The dump is built only when debug logging is on, since dumping a plan walks
                    // the whole tree.
                    if (logger.isDebugEnabled()) {
                        logger.debug("\n\n***** ROOT ******\n\n{}\n***********\n", PlanDumper.dump(root));
                        logger.debug("\n\n***** OPTIMIZED ******\n\n{}\n***********\n", PlanDumper.dump(bestExp, SqlExplainLevel.NON_COST_ATTRIBUTES));
                    }
                    return bestExp;
                } catch (RuntimeException e) {
                    // Runtime failures leave as whatever PlannerExceptions.wrap builds, so callers
                    // see one planner exception form.
                    throw PlannerExceptions.wrap(e);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });
        return optimized;
    }

    /**
     * Times the join selection phase and stores its statistics in plannerReport whether the phase
     * succeeds or fails.
     */
    public RelNode optimizeVolcano(RelNode root, PlannerReport plannerReport) {
        RelOptPlanner selectionPlanner = createSelectionPlanner();
        RelNode volcano = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
            TookStats volcanoReport = null;
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                volcanoReport = selectionPlanner.getContext().unwrap(TookStats.class);
                // Reset before planning because, with volcano enabled, the selection planner is
                // the shared cluster planner and its TookStats would otherwise hold earlier runs.
                volcanoReport.reset();
                try {
                    selectionPlanner.setRoot(root);
                    RelNode bestExp = selectionPlanner.findBestExp();
                    if (logger.isDebugEnabled()) {
                        logger.debug("\n\n***** VOLCANO ******\n\n{}\n***********\n", PlanDumper.dump(bestExp));
                    }
                    return bestExp;
                } catch (RuntimeException e) {
                    throw PlannerExceptions.wrap(e);
                }
            } finally {
                // Null only when the failure came before the stats were fetched; then the report
                // is left unchanged.
                if (volcanoReport != null) {
                    plannerReport.setVolcanoReport(volcanoReport.copy());
                }
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });
        return volcano;
    }

    /**
     * Converts the chosen plan into ElasticsearchRelNode nodes using a new conversion planner per
     * call.
     */
    public RelNode optimizePhysical(RelNode root) {
        RelOptPlanner conversionPlanner = createConversionPlanner();
        RelNode physical = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                try {
                    conversionPlanner.setRoot(root);
                    // Records the ElasticsearchRelNode convention as the traits the root must end
                    // with after conversion.
                    conversionPlanner.changeTraits(root, conversionPlanner.emptyTraitSet().plus(ElasticsearchRelNode.convention));
                    RelNode bestExp = conversionPlanner.findBestExp();
                    if (logger.isDebugEnabled()) {
                        logger.debug("\n\n***** PHYSICAL ******\n\n{}\n***********\n", PlanDumper.dump(bestExp));
                    }
                    return bestExp;
                } catch (RuntimeException e) {
                    throw PlannerExceptions.wrap(e);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });
        return physical;
    }

    /**
     * Mutates the tree in place through a visitor and returns the same root object; a root that is
     * not an ElasticsearchRelNode fails with ClassCastException.
     */
    public RelNode rewrite(RelNode root) {
        QueryRewriter rewriter = new QueryRewriter(context.getClusterService().getClusterSettings(), jobId);
        ((ElasticsearchRelNode)root).accept(rewriter);
        if (logger.isDebugEnabled()) {
            logger.debug("\n\n***** REWRITTEN ******\n\n{}\n***********\n", PlanDumper.dump(root));
        }
        return root;
    }

    public TaskNode collectStats(RelNode root) {
        // Turns the physical tree into the TaskNode tree, using the ruleContext built with this
        // job's id and task timeout.
        return ((ElasticsearchRelNode) root).implement(ruleContext);
    }

    @Override
    public void close() {
        executorCache.close();
        cleanJob();
    }

    private void cleanJob() {
        CleanJobRequestBuilder cleanJobRequestBuilder = new CleanJobRequestBuilder(context.getClient(), CleanJobAction.INSTANCE);
        cleanJobRequestBuilder.setJobId(jobId);
        cleanJobRequestBuilder.execute(new ActionListener<CleanJobResponse>() {

            @Override
            public void onResponse(CleanJobResponse cleanJobResponse) {
                // One warning per failed node, so a partial clean names each node left with job
                // state.
                if (cleanJobResponse.hasFailures()) {
                    for (FailedNodeException e : cleanJobResponse.failures()) {
                        logger.warn("Unable to fully clean job " + jobId + " on node " + e.nodeId(), e);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Whole-request failure: logged with the job id, and the planner stays closed.
                logger.warn("Unable to fully clean job " + jobId, e);
            }
        });
    }
}

/*
 * Runs one federate job's query planning on Calcite. The constructor builds a root schema, a type
 * factory, a rex builder and a cluster bound to a VolcanoPlanner. That planner's context carries a
 * request cloner, the cluster service, the job context, timing stats and the optimizer stats
 * cache, which rules can fetch by unwrap. Callers register schemas, build trees with
 * newRelBuilder, then pass them through optimizeLogical, optimizeVolcano, optimizePhysical,
 * rewriteForEs and toPlanNode, and the subclass supplies each stage's planner. initJob and
 * cleanJob send job-scoped requests through the client, and close releases the schemas and starts
 * the clean.
 */
package io.siren.federate.core.planner;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.SettableFuture;

import io.siren.federate.core.action.context.FederateContext;
import io.siren.federate.core.action.job.CleanJobAction;
import io.siren.federate.core.action.job.CleanJobRequestBuilder;
import io.siren.federate.core.action.job.CleanJobResponse;
import io.siren.federate.core.action.job.InitJobAction;
import io.siren.federate.core.action.job.InitJobRequestBuilder;
import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.util.ExceptionUtils;
import io.siren.federate.core.util.RelExplainer;
import io.siren.federate.core.planner.cache.CacheService;
import io.siren.federate.core.planner.cache.SearchResponseCache;
import io.siren.federate.core.planner.plan.RequestCloner;
import io.siren.federate.core.planner.dispatch.PlannerReport;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchImplementor;
import io.siren.federate.core.planner.elasticsearch.QueryRewriter;
import io.siren.federate.core.planner.elasticsearch.SirenRel;
import io.siren.federate.core.planner.rex.EsRexBuilder;
import io.siren.federate.core.planner.schema.CloseableSchema;
import io.siren.federate.core.planner.schema.ElasticsearchSchema;
import io.siren.federate.core.planner.schema.IndexSchema;
import io.siren.federate.core.planner.statistics.RelMdAverageValues;
import io.siren.federate.core.planner.statistics.RelMdCardinality;
import io.siren.federate.core.planner.statistics.RelMdSample;
import io.siren.federate.core.planner.statistics.RelMdTotalHits;
import io.siren.federate.core.planner.statistics.SirenMetadataQuery;
import io.siren.federate.core.planner.task.CacheAwareRewriter;
import io.siren.federate.core.planner.task.TaskNode;

import java.io.Closeable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;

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
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlExplainLevel;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSirenPlanner implements Closeable {

    /**
     * The four custom sources come before Calcite's defaults in the chain, so they are asked first
     * for any metadata they handle.
     */
    private final JaninoRelMetadataProvider metadataProvider;

    private final PlannerContext esContext;

    /**
     * Sent with the init and clean requests and given to the QueryRewriter, so all per-job work is
     * keyed by this value.
     */
    private final String jobId;

    /**
     * Every schema that registerSchema or addIndexSchema adds becomes a sub-schema here, and close
     * walks these sub-schemas to release them.
     */
    private final CalciteSchema rootSchema;

    private final JavaTypeFactory typeFactory;

    private final EsRexBuilder rexBuilder;

    /**
     * Bound to the VolcanoPlanner built in the constructor; getVolcanoPlanner and getVolcanoReport
     * read that planner back through it.
     */
    private final RelOptCluster cluster;

    private final String federateName;

    /**
     * Read once at construction, so a later settings change does not affect a planner that already
     * exists.
     */
    protected final boolean volcanoEnabled;

    /**
     * True only when the cluster state at construction lists exactly one data node; with three
     * data nodes it is false.
     */
    protected final boolean singleNode;

    private static final Logger LOG = LoggerFactory.getLogger(AbstractSirenPlanner.class);

    /**
     * Turns the root of a tree of SirenRel nodes into a TaskNode in toPlanNode.
     */
    private final ElasticsearchImplementor jobPlanner;

    public AbstractSirenPlanner(
        final PlannerContext esContext,
        FederateContext federateContext,
        CacheService optimizerStatsCacheService) {
        this.federateName = federateContext.getFederateName();
        // Elasticsearch expects this check before code enters the privileged blocks that follow.
        SpecialPermission.check();
        this.metadataProvider =
            AccessController.doPrivileged(
                (PrivilegedAction<JaninoRelMetadataProvider>)
                    () -> {
                        return JaninoRelMetadataProvider.of(
                            ChainedRelMetadataProvider.of(
                                Arrays.asList(new RelMetadataProvider[]{
                                    RelMdAverageValues.SOURCE,
                                    RelMdCardinality.SOURCE,
                                    RelMdTotalHits.SOURCE,
                                    RelMdSample.SOURCE,
                                    DefaultRelMetadataProvider.INSTANCE})));
                    });
        this.esContext = esContext;
        this.jobId = federateContext.getJobId();
        this.volcanoEnabled = esContext.getClusterService().getClusterSettings().get(PlannerSettings.volcanoEnabled);
        this.singleNode = esContext.getClusterService().state().getNodes().getDataNodes().size() == 1;

        this.rootSchema = CalciteSchema.createRootSchema(true);
        this.typeFactory =
            AccessController.doPrivileged((PrivilegedAction<JavaTypeFactory>) () -> new JavaTypeFactoryImpl(RelDataTypeSystem.DEFAULT));

        this.rexBuilder =
            AccessController.doPrivileged((PrivilegedAction<EsRexBuilder>) () -> new EsRexBuilder(typeFactory));

        this.jobPlanner = new ElasticsearchImplementor(esContext, federateContext);

        // Fails with an ElasticsearchException if the cache service holds no cache; a cache that
        // is not a SearchResponseCache makes the cast throw.
        SearchResponseCache statsCache =
            (SearchResponseCache) optimizerStatsCacheService
                .getCache()
                .orElseThrow(() -> new ElasticsearchException("Unable to get the stats cache"));

        Context context = Contexts.of(
            // Allow to clone the original request
            new RequestCloner(esContext.getNamedWriteables()),
            // Access to the cluster service
            new ClusterServiceHolder(esContext.getClusterService()),
            // Context of the current job
            federateContext,
            // Report about the volcano optimization step
            new TimingStats(),
            // The cache used by the optimizer
            statsCache);

        // Costs in this planner are built by PlannerCostFactory, so cost comparisons during
        // selection use PlannerCost.
        VolcanoPlanner volcanoPlanner = new VolcanoPlanner(
            new PlannerCost.PlannerCostFactory(),
            context);
        // Registers the calling-convention trait before any node is added, so the planner can tell
        // nodes of different conventions apart.
        volcanoPlanner.addRelTraitDef(ConventionTraitDef.INSTANCE);

        cluster = RelOptCluster.create(volcanoPlanner, rexBuilder);
    }

    @VisibleForTesting
    public TimingStats getVolcanoReport() {
        // Returns the TimingStats object placed in the context at construction; optimizeVolcano
        // resets it at the start of each run that uses this planner.
        return cluster.getPlanner()
            .getContext()
            .unwrap(TimingStats.class);
    }

    @VisibleForTesting
    public CalciteSchema getRootSchema() {
        return rootSchema;
    }

    VolcanoPlanner getVolcanoPlanner() {
        // The cast always holds because the constructor builds the cluster from a VolcanoPlanner.
        return (VolcanoPlanner) cluster.getPlanner();
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * Forces the installation of the required set of metadata providers
     * for the queries.
     */
    public void installMetadataProviders() {
        // Stores the chained provider built in the constructor in
        // SirenMetadataQuery.THREAD_PROVIDERS, so that metadata queries can use the custom
        // statistics handlers.
        SirenMetadataQuery.THREAD_PROVIDERS.set(metadataProvider);
    }

    /**
     * Initializes the job.
     *
     * @return future holding the result of the job initialization
     */
    public Future<InitJobResponse> initJob() {
        // The returned future completes normally only when no node reports a failure; a caller
        // that blocks on get() sees a PlannerException otherwise.
        SettableFuture<InitJobResponse> settableFuture = SettableFuture.create();
        InitJobRequestBuilder computeRequestBuilder = new InitJobRequestBuilder(
            esContext.getClient(),
            InitJobAction.INSTANCE);
        computeRequestBuilder.setJobId(jobId);

        computeRequestBuilder.execute(
            new ActionListener<InitJobResponse>() {
                @Override
                public void onResponse(final InitJobResponse initJobResponse) {
                    // A partial failure fails the whole future: each failed node is logged, and
                    // the failures are attached to the exception as suppressed.
                    if (initJobResponse.hasFailures()) {
                        for (FailedNodeException e : initJobResponse.failures()) {
                            LOG.error("**** Unable to initialize job " + getJobId() + " on node " + e.nodeId(), e);
                        }
                        settableFuture.setException(
                            new PlannerException(
                                initJobResponse.failures(),
                                "Unable to initialize job {} due to node request failures.", getJobId()));
                    } else {
                        settableFuture.set(initJobResponse);
                    }
                }

                @Override
                public void onFailure(final Exception e) {
                    // A request-level failure becomes the cause of the PlannerException, with the
                    // job id in the message.
                    settableFuture.setException(
                        new PlannerException("** Unable to initialize job {}", e, getJobId()));
                }
            });
        return settableFuture;
    }

    @VisibleForTesting
    public SchemaPlus addIndexSchema(
        String myIndexPattern) {
        // Registers the schema under the pattern string itself and always uses
        // SearchRequest.DEFAULT_INDICES_OPTIONS.
        SchemaPlus schemaPlus = rootSchema.plus();
        /**
         * The table name is the same as the index name.
         */
        return schemaPlus.add(
            myIndexPattern,
            new IndexSchema(
                esContext,
                federateName,
                SearchRequest.DEFAULT_INDICES_OPTIONS,
                myIndexPattern));
    }

    /**
     * Synchronized because it reads and then writes rootSchema. Calling it twice with alias "a"
     * and tables "t1" and "t2" yields one ElasticsearchSchema with both tables, and the second
     * call's indicesOptions and indexPatterns are not used.
     */
    public synchronized SchemaPlus registerSchema(
        String toAlias,
        IndicesOptions indicesOptions,
        String[] indexPatterns,
        String tableAlias,
        String[] fields) {
        // The true argument makes the lookup case-sensitive, so aliases that differ only in case
        // are separate schemas.
        final CalciteSchema foundSchema = rootSchema.getSubSchema(toAlias, true);
        final ElasticsearchSchema s;
        if (foundSchema != null) {
            // Assumes any sub-schema already under this alias is an ElasticsearchSchema; another
            // schema type here makes the cast throw.
            s = (ElasticsearchSchema) foundSchema.schema;
        } else {
            s =
                new ElasticsearchSchema(
                    esContext,
                    federateName,
                    indicesOptions,
                    indexPatterns);
        }
        try {
            s.addTable(tableAlias, fields);
        } catch (RuntimeException e) {
            // If adding the table throws, a newly created schema is released before the exception
            // propagates, and nothing is added to the root schema.
            if (foundSchema == null) {
                s.release();
            }
            throw e;
        }
        final SchemaPlus schemaPlus = rootSchema.plus();
        // Adds the schema under the alias even when it was found, so the alias always points at
        // the schema the table went into.
        return schemaPlus.add(toAlias, s);
    }

    /**
     * Creates the logical planner.
     */
    protected abstract RelOptPlanner createLogicalPlanner();

    /**
     * Creates the planner that actually select the access patterns and
     * distribution used for the execution of the query.
     */
    @VisibleForTesting
    public abstract RelOptPlanner createSelectionPlanner();

    /**
     * Convert the logical entities into access pattern specific entities.
     */
    protected abstract RelOptPlanner createConversionPlanner();

    public EsRelBuilder newRelBuilder() {
        // With an empty default schema path, names in built trees are resolved from the root, so
        // tables are named with their schema alias.
        final List<String> defaultSchemas = Collections.emptyList();
        final CalciteCatalogReader catalogReader =
            new CalciteCatalogReader(
                rootSchema,
                defaultSchemas,
                typeFactory,
                new CalciteConnectionConfigImpl(new Properties()));
        // The builder shares this planner's cluster, so the nodes it creates use the same rex
        // builder and VolcanoPlanner as the later stages.
        return new EsRelBuilder(cluster, catalogReader);
    }

    /**
     * Applies the logical optimization
     */
    public RelNode optimizeLogical(RelNode root) {
        // A new logical planner is created on each call, so no rules or state carry over between
        // calls.
        final RelOptPlanner logicalPlanner = createLogicalPlanner();
        final RelNode optimized =
            AccessController.doPrivileged(
                (PrivilegedAction<RelNode>)
                    () -> {
                        // The context class loader is switched to Calcite's own loader for the run
                        // and restored in the finally block, even when planning throws.
                        ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
                        try {
                            Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                            try {
                                logicalPlanner.setRoot(root);
                                RelNode bestExp = logicalPlanner.findBestExp();
                                // The guard keeps the explain strings from being built when debug
                                // logging is off.
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("\n\n***** ROOT ******\n\n{}\n***********\n", RelExplainer.explain(root));
                                    LOG.debug(
                                        "\n\n***** OPTIMIZED ******\n\n{}\n***********\n",
                                        RelExplainer.explain(bestExp, SqlExplainLevel.NON_COST_ATTRIBUTES));
                                }
                                return bestExp;
                            } catch (RuntimeException e) {
                                // Runtime failures during planning are passed through
                                // ExceptionUtils.convert and the result is rethrown.
                                throw ExceptionUtils.convert(e);
                            }
                        } finally {
                            Thread.currentThread().setContextClassLoader(oldCCL);
                        }
                    });
        return optimized;
    }

    /**
     * Select the physical nodes (i.e. portion of the tree that is going to be
     * executed on a particular data node) from the logical nodes returned by
     * {@link #optimizeLogical(RelNode)}.
     */
    public synchronized RelNode optimizeVolcano(RelNode root,
                                                PlannerReport plannerReport) {
        final RelOptPlanner selectionPlanner = createSelectionPlanner();
        final RelNode volcano =
            AccessController.doPrivileged(
                (PrivilegedAction<RelNode>)
                    () -> {
                        ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
                        // Starts as null so the finally block copies a report only if it was
                        // reached and set.
                        TimingStats report = null;
                        try {
                            Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                            report = selectionPlanner
                                .getContext()
                                .unwrap(TimingStats.class);
                            // Clears earlier timings so the report covers only this run.
                            report.reset();
                            try {
                                selectionPlanner.setRoot(root);
                                final RelNode bestExp = selectionPlanner.findBestExp();
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("\n\n***** VOLCANO ******\n\n{}\n***********\n", RelExplainer.explain(bestExp));
                                }
                                return bestExp;
                            } catch (RuntimeException e) {
                                throw ExceptionUtils.convert(e);
                            }
                        } finally {
                            if (report != null) {
                                // The copy is taken in finally, so the planner report gets the
                                // timings even when planning fails.
                                plannerReport.setVolcanoReport(report.copy());
                            }
                            Thread.currentThread().setContextClassLoader(oldCCL);
                        }
                    });
        return volcano;
    }

    /**
     * Convert the logical nodes (i.e. {@link org.apache.calcite.rel.logical} into the specific
     * Elasticsearch nodes (i.e. that start with {@link SirenRel}).
     */
    public RelNode optimizePhysical(RelNode root) {
        final RelOptPlanner conversionPlanner = createConversionPlanner();
        final RelNode physical =
            AccessController.doPrivileged(
                (PrivilegedAction<RelNode>)
                    () -> {
                        ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
                        try {
                            Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                            try {
                                conversionPlanner.setRoot(root);
                                // Asks for the root in SirenRel.CONVENTION; the converter rules of
                                // the conversion planner then produce nodes in that convention.
                                conversionPlanner.changeTraits(root,
                                    conversionPlanner.emptyTraitSet().plus(SirenRel.CONVENTION));
                                RelNode bestExp = conversionPlanner.findBestExp();
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("\n\n***** PHYSICAL ******\n\n{}\n***********\n", RelExplainer.explain(bestExp));
                                }
                                return bestExp;
                            } catch (RuntimeException e) {
                                throw ExceptionUtils.convert(e);
                            }
                        } finally {
                            Thread.currentThread().setContextClassLoader(oldCCL);
                        }
                    });
        return physical;
    }

    /**
     * Rewrite the nodes with the cluster settings and the job id.
     */
    public RelNode rewriteForEs(RelNode root) {
        // The visitor's return value is not used and the same root is returned, so any rewrite
        // takes place on the existing nodes.
        QueryRewriter qw = new QueryRewriter(
            esContext.getClusterService().getClusterSettings(),
            jobId);
        ((SirenRel) root).accept(qw);
        if (LOG.isDebugEnabled()) {
            LOG.debug("\n\n***** REWRITTEN ******\n\n{}\n***********\n", RelExplainer.explain(root));
        }
        return root;
    }

    /**
     * Prune portion of the tree that may be already in cache.
     */
    public void pruneTree(TaskNode root) {
        // Returns nothing, so pruning acts on the given task tree in place.
        CacheAwareRewriter cw = new CacheAwareRewriter(esContext.getClient());
        cw.rewrite(root);
    }

    /**
     * Convert to plan nodes.
     */
    public TaskNode toPlanNode(RelNode root) {
        // Like rewriteForEs, needs a SirenRel root; the implementor built in the constructor
        // produces the TaskNode.
        return ((SirenRel) root).implement(jobPlanner);
    }

    /**
     * Releases the closeable schemas and cleans the cached entities of this job.
     */
    @Override
    public void close() {
        // Only sub-schemas whose schema implements CloseableSchema are released; other schemas are
        // left as they are.
        rootSchema
            .getSubSchemaMap()
            .values()
            .stream()
            .filter(s -> s.schema instanceof CloseableSchema)
            .map(s -> (CloseableSchema) s.schema)
            .forEach(s -> s.release());
        // The clean request is asynchronous, so close returns before the nodes have finished
        // cleaning.
        cleanJob();
    }

    /**
     * Removes cached entities.
     */
    private void cleanJob() {
        CleanJobRequestBuilder computeRequestBuilder = new CleanJobRequestBuilder(
            esContext.getClient(),
            CleanJobAction.INSTANCE);
        computeRequestBuilder.setJobId(jobId);

        computeRequestBuilder.execute(
            new ActionListener<CleanJobResponse>() {
                @Override
                public void onResponse(final CleanJobResponse cleanJobResponse) {
                    // Cleanup failures are only logged as warnings and are never thrown to the
                    // caller of close.
                    if (cleanJobResponse.hasFailures()) {
                        for (FailedNodeException e : cleanJobResponse.failures()) {
                            LOG.warn("Unable to fully clean job " + jobId + " on node " + e.nodeId(), e);
                        }
                    }
                }

                @Override
                public void onFailure(final Exception e) {
                    LOG.warn("Unable to fully clean job " + jobId, e);
                }
            });
    }
}

/*
 * Holds one job's planning state and offers the stages a query tree goes through: logical
 * optimization, validation, join selection, conversion to Elasticsearch physical nodes, rewriting,
 * implementation as plan nodes, and pruning. Each Calcite stage asks the subclass for a new
 * planner and sets the root on it. It runs that planner in a privileged block with the thread's
 * context class loader switched to Calcite's, and rethrows runtime failures after unwrapping. One
 * RelOptCluster, built around a VolcanoPlanner and a searchable type factory, is shared by every
 * rel builder the instance creates. The job id ties together the init request, debug logging, and
 * the clean request sent on close, which also clears the index registry.
 */
package io.siren.federate.core.planner;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.job.CleanJobAction;
import io.siren.federate.core.action.job.CleanJobRequestBuilder;
import io.siren.federate.core.action.job.CleanJobResponse;
import io.siren.federate.core.action.job.InitJobAction;
import io.siren.federate.core.action.job.InitJobRequestBuilder;
import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.action.context.FederateContext;
import io.siren.federate.core.planner.cache.OptimizerStatsCache;
import io.siren.federate.core.planner.cache.StatisticsCache;
import io.siren.federate.core.planner.plan.node.PlanNode;
import io.siren.federate.core.planner.plan.node.PlanPruner;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchRel;
import io.siren.federate.core.planner.elasticsearch.PlanBuilder;
import io.siren.federate.core.planner.elasticsearch.QueryRewriter;
import io.siren.federate.core.planner.plan.job.DefaultIndexRegistry;
import io.siren.federate.core.planner.job.IndexRegistry;
import io.siren.federate.core.planner.job.PlannerReport;
import io.siren.federate.core.planner.schema.SubSchema;
import io.siren.federate.core.planner.rex.SearchRexBuilder;
import io.siren.federate.core.util.ExceptionUtil;
import io.siren.federate.core.util.RelPlanPrinter;

import java.io.Closeable;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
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
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.sql.SqlCollation;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query planner responsible for creating physical plans.
 */
public abstract class FederatePlanner implements Closeable {
    /**
     * Cluster, client and registry services; protected so subclasses can hand it to their own
     * planner contexts, as the conversion planner does.
     */
    protected final PlannerContext esContext;
    /**
     * Taken from the federate context; it tags every debug log line and is sent in both the init
     * and clean job requests.
     */
    private final String jobId;
    private final JavaTypeFactory typeFactory;
    private final RelOptCluster cluster;
    /**
     * Index registry for this job; it is created in the constructor with the same executor used
     * for pruning, and cleared on close.
     */
    private final IndexRegistry cacheManager;
    private final ExecutorService executorService;
    /**
     * True when the cluster state read at construction has exactly one data node; the value stays
     * fixed for the planner's lifetime even if nodes join or leave later.
     */
    protected final boolean singleDataNode;
    private static final Logger logger = LoggerFactory.getLogger(FederatePlanner.class);

    /**
     * Handed to each ElasticsearchRel's implement call in analyze to build plan nodes.
     */
    private final PlanBuilder fieldResolver;

    public FederatePlanner(PlannerContext esContext, FederateContext federateContext, OptimizerStatsCache optimizerStatsCacheService,
            ExecutorService executorService) {
        this.executorService = executorService;
        this.esContext = esContext;
        this.jobId = federateContext.getJobId();
        this.singleDataNode = esContext.getClusterService().state().getNodes().getDataNodes().size() == 1;

        // The rex builder is made from this same factory, and createRelBuilder gives it to the
        // catalog reader, so every type in the cluster is canonized by one factory instance.
        this.typeFactory = AccessController.doPrivileged((PrivilegedAction<JavaTypeFactory>) () -> new SearchableTypeFactory());
        final SearchRexBuilder rexBuilder = AccessController.doPrivileged((PrivilegedAction<SearchRexBuilder>) () -> new SearchRexBuilder(typeFactory));
        this.fieldResolver = new PlanBuilder(esContext, federateContext);
        this.cacheManager = new DefaultIndexRegistry(executorService, esContext, federateContext.getIndexSettings(), jobId);
        // Construction fails with ElasticsearchException when the stats service returns an empty
        // Optional, so a planner never exists without a statistics cache.
        final StatisticsCache statsCache = optimizerStatsCacheService
                .getStatisticsCache()
                .orElseThrow(() -> new ElasticsearchException("Unable to get the stats cache"));
        // Objects that rules on the Volcano planner can unwrap by class from its context; the
        // StatisticsReport created here is the one getStatisticsReport returns.
        final Context context = Contexts.of(
                esContext.getRegistryWrapper(),
                new ElasticsearchStats(esContext.getClusterService()),
                federateContext, new StatisticsReport(),
                statsCache
        );
        // Use Volcano Planner
        VolcanoPlanner volcanoPlanner = new VolcanoPlanner(new VolcanoCosts.Default(), context);
        // Register the convention trait
        if (!volcanoPlanner.addRelTraitDef(ConventionTraitDef.INSTANCE)) {
            // Calcite returns false when this trait definition is already registered; on a planner
            // created one line earlier that means setup went wrong, so construction stops.
            throw new PlannerException("Failed to initialize the volcano planner");
        }
        // The cluster, and through it every FederateRelBuilder, is bound to this Volcano planner
        // and rex builder, while the stage methods each run a separate planner from the subclass.
        this.cluster = RelOptCluster.create(volcanoPlanner, rexBuilder);
    }

    @VisibleForTesting
    public StatisticsReport getStatisticsReport() {
        // Reads the report held by the Volcano planner's context from the constructor, not any
        // report a selection planner carries.
        return cluster.getPlanner().getContext().unwrap(StatisticsReport.class);
    }

    public IndexRegistry getCacheManager() {
        return cacheManager;
    }

    public SearchableTypeFactory getTypeFactory() {
        // The cast holds because the constructor always assigns a SearchableTypeFactory.
        return (SearchableTypeFactory) typeFactory;
    }

    public String getJobId() {
        return this.jobId;
    }

    /**
     * Sends the init request for this job id asynchronously, and the response or failure reaches
     * the listener. close sends the matching clean request.
     */
    public void initJob(ActionListener<InitJobResponse> listener) {
        final InitJobRequestBuilder initJobRequestBuilder = new InitJobRequestBuilder(this.esContext.getClient(), InitJobAction.INSTANCE);
        initJobRequestBuilder.setJobId(jobId);
        initJobRequestBuilder.execute(listener);
    }

    /**
     * Each stage method calls its hook once per run, sets the root on the returned planner and
     * takes its best expression.
     */
    protected abstract RelOptPlanner createLogicalPlanner();

    protected abstract RelOptPlanner createValidationPlanner();

    /**
     * optimizeVolcano unwraps a StatisticsReport from the returned planner's context, resets it
     * and copies its figures into the caller's PlannerReport.
     */
    @VisibleForTesting
    public abstract RelOptPlanner createSelectionPlanner();

    protected abstract RelOptPlanner createConversionPlanner();

    public FederateRelBuilder createRelBuilder(SubSchema[] schemas) {
        // Root schema without Calcite's metadata schema and without caching; each given sub-schema
        // is then registered under its own name.
        final CalciteSchema rootSchema = CalciteSchema.createRootSchema(false, false);
        for (SubSchema schema : schemas) {
            rootSchema.add(schema.getName(), schema);
        }
        // With no default schema path, names resolved through the catalog reader have to be
        // qualified with a sub-schema name.
        final List<String> defaultSchemas = Collections.emptyList();

        // Empty Properties give Calcite's default connection settings; the reader shares the
        // cluster's type factory.
        final CalciteCatalogReader reader =
                new CalciteCatalogReader(rootSchema, defaultSchemas, typeFactory, new CalciteConnectionConfigImpl(new Properties()));
        return new FederateRelBuilder(cluster, reader);
    }

    /**
     * Get the planners' cluster
     */
    public RelOptCluster getCluster() {
        return cluster;
    }

    /**
     * Create the logical planner and optimize the input Rel Node
     *
     * @param root the root logical node
     * @return an optimized logical plan as a node
     */
    public RelNode optimizeLogical(final RelNode root) {
        // The planner is requested anew on every call.
        final RelOptPlanner logicalPlanner = createLogicalPlanner();
        final RelNode optimized = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            // Saves the caller's context class loader and swaps in the one that loaded Calcite
            // while the planner runs. The finally block restores it, so the thread keeps its
            // loader even when planning throws.
            ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                try {
                    logicalPlanner.setRoot(root);
                    final RelNode bestExp = logicalPlanner.findBestExp();
                    if (logger.isDebugEnabled()) {
                        // Both trees are rendered only when debug logging is on, so plan strings
                        // are not built for nothing.
                        logger.debug("[{}] \n\n***** ROOT ******\n\n{}\n***********\n", jobId, RelPlanPrinter.toPlanString(root));
                        logger.debug("[{}] \n\n***** OPTIMIZED ******\n\n{}\n***********\n", jobId, RelPlanPrinter.toPlanString(bestExp));
                    }
                    return bestExp;
                } catch (RuntimeException e) {
                    // Runtime failures from planning are rethrown after
                    // ExceptionUtil.unwrapElasticsearch; the class loader is still restored by the
                    // finally block.
                    throw ExceptionUtil.unwrapElasticsearch(e);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });
        return optimized;
    }

    /**
     * Validate the logical tree
     *
     * @param root the root node which may have been rewritten
     * @return an optimized tree as a node
     */
    public RelNode validate(RelNode root) {
        final RelOptPlanner validationPlanner = createValidationPlanner();
        final RelNode validated = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                try {
                    validationPlanner.setRoot(root);
                    final RelNode validate = validationPlanner.findBestExp();
                    if (logger.isDebugEnabled()) {
                        // Prints the input root under the validation heading; the returned tree is
                        // not logged.
                        logger.debug("[{}] \n\n***** VALIDATION ******\n\n{}\n***********\n", jobId, RelPlanPrinter.toPlanString(root));
                    }
                    return validate;
                } catch (RuntimeException e) {
                    throw ExceptionUtil.unwrapElasticsearch(e);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });
        return validated;
    }

    /**
     * Run the selection planner over the tree and record its statistics in the planner report
     *
     * @param root the root node which may have been rewritten
     * @return an optimized tree as a node
     */
    public RelNode optimizeVolcano(RelNode root, PlannerReport plannerReport) {
        // The same privileged block and class loader swap as optimizeLogical, plus statistics
        // capture around the run.
        final RelOptPlanner selectionPlanner = createSelectionPlanner();
        final RelNode volcano = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
            // Declared outside the try so the finally block can record statistics even when
            // findBestExp throws; it stays null if the class loader switch or the unwrap fails
            // first, and then nothing is recorded.
            StatisticsReport statisticsReport = null;
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                statisticsReport = selectionPlanner.getContext().unwrap(StatisticsReport.class);
                // Cleared before setRoot so the report holds only figures from this run.
                statisticsReport.reset();
                try {
                    selectionPlanner.setRoot(root);
                    final RelNode bestExp = selectionPlanner.findBestExp();
                    if (logger.isDebugEnabled()) {
                        logger.debug("[{}] \n\n***** VOLCANO ******\n\n{}\n***********\n", jobId, RelPlanPrinter.toPlanString(bestExp));
                    }
                    return bestExp;
                } catch (RuntimeException e) {
                    throw ExceptionUtil.unwrapElasticsearch(e);
                }
            } finally {
                if (statisticsReport != null) {
                    // Copies this run's statistics into the caller's report whether planning
                    // succeeded or failed.
                    plannerReport.record(statisticsReport.getPlannerReport());
                }
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });
        return volcano;
    }

    /**
     * Convert the logical tree into physical Elasticsearch Rel nodes.
     *
     * @param root the root node (may have been rewritten and optimized before)
     * @return a tree of Elasticsearch capable nodes
     */
    public RelNode convertPhysical(RelNode root) {
        // Conversion also asks for a fresh planner per call.
        final RelOptPlanner conversionPlanner = createConversionPlanner();
        final RelNode physical = AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
            ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
                try {
                    conversionPlanner.setRoot(root);
                    // Requests the Elasticsearch convention for the root; the node this call
                    // returns is not kept, and the result comes from findBestExp.
                    conversionPlanner.changeTraits(root, conversionPlanner.emptyTraitSet().plus(ElasticsearchRel.CONVENTION));
                    final RelNode bestExp = conversionPlanner.findBestExp();
                    if (logger.isDebugEnabled()) {
                        logger.debug("[{}] \n\n***** PHYSICAL ******\n\n{}\n***********\n", jobId, RelPlanPrinter.toPlanString(bestExp));
                    }
                    return bestExp;
                } catch (RuntimeException e) {
                    throw ExceptionUtil.unwrapElasticsearch(e);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldCCL);
            }
        });
        return physical;
    }

    /**
     * Rewrite the physical nodes with a query rewriter
     *
     * @param root the root node (may have been optimized before)
     * @return the root node
     */
    public RelNode rewrite(RelNode root) {
        // The rewriter reads the current cluster settings on each call. The cast needs a root in
        // the Elasticsearch convention, such as convertPhysical's output, and the same root object
        // is logged and returned.
        QueryRewriter rewriter = new QueryRewriter(this.esContext.getClusterService().getClusterSettings(), jobId);
        ((ElasticsearchRel) root).rewrite(rewriter);
        if (logger.isDebugEnabled()) {
            logger.debug("[{}] \n\n***** REWRITTEN ******\n\n{}\n***********\n", jobId, RelPlanPrinter.toPlanString(root));
        }
        return root;
    }

    /**
     * Prune the tree of plan nodes
     *
     * @param root the node to prune
     * @return a future which completes when the tree is pruned
     */
    public CompletableFuture<Void> prune(final PlanNode root) {
        // A new pruner per call, using the cluster client and the executor this planner was built
        // with.
        PlanPruner pruner = new PlanPruner(this.esContext.getClient(), executorService);
        return pruner.prune(root);
    }

    /**
     * Implements the physical Rel nodes as a tree of plan nodes.
     *
     * @param root the root node (may have been physically planned)
     * @return an equivalent tree represented as plan nodes
     */
    public PlanNode analyze(RelNode root) {
        // The cast requires an ElasticsearchRel root, for example the output of convertPhysical or
        // rewrite; field resolution goes through the PlanBuilder built in the constructor.
        return ((ElasticsearchRel) root).implement(fieldResolver);
    }

    /**
     * Clears the index registry and cleans the job on the cluster
     */
    @Override
    public void close() {
        // Clears the registry first, then sends the clean request without waiting, so close
        // returns before the cluster has finished cleaning.
        cacheManager.clear();
        cleanJob();
    }

    /**
     * The request goes through the cluster client with this planner's job id; the listener only
     * logs.
     */
    private void cleanJob() {
        final CleanJobRequestBuilder cleanJobRequestBuilder = new CleanJobRequestBuilder(this.esContext.getClient(), CleanJobAction.INSTANCE);
        cleanJobRequestBuilder.setJobId(jobId);
        cleanJobRequestBuilder.execute(
                new ActionListener<CleanJobResponse>() {
                    @Override
                    public void onResponse(CleanJobResponse cleanJobResponse) {
                        // A response with failures is not thrown; each failed node gets its own
                        // warning naming the job and node.
                        if (cleanJobResponse.hasFailures()) {
                            for (FailedNodeException e: cleanJobResponse.failures()) {
                                logger.warn(String.format("Unable to fully clean job %s on node %s", jobId, e.nodeId()), e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // A failure of the whole request is also only logged, so close's caller
                        // never sees it.
                        logger.warn(String.format("Unable to fully clean job %s", jobId), e);
                    }
                }
        );
    }

    /**
     * Create a type factory which is capable of encoding the search field type.
     */
    public static class SearchableTypeFactory extends JavaTypeFactoryImpl {
        /**
         * String types are always nullable with the default charset and implicit collation,
         * whatever isNullable says; other classes keep the requested nullability. canonize returns
         * the shared instance for an equal digest.
         */
        public RelDataType createNullableJavaType(Class clazz, boolean isNullable) {
            JavaType javaType;
            if (clazz == String.class) {
                javaType = new JavaType(this, clazz, true, getDefaultCharset(), SqlCollation.IMPLICIT);
            } else {
                javaType = new JavaType(this, clazz, isNullable);
            }
            return canonize(javaType);
        }

        /**
         * Creates a new searchable type using the class' nullable state
         *
         * @param clazz           the type class
         * @param isSearchable    if the field is searchable or not
         * @param isAggregatable  if the field is aggregatable or not
         * @param isRuntimeField  if the field is a runtime field or not
         */
        public RelDataType createDefaultSearchableType(Class clazz, boolean isSearchable, boolean isAggregatable, boolean isRuntimeField) {
            // Nullability follows the class: int.class gives a NOT NULL type, while Integer.class
            // or String.class gives a nullable one.
            return createSearchableType(clazz, isSearchable, isAggregatable, isRuntimeField, !clazz.isPrimitive());
        }

        /**
         * Creates a searchable java type
         *
         * @param clazz          the java class
         * @param isSearchable   if the field is searchable or not
         * @param isAggregatable if the field is aggregatable or not
         * @param isRuntimeField if the field is a runtime field or not
         * @param isNullable     if the field is nullable or not
         */
        public RelDataType createSearchableType(Class clazz, boolean isSearchable, boolean isAggregatable, boolean isRuntimeField, boolean isNullable) {
            final JavaType javaType;
            if (clazz == String.class) {
                // As in createNullableJavaType, strings ignore isNullable and are always nullable,
                // with the default charset and implicit collation.
                javaType = new SearchableJavaType(clazz, true, getDefaultCharset(), SqlCollation.IMPLICIT, isSearchable, isAggregatable, isRuntimeField);
            } else {
                javaType = new SearchableJavaType(clazz, isNullable, isSearchable, isAggregatable, isRuntimeField);
            }
            return canonize(javaType);
        }

        /**
         * Inner rather than static, so each instance is bound to the factory that created it; the
         * three flags are also written into the type's digest.
         */
        public class SearchableJavaType extends JavaType {
            private final boolean searchable;
            private final boolean aggregatable;
            private final boolean runtimeField;

            public SearchableJavaType(Class clazz, boolean nullable, Charset charset, SqlCollation collation, boolean isSearchable, boolean isAggregatable, boolean isRuntimeField) {
                super(SearchableTypeFactory.this, clazz, nullable, charset, collation);
                this.searchable = isSearchable;
                this.aggregatable = isAggregatable;
                this.runtimeField = isRuntimeField;
                // Called after the flags are assigned because it reads them.
                appendSearchFlags();
            }

            public SearchableJavaType(Class clazz, boolean nullable, boolean isSearchable, boolean isAggregatable, boolean isRuntimeField) {
                super(SearchableTypeFactory.this, clazz, nullable);
                this.searchable = isSearchable;
                this.aggregatable = isAggregatable;
                this.runtimeField = isRuntimeField;
                appendSearchFlags();
            }

            public boolean isSearchable() {
                return searchable;
            }

            public boolean isAggregatable() {
                return aggregatable;
            }

            public boolean isRuntimeField() {
                return runtimeField;
            }

            /**
             * Appends the searchable/aggregatable and runtime indicator to the RelDataType digest
             */
            private void appendSearchFlags() {
                // Types are canonized and compared by digest, so appending the flags keeps types
                // that differ only in these flags from merging into one. For example, searchable,
                // not aggregatable and not runtime appends " SEARCHABLE NOT AGGREGATABLE NOT
                // RUNTIMEFIELD".
                final StringBuilder sb = new StringBuilder(digest);
                sb.append(searchable ? " " : " NOT ").append("SEARCHABLE").
                    append(aggregatable ? " " : " NOT ").append("AGGREGATABLE").
                    append(runtimeField ? " " : " NOT ").append("RUNTIMEFIELD");
                digest = sb.toString();
            }

            @Override
            public String toString() {
                // Shows the flag-extended digest, such as SearchableJavaType{digest=... SEARCHABLE
                // NOT AGGREGATABLE NOT RUNTIMEFIELD}.
                return new StringBuffer(SearchableJavaType.class.getSimpleName())
                        .append("{digest=").append(digest).append("}")
                        .toString();
            }
        }
    }
}

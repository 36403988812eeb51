/*
 * Sets up one planning job over Elasticsearch indices with Apache Calcite: the constructor reads
 * cluster settings and builds a type factory, a rex builder and a cluster whose Volcano planner
 * carries a context of job-wide helpers. Schemas registered through addIndexSchema or addSchema
 * feed the catalog reader that createRelBuilder hands to PlanBuilder. Plans then go through three
 * planners that subclasses supply, each run privileged with Calcite's class loader set on the
 * thread. rewriteForEs and collectStatistics cast the root to ElasticsearchNode, so they take a
 * plan already converted to that convention by optimizePhysical. close releases search locks and
 * asks the cluster to clean the job.
 */
package io.siren.federate.core.planner;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.job.CleanJobAction;
import io.siren.federate.core.action.job.CleanJobRequestBuilder;
import io.siren.federate.core.action.job.CleanJobResponse;
import io.siren.federate.core.action.job.InitJobAction;
import io.siren.federate.core.action.job.InitJobRequestBuilder;
import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.cache.OptimizerStatsCacheService;
import io.siren.federate.core.planner.cache.StatsCache;
import io.siren.federate.core.planner.execution.ActionNode;
import io.siren.federate.core.planner.index.AliasedIndexSchema;
import io.siren.federate.core.planner.index.IndexSchema;
import io.siren.federate.core.planner.index.SingleIndexSchema;
import io.siren.federate.core.planner.rel.ElasticsearchNode;
import io.siren.federate.core.planner.rel.Implementor;
import io.siren.federate.core.planner.rel.QueryRewriter;
import io.siren.federate.core.planner.request.RequestCloner;
import io.siren.federate.core.planner.rex.QueryRexBuilder;
import io.siren.federate.core.planner.statistics.RelMdAverageValues;
import io.siren.federate.core.planner.statistics.RelMdCardinality;
import io.siren.federate.core.planner.statistics.RelMdSample;
import io.siren.federate.core.planner.statistics.RelMdTotalHits;
import io.siren.federate.core.planner.statistics.ThreadProviders;
import io.siren.federate.core.util.PlanPrinter;

import java.io.Closeable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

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
import org.elasticsearch.action.support.ListenableActionFuture;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.settings.Setting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Elasticsearch Planner. It handles Elasticsearch state and has a builder for logical relations.
 *
 * The planner permits query optimization in several rules in different Calcite planners.
 */
public abstract class AbstractPlanner implements Closeable {

  /**
   * Whether to use or not the Volcano planner.
   */
  public static final Setting<Boolean> volcanoEnabled = Setting.boolSetting("siren.planner.volcano.enable", true,
      Setting.Property.NodeScope, Setting.Property.Dynamic);

  /**
   * Define which join algorithm to use for join.
   */
  public static final Setting<JoinQueryBuilder.AlgoType> volcanoJoinAlgorithm =
      new Setting<JoinQueryBuilder.AlgoType>("siren.planner.volcano.join",
          (s) -> JoinQueryBuilder.AlgoType.HASH_JOIN.toString(),
          (value) -> JoinQueryBuilder.AlgoType.valueOf(value.toUpperCase()), Setting.Property.NodeScope);

  /**
   * Whether to disable the merge join.
   */
  public static final Setting<Boolean> mergeJoinSetting = Setting.boolSetting("siren.planner.merge_join.disable", true,
      Setting.Property.NodeScope);

  /**
   * The four custom metadata providers are chained ahead of Calcite's default, so they are
   * consulted before it for average values, cardinality, total hits and samples. The Janino
   * provider is built under doPrivileged so it runs with this code's own permissions rather than
   * the caller's. It has no effect until installThreadProviders places it on a thread.
   */
  private final JaninoRelMetadataProvider metadataProvider = AccessController.doPrivileged(
      (PrivilegedAction<JaninoRelMetadataProvider>) () ->
          JaninoRelMetadataProvider.of(
              ChainedRelMetadataProvider.of(
              Arrays.asList(new RelMetadataProvider[] {
                  RelMdAverageValues.SOURCE,
                  RelMdCardinality.SOURCE,
                  RelMdTotalHits.SOURCE,
                  RelMdSample.SOURCE,
                  DefaultRelMetadataProvider.INSTANCE}))));


  private final EsServices esContext;
  private final String jobId;
  private final CalciteSchema rootSchema;
  private final JavaTypeFactory typeFactory;
  private final QueryRexBuilder rexBuilder;
  private final RelOptCluster cluster;
  protected final boolean mergeJoinDisabled;
  /**
   * Both flags are read once in the constructor, so a later change to the dynamic Volcano setting
   * only affects planners built after it.
   */
  protected final boolean volcanoEnabledFlag;
  /**
   * True when the cluster state seen at construction had exactly one data node; subclasses use it
   * to pick rules.
   */
  protected final boolean singleDataNode;

  private static final Logger logger = LoggerFactory.getLogger(AbstractPlanner.class);

  /**
   * Turns a physical plan into an ActionNode tree in collectStatistics, bound to this job id and
   * task timeout.
   */
  private final Implementor statsProvider;

  public AbstractPlanner(EsServices context, String jobId, @Nullable Long taskTimeout,
      OptimizerStatsCacheService optimizerStatsCacheService) {
    this.esContext = context;
    this.jobId = jobId;

    // initialise components required by Calcite Planner and Optimiser
    SecurityManager sm = System.getSecurityManager();
    // The caller must hold SpecialPermission before this code grants itself privileged access
    // below; without a security manager the check is skipped.
    if (sm != null) {
      sm.checkPermission(new SpecialPermission());
    }
    this.mergeJoinDisabled = context.getClusterService().getClusterSettings().get(mergeJoinSetting);
    this.volcanoEnabledFlag = context.getClusterService().getClusterSettings().get(volcanoEnabled);
    this.singleDataNode = context.getClusterService().state().getNodes().getDataNodes().size() == 1;
    this.rootSchema = CalciteSchema.createRootSchema(true);
    this.typeFactory = AccessController.doPrivileged(
            (PrivilegedAction<JavaTypeFactory>) () -> new JavaTypeFactoryImpl(RelDataTypeSystem.DEFAULT));
    // Built privileged like the type factory; it is a QueryRexBuilder, which PlanBuilder later
    // casts the cluster's rex builder back to.
    this.rexBuilder = AccessController.doPrivileged(
        (PrivilegedAction<QueryRexBuilder>) () -> new QueryRexBuilder(typeFactory));
    this.statsProvider = new Implementor(context, jobId, taskTimeout);

    // Context of the Volcano planner
    StatsCache statsCache = optimizerStatsCacheService.getStatsCache().orElseThrow(() -> new ElasticsearchException(
            "Unable to get the stats cache"));
    // Rules running in the Volcano planner can unwrap any of these objects from its context by
    // class, for example the job id as a String and the merge flag as a Boolean. The stats cache
    // lookup just above must succeed, or construction stops with an ElasticsearchException before
    // any planner exists.
    Context ctx = Contexts.of(
            new RequestCloner(context.getNamedWriteableRegistry()),
            new ClusterProvider(context.getClusterService()),
            jobId,
            context.getClusterService().getClusterSettings().get(AbstractPlanner.volcanoJoinAlgorithm),
            this.mergeJoinDisabled,
            new TimingStats(),
            statsCache);
    // NetworkCost.Factory supplies the cost model used to compare alternatives, and only the
    // convention trait is registered, so it is the only trait the planner tracks.
    VolcanoPlanner volcanoPlanner = new VolcanoPlanner(new NetworkCost.Factory(), ctx);
    volcanoPlanner.addRelTraitDef(ConventionTraitDef.INSTANCE);
    // The cluster keeps this Volcano planner for the life of the instance; getVolcanoPlanner and
    // getVolcanoContext read it back from here.
    this.cluster = RelOptCluster.create(volcanoPlanner, this.rexBuilder);
  }

  @VisibleForTesting
  public TimingStats getVolcanoContext() {
    // Returns the TimingStats placed in the Volcano context, the same object optimizeVolcano
    // resets when the Volcano planner is used for selection.
    return cluster.getPlanner().getContext().unwrap(TimingStats.class);
  }

  @VisibleForTesting
  CalciteSchema getRootSchema() {
    return rootSchema;
  }

  VolcanoPlanner getVolcanoPlanner() {
    // The cast holds because the constructor created the cluster with a VolcanoPlanner.
    return (VolcanoPlanner) cluster.getPlanner();
  }

  public String getJobId() {
    return jobId;
  }

  /**
   * Installs the metadata provider for the current thread, see {@link ThreadProviders}.
   */
  public void installThreadProviders() {
    // Sets the chained provider for the calling thread only; other threads keep whatever provider
    // they had.
    ThreadProviders.THREAD_PROVIDERS.set(metadataProvider);
  }

  /**
   * Asks the cluster to initialise this job id and returns the future without waiting; cleanJob is
   * its counterpart on close.
   */
  public ListenableActionFuture<InitJobResponse> initJob() {
    InitJobRequestBuilder initJobRequestBuilder = new InitJobRequestBuilder(esContext.getClient(), InitJobAction.INSTANCE);
    initJobRequestBuilder.setJobId(jobId);
    return initJobRequestBuilder.execute();
  }

  @VisibleForTesting
  public SchemaPlus addIndexSchema(String index) {
    SchemaPlus rootSchemaPlus = rootSchema.plus();
    // Registers the schema under the index name itself, next to any aliased schemas.
    return rootSchemaPlus.add(index, new SingleIndexSchema(esContext, index));
  }

  /**
   * Add a index schema to the planner.
   * @param schemaAlias the alias of the index
   * @param indexPatterns the index patterns for the naming the indices
   * @param tableAlias the alias of the table
   * @param typePatterns the type patters for naming the types
   * @param fields the fields of the schema
   * @return the new schema plus for this request
   */
  public synchronized SchemaPlus addSchema(String schemaAlias, String[] indexPatterns, String tableAlias, String[] typePatterns, String[] fields) {
    // Looks the alias up case-sensitively, so repeated calls with one alias reuse one
    // AliasedIndexSchema and add tables to it; indexPatterns is only used the first time an alias
    // is seen. The method is synchronized so this lookup and the add below do not interleave
    // between threads.
    CalciteSchema schema = rootSchema.getSubSchema(schemaAlias, true);
    AliasedIndexSchema esSchema = null;
    if (schema != null) {
      esSchema = (AliasedIndexSchema) schema.schema;
    } else {
      esSchema = new AliasedIndexSchema(esContext, schemaAlias, indexPatterns);
    }
    esSchema.addTableFields(tableAlias, typePatterns, fields);
    SchemaPlus rootSchemaPlus = rootSchema.plus();
    return rootSchemaPlus.add(schemaAlias, esSchema);
  }

  /**
   * Each optimize method calls its factory on every run, so a subclass may hand back a fresh
   * planner or a shared one.
   */
  protected abstract RelOptPlanner createLogicalPlanner();

  protected abstract RelOptPlanner createSelectionPlanner();

  protected abstract RelOptPlanner createConversionPlanner();

  public PlanBuilder createRelBuilder() {
    // No default schema path is set, so names given to the builder are resolved from the root, as
    // schema alias then table or function name.
    List<String> defaultSchemas = Collections.emptyList();
    // CalciteConnectionConfigImpl(new Properties()) is required by CalciteCatalogReader constructor
    CalciteCatalogReader reader =
        new CalciteCatalogReader(rootSchema, defaultSchemas, this.typeFactory, new CalciteConnectionConfigImpl(new Properties()));
    return new PlanBuilder(cluster, reader);
  }

  /**
   * Returns the first ElasticsearchException along the cause chain, so callers see the
   * Elasticsearch error rather than Calcite's wrapper; e itself is returned when it is null,
   * already an ElasticsearchException, or has no such cause. Example: a RuntimeException caused by
   * an IllegalStateException caused by an ElasticsearchException yields that last exception.
   */
  RuntimeException unwrapElasticsearchException(RuntimeException e) {
    if (e != null && !(e instanceof ElasticsearchException)) {
      Throwable cause = e;
      while (cause != null) {
        cause = cause.getCause();
        if (cause instanceof ElasticsearchException) {
          break;
        }
      }
      return cause == null ? e : (ElasticsearchException) cause;
    }
    return e;
  }

  public RelNode optimizeLogical(RelNode root) {
    // A new logical planner is made per call; the work runs privileged with the thread context
    // class loader switched to Calcite's own, and the previous loader is restored in finally even
    // when planning fails.
    final RelOptPlanner logicalPlanner = createLogicalPlanner();
    return AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
        final ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
          try {
            logicalPlanner.setRoot(root);
            final RelNode bestExp = logicalPlanner.findBestExp();

            if (logger.isDebugEnabled()) {
              logger.debug("\n\n***** ROOT ******\n\n{}\n***********\n", PlanPrinter.explain(root));
              logger.debug("\n\n***** OPTIMIZED ******\n\n{}\n***********\n", PlanPrinter.explain(bestExp, SqlExplainLevel.NON_COST_ATTRIBUTES));
            }
            return bestExp;
          } catch (RuntimeException e) {
            throw unwrapElasticsearchException(e);
          }
        } finally {
          Thread.currentThread().setContextClassLoader(oldCCL);
        }
    });
  }

  /**
   * Synchronized because the planner from createSelectionPlanner may be the Volcano planner that
   * this instance's cluster keeps across calls.
   */
  public synchronized RelNode optimizeVolcano(RelNode root, PlanningReport planningReport) {
    final RelOptPlanner selectionPlanner = createSelectionPlanner();
    return AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
      final ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
      TimingStats volcanoReport = null;
      try {
        Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
        // The timing stats come from the selection planner's context and are reset so the report
        // covers only this run.
        volcanoReport = selectionPlanner.getContext().unwrap(TimingStats.class);

        volcanoReport.reset();
        try {
          selectionPlanner.setRoot(root);
          final RelNode bestExp = selectionPlanner.findBestExp();

          if (logger.isDebugEnabled()) {
            logger.debug("\n\n***** VOLCANO ******\n\n{}\n***********\n", PlanPrinter.explain(bestExp));
          }
          return bestExp;
        } catch (RuntimeException e) {
            throw unwrapElasticsearchException(e);
        }
      } finally {
        if (volcanoReport != null) {
            // Set in finally, so the report gets timings even when planning throws; a copy is
            // stored rather than the live object, which the next run resets.
            planningReport.setVolcanoReport(volcanoReport.copy());
        }
        Thread.currentThread().setContextClassLoader(oldCCL);
      }
    });
  }

  public RelNode optimizePhysical(RelNode root) {
    final RelOptPlanner conversionPlanner = createConversionPlanner();

    return AccessController.doPrivileged((PrivilegedAction<RelNode>) () -> {
        final ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
          try {
            conversionPlanner.setRoot(root);
            // Records the ElasticsearchNode convention as the trait set wanted for the root before
            // the conversion rules run.
            conversionPlanner.changeTraits(root, conversionPlanner.emptyTraitSet().plus(ElasticsearchNode.CONVENTION));

            final RelNode bestExp = conversionPlanner.findBestExp();

            if (logger.isDebugEnabled()) {
              logger.debug("\n\n***** PHYSICAL ******\n\n{}\n***********\n", PlanPrinter.explain(bestExp));
            }
            return bestExp;
          } catch (RuntimeException e) {
            throw unwrapElasticsearchException(e);
          }
        } finally {
          Thread.currentThread().setContextClassLoader(oldCCL);
        }
    });
  }

  public RelNode rewriteForEs(RelNode root) {
    // The rewriter is built from the current cluster settings and job id; the visit's result is
    // not kept and the same root object is returned, so any rewriting happens inside the visited
    // nodes.
    final QueryRewriter rewriter = new QueryRewriter(esContext.getClusterService().getClusterSettings(), jobId);
    ((ElasticsearchNode) root).accept(rewriter);

    if (logger.isDebugEnabled()) {
      logger.debug("\n\n***** REWRITTEN ******\n\n{}\n***********\n", PlanPrinter.explain(root));
    }
    return root;
  }

  public ActionNode collectStatistics(RelNode root) {
    // Uses the statsProvider built in the constructor to implement the physical plan as an
    // ActionNode tree.
    return ((ElasticsearchNode) root).implement(statsProvider);
  }


  /**
   * Each sub-schema holding an IndexSchema releases its search lock before the clean-up request is
   * sent; sub-schemas of other types are skipped.
   */
  @Override
  public void close() {
    // release the lock
    this.rootSchema.getSubSchemaMap().values().stream()
      .filter(s -> s.schema instanceof IndexSchema)
      .map(s -> ((IndexSchema) s.schema))
      .forEach(IndexSchema::releaseSearchLock);

    // cleanJob returns without waiting for a reply, so close finishes before the cluster answers.
    cleanJob();
  }

  /**
   * Make the best effort to clean the job in Elasticsearch.
   */
  private void cleanJob() {
    CleanJobRequestBuilder cleanJobRequestBuilder = new CleanJobRequestBuilder(esContext.getClient(), CleanJobAction.INSTANCE);
    cleanJobRequestBuilder.setJobId(jobId);
    // Failures are only logged: each failed node gets its own warning, and a failure of the whole
    // request gets one warning.
    cleanJobRequestBuilder.execute(new ActionListener<CleanJobResponse>() {
      @Override
      public void onResponse(CleanJobResponse cleanJobResponse) {
        if (cleanJobResponse.hasFailures()) {
          for (FailedNodeException e: cleanJobResponse.failures()) {
            logger.warn("Unable to fully clean job "+jobId+" on node " + e.nodeId(), e);
          }
        }
      }

      @Override
      public void onFailure(Exception e) {
        logger.warn("Unable to fully clean job "+jobId, e);
      }
    });
  }
}

/*
 * Holds the per-request planning state (a type factory, a row-expression builder, a Volcano-backed
 * cluster, a job runner and a task-tree builder) and runs a relational plan through planner passes
 * that subclasses supply. Callers build nodes through createConverterForSchemas and can pass the
 * plan through optimize, validate, optimizeWithReport and convert. Then rewrite edits it in place,
 * and toExecutionTask turns it into a TaskNode. Each pass runs in a privileged block with the
 * thread context class loader temporarily switched to Calcite's. close releases the job locks and
 * the blackboard resources held for the request and for any PIT context.
 */
package io.siren.federate.core.planner;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.InternalActionSettings;
import io.siren.federate.core.action.job.JobRequestBuilder;
import io.siren.federate.core.action.job.JobResponse;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.common.FederateNodes;
import io.siren.federate.core.planner.aqp.cache.StatsCache;
import io.siren.federate.core.planner.aqp.scope.Blackboard;
import io.siren.federate.core.planner.aqp.scope.ResourceType;
import io.siren.federate.core.planner.aqp.sql.type.JavaTypeFactory2;
import io.siren.federate.core.planner.cache.OptimizerStatsCache;
import io.siren.federate.core.planner.execution.job.ExecutionJobRunner;
import io.siren.federate.core.planner.execution.job.ExplainReport;
import io.siren.federate.core.planner.execution.job.IndexLockManager;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.planner.execution.task.TaskLimiter;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.physical.DeweyPathNode;
import io.siren.federate.core.planner.physical.ElasticsearchJoin;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.JoinQueryRewriter;
import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.TaskTreeBuilder;
import io.siren.federate.core.planner.rewrite.AggFilterRewriter;
import io.siren.federate.core.planner.rewrite.BaseQueryRewriter;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.rewrite.SearchTaskCollector;
import io.siren.federate.core.planner.rex.SearchRexBuilder;
import io.siren.federate.core.planner.types.NodeSchema;
import io.siren.federate.core.support.ExceptionHelper;
import io.siren.federate.core.support.RelNodePrinter;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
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
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.core.Releasable;
import org.elasticsearch.tasks.TaskId;

/**
 * A query planner that optimizes query on the federation node.
 */
public abstract class AbstractQueryPlanner implements Releasable {

  /**
   * Shared with subclasses: HepQueryPlanner builds its DataNodeSelector from these services.
   */
  protected final PlannerServices context;
  private final String requestId;
  private final TaskId taskId;
  private final JavaTypeFactory typeFactory;
  private final RelOptCluster cluster;
  /**
   * Declared as IndexLockManager but always holds an ExecutionJobRunner; close calls releaseLocks
   * on it.
   */
  private final IndexLockManager jobExecutor;

  private final Blackboard resourceBlackboard;
  private final RequestContext requestContext;
  /**
   * True only when the cluster has exactly one federate data node (0 or 2 nodes give false);
   * HepQueryPlanner adds JoinDefaultRule to its logical program only in that case.
   */
  protected final boolean aggregationEnabled;

  private static final Logger logger = LogManager.getLogger(AbstractQueryPlanner.class);
  private final TaskTreeBuilder physicalPlanBuilder;
  /**
   * Stays empty until setPitContext is called; close releases a PIT resource only when a context
   * is present.
   */
  private Optional<PitExecutionContext> pitContext = Optional.empty();

  public AbstractQueryPlanner(TaskId plannerTaskId,
                              PlannerServices esContext,
                              RequestContext requestContext,
                              OptimizerStatsCache optimizerStatsCacheService,
                              ExecutorService executorService,
                              Blackboard resourceManagementBlackboard) {
    this.requestContext = requestContext;
    this.context = esContext;
    this.requestId = requestContext.getRequestId();
    this.taskId = plannerTaskId;
    this.resourceBlackboard = resourceManagementBlackboard;
    this.aggregationEnabled = FederateNodes.countFederateDataNodes(esContext.getClusterService()) == 1;
    // The type factory and rex builder are built inside privileged blocks, so their construction
    // runs with this code's own permissions rather than those of the calling stack.
    this.typeFactory = AccessController.doPrivileged((PrivilegedAction<JavaTypeFactory>)
            () -> new JavaTypeFactory2());

    SearchRexBuilder rexBuilder = AccessController.doPrivileged((PrivilegedAction<SearchRexBuilder>)
            () -> new SearchRexBuilder(typeFactory));

    this.physicalPlanBuilder = new TaskTreeBuilder(context, requestContext);
    this.jobExecutor = new ExecutionJobRunner(executorService, esContext, requestContext.getJobOptions(),
            requestId, plannerTaskId);
    // Planning cannot proceed without a stats cache; an empty Optional aborts construction with an
    // ElasticsearchException.
    StatsCache.SearchStatsCache statsCache = optimizerStatsCacheService.getStatsCache()
        .orElseThrow(() -> new ElasticsearchException("Unable to get the stats cache"));

    // This local shadows the field of the same name; rules run by the Volcano planner can unwrap
    // any of these objects from it, as getPlannerContext does for StatisticsContext.
    Context context = Contexts.of(esContext.getRequestCopier(), requestContext, taskId,
      new StatisticsContext(),
      statsCache,
      esContext.getClusterService()
    );
    VolcanoPlanner volcanoPlanner = new VolcanoPlanner(new PlannerCost.Factory(), context);
    // addRelTraitDef returns false when the trait definition is already registered; construction
    // treats that as a failure.
    if (!volcanoPlanner.addRelTraitDef(ConventionTraitDef.INSTANCE)) {
      throw new PlannerException("Failed to initialize the volcano planner");
    }
    // Every node built through createConverterForSchemas belongs to this cluster, so all nodes
    // share its planner, type factory and rex builder.
    this.cluster = RelOptCluster.create(volcanoPlanner, rexBuilder);
  }

  @VisibleForTesting
  public StatisticsContext getPlannerContext() {
    // Returns the StatisticsContext registered with the cluster's Volcano planner, which is a
    // different object from the one a selection planner created by optimizeWithReport may carry.
    return cluster.getPlanner().getContext().unwrap(StatisticsContext.class);
  }

  public TaskId getTaskId() {
    return taskId;
  }

  public IndexLockManager getJobExecutor() {
    return jobExecutor;
  }

  public JavaTypeFactory2 getTypeFactory() {
    // The cast cannot fail, because the constructor only ever assigns a JavaTypeFactory2.
    return (JavaTypeFactory2) typeFactory;
  }

  public String getRequestId() {
    return requestId;
  }

  /**
   * Sets the PIT context for this query.
   */
  public void setPitContext(PitExecutionContext pitExecutionContext) {
    // Optional.of throws NullPointerException when given null, so a PIT context can be set but
    // never cleared.
    this.pitContext = Optional.of(pitExecutionContext);
  }

  public Optional<PitExecutionContext> getPitContext() {
    return pitContext;
  }

  /**
   * Run the current job. The listener is called when the execution of the job ends.
   */
  public void runJob(ActionListener<JobResponse> listener) {
    // Submits a job request keyed by this planner's request id and task id, with a timeout
    // resolved from the cluster settings; the listener receives either the response or the
    // failure.
    new JobRequestBuilder(context.getClient())
      .setRequestId(requestId)
      .setTaskId(taskId)
      .setTimeout(InternalActionSettings.resolveTimeout(context.getClusterService()))
      .execute(listener);
  }

  /**
   * Each planning method calls its factory once per invocation, so every pass runs on a new
   * planner.
   */
  protected abstract RelOptPlanner createLogicalPlanner();

  protected abstract RelOptPlanner createValidationPlanner();

  @VisibleForTesting
  public abstract RelOptPlanner createSelectionPlanner();

  protected abstract RelOptPlanner createConversionPlanner();

  public FederateRelBuilder createConverterForSchemas(NodeSchema[] schemas) {
    // A new root schema is built on each call, and each NodeSchema is registered under its own
    // name.
    CalciteSchema rootSchema = CalciteSchema.createRootSchema(false, false);
    for (NodeSchema schema: schemas) {
      rootSchema.add(schema.getName(), schema);
    }
    List<String> defaultSchemas = Collections.emptyList();
    // With an empty default-schema path, names resolve from the root, where each schema sits under
    // its own name; the empty Properties leave Calcite's connection settings at their defaults.
    CalciteCatalogReader reader = new CalciteCatalogReader(rootSchema, defaultSchemas,
        typeFactory, new CalciteConnectionConfigImpl(new Properties()));
    return new FederateRelBuilder(cluster, reader);
  }

  public RelOptCluster getCluster() {
    return cluster;
  }

  /**
   * Runs the logical planner over the plan and returns its best expression. At debug level it logs
   * both the input and the result.
   */
  public RelNode optimize(RelNode root) {
    final RelOptPlanner logicalPlanner = createLogicalPlanner();
    return AccessController.doPrivileged((PrivilegedAction<RelNode>)() -> {
      // The previous context class loader is saved here and restored in the finally block, even
      // when the planner throws.
      ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
      try {
        // While the planner runs, the context class loader is the one that loaded Calcite, so any
        // lookups made through the context loader resolve Calcite's classes.
        Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
        try {
          logicalPlanner.setRoot(root);
          RelNode bestExp = logicalPlanner.findBestExp();
          if (logger.isDebugEnabled()) {
            logger.debug("[{}] \n\n***** ROOT ******\n\n{}\n***********\n", requestId,
                RelNodePrinter.toDebugString(root));
            logger.debug("[{}] \n\n***** OPTIMIZED ******\n\n{}\n***********\n", requestId,
                RelNodePrinter.toDebugString(bestExp));
          }
          return bestExp;
        } catch (RuntimeException e) {
          // Runtime failures from the planner pass through ExceptionHelper.unwrapElasticsearch
          // before being rethrown.
          throw ExceptionHelper.unwrapElasticsearch(e);
        }
      } finally {
        Thread.currentThread().setContextClassLoader(oldCCL);
      }
    });
  }

  /**
   * Works the same way as optimize but uses the validation planner; its debug log prints the input
   * plan, not the validated result.
   */
  public RelNode validate(RelNode root) {
    final RelOptPlanner validationPlanner = createValidationPlanner();
    return AccessController.doPrivileged((PrivilegedAction<RelNode>)() -> {
      ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
      try {
        Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
        try {
          validationPlanner.setRoot(root);
          RelNode validate = validationPlanner.findBestExp();
          if (logger.isDebugEnabled()) {
            logger.debug("[{}] \n\n***** VALIDATION ******\n\n{}\n***********\n", requestId,
                RelNodePrinter.toDebugString(root));
          }
          return validate;
        } catch (RuntimeException e) {
          throw ExceptionHelper.unwrapElasticsearch(e);
        }
      } finally {
        Thread.currentThread().setContextClassLoader(oldCCL);
      }
    });
  }

  /**
   * Runs the selection planner and records its statistics into the given report.
   */
  public RelNode optimizeWithReport(RelNode root, ExplainReport plannerReport) {
    final RelOptPlanner selectionPlanner = createSelectionPlanner();
    return AccessController.doPrivileged((PrivilegedAction<RelNode>)() -> {
      ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
      StatisticsContext statisticsReport = null;
      try {
        Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
        // The statistics are reset before the run, so the report reflects only this selection
        // pass.
        statisticsReport = selectionPlanner.getContext().unwrap(StatisticsContext.class);
        statisticsReport.reset();
        try {
          selectionPlanner.setRoot(root);
          RelNode bestExp = selectionPlanner.findBestExp();
          if (logger.isDebugEnabled()) {
            logger.debug("[{}] \n\n***** VOLCANO ******\n\n{}\n***********\n", requestId,
                RelNodePrinter.toDebugString(bestExp));
          }
          return bestExp;
        } catch (RuntimeException e) {
          throw ExceptionHelper.unwrapElasticsearch(e);
        }
      } finally {
        // Runs in the finally block, so the report receives the statistics gathered so far even
        // when findBestExp throws, provided the unwrap has already succeeded.
        if (statisticsReport != null) {
          plannerReport.setStatistics(statisticsReport.getStatistics());
        }
        Thread.currentThread().setContextClassLoader(oldCCL);
      }
    });
  }

  public RelNode convert(RelNode root) {
    final RelOptPlanner conversionPlanner = createConversionPlanner();
    return AccessController.doPrivileged((PrivilegedAction<RelNode>)() -> {
      ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
      try {
        Thread.currentThread().setContextClassLoader(RelOptPlanner.class.getClassLoader());
        try {
          conversionPlanner.setRoot(root);
          // Asks the planner to produce the root in the Elasticsearch convention, which the
          // conversion rules target; the result must be an ElasticsearchRel for toExecutionTask to
          // accept it.
          conversionPlanner.changeTraits(root,
              conversionPlanner.emptyTraitSet().plus(ElasticsearchRel.CONVENTION));
          RelNode bestExp = conversionPlanner.findBestExp();
          if (logger.isDebugEnabled()) {
            logger.debug("[{}] \n\n***** PHYSICAL ******\n\n{}\n***********\n", requestId,
                RelNodePrinter.toDebugString(bestExp));
          }
          return bestExp;
        } catch (RuntimeException e) {
          throw ExceptionHelper.unwrapElasticsearch(e);
        }
      } finally {
        Thread.currentThread().setContextClassLoader(oldCCL);
      }
    });
  }

  /**
   * Runs the plan rewriters over the physical plan, in place, and returns the same root.
   */
  public RelNode rewrite(RelNode root) {
    // The four passes edit nodes in place and run in a fixed order: path collection first, then
    // aggregation filters, then node rewriting, and search tasks last.
    collectChildPaths(root);
    rewriteAggregations(root);
    rewriteNodes(root);
    applySearchTasks(root);
    if (logger.isDebugEnabled()) {
      logger.debug("[{}] \n\n***** REWRITTEN ******\n\n{}\n***********\n", requestId,
          RelNodePrinter.toDebugString(root));
    }
    return root;
  }

  private void collectChildPaths(RelNode root) {
    // childrenAccept starts at the root's direct children, so the root itself is skipped;
    // super.visit then descends further. One collector instance is shared across the whole walk.
    root.childrenAccept(new RelVisitor() {
      private final BaseQueryRewriter pathCollector = new BaseQueryRewriter();

      @Override
      public void visit(RelNode node, int ordinal, RelNode parent) {
        // The left input (ordinal 0) of an ElasticsearchJoin must be a DeweyPathNode; after its
        // query node is collected the digest is recomputed, because the node's content has
        // changed.
        if (parent instanceof ElasticsearchJoin && ordinal == 0) {
          assert node instanceof DeweyPathNode;
          pathCollector.collect(((DeweyPathNode) node).getQueryNode());
          node.recomputeDigest();
        }
        super.visit(node, ordinal, parent);
      }
    });
  }

  private void applySearchTasks(RelNode root) {
    root.childrenAccept(new RelVisitor() {
      private final SearchTaskCollector searchTaskCollector = new SearchTaskCollector();
      @Override
      public void visit(RelNode node, int ordinal, RelNode parent) {
        // Each JoinRel below the root is passed to the shared collector, and its digest is
        // refreshed afterwards.
        if (node instanceof JoinRel) {
          JoinRel searchTask = (JoinRel) node;
          searchTaskCollector.apply(searchTask);
          node.recomputeDigest();
        }
        super.visit(node, ordinal, parent);
      }
    });
  }

  private void rewriteNodes(RelNode root) {
    ClusterSettings settings = context.getClusterService().getClusterSettings();
    final JoinQueryRewriter rewriter = new JoinQueryRewriter(settings, requestId);
    // go(root) includes the root. super.visit runs first, so the walk is post-order: children are
    // rewritten before their parent.
    new RelVisitor() {
      @Override
      public void visit(RelNode node, int ordinal, RelNode parent) {
        super.visit(node, ordinal, parent);
        // Skips the left inputs of ElasticsearchJoin nodes. Every other node is cast to
        // ElasticsearchRel, so the plan must be fully converted, or a ClassCastException follows.
        if ((parent instanceof ElasticsearchJoin && ordinal == 0) == false) {
          rewriter.rewrite((ElasticsearchRel) node);
        }
      }
    }.go(root);
  }

  private void rewriteAggregations(RelNode root) {
    // The root must be a DeweyPathNode. The filters come from the root's query node, and when
    // there are none the tree is not walked at all.
    final AggFilterRewriter aggregationRewriter = new AggFilterRewriter(((DeweyPathNode) root).getQueryNode(),
        requestContext);
    if (aggregationRewriter.hasFilters()) {
      new RelVisitor() {
        @Override
        public void visit(RelNode node, int ordinal, RelNode parent) {
          if (parent instanceof ElasticsearchJoin && ordinal == 0) {
            ElasticsearchJoin p = (ElasticsearchJoin) parent;
            // The filter is chosen by the Dewey path of the join's right input and applied to its
            // left input.
            DeweyPath deweyPath = p.getRightRel().getDeweyPath();
            aggregationRewriter.applyFilter(deweyPath, (DeweyPathNode) node);
          }
          super.visit(node, ordinal, parent);
        }
      }.go(root);
    }
  }

  /**
   * Converts the optimized physical plan into an executable {@link TaskNode} plan.
   */
  public TaskNode toExecutionTask(RelNode root, TaskLimiter concurrentTaskLimiter) {
    // The root must be an ElasticsearchRel, normally the output of convert followed by rewrite.
    return ((ElasticsearchRel) root).implement(physicalPlanBuilder, taskId, concurrentTaskLimiter);
  }

  @Override
  public void close() {
    // Releases the job locks and the resources registered for this request and its PIT
    IOUtils.closeWhileHandlingException(
      jobExecutor::releaseLocks,
      () -> resourceBlackboard.release(ResourceType.REQUEST, requestId, true),
      () -> pitContext.ifPresent(pitCtx -> resourceBlackboard.release(ResourceType.PIT,
        pitCtx.getPitId(), false))
    );
  }
}

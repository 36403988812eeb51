/*
 * Drives one planning job through its steps over a shared JobContext and RequestContext.
 * initializeJob sends an InitJobRequest to the nodes and registers the job's resources on the
 * blackboard. resolveSchemas, createRelBuilder, buildLogicalPlan and populateGraphModel then turn
 * a parsed query into a StageNode tree and its graph model, and createStageExecutor runs it.
 * populateGraphModel reads the JOB_RESOURCE_USER entry that initializeJob registers, and close
 * releases that entry.
 */
package io.siren.federate.core.planner.aqp;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.ActionFactory;
import io.siren.federate.core.action.job.InitJobRequest;
import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.EsNodeContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.logical.LogicalPlanService;
import io.siren.federate.core.planner.aqp.parser.ParserNode;
import io.siren.federate.core.planner.aqp.resource.BlackboardKey;
import io.siren.federate.core.planner.aqp.resource.JobTaskResource;
import io.siren.federate.core.planner.aqp.resource.ResourceBlackboard;
import io.siren.federate.core.planner.aqp.resource.job.JobResourceUser;
import io.siren.federate.core.planner.aqp.rel.RelBuilder;
import io.siren.federate.core.planner.aqp.report.PlannerReport;
import io.siren.federate.core.planner.aqp.schema.AliasFilter;
import io.siren.federate.core.planner.aqp.schema.SchemaRegistrationService;
import io.siren.federate.core.planner.aqp.schema.model.Schema;
import io.siren.federate.core.planner.aqp.schema.model.TypeFactory;
import io.siren.federate.core.planner.aqp.stage.LogicalGraphModelBuilder;
import io.siren.federate.core.planner.aqp.stage.StageEvaluatorFactory;
import io.siren.federate.core.planner.aqp.stage.StageExecutor;
import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.rex.RexTypeBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.core.Releasable;
import org.elasticsearch.tasks.TaskId;

public class JobQueryPlanner implements Releasable {

  private static final Logger logger = LogManager.getLogger(JobQueryPlanner.class);

  protected final EsNodeContext planningContext;
  private final RequestContext requestContext;
  private final JobContext jobContext;
  private final ExecutorService executorService;

  public JobQueryPlanner(EsNodeContext esContext, RequestContext requestContext, JobContext jobContext) {
    this.planningContext = esContext;
    this.requestContext = requestContext;
    this.jobContext = jobContext;
    this.executorService = jobContext.getExecutorService();
  }

  /**
   * Returns a future that completes normally only when no node reported a failure. Node failures
   * are each logged and then reported together in one PlannerException, and a request-level
   * failure completes the future exceptionally.
   */
  public CompletableFuture<Void> initializeJob() {
    CompletableFuture<Void> completableFuture = new CompletableFuture<>();

    final String jobId = requestContext.getJobId();
    InitJobRequest initJobRequest = new InitJobRequest(planningContext.getClusterService())
            .withJobId(jobId)
            .withParentTaskId(jobContext.getPlannerTaskId())
            .withFactory(ActionFactory.create(planningContext.getClient()));

    initJobRequest.execute(new ActionListener<InitJobResponse>() {
      @Override
      public void onResponse(InitJobResponse initJobResponse) {
        // Runs on every response, including one carrying node failures, but not when the request
        // itself fails.
        registerJobResources();
        if (initJobResponse.hasFailures()) {
          for (FailedNodeException e : initJobResponse.failures()) {
            logger.error("**** Unable to initialize job {} on node {}", jobId, e.nodeId(), e);
          }
          completableFuture.completeExceptionally(
                  new PlannerException(initJobResponse.failures(),
                          "Unable to initialize job {} due to node request failures.", jobId));
        } else {
          completableFuture.complete(null);
        }
      }

      @Override
      public void onFailure(Exception e) {
        logger.error("**** Unable to initialize job {}", jobId, e);
        completableFuture.completeExceptionally(new PlannerException("** Unable to initialize job {}", e, jobId));
      }
    });

    return completableFuture;
  }

  /**
   * Registers the job's JOB_RESOURCE_USER under the job id, then a JOB_TASK_RESOURCE tied to the
   * planner task. That resource is owned by the user and initialized with the cluster service and
   * client.
   */
  private void registerJobResources() {
    String jobId = requestContext.getJobId();
    TaskId plannerTaskId = jobContext.getPlannerTaskId();
    // The cast requires the JobContext's Blackboard to be a ResourceBlackboard, otherwise a
    // ClassCastException is thrown.
    ResourceBlackboard blackboard = (ResourceBlackboard) jobContext.getBlackboard();
    JobResourceUser jobResourceUser = blackboard.getOrCreate(BlackboardKey.JOB_RESOURCE_USER, jobId, JobResourceUser::new);

    blackboard.getOrCreate(
            BlackboardKey.JOB_TASK_RESOURCE,
            jobId,
            id -> new JobTaskResource(id, jobId, plannerTaskId),
            jobResourceUser,
            jobRes -> jobRes.init(planningContext.getClusterService(), planningContext.getClient())
    );
  }

  @Override
  public void close() {
    // Releases the job's resource user entry on the blackboard, keyed by the request's job id.
    getJobContext().getBlackboard().release(BlackboardKey.JOB_RESOURCE_USER, requestContext.getJobId(), true);
  }

  public CompletableFuture<Schema[]> resolveSchemas(ParserNode parserNode,
                                                    PlannerReport plannerReport,
                                                    Function<EsNodeContext, AliasFilter> aliasFilterFactory) {
    var schemaRegistrationService = new SchemaRegistrationService(planningContext, jobContext, requestContext, executorService);
    // The indices recorded in the planner report are passed to the resolver alongside the parsed
    // query.
    return schemaRegistrationService.resolve(parserNode, plannerReport.getIndices(), aliasFilterFactory);
  }

  public RelBuilder createRelBuilder(Schema[] schemas) {
    TypeFactory typeFactory = new TypeFactory();
    RexTypeBuilder rexBuilder = new RexTypeBuilder(typeFactory);
    // The HepPlanner gets an empty program and carries the client in its context.
    RelOptCluster relOptCluster = RelOptCluster.create(
            new HepPlanner(HepProgram.builder().build(), Contexts.of(planningContext.getClient())),
            rexBuilder);
    // The root schema is created without a metadata schema and without caching. Each resolved
    // schema is added under its own name.
    CalciteSchema rootSchema = CalciteSchema.createRootSchema(false, false);
    for (Schema schema : schemas) {
      rootSchema.add(schema.getName(), schema);
    }
    // With no default schema path, table names are resolved from the root, so tables are reached
    // through their schema name.
    List<String> defaultSchemas = Collections.emptyList();

    CalciteCatalogReader reader = new CalciteCatalogReader(rootSchema, defaultSchemas, typeFactory, null);
    return new RelBuilder(relOptCluster, reader);
  }

  public CompletableFuture<StageNode> buildLogicalPlan(ParserNode parserNode, Schema[] schemas, RelBuilder relBuilder) {
    LogicalPlanService logicalService = new LogicalPlanService(planningContext, jobContext, schemas, relBuilder, requestContext);
    // The logical plan future is passed through the scheduler's map, and the future that map
    // returns is what callers receive.
    CompletableFuture<StageNode> rootStageNode = logicalService.plan(parserNode, jobContext);
    return jobContext.getScheduler().map(rootStageNode);
  }

  /**
   * The graph model is built from the stage tree using the job's resource user. Only afterwards is
   * the QUERY entry, keyed by the query's string form, released from the blackboard.
   */
  public void populateGraphModel(ParserNode parserNode, StageNode stageNode) {
    ResourceBlackboard blackboard = (ResourceBlackboard) getJobContext().getBlackboard();
    JobResourceUser jobResourceUser = blackboard.get(BlackboardKey.JOB_RESOURCE_USER, requestContext.getJobId());

    LogicalGraphModelBuilder logicalGraphModelBuilder = new LogicalGraphModelBuilder(blackboard, jobResourceUser, Optional.empty());
    stageNode.build(logicalGraphModelBuilder);
    blackboard.release(BlackboardKey.QUERY, parserNode.getQuery().toString(), true);
  }

  public StageExecutor createStageExecutor(StageNode stageNode, StageEvaluatorFactory stageEvaluatorFactory) {
    // The executor shares the job's ExecutorService with the rest of the planner.
    return new StageExecutor(stageNode, stageEvaluatorFactory, executorService);
  }

  public JobContext getJobContext() {
    return jobContext;
  }

  @VisibleForTesting
  public RequestContext getRequestContext() {
    return requestContext;
  }

}

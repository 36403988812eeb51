/*
 * Base for jobs that turn a search request into an executable task tree and track the resources
 * that tree needs. The constructor creates one resource blackboard and shares it with a
 * HeuristicPlanner, and wraps the given executor so that work submitted from planner threads runs
 * inline. initJob registers the job's cleanup resource once every node has accepted the job.
 * executeSearch then chains, on the wrapped executor, point-in-time lookup, parsing, schema
 * resolution, logical and physical planning, fragment rewrite and task creation, and attaches
 * resources to the resulting task tree; dispatchTask sends that tree out. run() records its start
 * time and hands control to the subclass's doRun.
 */
package io.siren.federate.core.planner.execution.job;

import com.google.common.util.concurrent.ForwardingExecutorService;

import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.action.planner.PlanRequest;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.index.FieldCapabilitiesVisitor;
import io.siren.federate.core.planner.FederateRelBuilder;
import io.siren.federate.core.planner.HeuristicPlanner;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerSession;
import io.siren.federate.core.planner.execution.tasks.ConcurrencyLimiter;
import io.siren.federate.core.planner.execution.tasks.TaskNode;
import io.siren.federate.core.planner.pit.PitScanRel;
import io.siren.federate.core.planner.resource.DataDeleteResource;
import io.siren.federate.core.planner.resource.JobCleanupResource;
import io.siren.federate.core.planner.resource.Resource2;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;
import io.siren.federate.core.planner.runtime.resource.user.JobResourceHandle;
import io.siren.federate.core.planner.runtime.resource.user.PitResource;
import io.siren.federate.core.planner.runtime.resource.user.ResourceKey;
import io.siren.federate.core.planner.schema.DocumentSchema;
import io.siren.federate.core.planner.schema.PatternSchemaBuilder;
import io.siren.federate.core.planner.search2.AliasFilterVisitor;
import io.siren.federate.core.planner.search2.CanMatchVisitor;
import io.siren.federate.core.planner.search2.IndexExpansionVisitor;
import io.siren.federate.core.planner.search2.ParserNode;
import io.siren.federate.core.planner.search2.RelConverter;
import io.siren.federate.core.planner.search2.SearchParser;
import io.siren.federate.core.planner.search2.UndefinedJoinVisitor;
import io.siren.federate.core.planner.stats.StatsCacheService;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.search.SearchRequest;

public abstract class AbstractSearchJob<Request extends PlanRequest, Response extends ActionResponse> implements Job {

   /**
    * Subclass entry point, invoked only from run() after runStartTime has been set.
    */
   protected abstract void doRun();

   private final Request request;
   private final ActionListener<Response> listener;
   protected final PlannerSession planner;
   protected final ExecutorService executor;
   /**
    * Not final and not set by the constructor, so it stays null until setTaskLimiter is called.
    */
   protected ConcurrencyLimiter taskLimiter;
   protected final StatsCacheService optimizerStatsCache;
   protected final PlannerContext esContext;
   protected final Logger logger;
   protected final PlannerTask task;
   /**
    * startedAt is fixed when the job object is built; runStartTime is set later, when run() is
    * called.
    */
   protected final long startedAt = System.currentTimeMillis();
   protected long runStartTime;
   /**
    * The same blackboard is handed to the planner and is used here by registerJobResource,
    * attachResources and cachePitContext, so all of them see the same resource graph.
    */
   protected final ResourceManagementBlackboard resourceRegistry;

   public AbstractSearchJob(Request request, PlannerTask task, ActionListener<Response> listener, ExecutorService executorService, StatsCacheService optimizerStatsCacheService, PlannerContext esContext, Logger logger) {
      this.request = request;
      this.task = task;
      this.listener = listener;
      this.optimizerStatsCache = optimizerStatsCacheService;
      this.esContext = esContext;
      this.logger = logger;
      this.resourceRegistry = new ResourceManagementBlackboard();
      // request is assigned above, so getRequest() already works here; the planner receives the
      // raw executorService, not the inline-running wrapper built on the next line.
      this.planner = new HeuristicPlanner(esContext, getRequest().getJobContext(), optimizerStatsCacheService, executorService,  resourceRegistry);
      // Every async stage in this class runs on this wrapper rather than on the raw pool.
      this.executor = createPlannerExecutor(executorService);
   }

   public void setTaskLimiter(ConcurrencyLimiter concurrentTaskLimiter) {
      taskLimiter = concurrentTaskLimiter;
   }

   @Override
   public ConcurrencyLimiter getTaskLimiter() {
      return taskLimiter;
   }

   private ExecutorService createPlannerExecutor(ExecutorService executorService) {
      return new ForwardingExecutorService() {

         // Tasks submitted from a planner thread run inline instead of being queued again
         @Override
         public void execute(Runnable command) {
            // A planner thread is recognised only by its name; any other thread, including unnamed
            // pool threads, still queues the command on the delegate.
            if (Thread.currentThread().getName().contains("federate.planner")) {
               command.run();
            } else {
               super.execute(command);
            }
         }

         @Override
         protected ExecutorService delegate() {
            return executorService;
         }
      };
   }

   @Override
   public String getJobId() {
      return request.getJobContext().getJobId();
   }

   protected Request getRequest() {
      return request;
   }

   protected ActionListener<Response> getListener() {
      return listener;
   }

   /**
    * Adapts the listener-based planner.initJob into a future that completes with the same planner
    * on success.
    */
   protected CompletableFuture<PlannerSession> initJob(PlannerSession planner) {
      CompletableFuture<PlannerSession> completableFuture = new CompletableFuture<>();
      ActionListener<InitJobResponse> listener = new ActionListener<InitJobResponse>() {
         @Override
         public void onResponse(InitJobResponse initJobResponse) {
            if (initJobResponse.hasFailures()) {
               for (FailedNodeException e : initJobResponse.failures()) {
                  logger.error("**** Unable to initialize job " + planner.getRequestName() + " on node " + e.nodeId(), e);
               }
               // A single PlannerException carrying every node failure is raised, after each
               // failure has been logged separately above.
               completableFuture.completeExceptionally(new PlannerException(initJobResponse.failures(), "Unable to initialize job {} due to node request failures.", planner.getRequestName()));
            } else {
               // The job resource is registered before the future completes, so later stages such
               // as attachResources can look it up by request name.
               registerJobResource();
               completableFuture.complete(planner);
            }
         }

         @Override
         public void onFailure(Exception e) {
            completableFuture.completeExceptionally(new PlannerException("** Unable to initialize job {}", e, new Object[] {planner.getRequestName()}));
         }
      };
      planner.initJob(listener);
      return completableFuture;
   }

   /**
    * Builds the task tree for one search request; start is taken at entry, so the recorded
    * planning time covers pit lookup, parsing, planning and task creation.
    */
   protected CompletableFuture<TaskNode> executeSearch(SearchRequest request, PlannerSession planner, PlannerReport report) {
      long start = System.currentTimeMillis();
      CompletableFuture<ParserNode> parserNodeFuture;
      CompletableFuture<RelNode> pitNodeFuture;

      // Without a pit execution context the state is NONE; when one exists it is also installed on
      // the planner as a side effect.
      PitExecutionContext.PitRequestState pitRequestState = getRequest().getJobContext().getPitExecutionContext().map(pitExecutionContext -> {
         planner.setPitContext(pitExecutionContext);
         return pitExecutionContext.getRequestState();
      }).orElse(PitExecutionContext.PitRequestState.NONE);

      // For a pit search, the request's indices are replaced by the indices held in the pit
      // execution context.
      getRequest().getJobContext().getPitExecutionContext().ifPresent( ctx -> request.indices(ctx.getIndices()));

      // NEXT_PAGE needs a cached pit context from an earlier request, FIRST_REQUEST needs none to
      // exist yet, and NONE parses straight away on the calling thread.
      switch (pitRequestState) {
         case NEXT_PAGE:
            parserNodeFuture = fetchPitContext().thenApplyAsync(pitContext -> {
               if (!pitContext.isPresent()) {
                  throw new ElasticsearchException("A first point-in-time search request must be executed before using a search_after clause");
               }
               ((PitExecutionContext) planner.getPitContext().get()).setPitContext(pitContext.get());
               cachePitContext(pitContext.get());
               return parseRequest(request, report);
            }, executor);
            // For NEXT_PAGE this yields a PitScanRel, which makes the planning stage below skip
            // schema resolution and optimisation.
            pitNodeFuture = parserNodeFuture.thenApplyAsync(parserNode -> buildPitRelNode(parserNode, planner), executor);
            break;
         case FIRST_REQUEST:
            parserNodeFuture = fetchPitContext().thenApplyAsync(pitContext -> {
               if (pitContext.isPresent()) {
                  throw new ElasticsearchException("A point-in-time search request without the search_after clause can be executed only once");
               }
               return parseRequest(request, report);
            }, executor);
            // A null pit node tells the next stage to run the full planning path.
            pitNodeFuture = CompletableFuture.completedFuture(null);
            break;
         default:
            // Parsing runs synchronously here, so a parse error is thrown from executeSearch
            // itself rather than returned as a failed future.
            parserNodeFuture = CompletableFuture.completedFuture(parseRequest(request, report));
            pitNodeFuture = CompletableFuture.completedFuture(null);
            break;
      }

      return pitNodeFuture
            .thenComposeAsync(pitNode -> {
               // Full path: resolve schemas, plan logically and physically, then rewrite
               // fragments; a non-null pit node goes straight to task creation.
               if (pitNode == null) {
                  return parserNodeFuture.thenComposeAsync(parserNode -> resolveSchemas(parserNode, planner, report).thenApplyAsync(schemas -> {
                     RelNode relNode = planRelNode(schemas, parserNode, planner, report);
                     return rewriteRelNode(planner, relNode, report);
                  }, executor), executor);
               }
               return CompletableFuture.completedFuture(pitNode);
            }, executor)
            .thenApplyAsync(physicalPlan -> {
               TaskNode taskNode = createTaskNode(planner, physicalPlan, report);
               report.recordPlanning(start, System.currentTimeMillis());
               return taskNode;
            }, executor)
            .thenApplyAsync(taskNode -> {
               // FIRST_REQUEST derives and stores a new pit context from the physical plan, and
               // only FIRST_REQUEST and NONE attach resources here; NEXT_PAGE bound its resources
               // earlier through cachePitContext.
               switch (pitRequestState) {
                  case FIRST_REQUEST:
                     ((PitExecutionContext) planner.getPitContext().get()).setPitContext(buildPitContext(taskNode.getPhysicalRelation()));
                     attachResources(taskNode);
                     break;
                  case NONE:
                     attachResources(taskNode);
                  default:
                     break;
               }
               return taskNode;
            }, executor);
   }

   /**
    * If the plan has no join references, the pit context stores null for them.
    */
   private PitExecutionContext.PitContext buildPitContext(RelNode relNode) {
      Optional<PitExecutionContext.JoinReferences> joinReferencesOptional = JoinReferenceExtractor.extract(relNode);
      return new PitExecutionContext.PitContext(planner.getRequestName(), joinReferencesOptional.orElse(null));
   }

   /**
    * A new cache manager is built for each lookup; a missing pit execution context throws on the
    * calling thread instead of failing the returned future.
    */
   protected CompletableFuture<Optional<PitExecutionContext.PitContext>> fetchPitContext() {
      PitContextCacheManager pitContextCacheManager = new PitContextCacheManager(esContext, executor);
      PitExecutionContext pitExecutionContext = (PitExecutionContext) planner.getPitContext().orElseThrow(() -> new ElasticsearchException("pit execution context is missing"));
      return pitContextCacheManager.lookupPitContext(pitExecutionContext.getPitId());
   }

   /**
    * The planner is passed through a supplier rather than as a direct reference.
    */
   protected void cachePitContext(PitExecutionContext.PitContext pitContext) {
      PitDependencyBinder builder = new PitDependencyBinder(resourceRegistry, esContext);
      builder.bindPitContext(pitContext, () -> planner);
   }

   /**
    * Walks the task tree with a JobResourceVisitor tied to the job resource registered in
    * registerJobResource; for pit searches it also registers a PitResource user keyed by pit id
    * and request name.
    */
   private void attachResources(TaskNode taskNode) {
      JobResourceHandle resourceJob = (JobResourceHandle) resourceRegistry.getResource(planner.getRequestName());
      if (!planner.getPitContext().isPresent()) {
         JobResourceVisitor builder = new JobResourceVisitor(resourceRegistry, resourceJob, Optional.empty(), esContext.getClient());
         taskNode.accept(builder);
      } else {
         String pitId = ((PitExecutionContext) planner.getPitContext().get()).getPitId();
         Resource2 pitResourceUser = resourceRegistry.registerUser(new PitResource(pitId, planner.getRequestName()));
         JobResourceVisitor builder = new JobResourceVisitor(resourceRegistry, resourceJob, Optional.of(pitResourceUser), esContext.getClient());
         taskNode.accept(builder);

         // The job resource must outlive the pit when the pit holds data to delete
         if (resourceRegistry.getResource(pitId).getChildren().stream().anyMatch(child -> child instanceof DataDeleteResource)) {
            // Throws PlannerException if the job resource has no JobCleanupResource child, which
            // happens when registerJobResource has not run for this request name.
            Resource2 jobResource = (Resource2) resourceJob.getChildren()
                  .stream()
                  .filter(r -> r instanceof JobCleanupResource)
                  .findFirst()
                  .orElseThrow(() -> new PlannerException("The job resourceUser dependency to a job resource is missing"));
            resourceRegistry.addDependency(jobResource, pitResourceUser);
         }
      }
   }

   /**
    * Parsing time is recorded on the report whether or not the tree is used later.
    */
   protected ParserNode parseRequest(SearchRequest searchRequest, PlannerReport report) {
      long start = System.currentTimeMillis();
      SearchParser parser = new SearchParser();
      ParserNode node = parser.parse(searchRequest);
      report.recordParsing(start, System.currentTimeMillis());
      return node;
   }

   /**
    * Returns a PitScanRel only for NEXT_PAGE and null otherwise; the parser tree gets index and
    * alias-filter expansion but no can-match filtering or field capability lookup.
    */
   protected RelNode buildPitRelNode(ParserNode parserNode, PlannerSession planner) {
      PitExecutionContext pitExecutionContext = (PitExecutionContext) planner.getPitContext().orElseThrow(() -> new ElasticsearchException("pit execution context is missing"));

      if (pitExecutionContext.getRequestState() == PitExecutionContext.PitRequestState.NEXT_PAGE) {
         IndexExpansionVisitor indexExpansionVisitor = new IndexExpansionVisitor(esContext);
         AliasFilterVisitor aliasFilterExpansionVisitor = new AliasFilterVisitor(esContext);

         parserNode.accept(indexExpansionVisitor);
         parserNode.accept(aliasFilterExpansionVisitor);

         return new PitScanRel(planner.getCluster(), parserNode.getSource(), pitExecutionContext);
      }
      return null;
   }

   /**
    * Resolves the schemas in stages: index expansion and can-match run at once, then index
    * registry and field capabilities run after pre-filtering, and the sub-schemas are built only
    * after both have finished.
    */
   protected CompletableFuture<DocumentSchema[]> resolveSchemas(ParserNode parserNode, PlannerSession planner, PlannerReport report) {
      long startSchema = System.currentTimeMillis();

      SearchLockRegistry indexRegistry = planner.getIndexRegistry();
      IndexExpansionVisitor indexExpansionVisitor = new IndexExpansionVisitor(esContext);
      CanMatchVisitor preFilterVisitor = new CanMatchVisitor(esContext);
      AliasFilterVisitor aliasFilterExpansionVisitor = new AliasFilterVisitor(esContext);
      IndexRegistryVisitor indexRegistryVisitor = new IndexRegistryVisitor(executor, indexRegistry);
      FieldCapabilitiesVisitor fieldCapabilitiesVisitor = new FieldCapabilitiesVisitor(executor, esContext);
      PatternSchemaBuilder calciteSubSchemaVisitor = new PatternSchemaBuilder(executor, esContext, planner);

      parserNode.accept(indexExpansionVisitor);
      parserNode.accept(preFilterVisitor);

      // Completes when every can-match check started by preFilterVisitor is done and gates both of
      // the following stages.
      CompletableFuture<Void> futureExpansion =  preFilterVisitor.allDone().thenRunAsync(() -> {
                  report.recordPreFiltering(startSchema, System.currentTimeMillis());
               }, executor);
      // Alias filters are expanded right away on the calling thread, without waiting for
      // pre-filtering to finish.
      parserNode.accept(aliasFilterExpansionVisitor);

      // This stage and the field capabilities stage both wait only on futureExpansion, so they can
      // run at the same time on the executor.
      CompletableFuture<Void> futureIndexRegistry = futureExpansion.thenRunAsync(() -> {
                  indexRegistryVisitor.setStartTime(System.currentTimeMillis());
                  parserNode.traverse(indexRegistryVisitor);
               }, executor);

      CompletableFuture<Void> futureFieldCapabilities = futureExpansion.thenRunAsync(() -> {
                  fieldCapabilitiesVisitor.setStartTime(System.currentTimeMillis());
                  parserNode.accept(fieldCapabilitiesVisitor);
               }, executor);

      // If either stage fails, schema building is skipped and the returned future fails.
      return CompletableFuture.allOf(futureIndexRegistry, futureFieldCapabilities)
            .thenComposeAsync(aVoid -> {
               calciteSubSchemaVisitor.setStartTime(System.currentTimeMillis());
               parserNode.accept(calciteSubSchemaVisitor);
               return calciteSubSchemaVisitor.collectSchemas(planner);
            }, executor)
            .thenApplyAsync(schemas -> {
               // Each visitor reports its own start time and latest time, so these spans can
               // overlap with one another.
               report.recordFieldCapabilities(fieldCapabilitiesVisitor.getStartTime(), fieldCapabilitiesVisitor.getLatestTime());
               report.recordIndexRegistry(indexRegistryVisitor.getStartTime(), indexRegistryVisitor.getLatestTime());
               report.recordSubSchemas(calciteSubSchemaVisitor.getStartTime(), calciteSubSchemaVisitor.getLatestTime());
               report.recordSchemaResolution(startSchema, System.currentTimeMillis());
               return schemas;
            }, executor);
   }

   /**
    * The logical plan is built and optimised first, then converted to a physical plan.
    */
   protected RelNode planRelNode(DocumentSchema[] schemas, ParserNode node, PlannerSession planner, PlannerReport report) {
      RelNode logical = optimizeRelNode(schemas, node, planner, report);
      return convertRelNode(logical, planner, report);
   }

   /**
    * The optimised plan is registered on the planner before it is returned; conversion is timed
    * from start to convertTime and optimisation from convertTime to optimizeTime.
    */
   protected RelNode convertAndOptimize(DocumentSchema[] schemas, ParserNode node, PlannerSession planner, PlannerReport report) {
      long start = System.currentTimeMillis();
      FederateRelBuilder relBuilder = planner.createRelBuilder(schemas);
      RelConverter converter = new RelConverter(schemas, relBuilder);
      RelNode root = converter.convert(node);
      long convertTime = System.currentTimeMillis();
      RelNode optimized = planner.optimize(root);
      planner.registerOptimizedPlan(optimized);
      long optimizeTime = System.currentTimeMillis();
      report.recordConversion(start, convertTime);
      report.recordOptimization(convertTime, optimizeTime);
      return optimized;
   }

   /**
    * Undefined joins are resolved only when the visitor detects one, but the time for this step is
    * recorded in both cases.
    */
   protected RelNode optimizeRelNode(DocumentSchema[] schemas, ParserNode node, PlannerSession planner, PlannerReport report) {
      RelNode optimized = convertAndOptimize(schemas, node, planner, report);
      long start = System.currentTimeMillis();
      UndefinedJoinVisitor hasUndefinedJoinQueryVisitor = new UndefinedJoinVisitor();
      boolean hasUndefinedJoin = hasUndefinedJoinQueryVisitor.detect(optimized);
      if (hasUndefinedJoin) {
         optimized = planner.resolveUndefinedJoins(optimized, report);
      }
      report.recordUndefinedJoins(start, System.currentTimeMillis());
      return optimized;
   }

   protected RelNode convertRelNode(RelNode logical, PlannerSession planner, PlannerReport report) {
      long start = System.currentTimeMillis();
      RelNode converted = planner.toPhysical(logical);
      report.recordPhysicalConversion(start, System.currentTimeMillis());
      return converted;
   }

   private RelNode rewriteRelNode(PlannerSession planner, RelNode relNode, PlannerReport plannerReport) {
      long start = System.currentTimeMillis();
      RelNode rewrittenRelNode = planner.rewriteFragments(relNode);
      plannerReport.recordFragmentRewrite(start, System.currentTimeMillis());
      return rewrittenRelNode;
   }

   private TaskNode createTaskNode(PlannerSession planner, RelNode relNode, PlannerReport plannerReport) {
      long start = System.currentTimeMillis();
      TaskNode taskNode = planner.buildExecutionPlan(relNode);
      plannerReport.recordTaskCreation(start, System.currentTimeMillis());
      return taskNode;
   }

   /**
    * Completes with the same task node once dispatch finishes, and records the dispatch time from
    * the moment of the call.
    */
   protected CompletableFuture<TaskNode> dispatchTask(PlannerSession planner, TaskNode taskNode, PlannerReport plannerReport) {
      long start = System.currentTimeMillis();
      return planner.dispatch(taskNode)
                    .thenApplyAsync(aVoid -> {
                       plannerReport.recordDispatch(start, System.currentTimeMillis());
                       return taskNode;
                    }, executor);
   }

   /**
    * Registers a user keyed by the request name, then a JobCleanupResource under it whose cleanup
    * callback runs with the cluster client.
    */
   protected void registerJobResource() {
      String jobId = planner.getRequestName();
      Resource2 jobResourceUser = resourceRegistry.registerUser(new ResourceKey(jobId));
      resourceRegistry.registerResource(new JobCleanupResource(jobId), jobResourceUser, jobRes -> jobRes.cleanup(esContext.getClient()));
   }

   /**
    * Final, so every subclass gets runStartTime set before its doRun executes.
    */
   @Override
   public final void run() {
      runStartTime = System.currentTimeMillis();
      doRun();
   }
}

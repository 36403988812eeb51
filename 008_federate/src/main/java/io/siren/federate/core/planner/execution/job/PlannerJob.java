package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.job.InitJobsNodesResponse;
import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.index.FieldCapsVisitor;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.QueryPlannerBase;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.HepQueryPlanner;
import io.siren.federate.core.planner.FederateRelBuilder;
import io.siren.federate.core.planner.execution.task.ConcurrentTaskLimiter;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.rewrite.AliasFilterInjector;
import io.siren.federate.core.planner.search.IndexExpansionVisitor;
import io.siren.federate.core.planner.rewrite.JoinTreeBuilder;
import io.siren.federate.core.planner.parser.PlanConverter;
import io.siren.federate.core.planner.parser.PlanFinalizer;
import io.siren.federate.core.planner.rewrite.PlanNode;
import io.siren.federate.core.planner.rewrite.PrefilterVisitor;
import io.siren.federate.core.planner.parser.UndefinedJoinQueryVisitor;
import io.siren.federate.core.planner.pit.PitRel;
import io.siren.federate.core.planner.lock.JobCleanupResource;
import io.siren.federate.core.planner.lock.DataResource;
import io.siren.federate.core.planner.lock.Resource;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.lock.job.IndicesResource;
import io.siren.federate.core.planner.lock.job.JobLock;
import io.siren.federate.core.planner.elasticsearch.FieldSchemaPropagator;
import io.siren.federate.core.planner.elasticsearch.IndexSchema;
import io.siren.federate.core.planner.elasticsearch.SchemaCollector;
import io.siren.federate.core.planner.cache.OptimizerCacheService;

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
import org.elasticsearch.core.TimeValue;

/**
 * The {@link PlannerJob} is a long-running process that should be executed on a separate thread and has full
 * control on its execution. The {@linkplain PlannerJob} assembles the different phases of execution, from collecting
 * expanding and collecting the index schema to optimizing the logical plan and executing it properly.
 * </p>
 * The process is very similar to a planner that breaks down a job into distinct tasks and execute them
 */
public abstract class PlannerJob<Request extends PlannerRequest, Response extends ActionResponse> implements Job {
    private final Request request;
    private final ActionListener<Response> listener;

    /** A copy of the federate query planner  */
    protected final QueryPlannerBase plannerContext;

    /** The executor service that is used among different phases */
    protected final ExecutorService executor;

    /** The search throttler for watching the number of parallel search requests */
    protected ConcurrentTaskLimiter taskLimiter;

    /** The global statistics object used for cost estimation */
    protected final OptimizerCacheService statsCacheService;

    /** The federate plugin context */
    protected final PlannerContext esContext;

    /** default local logger */
    protected final Logger logger;

    protected final CancellableTask2 task;

    protected final ResourceManager jobResources;

    protected final long startTimeMillis = System.currentTimeMillis();
    protected long runStartMillis;

    public PlannerJob(final Request request, final CancellableTask2 task, final ActionListener<Response> listener,
            final ExecutorService executorService, final OptimizerCacheService optimizerStatsCacheService,
            final PlannerContext esContext, final Logger logger
    ) {
        // The request is assigned before the planner is built, because that construction reads it
        // back through getRequest().
        this.request = request;
        this.task = task;
        this.listener = listener;
        this.statsCacheService = optimizerStatsCacheService;
        this.esContext = esContext;
        this.logger = logger;
        // The resource manager is created before the planner because the planner receives the same
        // instance, so both share one registry for this job.
        this.jobResources = new ResourceManager();

        // The planner is built per job and owns nothing outside it; the executor field is assigned
        // afterwards and is not needed by this call.
        plannerContext = new HepQueryPlanner(esContext, getRequest().getRequestContext(), optimizerStatsCacheService,
                executorService, jobResources);
        executor = executorService;
    }

    /**
     * Setter function for incoming {@linkplain ConcurrentTaskLimiter}
     * @param concurrentTaskLimiter ConcurrentTaskLimiter for controlling access to the incoming request
     */
    public void setTaskLimiter(ConcurrentTaskLimiter concurrentTaskLimiter) {
        this.taskLimiter = concurrentTaskLimiter;
    }

    /**
     * Function to get {@linkplain ConcurrentTaskLimiter} for the incoming request
     * @return ConcurrentTaskLimiter the limiter for the incoming request
     */
    @Override
    public ConcurrentTaskLimiter getResourceUsage() {
        return taskLimiter;
    }

    /**
     * Returns the request id
     * @return the request id
     */
    @Override
    public String getId() {
        return request.getRequestContext().getJobId();
    }

    /**
     * Returns the search request
     * @return the search request
     */
    protected Request getRequest() {
        return request;
    }

    /**
     * Returns the action listener
     * @return the action listener
     */
    protected ActionListener<Response> getListener() {
        return listener;
    }

    /**
     * Initialize job on all nodes
     * <br><br>
     * The first job step is to initialize the job on all nodes of the current cluster. This request
     * informs the nodes that a new query is incoming and they can evaluate and reject the current request
     * if there are problems such as lacking resources
     *
     * @return a {@linkplain CompletableFuture} with the {@linkplain QueryPlannerBase} planner context
     */
    protected CompletableFuture<QueryPlannerBase> initializeJob(QueryPlannerBase planner) {
        CompletableFuture<QueryPlannerBase> completableFuture = new CompletableFuture<>();
        ActionListener<InitJobsNodesResponse> listener = new ActionListener<>() {
            @Override
            public void onResponse(InitJobsNodesResponse initJobResponse) {
                // The job resource is registered before the failure check, so it exists even when
                // some nodes fail and the future completes exceptionally.
                registerJobResource();
                if (initJobResponse.hasFailures()) {
                    for (FailedNodeException e : initJobResponse.failures()) {
                        logger.error(() -> "Unable to initialize job " + planner.getRequestId() + " on node " + e.nodeId(),
                                e
                        );
                    }
                    // A single failed node fails the whole initialization; every failure is logged
                    // first and all of them are passed to the exception.
                    completableFuture.completeExceptionally(new PlannerException(initJobResponse.failures(),
                            "Unable to initialize job {} due to node request failures.",
                            planner.getRequestId()
                    ));
                } else {
                    completableFuture.complete(planner);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(new PlannerException("Unable to initialize job {}", e,
                        planner.getRequestId()
                ));
            }
        };
        // The returned future settles only when the node responses arrive: it completes with the
        // same planner on success and completes exceptionally on any node failure or request
        // failure.
        planner.initJob(listener);
        return completableFuture;
    }

    /**
     * Builds the task tree for a search request. With a point-in-time context the request indices
     * are replaced by the PIT indices. A NEXT_PAGE request reuses the stored context and skips
     * schema collection and optimization. FIRST_REQUEST and NONE run the full pipeline. A CLOSE
     * state is rejected.
     */
    protected CompletableFuture<TaskNode> planSearchRequest(
            final SearchRequest request, final QueryPlannerBase planner, final ExecutionReport report
    ) {
        // start the request
        final long start = System.currentTimeMillis();

        // if a point-in-time context was provided in the request, set the pit state
        final PitExecutionContext.PitRequestState pitRequestState = getRequest().getRequestContext().getPitExecutionContext()
                .map(pitExecutionContext -> {
                    planner.setPitContext(pitExecutionContext);
                    // The indices of the request are overwritten in place, so later parsing only
                    // sees the indices fixed by the point-in-time context.
                    request.indices(pitExecutionContext.getIndices());
                    return pitExecutionContext.getRequestState();
                }).orElse(PitExecutionContext.PitRequestState.NONE);

        // 1. rewrites an elasticsearch DSL query into a tree structure with each node containing a basic elasticsearch query
        final CompletableFuture<PlanNode> parserNodeFuture;

        // 2. rewrites the query pit planRel
        final CompletableFuture<RelNode> pitNodeFuture;

        // 3. Initialize the parse tree nodes according to pit state
        //
        // Parsing step
        // the first step is to reformat nested queries and compute the nested path if necessary.
        // then, the parse tree is built iteratively by collecting all json-based elastic sub-queries from the
        // given request. The request may be a federated view
        switch(pitRequestState) {
            // Any unexpected state, including null, fails synchronously before any future is
            // created.
            case null -> throw new IllegalStateException("Unexpected null PIT state");
            case NEXT_PAGE -> {
                parserNodeFuture = loadPitContext().thenApplyAsync(pitContext -> {
                    // A next-page request needs a context stored by an earlier first request;
                    // without one there is no plan to continue.
                    if(pitContext.isEmpty()) {
                        throw new ElasticsearchException("A first point-in-time search request must be executed before using a search_after clause");
                    }
                    // if context is present set pit context state before parsing
                    planner.getPitContext().get().setPitContext(pitContext.get());
                    // The loaded context is set on the planner and registered as a job resource
                    // before parsing, so parsing and later steps run against the stored state.
                    registerPitContext(pitContext.get());
                    return parseRequest(request, report);
                }, executor);

                // buildPitRel returns a non-null PitRel in this state, which makes the composition
                // below bypass full planning.
                pitNodeFuture = parserNodeFuture.thenApplyAsync(parserNode ->  buildPitRel(parserNode, planner), executor);
            }
            case FIRST_REQUEST -> {
                parserNodeFuture = loadPitContext().thenApplyAsync(pitContext -> {
                       // A stored context for this PIT id means a first request already ran; a
                       // second first request is rejected.
                       if(pitContext.isPresent()) {
                           throw new ElasticsearchException("A point-in-time search request without the search_after clause can be executed only once");
                       }
                       return parseRequest(request, report);
                }, executor);

                // A null pit node selects the full planning branch below.
                pitNodeFuture = CompletableFuture.completedFuture(null);
            }
            case NONE -> {
                // Without a point-in-time context, parsing runs synchronously on the calling
                // thread and no cache lookup is made.
                parserNodeFuture =  CompletableFuture.completedFuture(parseRequest(request, report));
                pitNodeFuture = CompletableFuture.completedFuture(null);
            }
            case CLOSE -> throw new ElasticsearchException("Unexpected PIT in close state");
            default -> throw new MatchException(null, null);
        }

        // The branch is chosen by whether a pit node exists, not by the request state directly:
        // null means parse, collect schemas, optimize and rewrite, while non-null is used as the
        // physical plan as it is.
        return pitNodeFuture.thenComposeAsync(pitNode -> {
            if(pitNode == null) {
                return parserNodeFuture.thenComposeAsync(parserNode -> {
                    // at this point the tree has been validated and prepared for schema collection
                    parserNode.accept(new PlanFinalizer());
                    return collectSchemas(parserNode, planner, report).thenApplyAsync(schemas -> {
                        final var relNode = planRelNode(schemas, parserNode, planner, report);
                        return rewritePlan(planner, relNode, report);
                    }, executor);
                }, executor);
            }

            // The stored PIT plan skips PlanFinalizer, schema collection, optimization and
            // rewrite.
            return CompletableFuture.completedFuture(pitNode);
        }, executor)
        .thenApplyAsync(physicalPlan -> {
            final var taskNode = toTaskNode(planner, physicalPlan, report);

            // save the join state on the pit context if the state is in first request
            if(pitRequestState == PitExecutionContext.PitRequestState.FIRST_REQUEST) {
                // The join references are saved only on the first request, so a later NEXT_PAGE
                // request can rebuild its plan from them; an empty result is stored as null.
                final var joinRefs = JoinRefsExtractor.extractJoinRefs(taskNode.getRelation()).orElse(null);
                final var pitContext = new PitExecutionContext.PitContext(planner.getRequestId(), joinRefs);
                planner.getPitContext().get().setPitContext(pitContext);
            }

            // record the time for the total search request
            report.recordTotal(start, System.currentTimeMillis());
            return taskNode;
        }, executor);
    }

    /**
     * The PIT id comes from the job's own planner context, not from a planner argument; a missing
     * context fails the future chain with an exception.
     */
    protected CompletableFuture<Optional<PitExecutionContext.PitContext>> loadPitContext() {
        final var pitContextCacheManager = new PitContextCacheManager(esContext, executor);
        final var pitExecutionContext = plannerContext.getPitContext().orElseThrow(() ->
                new ElasticsearchException("pit execution context is missing"));
        return pitContextCacheManager.lookupPitContext(pitExecutionContext.getPitId());
    }

    protected void registerPitContext(final PitExecutionContext.PitContext pitContext) {
        var builder = new PitResourceRegistrar(jobResources, esContext);
        builder.registerPit(pitContext, () -> plannerContext);
    }

    /**
     * Resources are registered only for NONE and FIRST_REQUEST; a NEXT_PAGE request already
     * registered its PIT through registerPitContext.
     */
    protected void registerPitResources(TaskNode taskNode, PitExecutionContext.PitRequestState pitRequestState) {

        if(pitRequestState != PitExecutionContext.PitRequestState.NONE
                && pitRequestState != PitExecutionContext.PitRequestState.FIRST_REQUEST) {
            return;
        }

        IndicesResource jobResource = jobResources.get(ResourceId.jobIdResourceId, plannerContext.getRequestId());
        // Without a point-in-time context the visitor gets no PIT resource, and task resources
        // hang only under the job resource.
        if(!plannerContext.getPitContext().isPresent()) {
            final TimeValue clientTimeout = FederateActionSettings.getTimeout(esContext.getClusterService());
            var builder = new PlanJobVisitor(jobResources, jobResource, Optional.empty(), esContext.getClient(), clientTimeout);
            taskNode.accept(builder);
            return;
        }

        final var pitId = plannerContext.getPitContext().get().getPitId();
        // The PIT resource is acquired with a lock naming this request id, so it is tied to the
        // job that created it.
        Resource pitResourceUser = jobResources.acquire(ResourceId.pitResourceId, pitId, id ->
                new JobLock(id, plannerContext.getRequestId())
        );
        final TimeValue clientTimeout = FederateActionSettings.getTimeout(esContext.getClusterService());
        var builder = new PlanJobVisitor(jobResources, jobResource, Optional.of(pitResourceUser), esContext.getClient(), clientTimeout);
        taskNode.accept(builder);

        // if a pit has local data resource we link the job resource to the pit resource because the resource user LocalJoinTask
        // is not aware about the job. We also assume, the pit use a cached data resource
        if(jobResources.get(ResourceId.pitResourceId, pitId)
                .getChildren().stream().anyMatch(child -> child instanceof DataResource)) {
            // The cleanup resource is a child of the job resource that registerJobResource
            // created; its absence is a planner error.
            Resource jobCleanupResource = jobResource.getChildren().stream()
                    .filter(r -> r instanceof JobCleanupResource).findFirst()
                    .orElseThrow(() -> new PlannerException("The job resourceUser dependency to a job resource is missing"));
            // Linking makes the PIT resource depend on the job cleanup resource, because the local
            // join task using the cached data cannot reach the job itself.
            jobResources.link(jobCleanupResource, pitResourceUser);
        }
    }

    /**
     * called by {@linkplain #planSearchRequest(SearchRequest, QueryPlannerBase, ExecutionReport)}
     */
    protected PlanNode parseRequest(final SearchRequest searchRequest, final ExecutionReport report) {
        final long start = System.currentTimeMillis();

        // create a parser that returns an internal plan node
        final var parser = new JoinTreeBuilder(getRequest().getRequestContext());
        final var node = parser.build(searchRequest);
        report.recordParse(start, System.currentTimeMillis());
        return node;
    }

    /**
     * called by {@linkplain #planSearchRequest(SearchRequest, QueryPlannerBase, ExecutionReport)}
     */
    protected RelNode buildPitRel(PlanNode parserNode, QueryPlannerBase planner) {
        PitExecutionContext pitExecutionContext = planner.getPitContext().orElseThrow(() ->
                new ElasticsearchException("pit execution context is missing"));
        if(pitExecutionContext.getRequestState() == PitExecutionContext.PitRequestState.NEXT_PAGE) {
            IndexExpansionVisitor indexExpansionVisitor = new IndexExpansionVisitor(esContext);
            AliasFilterInjector aliasFilterExpansionVisitor = new AliasFilterInjector(esContext);
            parserNode.accept(indexExpansionVisitor);
            parserNode.accept(aliasFilterExpansionVisitor);
            return new PitRel(planner.getCluster(), parserNode.getSearchRequest(), pitExecutionContext);
        } else {
            return null;
        }
    }

    /**
     * called by {@linkplain #planSearchRequest(SearchRequest, QueryPlannerBase, ExecutionReport)}
     */
    protected CompletableFuture<IndexSchema[]> collectSchemas(
            final PlanNode parserNode, final QueryPlannerBase planner, final ExecutionReport report
    ) {
        // the beginning of the schema collection
        final long startSchema = System.currentTimeMillis();

        // the index registry for matching the target search indices with the index on remote
        final IndexRegistry indexRegistry = planner.getJobRunner();

        // Expand all label indices
        // After the parser built the node tree, we need to modify the labelIndices in each
        // parser node to get an set of incoming indices
        final IndexExpansionVisitor indexExpansionVisitor = new IndexExpansionVisitor(esContext);

        // the prefilter visitor should be executed in parallel to collecting field capabilities
        final PrefilterVisitor preFilterVisitor = new PrefilterVisitor(esContext);

        // Injects alias filters into the parser nodes
        final AliasFilterInjector aliasFilterExpansionVisitor = new AliasFilterInjector(esContext);

        // the search node builder
        final SearchNodeVisitor indexRegistryVisitor = new SearchNodeVisitor(executor, indexRegistry);

        // the field collector
        final FieldCapsVisitor fieldCapabilitiesVisitor = new FieldCapsVisitor(executor, esContext);

        // collect the schemas according to the list of necessary data nodes or create groups for
        // distributed union all queries
        final SchemaCollector calciteSubSchemaVisitor = new SchemaCollector(executor, esContext, planner);

        // 1. collect field_caps indices
        parserNode.accept(indexExpansionVisitor);
        // Index expansion must run before prefiltering, which works on the expanded indices;
        // prefiltering may leave pending asynchronous work.
        parserNode.accept(preFilterVisitor);

        // after the prefiltering, inject a filter into the query if one has been determined.
        final var futureExpansion = preFilterVisitor.allPending().thenRunAsync(() -> {
            report.recordExpansion(startSchema, System.currentTimeMillis());
            parserNode.accept(aliasFilterExpansionVisitor);
            }, executor);

        // Index registry and field capabilities both wait for prefiltering and alias filter
        // injection, then run concurrently with each other.
        final var futureIndexRegistry = futureExpansion.thenRunAsync(() -> {
            indexRegistryVisitor.setTime(System.currentTimeMillis());
            parserNode.accept(indexRegistryVisitor);
        }, executor);

        final var futureFieldCapabilities = futureExpansion.thenRunAsync(() -> {
            fieldCapabilitiesVisitor.setStartTime(System.currentTimeMillis());
            parserNode.accept(fieldCapabilitiesVisitor);
        }, executor);

        // Schema collection starts only after both the registry and the field capabilities have
        // finished, since it reads the results of both.
        return CompletableFuture.allOf(futureIndexRegistry, futureFieldCapabilities).thenComposeAsync(aVoid -> {
                    calciteSubSchemaVisitor.setStartTime(System.currentTimeMillis());
                    parserNode.accept(calciteSubSchemaVisitor);
                    return calciteSubSchemaVisitor.getSchemas();
                }, executor)
                .thenApplyAsync(schemas -> {

                    report.recordFieldCaps(
                            fieldCapabilitiesVisitor.getStartTime(),
                            fieldCapabilitiesVisitor.getLastUpdate());
                    report.recordIndexRegistry(
                            indexRegistryVisitor.getTime(),
                            indexRegistryVisitor.getLatestTime());

                    report.recordSchemaCollection(
                            calciteSubSchemaVisitor.getStartTime(),
                            calciteSubSchemaVisitor.getLatestEndTime());

                    // 4. propagate the field caps across the different indices
                    // once the index schema collected, it is necessary the propagate the same view or nestedPath
                    // attributes to all other nodes
                    FieldSchemaPropagator.propagate(schemas, parserNode);

                    // where the new fields should map to the source fields of other nodes
                    // add the fields to the schema again with the updated reference
                    for (IndexSchema schema : schemas) {
                        // Fields are registered again after propagation so that propagated fields
                        // map to the updated source fields of other nodes.
                        schema.registerFields(schema.getIndexSchema().getProjectedFields());
                    }

                    report.recordSchemaTotal(startSchema, System.currentTimeMillis());
                    return schemas;
                }, executor);
    }

    /**
     * called by {@linkplain #planSearchRequest(SearchRequest, QueryPlannerBase, ExecutionReport)}
     */
    protected RelNode planRelNode(final IndexSchema[] schemas, final PlanNode node,
            final QueryPlannerBase planner, final ExecutionReport report
    ) {
        final var logical = planOptimized(schemas, node, planner, report);
        return convertNode(logical, planner, report);
    }

    /**
     * Converts and optimizes the parser node tree into a logical and optimized {@linkplain RelNode},
     * called by {@linkplain #planRelNode(IndexSchema[], PlanNode, QueryPlannerBase, ExecutionReport)}
     */
    protected RelNode convertAndOptimize(final IndexSchema[] schemas, final PlanNode node,
            final QueryPlannerBase planner, final ExecutionReport report
    ) {
        final long start = System.currentTimeMillis();

        final FederateRelBuilder relBuilder = planner.createPlanningEnvironment(schemas);
        // creates the java query planner and convert the parser tree into a logical plan
        final PlanConverter converter = new PlanConverter(schemas, relBuilder);

        final RelNode root = converter.convert(node);
        final long convertTime = System.currentTimeMillis();

        // heuristic optimize the logical query
        final RelNode optimized = planner.optimizeLogical(root);

        // validate the logical plan, under the root that the pagination rules match
        planner.validate(relBuilder.toFederateNode(optimized));

        final long optimizeTime = System.currentTimeMillis();

        // record the execution reports for analysis
        report.recordConversion(start, convertTime);
        report.recordOptimization(convertTime, optimizeTime);
        return optimized;
    }

    /**
     * Optimizes (if necessary) the logical plan, called by {@linkplain #planRelNode(IndexSchema[], PlanNode, QueryPlannerBase, ExecutionReport)}
     */
    protected RelNode planOptimized(final IndexSchema[] schemas, final PlanNode node,
            final QueryPlannerBase planner, final ExecutionReport report
    ) {
        RelNode optimized = convertAndOptimize(schemas, node, planner, report);

        final long start = System.currentTimeMillis();

        // … validate all joins in the optimized logical planRel if necessary do special
        // treatment to select proper remote index refs, once all required join inputs have been
        // determined …
        final UndefinedJoinQueryVisitor hasUndefinedJoinQueryVisitor = new UndefinedJoinQueryVisitor();
        // Volcano optimization runs only when some join is undefined; otherwise the heuristic
        // result is kept and only the timing is recorded.
        final boolean hasUndefinedJoin = hasUndefinedJoinQueryVisitor.containsUndefinedJoin(optimized);
        if (hasUndefinedJoin) {
            optimized = planner.optimizeVolcano(optimized, report);
        }

        report.recordJoinOptimization(start, System.currentTimeMillis());
        return optimized;
    }

    /**
     * called by {@linkplain #planRelNode(IndexSchema[], PlanNode, QueryPlannerBase, ExecutionReport)}
     */
    protected RelNode convertNode(final RelNode logical, final QueryPlannerBase planner, final ExecutionReport report) {
        final long start = System.currentTimeMillis();

        // convert an optimized logical plan into a physical plan
        final RelNode converted = planner.convert(logical);
        report.recordConvert(start, System.currentTimeMillis());
        return converted;
    }

    /**
     * called by {@linkplain #planSearchRequest(SearchRequest, QueryPlannerBase, ExecutionReport)}
     *
     * @param planner     the main plan
     * @param relNode     the physical plan
     * @param plannerReport the report to fill
     * @return the rewritten plan
     */
    private RelNode rewritePlan(final QueryPlannerBase planner, final RelNode relNode, final ExecutionReport plannerReport) {
        final long start = System.currentTimeMillis();
        final var rewrittenRelNode = planner.rewrite(relNode);
        plannerReport.recordRewrite(start, System.currentTimeMillis());
        return rewrittenRelNode;
    }

    /**
     * called by {@linkplain #planSearchRequest(SearchRequest, QueryPlannerBase, ExecutionReport)}
     *
     * @param planner     the main plan
     * @param relNode     the physical plan
     * @param plannerReport the report to fill
     * @return the task node
     */
    private TaskNode toTaskNode(final QueryPlannerBase planner, final RelNode relNode, final ExecutionReport plannerReport) {
        final long start = System.currentTimeMillis();
        final TaskNode taskNode = planner.toExecutionTask(relNode);
        plannerReport.recordTaskNode(start, System.currentTimeMillis());
        return taskNode;
    }

    /**
     * Executes the incoming physical plan
     *
     * @param planner     the main plan
     * @param taskNode     the physical plan
     * @param plannerReport the report to fill
     */
    protected CompletableFuture<Void> executePlan(final QueryPlannerBase planner, final TaskNode taskNode,
            final ExecutionReport plannerReport)
    {
        final long start = System.currentTimeMillis();
        // The execution time is recorded only after pruning completes; a failed prune skips the
        // record and fails the returned future.
        return planner.prune(taskNode).thenRunAsync(() ->
                plannerReport.recordExecution(start, System.currentTimeMillis()), executor);
    }

    /**
     * Registers an indices resource under the job id and a cleanup resource as its child. The
     * release callback runs cleanup on the cluster through the client.
     */
    protected void registerJobResource() {
        String jobId = plannerContext.getRequestId();
        var jobResourceUser = jobResources.acquire(ResourceId.jobIdResourceId, jobId, IndicesResource::new);
        jobResources.acquireWithParentAndRelease(ResourceId.jobResourceId, jobId, id -> new JobCleanupResource(id, jobId),
                jobResourceUser, jobRes -> jobRes.cleanup(esContext.getClient(), esContext.getClusterService()));
    }

    /**
     * The method is final so every job records its run start time before the subclass logic in
     * doRun.
     */
    @Override
    public final void run() {
        runStartMillis = System.currentTimeMillis();
        doRun();
    }

    // main entry method for executing a job
    protected abstract void doRun();
}

/*
 * Drives one federated search job through its planning steps, which the caller invokes in turn.
 * initialize sends an init-job request to the nodes and, on success, registers the job and its
 * cleanup resource on the blackboard. parse builds a parser tree, registerSchemas resolves index
 * schemas, createRelBuilder sets up Calcite over them, buildLogicalPlan plans and schedules
 * stages, attachGraphModel ties stages to resources, and createRunner builds the visitor that runs
 * them. The plan tracker times the phases, and the SearchLockManager tracks index locks, which
 * attachGraphModel and close release.
 */
package io.siren.federate.core.planner.job;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.job.InitJobAction;
import io.siren.federate.core.action.job.InitJobRequestBuilder;
import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.job.logical.LogicalPlanner;
import io.siren.federate.core.planner.plan.parser.ParserNode;
import io.siren.federate.core.planner.plan.parser.SearchRequestParser;
import io.siren.federate.core.planner.dot.PlanTracker;
import io.siren.federate.core.planner.job.rel.FederateRelBuilder;
import io.siren.federate.core.planner.resource.IndexResource;
import io.siren.federate.core.planner.resource.JobCleanupResource;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;
import io.siren.federate.core.planner.job.resource.ResourceUser;
import io.siren.federate.core.planner.job.resource.keys.ResourceKey;
import io.siren.federate.core.planner.search.SchemaRegistrationService;
import io.siren.federate.core.planner.search.SearchLockManager;
import io.siren.federate.core.planner.search.SearchLockTracker;
import io.siren.federate.core.planner.elasticsearch.schema.FederateJavaTypeFactory;
import io.siren.federate.core.planner.elasticsearch.schema.IndexSchema;
import io.siren.federate.core.planner.stage.FutureStackVisitor;
import io.siren.federate.core.planner.stage.StageGraphBuilder;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.rex.FederateRexBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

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
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.core.Releasable;

public class JobPlanner implements Releasable {
	private static final Logger logger = LogManager.getLogger(JobPlanner.class);

	protected final PlannerContext searchContext;
	private final RequestContext requestContext;
	private final JobContext jobContext;
	private final ExecutorService executorService;
	private final SearchLockTracker dispatcher;
	private final PlanTracker planTracker;

	public JobPlanner(
			PlannerContext searchContext,
			RequestContext requestContext,
			JobContext jobContext,
			ExecutorService executorService) {
		this.searchContext = searchContext;

		this.requestContext = requestContext;
		this.jobContext = jobContext;
		this.executorService = executorService;
		this.planTracker = new PlanTracker();
		// The lock tracker is scoped to this job's id and request settings. registerSchemas and
		// attachGraphModel both work through it.
		this.dispatcher = new SearchLockManager(executorService, searchContext, requestContext.getRequestSettings(),
				requestContext.getJobId());
	}

	public PlanTracker getPlanTracker() {
		return planTracker;
	}

	public SearchLockTracker getDispatcher() {
		return dispatcher;
	}

	/**
	 * Returns a future completed from the listener. It completes with this planner once every node
	 * has initialized the job, or exceptionally with a PlannerException carrying the node failures
	 * or the request's exception. registerJob runs only on full success, so a failed job registers
	 * nothing on the blackboard.
	 */
	public CompletableFuture<JobPlanner> initialize() {
		CompletableFuture<JobPlanner> completableFuture = new CompletableFuture<>();

		JobPlanner planner = this;
		String jobId = requestContext.getJobId();
		ActionListener<InitJobResponse> listener = new ActionListener<InitJobResponse>() {
			@Override
			public void onResponse(InitJobResponse response) {
				// A single failed node fails the whole job; each failure is logged with its node
				// id before the future completes.
				if (response.hasFailures()) {
					for (FailedNodeException e : response.failures()) {
						logger.error("**** Unable to initialize job " + jobId + " on node " + e.nodeId(), e);
					}

					completableFuture.completeExceptionally(
							new PlannerException(
									response.failures(),
									"Unable to initialize job {} due to node request failures.",
									jobId));
				} else {
					registerJob();

					completableFuture.complete(planner);
				}
			}

			@Override
			public void onFailure(Exception e) {
				logger.error("**** Unable to initialize job " + jobId, e);
				completableFuture.completeExceptionally(
						new PlannerException(
								"** Unable to initialize job {}",
								e,
								jobId));
			}
		};

		InitJobRequestBuilder jobRequestBuilder = new InitJobRequestBuilder(
				searchContext.getClient(),
				InitJobAction.INSTANCE);

		jobRequestBuilder.setJobId(jobId);
		jobRequestBuilder.execute(listener);

		return completableFuture;
	}

	/**
	 * Registers the job id as a resource user and attaches a JobCleanupResource whose cleanup
	 * calls clean with the client. The release in close uses the same job id.
	 */
	private void registerJob() {
		String jobId = requestContext.getJobId();
		ResourceManagementBlackboard blackboard = jobContext.getBlackboard();
		ResourceUser jobResource = blackboard.register(new ResourceKey(jobId));
		JobCleanupResource jobCleanupResource = new JobCleanupResource(jobId);

		blackboard
				.addResource(jobCleanupResource, jobResource, (res) -> res.clean(searchContext.getClient()));
	}

	@Override
	public void close() {
		// The finally block releases every lock the dispatcher holds, even if the blackboard
		// release throws.
		try {
			getJobContext()
					.getBlackboard()
					.release(requestContext.getJobId(), true);
		} finally {
			getDispatcher()
					.releaseAll();
		}
	}

	/**
	 * The parse is timed between the start and stop of the plan tracker's parse phase.
	 */
	public ParserNode parse(SearchRequest originalRequest) {
		planTracker.getParsePhase().start();

		SearchRequestParser parserNodes = new SearchRequestParser();
		ParserNode parsed = parserNodes.parse(originalRequest);

		planTracker.getParsePhase().stop();

		return parsed;
	}

	/**
	 * Schema resolution runs on the executor and goes through the dispatcher, so the indices it
	 * touches are tracked there. Its time is recorded in the schema phase.
	 */
	public CompletableFuture<IndexSchema[]> registerSchemas(ParserNode parserTree) {
		SchemaRegistrationService schemaRegistrationService = new SchemaRegistrationService(
				searchContext,
				executorService);

		return schemaRegistrationService.register(
				parserTree,
				dispatcher,
				planTracker.getSchemaPhase());
	}

	/**
	 * The HepPlanner is built with an empty program, so it holds no rules; its context carries the
	 * cluster service.
	 */
	public FederateRelBuilder createRelBuilder(IndexSchema[] resolvedSchemas) {
		FederateJavaTypeFactory typeFactory = new FederateJavaTypeFactory();
		FederateRexBuilder rexBuilder = new FederateRexBuilder(typeFactory);
		RelOptCluster cluster = RelOptCluster
				.create(
						new HepPlanner(
								HepProgram.builder().build(),
								Contexts.of(searchContext.getClusterService())),
						rexBuilder);

		// Creates a root schema without the metadata schema and without caching. Each resolved
		// index schema is added under its own name, and tables are looked up by that name, since
		// the default schema path is empty.
		CalciteSchema rootSchema = CalciteSchema.createRootSchema(false, false);

		for (IndexSchema resolvedSchema : resolvedSchemas) {
			rootSchema.add(resolvedSchema.getName(), resolvedSchema);
		}

		List<String> defaultSchemas = Collections.emptyList();
		CalciteCatalogReader catalogReader = new CalciteCatalogReader(
				rootSchema,
				defaultSchemas,
				typeFactory,
				null);

		return new FederateRelBuilder(cluster, catalogReader);
	}

	/**
	 * Returns the future from the scheduler, which takes in the logical planner's root stage
	 * future.
	 */
	public CompletableFuture<StageNode> buildLogicalPlan(
			ParserNode parsed,
			IndexSchema[] schemas,
			FederateRelBuilder relBuilder) {
		LogicalPlanner logicalService = new LogicalPlanner(searchContext, schemas, relBuilder);
		CompletableFuture<StageNode> rootStageNode = logicalService.plan(parsed);

		return jobContext.getScheduler().schedule(rootStageNode);
	}

	/**
	 * Looks up the job's resource user, which registerJob created after a successful initialize.
	 * It then visits the stage tree so that stage resources are registered under that user.
	 */
	public void attachGraphModel(StageNode rootStageNode) {
		ResourceManagementBlackboard blackboard = getJobContext().getBlackboard();
		ResourceUser parentResource = blackboard.getUser(requestContext.getJobId());
		StageGraphBuilder logicalGraphModelBuilder = new StageGraphBuilder(
				blackboard,
				dispatcher,
				parentResource,
				Optional.empty());

		rootStageNode.accept(logicalGraphModelBuilder);

		// Collects the names of indices still held by a registered IndexResource; the stream below
		// releases every other index the dispatcher holds.
		Set<String> activeIndices = blackboard
				.getIndexResources()
				.stream()
				.map(IndexResource::getIndexName)
				.collect(Collectors.toSet());

		// Release the indices that no stage of the graph uses.
		Arrays.stream(dispatcher.getIndices())
				.filter((idx) -> !activeIndices.contains(idx))
				.forEach((idx) -> dispatcher.release(idx));
	}

	/**
	 * The runner gets the same contexts and executor as this planner.
	 */
	public FutureStackVisitor createRunner(CompletableFuture<StageNode> stageFuture) {
		return new FutureStackVisitor(stageFuture, searchContext, jobContext, requestContext, executorService);
	}

	@VisibleForTesting
	public JobContext getJobContext() {
		return jobContext;
	}

	@VisibleForTesting
	public PlannerContext getSearchContext() {
		return searchContext;
	}
}

/*
 * Drives the planning of one search job through steps that each consume the previous step's
 * output. initializeJob asks the nodes to set up the job and registers its cleanup resources on
 * the shared blackboard. parse turns the SearchRequest into a ParsedNode tree, and registerSchemas
 * resolves that tree into ElasticSchema objects. createRelBuilder builds a Calcite builder over
 * those schemas, and planLogical turns the parsed tree into a StageNode scheduled on the job's
 * stage registry. buildStageModel and newStageExecution then work on that stage node, and close
 * releases the job's resource entry.
 */
package io.siren.federate.core.planner.planning;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.ActionTimeouts;
import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.action.job.JobActionType;
import io.siren.federate.core.action.job.JobOpRequestBuilder;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.planning.logical.LogicalPlanner;
import io.siren.federate.core.planner.planning.parser.ParsedNode;
import io.siren.federate.core.planner.planning.parser.SearchParser;
import io.siren.federate.core.planner.planning.tools.RelBuilder;
import io.siren.federate.core.planner.planning.profile.PlannerReport;
import io.siren.federate.core.planner.planning.stage.EvaluatorPipeline;
import io.siren.federate.core.planner.planning.stage.LogicalGraphModelBuilder;
import io.siren.federate.core.planner.planning.stage.StageNode;
import io.siren.federate.core.planner.rex.SchemaRexBuilder;
import io.siren.federate.core.planner.resource.BlackboardKey;
import io.siren.federate.core.planner.resource.JobCleanup;
import io.siren.federate.core.planner.resource.JobResourceUser;
import io.siren.federate.core.planner.resource.ResourceBlackboard;
import io.siren.federate.core.planner.planning.resource.impl.DefaultJobResourceUser;
import io.siren.federate.core.planner.search.SchemaRegistrar;
import io.siren.federate.core.planner.planning.search.schema.ElasticSchema;
import io.siren.federate.core.planner.planning.search.schema.SchemaTypeFactory;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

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

public class PlanningSession implements Releasable {
    private static final Logger logger = LogManager.getLogger(PlanningSession.class);
    protected final EsContext esContext;
    private final RequestContext requestContext;
    private final JobContext jobContext;
    private final ExecutorService executor;
    /**
     * One report per session; parseFrom and registerSchemas time their work into its parsing and
     * schema-registration sections.
     */
    private final PlannerReport profiler;

    public PlanningSession(EsContext esContext, RequestContext requestContext, JobContext jobContext) {
        this.esContext = esContext;
        this.requestContext = requestContext;
        this.jobContext = jobContext;
        this.executor = jobContext.getExecutorService();
        this.profiler = new PlannerReport();
    }

    public PlannerReport getProfiler() {
        return profiler;
    }

    /**
     * The returned future completes with this session only when the init response reports no node
     * failures. A partial failure logs each failed node and completes exceptionally with a
     * PlannerException carrying those failures, and a transport failure does the same.
     */
    public CompletableFuture<PlanningSession> initializeJob() {
        final CompletableFuture<PlanningSession> completableFuture = new CompletableFuture<>();

        final PlanningSession planner = this;
        final String jobId = requestContext.getJobId();

        final ActionListener<InitJobResponse> listener = new ActionListener<InitJobResponse>() {
            @Override
            public void onResponse(InitJobResponse initJobResponse) {
            	// register resource cleaners on blackboard
            	registerJobResources();

                if (initJobResponse.hasFailures()) {
                    for (FailedNodeException e : initJobResponse.failures()) {
                        logger.error("**** Unable to initialize job " + jobId + " on node " + e.nodeId(), e);
                    }

                    completableFuture.completeExceptionally(new PlannerException(
                        initJobResponse.failures(),
                        "Unable to initialize job {} due to node request failures.", jobId
                    ));
                } else {
                    completableFuture.complete(planner);
                }
            }

            @Override
            public void onFailure(Exception e) {
                logger.error("**** Unable to initialize job " + jobId, e);
                completableFuture.completeExceptionally(
                    new PlannerException(
                        "** Unable to initialize job {}", e, new Object[]{jobId}
                    )
                );
            }
        };

        final JobOpRequestBuilder initJobRequestBuilder = new JobOpRequestBuilder(esContext.getClient(), JobActionType.INSTANCE);
        initJobRequestBuilder.setJobId(jobId);
        // The init request's timeout comes from the cluster config, through ActionTimeouts.
        initJobRequestBuilder.setTimeout(ActionTimeouts.getTimeout(esContext.getConfig()));
        initJobRequestBuilder.execute(listener);

        return completableFuture;
    }

    /**
     * Reuses the job's existing resource user, or creates a DefaultJobResourceUser keyed by job
     * id. It then registers a JOB_CLEANUP resource owned by that user, whose release function
     * calls JobCleanup.clean with the client and config.
     */
    private void registerJobResources() {
        final String jobId = requestContext.getJobId();

        // get job resource user from blackboard (or create if necessary)
        final ResourceBlackboard blackboard = jobContext.getResourceBlackboard();
        final JobResourceUser jobResourceUser = blackboard.getOrCreate(
        	BlackboardKey.JOB_RESOURCE_USER,
            jobId,
            DefaultJobResourceUser::new
        );

        // create blackboard resource for job-related clean-up functions
        blackboard.createResource(
        	BlackboardKey.JOB_CLEANUP,
        	jobId,
        	stage -> new JobCleanup(stage, jobId),
        	jobResourceUser,
        	jobRes -> jobRes.clean(esContext.getClient(), esContext.getConfig())
        );
    }

    /**
     * Releases the job-resource-user entry for this job id, the same key registerJobResources
     * used.
     */
    @Override
    public void close() {
    	// release job resources on blackboard
    	getJobContext().getResourceBlackboard().release(
    		BlackboardKey.JOB_RESOURCE_USER,
    		requestContext.getJobId(),
    		true
    	);
    }

    public ParsedNode parse(SearchRequest searchRequest) {
        // Parsing from offset 0 covers the whole request; parseFrom lets a caller start elsewhere.
        return parseFrom(0, searchRequest);
    }

    /**
     * Parses the given search request into a tree of parser nodes.
     */
    public ParsedNode parseFrom(int offset, SearchRequest searchRequest) {
        // Only the parse call itself is timed; the stop is not reached if parse throws.
        profiler.getParsing().start();
        final SearchParser parser = new SearchParser();
        final ParsedNode parserNode = parser.parse(offset, searchRequest);
        profiler.getParsing().stop();

        return parserNode;
    }

    public CompletableFuture<ElasticSchema[]> registerSchemas(ParsedNode parserNode) {
        // A new registrar is built per call; its work is timed under the schema-registration
        // section.
        final SchemaRegistrar schemaService3 = new SchemaRegistrar(esContext, jobContext, requestContext, executor);
        return schemaService3.register(parserNode, profiler.getSchemaRegistration());
    }

    public RelBuilder createRelBuilder(ElasticSchema[] schemas) {
        final SchemaTypeFactory schemaTypeFactory = new SchemaTypeFactory();
        final SchemaRexBuilder rexBuilder = new SchemaRexBuilder(schemaTypeFactory);
        // The HepPlanner gets an empty program, so it applies no rules; it only gives the cluster
        // a planner carrying the config as context.
        final RelOptCluster relOptCluster = RelOptCluster.create(
            new HepPlanner(
                HepProgram.builder().build(),
                Contexts.of(esContext.getConfig())
            ),
            rexBuilder
        );

        // The root has no metadata schema and no caching, and each schema is added under its own
        // name.
        CalciteSchema rootSchema = CalciteSchema.createRootSchema(false, false);
        for (ElasticSchema schema : schemas) {
            rootSchema.add(schema.getName(), schema);
        }

        // With an empty default path, the catalog reader resolves names from the root, so table
        // references carry the schema name first.
        List<String> defaultSchemas = Collections.emptyList();
        CalciteCatalogReader catalogReader = new CalciteCatalogReader(
            rootSchema,
            defaultSchemas,
            schemaTypeFactory,
            null
        );

        return new RelBuilder(relOptCluster, catalogReader);
    }

    public CompletableFuture<StageNode> planLogical(
        ParsedNode parserNode,
        ElasticSchema[] schemas,
        RelBuilder relBuilder
    ) {
        final LogicalPlanner logicalService = new LogicalPlanner(esContext, jobContext, schemas, relBuilder);
        final CompletableFuture<StageNode> rootStageNode = logicalService.plan(parserNode);

        // The caller receives the future returned by the stage registry's schedule, not the
        // planner's raw future.
        return jobContext.getStageExecutorPool().schedule(rootStageNode);
    }

    /**
     * Expects the job resource user that initializeJob registered. The visitor builds the stage
     * model on the blackboard, and the STAGE_MODEL entry keyed by the parsed node's id is then
     * released.
     */
    public void buildStageModel(ParsedNode parserNode, StageNode stageNode) {
        final ResourceBlackboard blackboard = getJobContext().getResourceBlackboard();

        final JobResourceUser jobResourceUser = blackboard.get(
            BlackboardKey.JOB_RESOURCE_USER,
            requestContext.getJobId()
        );

        final LogicalGraphModelBuilder logicalGraphModelBuilder = new LogicalGraphModelBuilder(
            blackboard,
            jobResourceUser,
            Optional.empty()
        );
        stageNode.accept(logicalGraphModelBuilder);

        blackboard.release(
        	BlackboardKey.STAGE_MODEL,
        	parserNode.getId().toString(),
            true
        );
    }

    public EvaluatorPipeline newStageExecution(StageNode stageNode) {
        // Only builds the pipeline over the given stage node with this session's contexts and
        // executor; nothing runs here.
        return new EvaluatorPipeline(
            stageNode,
            esContext,
            jobContext,
            requestContext,
            executor
        );
    }

    @VisibleForTesting
    public JobContext getJobContext() {
        return this.jobContext;
    }

    @VisibleForTesting
    public EsContext getEsContext() {
        return esContext;
    }
}

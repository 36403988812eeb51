package io.siren.federate.core.planner.query;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.job.InitJobRequestBuilder;
import io.siren.federate.core.action.job.InitJobsNodesResponse;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.join.ParserNode;
import io.siren.federate.core.planner.query.join.SearchParser;
import io.siren.federate.core.planner.lock.JobCleanupResource;
import io.siren.federate.core.planner.lock.Resource;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.lock.job.IndicesResource;
import io.siren.federate.core.planner.sql.logical.QueryPlanner;
import io.siren.federate.core.planner.rel.RelPlanBuilder;
import io.siren.federate.core.planner.plan.report.PlannerReport;

import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchSchema;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory;
import io.siren.federate.core.planner.stage.ResourceBuilder;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.stage.StageTreeExecutor;
import io.siren.federate.core.planner.rex.SearchRexBuilder;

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

/**
 * SearchPlanner is a wrapper around the logical parser and planner providing a unified starting interface for a search query.
 * This class encapsulates the parsing, registration, and logical planning of an entire search request.
 */
public class SearchPlanner implements Releasable {
    private static final Logger LOGGER = LogManager.getLogger(SearchPlanner.class);

    protected final PlannerContext esContext;
    private final RequestContext requestContext;
    private final JobContext jobContext;
    private final ExecutorService executor;
    private final PlannerReport tracker;

    public SearchPlanner(PlannerContext esContext, RequestContext requestContext, JobContext jobContext) {
        this.esContext = esContext;
        this.requestContext = requestContext;
        this.jobContext = jobContext;
        this.executor = jobContext.getExecutor();
        this.tracker = new PlannerReport();
    }

    public PlannerReport getTracker() {
        return tracker;
    }

    /**
     * Initialize the SearchPlanner for this request.
     * This operation initializes the job on the nodes and registers the job resources.
     *
     * @return A future indicating when this operation is complete.
     */
    public CompletableFuture<SearchPlanner> initialize() {
        CompletableFuture<SearchPlanner> completableFuture = new CompletableFuture<>();
        // Captured because this inside the anonymous listener refers to the listener, not the
        // planner.
        SearchPlanner planner = this;

        String jobId = requestContext.getJobId();
        ActionListener<InitJobsNodesResponse> listener = new ActionListener<>() {
            @Override
            public void onResponse(InitJobsNodesResponse initJobResponse) {
                // Resources are registered on every response, even one with node failures. close()
                // must therefore still run after a failed initialization to release the job id
                // resource. onFailure registers nothing.
                registerJobResources();

                if (initJobResponse.hasFailures()) {
                    // Each failed node is logged separately before the future fails with all
                    // failures attached.
                    for (FailedNodeException e : initJobResponse.failures()) {
                        LOGGER.error("**** Unable to initialize job " + jobId + " on node " + e.nodeId(), e);
                    }
                    completableFuture.completeExceptionally(
                        new PlannerException(initJobResponse.failures(), "Unable to initialize job {} due to node request failures.", jobId)
                    );
                } else {
                    completableFuture.complete(planner);
                }
            }

            @Override
            public void onFailure(Exception e) {
                LOGGER.error("**** Unable to initialize job " + jobId, e);
                completableFuture.completeExceptionally(new PlannerException("** Unable to initialize job {}", e, jobId));
            }
        };

        InitJobRequestBuilder initJobRequestBuilder = new InitJobRequestBuilder(esContext.getClient());
        initJobRequestBuilder.setJobId(jobId);
        // The timeout comes from the cluster settings, so it can change without code changes.
        initJobRequestBuilder.setTimeout(FederateActionSettings.getTimeout(esContext.getClusterService()));
        initJobRequestBuilder.execute(listener);

        return completableFuture;
    }

    /**
     * The job id resource is acquired first, so the cleanup resource can be attached to it as its
     * parent. The last argument runs the cleanup through the client and cluster service.
     */
    private void registerJobResources() {
        String jobId = requestContext.getJobId();

        ResourceManager blackboard = jobContext.getResourceBlackboard();
        Resource jobResourceUser = blackboard.acquire(ResourceId.jobIdResourceId, jobId, IndicesResource::new);
        blackboard.acquireWithParentAndRelease(
            ResourceId.jobResourceId,
            jobId,
            (id) -> new JobCleanupResource(id, jobId),
            jobResourceUser,
            (jobRes) -> {
                jobRes.cleanup(esContext.getClient(), esContext.getClusterService());
            }
        );
    }

    @Override
    public void close() {
        // Releases the job id resource acquired in registerJobResources, keyed by the same job id.
        getJobContext()
            .getResourceBlackboard()
            .release(ResourceId.jobIdResourceId, requestContext.getJobId(), true);
    }

    /**
     * The initial query start point. Parses the query into a parser node tree.
     * @param searchRequest The request to parse.
     * @return The root node of the parsed query.
     */
    public ParserNode parse(SearchRequest searchRequest) {
        // Path 0 means the whole request is parsed from its root.
        return parse(0, searchRequest);
    }

    /**
     * The initial query start point. Parses the query from the given path into a parser node tree.
     * @param rootPath The path within the query to parse. 0 indicates the root of the query path.
     * @param searchRequest The request to parse.
     * @return The root node of the parsed query.
     */
    public ParserNode parse(int rootPath, SearchRequest searchRequest) {
        // Parse time is recorded in the planner report returned by getTracker.
        tracker.parseReport().start();
        SearchParser parser = new SearchParser();
        ParserNode parserNode = parser.parse(rootPath, searchRequest);
        tracker.parseReport().stop();

        return parserNode;
    }

    /**
     * Registers indices in the parsed request graph.
     * @param parserNode The parsed request graph/tree.
     * @return A Future indicating operation completion. The value of the future is the collection of Elasticsearch schemas referenced
     * in this request graph.
     */
    public CompletableFuture<ElasticsearchSchema[]> registerSchemas(ParserNode parserNode) {
        // A new registration service is built per call. It shares the job's executor, and its
        // timings go into the schema report.
        io.siren.federate.core.planner.search.QueryPlanner schemaRegistrationService =
            new io.siren.federate.core.planner.search.QueryPlanner(esContext,
                jobContext,
                requestContext,
                executor);

        return schemaRegistrationService.execute(parserNode, tracker.getSchemaReport());
    }

    /**
     * Creates a RelBuilder used to build the logical plan.
     * @param schemas The schemas used for logical planning.
     * @return RelBuilder.
     */
    public RelPlanBuilder createRelBuilder(ElasticsearchSchema[] schemas) {
        ElasticsearchTypeFactory typeFactory = new ElasticsearchTypeFactory();
        SearchRexBuilder rexBuilder = new SearchRexBuilder(typeFactory);
        // The HepPlanner gets an empty program, so it applies no rules. It supplies the cluster
        // with a planner and a context holding the cluster service.
        RelOptCluster relOptCluster = RelOptCluster.create(
            new HepPlanner(
                HepProgram.builder().build(),
                Contexts.of(esContext.getClusterService())
            ),
            rexBuilder);

        // No metadata schema and no caching. Each schema is registered under its alias.
        CalciteSchema rootSchema = CalciteSchema.createRootSchema(false, false);
        for (ElasticsearchSchema schema : schemas) {
            rootSchema.add(schema.getSchemaAlias(), schema);
        }

        // With no default schema path, table lookups start at the root, so references carry the
        // schema alias.
        List<String> defaultSchemas = Collections.emptyList();
        CalciteCatalogReader reader = new CalciteCatalogReader(
            rootSchema,
            defaultSchemas,
            typeFactory,
            null
        );

        return new RelPlanBuilder(relOptCluster, reader);
    }

    /**
     * Perform logical planning of a request.
     * @param parserNode The parsed request graph/tree.
     * @param schemas The schemas registered with this request graph.
     * @param relBuilder The builder used to help build out the logical plan.
     * @return A future result which will be the root node of the logical plan tree.
     */
    public CompletableFuture<StageNode> planLogical(ParserNode parserNode,
                                              ElasticsearchSchema[] schemas,
                                              RelPlanBuilder relBuilder) {
        QueryPlanner logicalService =
            new QueryPlanner(esContext,
                jobContext,
                schemas,
                relBuilder);

        // Planning is asynchronous. The tree is registered with the job's JoinStageRegistry, and
        // the caller gets that registry's future.
        CompletableFuture<StageNode> rootStageNode = logicalService.plan(parserNode);

        return jobContext.getScheduler().registerTreeAsync(rootStageNode);
    }

    public void buildGraphModel(ParserNode parserNode, StageNode stageNode) {
        // Build the resource graph of the stage tree under the job resource.
        ResourceManager blackboard = getJobContext().getResourceBlackboard();
        // This lookup expects initialize to have registered the job id resource. The stage tree's
        // resources are built under it as their parent.
        Resource jobResourceUser = blackboard.get(ResourceId.jobIdResourceId, requestContext.getJobId());
        ResourceBuilder logicalGraphModelBuilder = new ResourceBuilder(blackboard, jobResourceUser, Optional.empty());

        stageNode.accept(logicalGraphModelBuilder);

        // Release the indices resource held for the parsed request.
        blackboard.release(ResourceId.indicesResourceId, parserNode.getDeweyPath().toString(), true);
    }

    /**
     * Create a runner in which to execute the stage tree.
     * @param stageNode The root node of the stage tree.
     * @return The runner for the stage tree. Its executor is the same as the SearchPlanner's.
     */
    public StageTreeExecutor createStageRunner(StageNode stageNode) {
        // The runner gets the same contexts as planning, so it sees the same resource manager and
        // registry.
        return new StageTreeExecutor(stageNode, esContext, jobContext, requestContext, executor);
    }

    @VisibleForTesting
    public JobContext getJobContext() {
        return jobContext;
    }

    @VisibleForTesting
    public PlannerContext getEsContext() {
        return esContext;
    }
}

/*
 * Drives one job through planning: it initializes the job on the cluster, parses a search request
 * into a plan tree, registers index schemas, builds a Calcite relational builder over those
 * schemas, converts the plan into a stage tree and wraps that tree in a stage executor. Each step
 * takes the previous step's output (plan node, then schemas, then RelBuilder, then root stage), so
 * callers run them in that order. Shared state lives in the JobContext: its lock manager backs
 * schema registration and is released on close, and its stage index receives the stage tree.
 * Closing releases the locks, then asks the nodes to clean the job.
 */
package io.siren.federate.core.planner.job;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.action.job.CleanJobAction;
import io.siren.federate.core.action.job.CleanJobRequestBuilder;
import io.siren.federate.core.action.job.CleanJobResponse;
import io.siren.federate.core.action.job.InitJobAction;
import io.siren.federate.core.action.job.InitJobRequestBuilder;
import io.siren.federate.core.action.job.InitJobResponse;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.plan.PlanNode;
import io.siren.federate.core.planner.plan.PlanBuilder;
import io.siren.federate.core.planner.job.report.PlannerReport;
import io.siren.federate.core.planner.indexing.IndexRegistry;
import io.siren.federate.core.planner.indexing.LockingIndexRegistry;
import io.siren.federate.core.planner.indexing.PlanningPipeline;
import io.siren.federate.core.planner.indexing.schema.ElasticsearchSchema;
import io.siren.federate.core.planner.indexing.schema.EsJavaTypeFactory;
import io.siren.federate.core.planner.job.logical.LogicalConverter;
import io.siren.federate.core.planner.stage.StageFutureBuilder;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.job.rel.RelBuilder;
import io.siren.federate.core.planner.rex.EsRexBuilder;

import java.util.Collections;
import java.util.List;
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
import org.apache.logging.log4j.util.Supplier;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.core.Releasable;

public class JobPlanner implements Releasable {

    private static final Logger logger = LogManager.getLogger(JobPlanner.class);

    protected final EsContext esContext;

    private final RequestContext requestContext;

    private final ExecutorService executorService;

    /**
     * Collects per-phase tracking for this job: parse brackets its work with start and stop, and
     * registerSchemas hands the schema section to the pipeline.
     */
    private final PlannerReport planTracker;

    private final JobContext jobContext;

    public JobPlanner(
        EsContext esContext,
        RequestContext requestContext,
        JobContext jobContext,
        ExecutorService executorService
    ) {
        this.esContext = esContext;
        this.requestContext = requestContext;
        this.jobContext = jobContext;
        this.executorService = executorService;
        this.planTracker = new PlannerReport();
    }

    public PlannerReport getPlanTracker() {
        return this.planTracker;
    }

    /**
     * Nothing blocks here. The future completes with this planner once the init action reports no
     * failures, or completes exceptionally with a PlannerException; callers chain the later
     * planning steps on it.
     */
    public CompletableFuture<JobPlanner> initializeJob() {

        final CompletableFuture<JobPlanner> completableFuture = new CompletableFuture<>();
        final JobPlanner planner = this;
        final String jobId = this.requestContext.getJobId();

        ActionListener<InitJobResponse> listener = new ActionListener<InitJobResponse>() {

            @Override
            public void onResponse(InitJobResponse initJobResponse) {

                // One failing node is enough to fail the whole initialization. Every failing node
                // is logged first, so a partial initialization never completes the future
                // normally.
                if (initJobResponse.hasFailures()) {

                    for (FailedNodeException e : initJobResponse.failures()) {
                        logger.error("**** Unable to initialize job " + jobId + " on node " + e.nodeId(), e);
                    }

                    completableFuture.completeExceptionally(
                        new PlannerException(
                            initJobResponse.failures(),
                            "Unable to initialize job {} due to node request failures.",
                            jobId
                        )
                    );
                } else {
                    completableFuture.complete(planner);
                }
            }

            @Override
            public void onFailure(Exception e) {
                logger.error("**** Unable to initialize job " + jobId, e);
                // This path covers a failure of the request as a whole rather than per-node
                // failures, and keeps the cause inside the PlannerException.
                completableFuture.completeExceptionally(new PlannerException("** Unable to initialize job {}", e, jobId));
            }

        };

        final InitJobRequestBuilder initJobRequestBuilder = new InitJobRequestBuilder(
            esContext.getClient(),
            InitJobAction.INSTANCE
        );

        // trigger the initialization on the remote nodes
        // (or locally if we're on the requesting node!)
        initJobRequestBuilder.setJobId(jobId);
        initJobRequestBuilder.execute(listener);

        return completableFuture;
    }

    @Override
    public void close()  {
        // Locks are released first. cleanJob sits in finally, so the cleanup request is still sent
        // when releaseAll throws; close does not wait for that cleanup to finish.
        try {
            jobContext.getSearchLocksRefCount().releaseAll();
        } finally {
            cleanJob();
        }

    }

    /**
     * The cleanup request is sent and forgotten. Per-node failures and request failures are only
     * logged at warn and never rethrown, so a failed cleanup cannot make close throw.
     */
    private void cleanJob() {

        ActionListener<CleanJobResponse> listener = new ActionListener<CleanJobResponse>() {
            @Override
            public void onResponse(CleanJobResponse cleanJobResponse) {

                // The level check skips the loop and the String.format calls when warnings are
                // disabled.
                if (logger.isWarnEnabled() &&  cleanJobResponse.hasFailures()) {
                    for (FailedNodeException e : cleanJobResponse.failures()) {
                        logger.warn(String.format("Unable to fully clean job %s on node %s", requestContext.getJobId(), e.nodeId()),
                                e);
                    }
                }

            }

            @Override
            public void onFailure(Exception e) {
                // The Supplier cast selects log4j's lazy overload, so the message string is built
                // only when the warning is actually logged.
                logger.warn((Supplier<?>) () -> "Unable to fully clean job " + requestContext.getJobId(), e);
            }
        };

        CleanJobRequestBuilder cleanJobRequestBuilder = new CleanJobRequestBuilder(
                esContext.getClient(),
                CleanJobAction.INSTANCE
        );

        cleanJobRequestBuilder.setJobId(this.requestContext.getJobId());

        // trigger the cleaning on the remote nodes
        // (or back locally if we're on the requesting node!)
        cleanJobRequestBuilder.execute(listener);
    }

    /**
     * Parse the incoming query from user into an internal representation.
     */
    public PlanNode parse(SearchRequest searchRequest) {
        planTracker.parse().start();
        final PlanBuilder parser = new PlanBuilder();
        final PlanNode parserNode = parser.buildPlan(searchRequest);
        planTracker.parse().stop();
        return parserNode;
    }

    /**
     * Performs a schema registration using the PlanningPipeline.
     */
    public CompletableFuture<ElasticsearchSchema[]> registerSchemas(PlanNode parserNode) {
        // A fresh registry is built on each call. It is bound to the job's lock manager, planning
        // timeout and job id, so anything it acquires through that manager is released by
        // releaseAll in close.
        final IndexRegistry indexRegistry = new LockingIndexRegistry(
                this.executorService,
                this.esContext,
                jobContext.getSearchLocksRefCount(),
                this.requestContext.getPlanningTimeout(),
                this.requestContext.getJobId()
        );
        final PlanningPipeline schemaRegistrationService = new PlanningPipeline(this.esContext, this.executorService);
        return schemaRegistrationService.register(parserNode, indexRegistry, planTracker.getSchema());
    }

    /**
     * Creates the query planner and the relbuilder.
     */
    @VisibleForTesting
    public RelBuilder createRelBuilder(ElasticsearchSchema[] schemas) {
        // One type factory serves both the rex builder and the catalog reader, so row types from
        // the schemas and types in expressions come from the same factory.
        final EsJavaTypeFactory typeFactory = new EsJavaTypeFactory();
        final EsRexBuilder rexBuilder = new EsRexBuilder(typeFactory);
        // The HepPlanner gets an empty program and so applies no rewrite rules. Its context
        // carries the cluster metadata, which RoutingJoinCostEstimator unwraps to read shard
        // counts.
        final RelOptCluster relOptCluster = RelOptCluster.create(
                new HepPlanner(
                        HepProgram.builder().build(),
                        Contexts.of(
                            esContext.getClusterService().state().getMetadata()
                        )
                ),
                rexBuilder
        );
        // Per Calcite's signature, the root schema gets no metadata schema and no caching. Each
        // Elasticsearch schema is added under its own name as a sub-schema.
        final CalciteSchema rootSchema = CalciteSchema.createRootSchema(false, false);
        for (ElasticsearchSchema schema : schemas) {
            rootSchema.add(schema.getName(), schema);
        }
        // With an empty default path, catalog lookups resolve from the root schema.
        List<String> defaultSchemas = Collections.emptyList();
        CalciteCatalogReader calciteCatalogReader = new CalciteCatalogReader(rootSchema, defaultSchemas, typeFactory, null);
        return new RelBuilder(esContext, relOptCluster, calciteCatalogReader);
    }

    /**
     * Performs the conversion to Calcite relational expressions.
     */
    public StageNode buildRootStage(PlanNode parserNode, ElasticsearchSchema[] schemas, RelBuilder relBuilder) {
        final LogicalConverter
            logicalService = new LogicalConverter(this.esContext, schemas, relBuilder);
        StageNode rootStageNode = logicalService.convert(parserNode);
        // The stage tree is indexed in the job context right after conversion. The stage executor
        // built by createStageExecutor receives that same JobContext.
        jobContext.getStageTracker().indexTree(rootStageNode);
        return rootStageNode;
    }

    /**
     * Expects the root returned by buildRootStage. The executor shares this planner's JobContext,
     * request context and executor.
     */
    public StageFutureBuilder createStageExecutor(StageNode rootLogicalStageNode) {
        return new StageFutureBuilder(
                rootLogicalStageNode,
                this.esContext,
                jobContext,
                this.requestContext,
                this.executorService
        );
    }

    @VisibleForTesting
    public JobContext getJobContext() {
        return jobContext;
    }

    @VisibleForTesting
    public EsContext getEsContext() {
        return esContext;
    }
}

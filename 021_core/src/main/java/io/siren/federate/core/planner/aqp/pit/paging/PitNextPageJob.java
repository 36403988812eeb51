/*
 * Runs a follow-up page of a point-in-time search as a planner job. The constructor decodes the
 * search context id from the request's PiT id. executeAsync then loads the cached PiT context and
 * initializes the planner at the same time. Next, it rewrites the parsed request so that nested
 * join clauses read earlier results from the PiT cache instead of running again, and it builds a
 * stage tree over the PiT's indices. The pipeline from createPipelineContext rewrites runtime
 * mappings with the loaded PiT context and turns off the request cache, and the result or failure
 * goes to the listener.
 */
package io.siren.federate.core.planner.aqp.pit.paging;

import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.planner.SinglePlannerRequest;
import io.siren.federate.core.action.planner.PlannerResponseFactory;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.client.request.EsRequest;
import io.siren.federate.core.client.request.EsRequestBuilder;
import io.siren.federate.core.index.query.PointInTimeCacheQueryBuilder;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.response.PitContext;
import io.siren.federate.core.planner.aqp.response.TaskNode;
import io.siren.federate.core.planner.aqp.job.SingleRequestPlannerJob;
import io.siren.federate.core.planner.aqp.expr.BoolClause;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeRewriter;
import io.siren.federate.core.planner.aqp.expr.LeafNode;
import io.siren.federate.core.planner.aqp.expr.JoinExprNode;
import io.siren.federate.core.planner.aqp.fields.FederatePhysicalNode;
import io.siren.federate.core.planner.aqp.fields.FederateScanRel;
import io.siren.federate.core.planner.aqp.fields.RuntimeMappingsRewriter;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;
import io.siren.federate.core.planner.aqp.logical.LogicalExchange;
import io.siren.federate.core.planner.aqp.logical.PlanConverter;
import io.siren.federate.core.planner.aqp.parser.IndexedSearchNode;
import io.siren.federate.core.planner.aqp.parser.ParserNode;
import io.siren.federate.core.planner.aqp.parser.PlanVisitor;
import io.siren.federate.core.planner.aqp.parser.QueryPlan;
import io.siren.federate.core.planner.aqp.relbuild.AggregationSearchRex;
import io.siren.federate.core.planner.aqp.relbuild.DistributedRelBuilder;
import io.siren.federate.core.planner.aqp.relbuild.PartitionedDistribution;
import io.siren.federate.core.planner.aqp.report.PlannerReport;
import io.siren.federate.core.planner.aqp.report.RequestTimings;
import io.siren.federate.core.planner.aqp.resolve.schema.JavaTypeFactory2;
import io.siren.federate.core.planner.aqp.resolve.schema.Schema;
import io.siren.federate.core.planner.aqp.stage.StageEvaluatorFactory;
import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.aqp.stage.StageNodeExecutor;
import io.siren.federate.core.planner.aqp.stage.StageTreeBuilder;
import io.siren.federate.core.planner.aqp.join.stage.JoinStagePlanner;
import io.siren.federate.core.planner.aqp.stage.search.SearchStageExecutor;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;
import io.siren.federate.core.support.ExceptionHelper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rex.RexCall;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.tasks.CancellableTask;

public class PitNextPageJob extends SingleRequestPlannerJob {

    /**
     * Decoded once in the constructor. It supplies the key for the PiT context lookup and the
     * indices and search lock for the schema.
     */
    private final SearchContextId searchContextId;
    /**
     * Set by beforeRun on the executor and read by the search evaluator. The pipeline starts only
     * after beforeRun completes, so the evaluator sees the value set.
     */
    private PitContext          pitContext;

    public PitNextPageJob(SinglePlannerRequest plannerRequest,
                          ParserNode rootParserNode,
                          RequestTimings jobReport,
                          CancellableTask cancelTask,
                          ActionListener<PlannerResponse> listener,
                          ExecutorService executorService, EsContext esContext, Logger logger) {
        super(plannerRequest, rootParserNode, jobReport, cancelTask, listener, executorService, esContext, logger);

        // The request's execution context must be a PitExecutionContext, otherwise this cast
        // throws ClassCastException and the job is never built.
        BytesReference pitId = ((PitExecutionContext) plannerRequest.getRequestContext()
            .getExecutionContext()
            .get())
            .getPitId();

        // Decoding needs the node's named writeable registry to rebuild the per-shard entries of
        // the id.
        searchContextId = SearchContextId.decode(esContext.getNamedWriteableRegistry(), pitId);
    }

    /*
     * Loads from the cache the PiT context associated with the search context id.
     * Fails if no first point-in-time search request was executed.
     */
    @Override
    protected CompletableFuture<Void> beforeRun() {

        final PitContextCache pitContextCache = new PitContextCache(esContext, executorService);

        // The lookup result is handled on the executor service, not on the thread that completes
        // the cache future.
        return pitContextCache.lookupPitContext(searchContextId)
            .thenApplyAsync(pitContext -> {
                // An empty result means no first PiT request stored a context for this id.
                // Throwing fails the returned future, and that failure reaches the listener
                // through executeAsync.
                if (pitContext.isEmpty()) {
                    throw new ElasticsearchException("A first point-in-time search request must be executed before using a search_after clause");
                } else {
                    this.pitContext = pitContext.get();
                    return null;
                }
            }, executorService);
    }

    @Override
    public CompletableFuture<?> executeAsync() {

        final SinglePlannerRequest plannerRequest = getPriority();
        RequestContext requestContext = plannerRequest.getRequestContext();

        final ActionListener<PlannerResponse> listener = getListener();

        // This job handles a single request, so its report is at index 0.
        final PlannerReport report = jobReport.getRequest(0);

        final CompletableFuture<Void> futurePlanner;
        final CompletableFuture<Void> futureLoadPitContextFromCache;

        // Planner initialization and the cache lookup start together. The stage tree is built only
        // once both complete, and a failure in either one fails the combined future.
        futurePlanner = this.queryPlanner.initialize();
        futureLoadPitContextFromCache = beforeRun();

        // Building Stage Tree
        final CompletableFuture<StageNode> futureStageNode = CompletableFuture.allOf(futurePlanner, futureLoadPitContextFromCache)
            .thenComposeAsync(unused -> {

                final JavaTypeFactory2 typeFactory = new JavaTypeFactory2();

                final IndexedSearchNode searchRequestNode = (IndexedSearchNode) parserNode;
                // The visitor rebuilds the search node with a rewritten expression tree and keeps
                // its request and Dewey path. The result of the visit becomes the root used below.
                final IndexedSearchNode rootParserNode =  parserNode.accept(new PlanVisitor<IndexedSearchNode>()
                {
                    @Override
                    public IndexedSearchNode finishSearch(IndexedSearchNode node, List<IndexedSearchNode> subNodes)
                    {
                        // Adapt the expression to handle the lookup of previous nested queries results
                        // using the PitCache
                        QueryPlan searchRequestExpressions = node.getExpressions().accept(new ExpressionTreeRewriter()
                        {
                            @Override
                            public BoolClause enterUnary(BoolClause treeNode)
                            {
                                // A join clause under a unary bool clause is replaced with a leaf
                                // that looks up that join's earlier results in the PiT cache by
                                // its Dewey path, so the join does not run again on this page.
                                if (treeNode.getChild() instanceof JoinExprNode) {

                                    JoinExprNode join = (JoinExprNode)treeNode.getChild();

                                    return treeNode.replaceChild(new LeafNode(new PointInTimeCacheQueryBuilder(join.getDeweyPath())));
                                }

                                return treeNode;
                            }
                        });

                        return new IndexedSearchNode(node.getRequest(), searchRequestExpressions, node.getDeweyPath());
                    }
                });

                // The schema covers only the indices recorded in the PiT, and a search lock built
                // from the same context id guards it.
                final Schema elasticsearchSchema = new Schema(rootParserNode.getDeweyPathString(), esContext, typeFactory, 0,
                    searchContextId.getActualIndices(),
                    SearchLock.of(searchContextId), null);

                elasticsearchSchema.load(Collections.emptyList());

                // Timing starts after the schema load, so it covers the relational builder, the
                // conversion to a logical plan and the stage tree.
                report.getStageTreeCreationReport().start();

                DistributedRelBuilder relBuilder = queryPlanner.createRelBuilder(new Schema[]{elasticsearchSchema});

                PlanConverter logicalTreeBuilder = new PlanConverter(new Schema[]{elasticsearchSchema}, relBuilder, esContext, requestContext);
                // Converts the rewritten root, not the original parserNode, so the PiT cache
                // leaves reach the logical plan.
                final FederatedRelNode logicalRel = logicalTreeBuilder.convert((ParserNode) rootParserNode);

                final StageTreeBuilder stageTreeBuilder = new StageTreeBuilder();
                final StageNode stageNode = stageTreeBuilder.buildStageTree(logicalRel);

                report.getStageTreeCreationReport().stop();

                // All work above is synchronous, so an already completed future is returned.
                // thenComposeAsync still runs this block on the executor.
                return CompletableFuture.completedFuture(stageNode);

            }, executorService);

        final CompletableFuture<StageNode> futureStageNodePipeline = futureStageNode
            .thenComposeAsync(stageNode -> {

                // The pipeline is built from the factory below, so search stages go through the
                // PiT-aware evaluator.
                final StageNodeExecutor stageEvaluatorPipeline =
                    queryPlanner.createPipeline(stageNode, createPipelineContext());

                return stageEvaluatorPipeline.execute();

            }, executorService);

        // Failures from any step arrive wrapped by CompletableFuture. They are unwrapped, and
        // throwables that are not Exceptions are wrapped in a PlannerException before they reach
        // the listener. The returned future still completes exceptionally.
        return futureStageNodePipeline.whenCompleteAsync((stageNode, exception) -> {
                if (exception != null) {
                    exception = ExceptionHelper.unwrapCompletion(exception);

                    final Exception e;
                    if (exception instanceof Exception) {
                        e = (Exception) exception;
                    } else {
                        e = new PlannerException("Unexpected Error caught", exception);
                    }

                    listener.onFailure(e);
                } else {
                    // respondAndRelease passes the response to the listener and then releases it.
                    ActionListener.respondAndRelease(listener, PlannerResponseFactory.create(stageNode,  esContext, requestContext, jobReport));
                }
            },
            executorService);
    }

    @Override
    protected StageEvaluatorFactory createPipelineContext()
    {

        return new StageEvaluatorFactory(esContext, queryPlanner.getJobContext(), getPriority().getRequestContext())
        {
            @Override
            public SearchStageExecutor createEvaluator()
            {
                return new SearchStageExecutor(esContext, jobContext, requestContext)
                {
                    @Override
                    protected FederateScanRel toSearchRel(LogicalExchange logicalExchange)
                    {
                        // The exchange's input must be a table function scan, otherwise this cast
                        // throws ClassCastException.
                        FederatedTableFunctionScan logicalScan = (FederatedTableFunctionScan) logicalExchange.getInput();

                        // Builds a search request from the scan's call node. The rewriter below
                        // changes this request in place.
                        AggregationSearchRex rexSearchRequest = logicalScan.getCallNode().toRexSearchRequest(getEsContext().getRequestCopier());

                        // Runtime mappings are rewritten with the PiT context that beforeRun
                        // loaded.
                        RuntimeMappingsRewriter runtimeMappingsRewriter = new RuntimeMappingsRewriter(jobContext, PitNextPageJob.this.pitContext);

                        runtimeMappingsRewriter.rewrite(rexSearchRequest);

                        RexCall rexCall = (RexCall) logicalScan.getCall();
                        // Clones the call with the same type, and the rewritten request becomes
                        // its only operand.
                        rexCall = rexCall.clone(rexCall.getType(), List.of(rexSearchRequest));

                        // The scan must have no inputs of its own. This is checked only when
                        // assertions are enabled.
                        assert logicalScan.getInputs().size() == 0;

                        // The physical scan keeps the logical scan's cluster, element type, row
                        // type and index table. It switches to the physical convention and takes
                        // the exchange's partitioned distribution.
                        FederateScanRel searchTaskRel = new FederateScanRel(logicalScan.getCluster(),
                            logicalScan.getTraitSet().replace(FederatePhysicalNode.CONVENTION),
                            rexCall,
                            logicalScan.getElementType(),
                            logicalScan.getRowType(), logicalScan.getIndexTable(),
                            ((PartitionedDistribution)logicalExchange.getDistribution()));

                        return searchTaskRel;
                    }

                    @Override
                    protected TaskNode buildTaskNode(StageNode stageNode, FederatePhysicalNode physicalRel)
                    {
                        // The task's request must be an EsRequestBuilder that wraps an EsRequest
                        // for the casts below.
                        TaskNode taskNode = super.buildTaskNode(stageNode, physicalRel);

                        ((EsRequest) ((EsRequestBuilder) taskNode.getRequest()).request()).requestCache(false);

                        return taskNode;
                    }

                };
            }

            @Override
            public JoinStagePlanner createJoinEvaluator() {
                // Join clauses were replaced by PiT cache leaves above, so a call here means the
                // plan still held a join stage.
                throw new UnsupportedOperationException(
                    "A job stage evaluator should not be created " +
                    "as only a root stage is involved in a pit next page job ");
            }
        };
    }
}

/*
 * Runs the first page of a point-in-time search as a single-request planner job. The constructor
 * reads the PIT id from the request context and decodes it once; alias filters are then resolved
 * from the decoded id. The evaluator is extended so that each prepared stage builds its join
 * references, links the job and data resources to the PIT key on the job blackboard, and stores a
 * PitContext with the job id in the search locks of every index lock scope. ClosePitJob later
 * reads that job id and those data ids back to release them.
 */
package io.siren.federate.core.planner.aqp.pit.paging;

import io.siren.federate.core.action.planner.PlannerRequestHolder;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.SinglePlannerRequest;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.parser.ParserNode;
import io.siren.federate.core.planner.aqp.report.RequestTimings;
import io.siren.federate.core.planner.aqp.resolve.AliasFilterVisitor;
import io.siren.federate.core.planner.aqp.resolve.CustomAliasFilterResolver;
import io.siren.federate.core.planner.aqp.response.PitContext;
import io.siren.federate.core.planner.aqp.response.ProjectedFieldResolver;
import io.siren.federate.core.planner.aqp.job.SingleRequestPlannerJob;
import io.siren.federate.core.planner.aqp.scope.Blackboard;
import io.siren.federate.core.planner.aqp.scope.DataResource;
import io.siren.federate.core.planner.aqp.scope.IndexLockScope;
import io.siren.federate.core.planner.aqp.scope.JobResource;
import io.siren.federate.core.planner.aqp.scope.ResourceType;
import io.siren.federate.core.planner.aqp.scope.keys.JobKey;
import io.siren.federate.core.planner.aqp.stage.StageEvaluatorFactory;
import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.aqp.stage.search.ParentStageNode;
import io.siren.federate.core.planner.aqp.stage.search.SearchStageExecutor;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.tasks.CancellableTask;

/**
 * Planner job for the first request of a point in time search. It fails when a context
 * is already cached for the point in time, and caches the join references of each stage
 * in the search locks.
 */
public class PitFirstRequestJob
        extends SingleRequestPlannerJob {

    /**
     * Raw PIT id; it keys the PIT resource on the blackboard and is stored with each cached
     * context.
     */
    private final BytesReference pitId;

    private final SearchContextId searchContextId;

    public PitFirstRequestJob(SinglePlannerRequest request,
                              ParserNode parserNode,
                              RequestTimings jobReport,
                              CancellableTask task,
                              ActionListener<PlannerResponse> listener,
                              ExecutorService executorService,
                              PlannerServices esContext,
                              Logger logger) {
        super(
                request,
                parserNode,
                jobReport,
                task,
                listener,
                executorService,
                esContext,
                logger
        );

        // Assumes a PIT execution context is present; the router creates this job only for
        // FIRST_REQUEST, a state read from a present context. Without one, get() throws.
        pitId = ((PitExecutionContext) ((PlannerRequestHolder) request).getRequestContext().getPitExecutionContext().get()).getPitId();

        // Decoded once and reused for alias filters and the cache lookup.
        searchContextId = SearchContextId.decode(esContext.getNamedWriteableRegistry(), pitId);
    }

    @Override
    protected AliasFilterVisitor createSchemaLoader(PlannerServices context) {
        // Resolves aliases with the filters held in the decoded point in time, not with the
        // current cluster aliases.
        return new CustomAliasFilterResolver(context, searchContextId.aliasFilter());
    }

    @Override
    protected CompletableFuture<Void> beforeRun() {
        // Check if this is a point-in-time-context first usage
        PitContextCache pitContextCacheManager = new PitContextCache(
                esContext,
                executorService
        );

        // Fails when a context is already cached for this PIT. It also fails when the lookup
        // itself fails, for example an empty lock set or no successful shard.
        return pitContextCacheManager.lookupPitContext(searchContextId)
                .thenApplyAsync(pitContext -> {
                    if (pitContext.isPresent()) {
                        throw new ElasticsearchException("A point-in-time search request without the search_after clause can be executed only once");
                    }

                    return null;
                }, executorService);

    }

    @Override
    protected StageEvaluatorFactory createPipelineContext() {
        return new StageEvaluatorFactory(esContext, queryPlanner.getJobContext(),
                ((PlannerRequestHolder) getRequest()).getRequestContext()) {
            @Override
            public SearchStageExecutor createEvaluator()
            {
                return new SearchStageExecutor(esContext, jobContext, requestContext) {

                    @Override
                    protected CompletableFuture<Void> prepareStage(ParentStageNode stageNode) {
                        // The join step runs only after the base preparation completes
                        // successfully, and its own future becomes the stage's result.
                        return super.prepareStage(stageNode).thenCompose(unused -> prepareJoinStage((StageNode) stageNode));
                    }

                    private CompletableFuture<Void> prepareJoinStage(StageNode stageNode) {
                        PitContext.JoinReferences joinReferences = ProjectedFieldResolver.buildReferences(stageNode);

                        PitContext pitContext = new PitContext(getJobContext().getJobId(), joinReferences);

                        Blackboard blackboard = getJobContext().getBlackboard();

                        // Creates or reuses the PIT key for this job id, so that every stage links
                        // to the same key.
                        JobKey pitResourceUser = blackboard.getOrCreate(
                                ResourceType.PIT,
                                pitId,
                                id -> new JobKey(id, getJobContext().getJobId()));

                        // Linking happens only when the stage has projected fields. The job
                        // resource and each data resource must already be on the blackboard, since
                        // get is used here, not getOrCreate.
                        if (!joinReferences.getProjectedFields().isEmpty()) {
                            JobResource jobResource = blackboard.get(ResourceType.JOB, getJobContext().getJobId());

                            blackboard.link(jobResource, pitResourceUser);

                            joinReferences.getProjectedFields().forEach((path, projectedFieldsReferences) -> {
                                DataResource physicalDataResource =
                                        blackboard.get(ResourceType.DATA,
                                                projectedFieldsReferences.getDataId());

                                blackboard.link(physicalDataResource, pitResourceUser);
                            });
                        }

                        Collection<SearchLock> searchLocks = new ArrayList<>();

                        try {
                            // Gathers one lock set per index lock scope on the job blackboard; any
                            // failure retrieving one aborts the stage with a PlannerException.
                            for (IndexLockScope tableResource : getJobContext().getBlackboard().getIndexLockScopes()) {
                                searchLocks.add(tableResource.getSearchLocks().get());
                            }
                        } catch (Exception e1) {
                            throw new PlannerException("Failed to collect the search locks in point in time first request job", e1);
                        }

                        // Caches the same context in each lock set; if no scopes were found the
                        // list is empty and cacheContexts fails the stage with "contextIds empty".
                        return new PitContextCache(getEsContext(), getJobContext().getExecutorService())
                                .cacheContexts(searchLocks, pitId, pitContext);
                    }
                };
            }
        };
    }
}

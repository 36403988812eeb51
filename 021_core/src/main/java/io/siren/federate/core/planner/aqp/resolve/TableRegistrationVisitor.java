/*
 * Registers, in the job's Blackboard, an IndexLockScope for each concrete index of every search,
 * query-join and aggs-join node, under one ResourceLock per parser node whose parent is the job
 * resource. Registration happens in the visit methods; the finish methods do nothing. Each
 * IndexLockScope gets a function that obtains a search lock, either new or taken from the
 * request's point in time, and one that computes a fingerprint; both stop the shared timer on
 * success or failure. A close action releases the search locks asynchronously.
 */
package io.siren.federate.core.planner.aqp.resolve;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.parser.AggsJoinRequestNode;
import io.siren.federate.core.planner.aqp.parser.IndexedSearchNode;
import io.siren.federate.core.planner.aqp.parser.ParserNode;
import io.siren.federate.core.planner.aqp.parser.PlanVisitor;
import io.siren.federate.core.planner.aqp.parser.SearchNode;
import io.siren.federate.core.planner.aqp.scope.Blackboard;
import io.siren.federate.core.planner.aqp.scope.IndexLockScope;
import io.siren.federate.core.planner.aqp.scope.JobResource;
import io.siren.federate.core.planner.aqp.scope.ResourceLock;
import io.siren.federate.core.planner.aqp.scope.ResourceType;
import io.siren.federate.core.support.TimeReport;
import io.siren.federate.core.action.search.lock.SearchLock;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.tasks.TaskId;

/**
 * Registers a lock resource for every concrete index of the search nodes.
 */
public class TableRegistrationVisitor implements PlanVisitor<Void> {

    private final PlannerServices esContext;
    private final Blackboard resourceRegistry;
    private final ResourceLock tableLocks;
    private final ExecutorService executor;
    private final TimeReport timeReport;
    private final TimeValue keepAlive;
    private final String requestId;
    private final String jobId;
    private final TaskId taskId;

    public TableRegistrationVisitor(PlannerServices esContext, JobContext jobContext,
                                    RequestContext requestContext, ExecutorService executorService,
                                    ParserNode parserNode, TimeReport timeReport) {
        this.esContext = esContext;
        this.resourceRegistry = jobContext.getResourceRegistry();
        this.executor = executorService;
        this.timeReport = timeReport;
        this.requestId = requestContext.getRequestId();
        this.jobId = jobContext.getJobId();
        this.taskId = jobContext.getTaskId();
        // The default of the search keep-alive setting, read against empty settings, so no
        // configured value is consulted.
        this.keepAlive = SearchService.DEFAULT_KEEPALIVE_SETTING.getDefault(Settings.EMPTY);
        // Init the root lock
        JobResource jobResource =
                resourceRegistry.getResource(ResourceType.JOB, jobContext.getJobId());

        // Keyed by the parser node id and parented to the job resource, which must already be
        // registered under the job id.
        this.tableLocks =
                resourceRegistry.getOrCreate(ResourceType.PARSER_NODE, parserNode.getId().toString(),
                        ResourceLock::new, jobResource);
    }

    @Override
    public void visitSearch(IndexedSearchNode node) {
        acquireTableLocks(node);
    }

    @Override
    public Void finishSearch(IndexedSearchNode node, List<Void> list) {
        // Locks are acquired in the visit methods, so each finish method just returns null.
        return null;
    }

    @Override
    public void visitQueryJoin(SearchNode node) {
        acquireTableLocks(node);
    }

    @Override
    public Void finishQueryJoin(SearchNode node, List<Void> list) {
        return null;
    }

    @Override
    public void visitAggsJoin(AggsJoinRequestNode node) {
        acquireTableLocks(node);
    }

    @Override
    public Void finishAggsJoin(AggsJoinRequestNode node, List<Void> list) {
        return null;
    }

    //Acquire read locks on every indices
    private void acquireTableLocks(IndexedSearchNode node) {
        SearchRequest searchRequest = node.getRequest();
        // Null unless the request targets a point in time; this decides how acquireSearchLocks
        // gets its lock.
        PointInTimeBuilder pointInTimeBuilder = searchRequest.pointInTimeBuilder();
        IndicesOptions indicesOptions = searchRequest.indicesOptions();
        // These are the indices left after can-match narrowing, since SchemaPreparer runs this
        // visitor after that stage.
        for (String index : node.getConcreteIndices()) {
            // Keyed by ResourceType.INDEX and the index name; the two functions passed to
            // IndexLockScope capture this request's point in time and indices options.
            resourceRegistry.getOrCreate(ResourceType.INDEX, index,
                    id -> new IndexLockScope(id,
                            tableRes -> acquireSearchLocks(tableRes, pointInTimeBuilder, indicesOptions, index)
                                    .whenComplete((searchLocks, throwable) -> this.timeReport.stop()),
                            tableRes -> fetchVersion(tableRes, indicesOptions)
                                    .whenComplete((version, throwable) -> this.timeReport.stop())),
                    //Parent is the table locks
                    tableLocks,
                    //Releases the search locks when the resource is closed
                    tableRes -> tableRes.releaseSearchLocksAsync(esContext.getClient(), jobId, taskId, executor, esContext.getThreadPool()));
        }
    }

    private CompletableFuture<Long> fetchVersion(IndexLockScope tableRes, IndicesOptions indicesOptions) {
        // The fingerprint is computed with the same indices options as the search request.
        return tableRes.computeFingerprint(esContext.getClient(), jobId, taskId, indicesOptions);
    }

    private CompletableFuture<SearchLock> acquireSearchLocks(IndexLockScope tableRes,
                                                             PointInTimeBuilder pointInTimeBuilder,
                                                             IndicesOptions indicesOptions,
                                                             String index) {
        if (pointInTimeBuilder == null) {
            // With no point in time, a new search lock is acquired remotely with the default
            // keep-alive and this request's id.
            return tableRes.acquireSearchLock(esContext.getClient(), jobId, taskId,
                    requestId, keepAlive, indicesOptions, esContext.getThreadPool());
        } else {
            // With a point in time, the lock comes from the search context id decoded with the
            // named writeable registry, and an already-completed future is returned.
            SearchLock locks = SearchLock.fromSearchContext(index,
                    pointInTimeBuilder.getSearchContextId(esContext.getNamedWriteableRegistry()));
            return CompletableFuture.completedFuture(locks);
        }
    }
}

/*
 * Walks a query plan and, for each index searched by a plan node or a join request node, registers
 * a LockedIndex resource under one search resource per parser node. The constructor looks up the
 * job resource by job id. It then acquires the indices resource as that job resource's child, so
 * every per-index resource registered later hangs under it. The work happens in the pre-visit
 * hooks; the visit methods return null and build no result. Each LockedIndex gets a lock callback,
 * a version callback and an asynchronous release callback, and the first two stop the shared
 * stopwatch when their futures complete.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.query.JobContext;
import io.siren.federate.core.planner.join.JoinRequestNode;
import io.siren.federate.core.planner.join.NodeVisitor;
import io.siren.federate.core.planner.join.ParserNode;
import io.siren.federate.core.planner.join.PlanNodeImpl;
import io.siren.federate.core.planner.lock.LockedIndex;
import io.siren.federate.core.planner.lock.Resource;
import io.siren.federate.core.planner.lock.ResourceId;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.lock.SearchContextResource;
import io.siren.federate.core.util.ClusterIndexes;
import io.siren.federate.core.util.Stopwatch;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.builder.PointInTimeBuilder;

/**
 *
 * Visitor of the nodes of the query plan.
 * For every index searched by a node, registers a locked index resource
 * with its lock acquisition, version and release callbacks.
 *
 */
public class SearchNodeVisitor implements NodeVisitor<Void> {

    private final PlannerContext esContext;
    private final ResourceManager resources;
    /**
     * Parent for every per-index resource this visitor registers; it is created once in the
     * constructor.
     */
    private final Resource searchResource;
    private final ExecutorService executor;

    private final Stopwatch timeReport;
    private final TimeValue keepAlive;
    /**
     * Taken from the request preference and passed as the session id whenever a lock is acquired.
     */
    private final String sessionId;
    /**
     * Job id of the request; it is the key used for lock acquisition, fingerprinting and release.
     */
    private final String requestKey;

    public SearchNodeVisitor(PlannerContext esContext, JobContext jobContext, RequestContext requestContext, ExecutorService executorService, ParserNode parserNode, Stopwatch timeReport) {
        this.esContext = esContext;
        this.resources = jobContext.getResourceBlackboard();
        this.executor = executorService;
        this.timeReport = timeReport;
        this.sessionId = requestContext.getPreference();
        this.requestKey = requestContext.getJobId();
        // This is the current value of the search keep-alive setting configured on the cluster.
        this.keepAlive = esContext.getClusterService().getClusterSettings().get(SearchService.DEFAULT_KEEPALIVE_SETTING);
        Resource jobResource = resources.get(ResourceId.jobResourceId, requestContext.getJobId());
        // Keyed by the parser node's Dewey path, with the job resource as parent, so indices
        // resources of one job are told apart by parser node.
        searchResource = resources.acquireWithParent(ResourceId.indicesResourceId, parserNode.getDeweyPath().toString(), SearchContextResource::new, jobResource);
    }

    @Override
    public void preVisit(PlanNodeImpl node) {
        // Locks are planned before the node's children are visited.
        planSearch(node);
    }

    @Override
    public Void visit(PlanNodeImpl node, List<Void> children) {
        return null;
    }

    @Override
    public void preVisit(JoinRequestNode node) {
        // Join request nodes are planned exactly like plain plan nodes, through the shared
        // planSearch.
        planSearch(node);
    }

    @Override
    public Void visit(JoinRequestNode node, List<Void> children) {
        return null;
    }

    /**
     * Reads the point in time and indices options once from the node's search request; the
     * callbacks of every index of the node capture these same values.
     */
    private void planSearch(PlanNodeImpl node) {
        SearchRequest searchRequest = node.getSearchRequest();
        PointInTimeBuilder pointInTimeBuilder = searchRequest.pointInTimeBuilder();
        IndicesOptions indicesOptions = searchRequest.indicesOptions();
        for (String index : node.getIndices()) {
            // The LockedIndex is built by the factory lambda with the index name as id;
            // whenComplete runs on success and on failure, so the stopwatch is stopped either way.
            resources.acquireWithParentAndRelease(ResourceId.indexResourceId, index, id ->
                    new LockedIndex(id,
                            tableRes ->
                                    resolveLocks(tableRes, pointInTimeBuilder, indicesOptions, index)
                                        .whenComplete((searchLocks, throwable) -> timeReport.stop()),
                            tableRes ->
                                    fetchVersion(tableRes, indicesOptions)
                                        .whenComplete((version, throwable) -> timeReport.stop())), searchResource,
                            tableRes -> tableRes.releaseLocksAsync(esContext.getClient(), requestKey, executor, esContext.getClusterService()));
        }
    }

    /**
     * The version is the fingerprint the LockedIndex computes for this job key and the request's
     * indices options.
     */
    private CompletableFuture<Long> fetchVersion(LockedIndex tableRes, IndicesOptions indicesOptions) {
        return tableRes.computeFingerprint(esContext.getClient(), requestKey, indicesOptions);
    }

    /**
     * Three cases: with no point in time, a lock is acquired with the cluster keep-alive; with a
     * point in time on an index the local cluster knows, a lock is still acquired; otherwise the
     * locks come from the point in time itself.
     */
    private CompletableFuture<SearchLocks> resolveLocks(LockedIndex tableRes, PointInTimeBuilder pointInTimeBuilder, IndicesOptions indicesOptions, String index) {
        if (pointInTimeBuilder == null) {
            return tableRes.acquireLock(esContext.getClient(), requestKey, sessionId, keepAlive, indicesOptions, esContext.getClusterService());
        }
        if (ClusterIndexes.hasIndex(esContext.getClusterService(), index)) {
            return tableRes.acquireLock(esContext.getClient(), requestKey, sessionId, keepAlive, indicesOptions, esContext.getClusterService());
        }
        // The search context id is read from the point in time with the named writeable registry,
        // and the future is already complete, so whenComplete stops the stopwatch as soon as it is
        // attached.
        SearchLocks locks = SearchLocks.forIndex(index, pointInTimeBuilder.getSearchContextId(esContext.getNamedWriteableRegistry()));
        return CompletableFuture.completedFuture(locks);
    }

}

/*
 * Walks a parser-node tree and, for every plain or nested search node, registers one TABLE
 * resource per index on the job's resource blackboard. Each of these is parented by a PARSER_NODE
 * resource created for the given parser node under the job's resource. Creating a TableResource
 * immediately starts lock acquisition and fingerprinting for its index. The completion of each
 * records a step in the time report. The registered release function later frees the locks on the
 * supplied executor. The leave methods return null because the visitor builds no result.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.planning.JobContext;
import io.siren.federate.core.planner.tasknode.parser.NestedSearchNode;
import io.siren.federate.core.planner.tasknode.parser.ParserNode;
import io.siren.federate.core.planner.tasknode.parser.ParserNodeVisitor;
import io.siren.federate.core.planner.tasknode.parser.SearchNode;
import io.siren.federate.core.planner.resource.BlackboardKey;
import io.siren.federate.core.planner.resource.JobResourceUser;
import io.siren.federate.core.planner.tasknode.resource.ParserNodeResource;
import io.siren.federate.core.planner.resource.ResourceBlackboard;
import io.siren.federate.core.planner.resource.TableResource;
import io.siren.federate.core.util.IndexChecks;
import io.siren.federate.core.util.TimeReport;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.builder.PointInTimeBuilder;

public class SearchPlanVisitor implements ParserNodeVisitor<Void> {

	private final EsContext esContext;
	private final ResourceBlackboard resources;
	private final JobResourceUser jobResource;
	private final ExecutorService executor;
	private final TimeReport timeReport;

	private final TimeValue keepAlive;
	private final String preference;
	private final String jobId;

	/**
	 * The JOB resource for the request's job id is looked up on the blackboard. It becomes the
	 * parent of the PARSER_NODE resource registered here under the parser node's id.
	 */
	public SearchPlanVisitor(EsContext esContext, JobContext jobContext, RequestContext requestContext,
			ExecutorService executor, ParserNode parserNode,
			TimeReport timeReport) {
		this.esContext = esContext;
		this.resources = jobContext.getResourceBlackboard();
		this.executor = executor;
		this.timeReport = timeReport;
		this.preference = requestContext.getPreference();
		this.jobId = requestContext.getJobId();
		// This is the current value of the search keep-alive setting configured on the cluster.
		this.keepAlive = esContext.getClusterService().getClusterSettings().get(SearchService.DEFAULT_KEEPALIVE_SETTING);
		JobResourceUser job = resources.getResource(BlackboardKey.JOB, requestContext.getJobId());
		jobResource = resources.registerResource(BlackboardKey.PARSER_NODE, parserNode.getId().toString(),
				ParserNodeResource::new, job);
	}

	@Override
	public void visitSearchNode(SearchNode node) {
		registerIndexes(node);
	}

	@Override
	public Void leaveSearchNode(SearchNode node, List<Void> visits) {
		return null;
	}

	@Override
	public void visitNestedSearchNode(NestedSearchNode node) {
		registerIndexes(node);
	}

	@Override
	public Void leaveNestedSearchNode(NestedSearchNode node, List<Void> visits) {
		return null;
	}

	/**
	 * The point-in-time and indices options come from this node's search request. The lock and
	 * fingerprint factories for its indices capture them.
	 */
	private void registerIndexes(SearchNode node) {
		SearchRequest request = node.getSearchRequest();
		PointInTimeBuilder pointInTimeBuilder = request.pointInTimeBuilder();
		IndicesOptions indicesOptions = request.indicesOptions();
		for (String indexName : node.getIndices()) {
			// The factory receives the id the blackboard passes to it, while lock selection uses
			// the loop's index name. The release function frees the locks through
			// releaseLocksAsync.
			resources.registerReleasableResource(BlackboardKey.TABLE, indexName, (String id) -> {
				return new TableResource(id, (TableResource tableRes) -> {
					return acquireLocks(tableRes, pointInTimeBuilder, indicesOptions, indexName)
							.whenComplete((lock, e) -> timeReport.recordStep());
				}, (TableResource tableRes) -> {
					return fingerprintTable(tableRes, indicesOptions).whenComplete((fp, e) -> timeReport.recordStep());
				});
			}, jobResource, (TableResource tableRes) -> tableRes.releaseLocksAsync(esContext.getClient(), jobId,
					executor, esContext.getClusterService()));
		}
	}

	private CompletableFuture<Long> fingerprintTable(TableResource tableRes, IndicesOptions indicesOptions) {
		return tableRes.computeFingerprint(esContext.getClient(), jobId, indicesOptions);
	}

	private CompletableFuture<SearchLocks> acquireLocks(TableResource tableRes,
			PointInTimeBuilder pointInTimeBuilder, IndicesOptions indicesOptions, String indexName) {
		// Without a point in time, the index always needs its own search locks.
		if (pointInTimeBuilder == null) {
			return tableRes.acquireSearchLocks(esContext.getClient(), jobId, preference, keepAlive, indicesOptions,
					esContext.getClusterService());
		} else if (IndexChecks.requiresSearchLock(esContext.getClusterService(), indexName)) {
			return tableRes.acquireSearchLocks(esContext.getClient(), jobId, preference, keepAlive, indicesOptions,
					esContext.getClusterService());
		} else {
			// the point in time already holds the search contexts for this index
			SearchLocks locks = SearchLocks.ofIndex(indexName,
					pointInTimeBuilder.getSearchContextId(esContext.getNamedWriteableRegistry()));
			// No lock request is sent here. The locks are built from the point-in-time search
			// context id, and releaseLocksAsync later treats them like any other acquired locks.
			return CompletableFuture.completedFuture(locks);
		}
	}

}

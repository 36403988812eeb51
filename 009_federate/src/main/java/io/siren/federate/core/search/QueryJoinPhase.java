/*
 * Query step of the join search. For each shard routing it sends a query request over the
 * connection chosen by the iterator's cluster alias and the shard's current node. It then builds a
 * fetch phase over the same results object. Both methods are overrides of
 * AbstractSearchAsyncAction hooks. The results holder is created here and handed to the superclass
 * constructor, and createPhase later receives results of the same type.
 */
package io.siren.federate.core.search;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchTask;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.search.SearchPhaseResult;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.transport.Transport;

class QueryJoinPhase extends AbstractSearchAsyncAction<SearchPhaseResult> {

    private final SearchPhaseController searchPhaseController;

    QueryJoinPhase(Logger logger, SearchTransportService searchTransportService,
                   BiFunction<String, String, Transport.Connection> nodeIdToConnection,
                   Map<String, AliasFilter> aliasFilter, Map<String, Float> concreteIndexBoosts,
                   SearchPhaseController searchPhaseController, Executor executor, SearchJoinRequest request,
                   ActionListener<SearchResponse> listener,
                   GroupShardsIterator<ClusterShardIterator> shardsIts,
                   TransportSearchJoinAction.SearchTimeProvider timeProvider, long clusterStateVersion,
                   SearchTask task) {
        // The phase is named "query". The results holder is sized to the number of shard
        // iterators, giving one slot per shard group. The concurrency limit is the wrapped search
        // request's maximum concurrent shard requests.
        super("query", logger, searchTransportService, nodeIdToConnection, aliasFilter, concreteIndexBoosts, executor,
                request, listener, shardsIts, timeProvider, clusterStateVersion, task,
                searchPhaseController.newSearchPhaseResults(request.getSearchRequest(), shardsIts.size()),
                request.getSearchRequest().getMaxConcurrentShardRequests());
        this.searchPhaseController = searchPhaseController;
    }

    @Override
    protected void executePhaseOnShard(ClusterShardIterator shardIt, ShardRouting shard,
                                              SearchActionListener<SearchPhaseResult> listener) {
        // The connection uses both the cluster alias stored on the iterator and the node that
        // currently holds the shard, so each shard is queried in its own cluster. The shard
        // request is built from the same iterator and routing.
        getSearchTransportService().sendExecuteQuery(getConnection(shardIt.getClusterAlias(),
                shard.currentNodeId()), buildShardRequest(shardIt, shard), getTask(), listener);
    }

    @Override
    protected NamedCheckedRunnable createPhase(InitialSearchPhase.SearchPhaseResults<SearchPhaseResult> results,
                                               SearchJoinContext context) {
        // The next phase reuses the gathered query results and this controller, and gets the
        // context so it can report completion or failure.
        return new SearchJoinFetchPhase(results, searchPhaseController, context);
    }
}

/*
 * Contract between a join search action and its phases. It is an Executor, so phases can run work
 * through it. It is also the listener that receives the final SearchResponse or failure. Phases
 * hand control on through onPhaseDone with the current and next phase, and report problems through
 * onPhaseFailure or onShardFailure. Connections are looked up by cluster alias and node id.
 */
package io.siren.federate.core.search;

import java.util.concurrent.Executor;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.OriginalIndices;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchTask;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.search.SearchShardTarget;
import org.elasticsearch.search.internal.InternalSearchResponse;
import org.elasticsearch.search.internal.ShardSearchTransportRequest;
import org.elasticsearch.transport.Transport;

interface SearchJoinContext extends Executor, ActionListener<SearchResponse> {

    int getShardsCount();

    Logger getLogger();

    SearchTask getTask();

    SearchRequest getRequest();

    SearchResponse buildSearchResponse(InternalSearchResponse internalSearchResponse, String scrollId);

    void onPhaseFailure(NamedCheckedRunnable phase, String msg, Throwable cause);

    void onShardFailure(int shardIndex, @Nullable SearchShardTarget shardTarget, Exception e);

    Transport.Connection getConnection(String clusterAlias, String nodeId);

    SearchTransportService getSearchTransportService();

    /**
     * Frees a search context on the node behind the given connection. When the connection is null
     * nothing is sent, so callers that could not resolve a connection can still call this.
     */
    default void sendReleaseSearchContext(long contextId, Transport.Connection connection, OriginalIndices originalIndices) {
        if (connection != null) {
            getSearchTransportService().sendFreeContext(connection, contextId, originalIndices);
        }
    }

    ShardSearchTransportRequest buildShardRequest(ClusterShardIterator shardIt, ShardRouting shard);

    void onPhaseDone(NamedCheckedRunnable currentPhase, NamedCheckedRunnable nextPhase);
}

/*
 * Answers the items of one multi-get shard request for a virtual index with a single search
 * instead of per-document lookups. executeRequest requires a key field, builds a bool query with
 * one should term per requested id, caps the size at the item count and searches the request's
 * first index. buildResponse then matches hits to items by id and adds one GetResponse per item to
 * an empty shard response, at the item's original position. Requests and responses are built or
 * read through constructors found by reflection, and the item lists are read through
 * MultiGetShardAccessor.
 */
package io.siren.federate.connector.mget;

import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.action.search.VirtualIndexSearchRequest;
import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.codec.ReflectionUtil;

import java.lang.reflect.Constructor;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetShardRequest;
import org.elasticsearch.action.get.MultiGetShardResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.get.GetResult;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.seqno.SequenceNumbers;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportMultiGetShardAction extends JdbcRandomNodeAction<MultiGetShardRequest, MultiGetShardResponse>
        implements MultiGetShardAccessor {

    private final VirtualIndexService virtualIndexService;

    /**
     * Reads incoming shard requests from the stream; the base action's request reader calls it.
     */
    private static final Constructor<MultiGetShardRequest> shardRequestStreamConstructor = ReflectionUtil.getDeclaredConstructor(
            MultiGetShardRequest.class, StreamInput.class);

    private static final Constructor<MultiGetShardResponse> shardResponseConstructor = ReflectionUtil.getDeclaredConstructor(
            MultiGetShardResponse.class, StreamInput.class);
    /**
     * No-argument constructor used to start an empty shard response that buildResponse fills item
     * by item.
     */
    private static final Constructor<MultiGetShardResponse> emptyShardResponseConstructor = ReflectionUtil.getDeclaredConstructor(
            MultiGetShardResponse.class);

    @Inject
    public TransportMultiGetShardAction(
            Settings settings,
            TransportService transportService,
            ClusterService clusterService,
            ThreadPool threadPool,
            ActionFilters actionFilters,
            VirtualIndexService virtualIndexService) {
        super(
                settings,
                MultiGetShardActionType.NAME,
                transportService,
                clusterService,
                actionFilters,
                in -> ReflectionUtil.newInstance(shardRequestStreamConstructor, in),
                threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executorName() {
        // Runs on the GET thread pool, like the single get; the search it starts completes
        // asynchronously.
        return ThreadPool.Names.GET;
    }

    @Override
    protected ClusterBlockException checkBlocks(MultiGetShardRequest request, ClusterState state) {
        // As in the single get, the block is checked on the index of the virtual index
        // configurations.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.indicesIndexSetting.get(settings));
    }

    @Override
    protected MultiGetShardResponse readResponse(StreamInput in) {
        // Shard responses arriving over the transport layer are read reflectively from the stream.
        return ReflectionUtil.newInstance(shardResponseConstructor, in);
    }

    private void buildResponse(MultiGetShardRequest request,
                               VirtualIndexSearchResponse searchResponse,
                               ActionListener<MultiGetShardResponse> listener) {
        // Counts items in step with the request's locations list, so the item at index i is
        // answered at location i.
        int i = 0;

        MultiGetShardResponse multiGetShardResponse = ReflectionUtil.newInstance(emptyShardResponseConstructor);

        for(MultiGetRequest.Item item : getItems(request)) {
            boolean found = false;
            // Every item scans all hits, so duplicate ids in the request both get the same
            // matching hit.
            for(SearchHit hit : searchResponse.getSearchResponse().getHits()) {
                // Ids are compared exactly, and the first matching hit wins.
                if(hit.getId().equals(item.id())) {
                    // The source is rebuilt from the hit's source string as a new byte array.
                    BytesReference source = new BytesArray(hit.getSourceAsString());

                    // Index names carry the cluster alias when present: alias remote and index vi
                    // give remote:vi, and no alias gives just vi.
                    String indexName = (hit.getClusterAlias() == null ? "" : hit.getClusterAlias() + ":") + hit.getIndex();
                    // Found results carry no fields and no metadata fields, unlike the single get,
                    // which copies the hit's fields.
                    GetResult result = new GetResult(indexName, hit.getId(), SequenceNumbers.UNASSIGNED_SEQ_NO, SequenceNumbers.UNASSIGNED_PRIMARY_TERM, 1, true, source, null, null);
                    multiGetShardResponse.add(getRequestLocations(request).get(i), new GetResponse(result));
                    found = true;
                    break;
                }
            }
            if(!found) {
                // A missing item echoes its own requested index and id.
                GetResult result = new GetResult(item.index(), item.id(), SequenceNumbers.UNASSIGNED_SEQ_NO, SequenceNumbers.UNASSIGNED_PRIMARY_TERM, 1, false, null, null, null);
                multiGetShardResponse.add(getRequestLocations(request).get(i), new GetResponse(result));
            }
            i++;
        }

        listener.onResponse(multiGetShardResponse);
    }

    @Override
    protected void executeRequest(MultiGetShardRequest request, ActionListener<MultiGetShardResponse> listener) {
        try {
            VirtualIndex index = this.virtualIndexService.getVirtualIndex(request.index());
            // As in the single get, this exception is outside the IndexNotFoundException catch and
            // leaves executeRequest instead of going to the listener.
            if (index.getKeyFieldName() == null || index.getKeyFieldName().isEmpty()) {
                throw new ElasticsearchException("Virtual index: {} has no key field name defined.", request.index());
            }
            SearchRequest virtualIndexRequest = new SearchRequest();
            SearchSourceBuilder virtualIndexSourceBuilder = new SearchSourceBuilder();

            // Match any of the requested ids on the key field
            BoolQueryBuilder query = QueryBuilders.boolQuery();
            // Ids x, y and x give three should clauses, one per item, duplicates included.
            for(MultiGetRequest.Item item : getItems(request)) {
                query.should(new TermQueryBuilder(index.getKeyFieldName(), item.id()));
            }
            virtualIndexSourceBuilder.query(query);
            // Size equals the item count, so three items allow at most three hits back.
            virtualIndexSourceBuilder.size(getItems(request).size());

            // Only the first index named by the shard request is searched.
            virtualIndexRequest
                    .indices(new String[] { request.indices()[0] })
                    .source(virtualIndexSourceBuilder);

            // A search error goes to the listener unchanged; on success buildResponse answers
            // every item of the request.
            virtualIndexService.search(new VirtualIndexSearchRequest(virtualIndexRequest), ActionListener.wrap(
                    (VirtualIndexSearchResponse virtualIndexSearchResponse) -> {
                        buildResponse(request, virtualIndexSearchResponse, listener);
                    }, listener::onFailure
            ));
        } catch(IndexNotFoundException e) {
            listener.onFailure(new ElasticsearchException("Virtual index: {} not found.", request.index()));
        }
    }
}

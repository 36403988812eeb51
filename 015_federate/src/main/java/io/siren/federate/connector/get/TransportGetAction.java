/*
 * Answers a single-document get against a virtual index by running a search. executeRequest
 * resolves the virtual index through VirtualIndexService, requires it to define a key field, and
 * searches the requested index for a term match of the requested id on that field. When the search
 * completes, buildResponse turns the first hit, if there is one, into a found GetResult, or
 * otherwise into a not-found one, and hands it to the listener. Incoming requests are read with a
 * GetRequest constructor found by reflection, and the action runs on the GET thread pool.
 */
package io.siren.federate.connector.get;

import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.action.search.VirtualIndexSearchRequest;
import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.codec.ReflectionUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.get.GetResult;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.seqno.SequenceNumbers;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportGetAction extends JdbcRandomNodeAction<GetRequest, GetResponse> {

    /**
     * Looks up virtual index definitions by name and runs the searches that stand in for document
     * lookups.
     */
    private final VirtualIndexService virtualIndexService;

    /**
     * Found once, by class name, as the GetRequest constructor that takes a StreamInput; the
     * request reader passed to the base action calls it for each incoming request.
     */
    private static final Constructor<Runnable> getRequestConstructor = ReflectionUtil.getDeclaredConstructorByName(
            "org.elasticsearch.action.get.GetRequest", StreamInput.class);

    @Inject
    public TransportGetAction(
            Settings settings,
            TransportService transportService,
            ClusterService clusterService,
            ThreadPool threadPool,
            ActionFilters actionFilters,
            VirtualIndexService virtualIndexService) {
        // The base action gets the action name, the request reader and the thread pool; the reader
        // casts each reflectively built object to GetRequest.
        super(
                settings,
                "indices:data/read/federate/connector/get",
                transportService,
                clusterService,
                actionFilters,
                in -> (GetRequest) ReflectionUtil.newInstance(getRequestConstructor, in),
                threadPool);
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected String executorName() {
        return ThreadPool.Names.GET;
    }

    @Override
    protected ClusterBlockException checkBlocks(GetRequest request, ClusterState state) {
        // The block is checked on the index of the virtual index configurations, not on the
        // requested index.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.indicesIndexSetting.get(settings));
    }

    @Override
    protected GetResponse readResponse(StreamInput in) throws IOException {
        // The stream carries a serialized GetResult, which is read first and then wrapped.
        return new GetResponse(new GetResult(in));
    }

    private void buildResponse(@Nonnull GetRequest request,
                               @Nonnull VirtualIndexSearchResponse virtualIndexSearchResponse,
                               @Nonnull ActionListener<GetResponse> listener) {
        SearchResponse searchResponse = virtualIndexSearchResponse.getSearchResponse();
        // A document exists when the total hit count is above zero; with a total of 2, for
        // example, it exists and only the first hit is used.
        boolean exists = searchResponse.getHits().getTotalHits().value > 0 ? true : false;
        Map<String, DocumentField> fields = null;
        BytesReference source = null;
        String indexName = null;
        if(exists) {
            SearchHit hit = searchResponse.getHits().getHits()[0];
            fields = new HashMap<>();
            // Each field of the hit is copied into a fresh DocumentField under its own name, so
            // the result map is keyed by field name.
            for(DocumentField field : hit.getFields().values()) {
                fields.put(field.getName(), new DocumentField(field.getName(), field.getValues()));
            }
            // The source is taken from the same first hit after asUnpooled, so the returned bytes
            // are not tied to pooled buffers.
            source = searchResponse.getHits().getHits()[0].asUnpooled().getSourceRef();
            indexName = request.index();
        } else {
            indexName = request.index();
        }
        // The index is always the requested name, found or not. Version, sequence number and
        // primary term are fixed values. A missing document has null source and fields.
        GetResult result = new GetResult(indexName, request.id(), SequenceNumbers.UNASSIGNED_SEQ_NO, SequenceNumbers.UNASSIGNED_PRIMARY_TERM, 1, exists, source, fields, Collections.emptyMap());
        listener.onResponse(new GetResponse(result));
    }

    @Override
    protected void executeRequest(GetRequest request, ActionListener<GetResponse> listener) {
        try {
            // An unknown virtual index makes this throw IndexNotFoundException, which the catch
            // below turns into a listener failure naming the requested index.
            VirtualIndex index = this.virtualIndexService.getVirtualIndex(request.index());
            if (index.getKeyFieldName() == null || index.getKeyFieldName().isEmpty()) {
                // Only IndexNotFoundException is caught here, so this exception propagates out of
                // executeRequest instead of reaching the listener.
                throw new ElasticsearchException("Virtual index: {} has no key field name defined.", request.index());
            }
            SearchRequest virtualIndexRequest = new SearchRequest();
            // Look the document up by its key field
            virtualIndexRequest
                    .indices(request.indices())
                    .source(new SearchSourceBuilder()
                            .query(QueryBuilders.termQuery(index.getKeyFieldName(), request.id())));
            // The search completes asynchronously: a response goes to buildResponse and any error
            // goes straight to listener.onFailure.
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

/*
 * Serves virtual-index requests by forwarding them to a remote Elasticsearch cluster, reached
 * through the local node's internal client under the alias stored in the datasource's
 * RemoteClusterConfig. Handlers get the remote client from withRemoteClient, send an admin,
 * field-capabilities, point-in-time or search request, and pass their listener through
 * wrapWithThreadContext. Metadata calls present the remote indices and field mappings under one
 * catalog and one schema, both named with the empty string. Paged searches open a point in time
 * and run a first search. collectSearchPage then resends the same mutated SearchRequest with
 * search_after until MAX_RESULTS or the total is reached, and closes the point in time afterwards
 * or on failure. Search locks are points in time opened and closed on the remote cluster.
 */
package io.siren.federate.connector.query;

import io.siren.federate.connector.action.configdocument.validate.ConfigDocumentValidationResponse;
import io.siren.federate.connector.action.metadata.DatasourceMetadataRequest;
import io.siren.federate.connector.action.metadata.GetMetadataResponse;
import io.siren.federate.connector.action.metadata.MetadataResponse;
import io.siren.federate.connector.action.metadata.ResourceMetadata;
import io.siren.federate.connector.action.metadata.SchemaMetadata;
import io.siren.federate.connector.action.metadata.TableMetadataRequest;
import io.siren.federate.connector.action.metadata.DatasourceMetadata;
import io.siren.federate.connector.action.search.ConnectorSearchRequest;
import io.siren.federate.connector.action.search.ConnectorSearchResponse;
import io.siren.federate.connector.action.index.mappings.ConnectorFieldCapabilitiesRequest;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.RemoteClusterConfig;
import io.siren.federate.connector.datasource.RemoteDatasourceConfig;
import io.siren.federate.connector.fieldcaps.FieldCapabilitiesConverter;
import io.siren.federate.connector.resolver.ContextRestoringListener;
import io.siren.federate.connector.resolver.VirtualIndex;
import io.siren.federate.connector.resolver.VirtualIndexResolver;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.core.mappings.fieldcaps.FieldCapabilitiesResponse2;
import io.siren.federate.core.action.search.lock.LockCreateRequest;
import io.siren.federate.core.action.search.lock.LockCreateResponse;
import io.siren.federate.core.action.search.lock.LockReleaseRequest;
import io.siren.federate.core.action.search.lock.LockReleaseResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.action.search.ClosePointInTimeRequest;
import org.elasticsearch.action.search.ClosePointInTimeResponse;
import org.elasticsearch.action.search.OpenPointInTimeRequest;
import org.elasticsearch.action.search.OpenPointInTimeResponse;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.action.search.SearchContextIdForNode;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.search.TransportClosePointInTimeAction;
import org.elasticsearch.action.search.TransportOpenPointInTimeAction;
import org.elasticsearch.action.search.TransportSearchAction;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.SearchShardTarget;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.search.internal.InternalSearchResponse;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.tasks.CancellableTask;

/**
 * A 'RemoteClusterConnector' manages the remote clusters connections and reacts to virtual index
 * requests 
 */
public class RemoteClusterConnector implements QueryHandler {

    /**
     * Read on every call rather than cached, so changes to MAX_RESULTS, PAGE_SIZE and
     * PIT_KEEP_ALIVE apply to the next request.
     */
    protected final ClusterSettings clusterSettings;
    /**
     * Needed in acquireSearchLock to decode a point-in-time id into its per-shard search contexts.
     */
    protected final NamedWriteableRegistry namedWriteableRegistry;
    /**
     * Supplies the local node that releaseSearchLock reports as the node result.
     */
    protected final ClusterService clusterService;
    
    // internal client of the local cluster, used to reach the remote clusters
    protected final Client client;
    /**
     * Applied to a SearchRequest before it is sent. It is built once from the injected resolver
     * and shared by every request.
     */
    protected final SearchRewriter searchRewriter;
    protected final static Logger logger = LogManager.getLogger(RemoteClusterConnector.class);

    
    /**
     * Built by the injector; the only derived state is the SearchRewriter.
     */
    @Inject
    public RemoteClusterConnector(
        ClusterSettings clusterSettings,
        NamedWriteableRegistry namedWriteableRegistry, 
        ClusterService clusterService, 
        Client internalClient, 
        VirtualIndexResolver virtualIndexResolver 
    ) {
        this.clusterSettings = clusterSettings;
        this.namedWriteableRegistry = namedWriteableRegistry;
        this.clusterService = clusterService;
        this.client = internalClient;
        this.searchRewriter = new SearchRewriter(virtualIndexResolver);
    }

    /**
     * The consumer runs synchronously, once, on the calling thread. Because the direct executor is
     * used, remote responses are handled on the thread that receives them, with no hand-off to
     * another pool.
     */
    protected void withRemoteClient(Datasource datasource, Consumer<Client> remoteClientConsumer) {
        String clusterAlias = datasource.getConfig(RemoteClusterConfig.class).getClusterAlias();
        // Get a client for the remote cluster registered under the datasource's cluster alias.
        Client remoteClient = client.getRemoteClusterClient(clusterAlias, EsExecutors.DIRECT_EXECUTOR_SERVICE);
        remoteClientConsumer.accept(remoteClient);
    }

    /**
     * Mutates the hits in place. Only the index name of each shard id changes; the index UUID,
     * shard number and node id are kept, and the cluster alias is dropped. Example: a hit from
     * remote shard [logs][uuid][2] searched through virtual index "vi" becomes [vi][uuid][2].
     */
    protected void rewriteShardTargets(String virtualIndexName, SearchResponse searchResponse) {
        // A response without hits is left untouched.
        if (searchResponse.getHits().getHits().length != 0) {
            // as we're returning hits from the remote cluster, we need to re-write the
            // shard targets so that calls to fetch search results (which contain the shard ids) can be routed 
            // to the right shard within the local cluster
            for (SearchHit hit : searchResponse.getHits()) {
                SearchShardTarget shard = hit.getShard();
                ShardId oldShardId = shard.getShardId();
                ShardId newShardId = new ShardId(virtualIndexName, oldShardId.getIndex().getUUID(),oldShardId.getId());
                hit.shard(new SearchShardTarget(shard.getNodeId(), newShardId, null));
            }
        }
    }  

    /**
     * Get the catalog and schema parameters and checks its conditions. We are not using
     *  catalogs and schemas for any sort of query parse.
     */
    private boolean checkCatalogAndSchema(String catalog, String schema, ActionListener listener) {
        // Only a null or blank catalog and schema are accepted. Any other value fails the listener
        // and returns false, and callers must then stop. Example: "" passes, while "main" fails
        // with "Catalog [main] not found.".
        if (catalog != null && !StringUtils.isBlank(catalog)) {
            listener.onFailure(new ElasticsearchParseException("Catalog [{}] not found.", catalog));
            return false;
        }
        if (schema != null && !StringUtils.isBlank(schema)) {
            listener.onFailure(new ElasticsearchParseException("Schema [{}] not found.", schema));
            return false;
        }  
        return true;
    }

    /**
     * Reports success with both flags true as soon as a remote client has been obtained. No
     * request is sent to the remote cluster to check the connection.
     */
    @Override
    public void validateConfigDocument(Datasource decryptedDatasource, ActionListener<ConfigDocumentValidationResponse> listener) {
        withRemoteClient(decryptedDatasource, remoteClient -> 
            listener.onResponse(new ConfigDocumentValidationResponse(decryptedDatasource.getId(), true, true)));
    }

    @Override
    public void getDatasourceMetadata(DatasourceMetadataRequest request, Datasource decryptedDatasource, ActionListener<MetadataResponse> listener) {
        String catalog = request.getCatalog();
        String schema = request.getSchema();
    
        // The listener has already been failed when this returns false, so the method only has to
        // return.
        if (!checkCatalogAndSchema(catalog, schema, listener)) {
            return;
        }

        // The GetIndexRequest carries no index names. The indices in the response become the
        // resources of the single schema.
        withRemoteClient(decryptedDatasource, remoteClient -> remoteClient.admin().indices().getIndex(new GetIndexRequest(), wrapWithThreadContext(ActionListener.wrap(
            (GetIndexResponse response) -> {
                DatasourceMetadata.DatasourceMetadataBuilder metadataBuilder = DatasourceMetadata.builder();
                // The empty-named catalog and schema stand for the whole remote cluster, since
                // catalogs and schemas are not modelled.
                SchemaMetadata.SchemaMetadataBuilder schemaBuilder = metadataBuilder.addCatalog("").addSchema("");
    
                // Resources are listed only when the request carried a schema, which here can only
                // be blank. With a null schema, the response holds the empty catalog and schema
                // with no resources.
                if (schema != null) {
                    String[] indices = response.getIndices();
                    if (indices != null) {
                        for (String index : indices) {
                            schemaBuilder.addResource(index);
                        }
                    }
                }
                // The flag is always true on this path; remote errors reach listener.onFailure
                // instead.
                listener.onResponse(new MetadataResponse(decryptedDatasource.getId(), true, metadataBuilder.build()));
            },
            listener::onFailure
            ), remoteClient))
        );
        
    }

    @Override
    public void getTableMetadata(TableMetadataRequest request, Datasource decryptedDatasource, ActionListener<GetMetadataResponse> listener) {
        String datasourceId = request.getDatasourceId();
        String catalog = request.getCatalog();
        String schema = request.getSchema();
        String remoteIndex = request.getResource();
        
        // Unlike getDatasourceMetadata, null is rejected here. Combined with the check below, only
        // blank values such as "" get through for the catalog and schema.
        if (catalog == null) {
            listener.onFailure(new ElasticsearchException("Catalog [] not found in datasource [{}].", datasourceId));
            return;
        }

        if (schema == null) {
            listener.onFailure(new ElasticsearchException("Schema [] not found in datasource [{}].", datasourceId));
            return;
        }

        if (!checkCatalogAndSchema(catalog, schema, listener)) {
            return;
        }

        // A table lookup needs a concrete remote index name.
        if (StringUtils.isBlank(remoteIndex)) {
            listener.onFailure(new ElasticsearchParseException("The resource is missing."));
            return;
        }

        // Asks for the mappings of every field ("*") of the single requested index.
        withRemoteClient(decryptedDatasource, remoteClient -> remoteClient.admin().indices().getFieldMappings(
            new GetFieldMappingsRequest()
                .fields(new String[]{"*"})
                .indices(new String[]{remoteIndex}),
            wrapWithThreadContext(ActionListener.wrap(
                (GetFieldMappingsResponse response) -> {
                    // The mappings are looked up under the exact requested name. When there is no
                    // entry for it, resourceMetadata stays null and the response is still sent as
                    // successful.
                    Map<String, GetFieldMappingsResponse.FieldMappingMetadata> fields = response.mappings().get(remoteIndex);
                    ResourceMetadata resourceMetadata = null;
        
                    if (fields != null) {
                        ResourceMetadata res = new ResourceMetadata(remoteIndex);
                        // _id always serves as the primary key. Each field name in the mapping
                        // response becomes a column.
                        res.addPrimaryKey("_id");
                        fields.forEach((field, meta) -> res.addColumn(field));
                        resourceMetadata = res;
                    }
        
                    // We are not supporting catalogs or schemas, sending catalog and schema received into the request
                    listener.onResponse(new GetMetadataResponse(
                        decryptedDatasource.getId(),
                        true,
                        catalog,
                        schema,
                        remoteIndex,
                        resourceMetadata)
                    );
                },
                listener::onFailure
        ), remoteClient)));
     
    }

    /**
     * Opens a point in time on one index, forwarding the routing and preference. The raw listener
     * receives an OpenPointInTimeResponse, which extractPointInTimeId expects.
     */
    protected void openPointInTime(String index, String routing, String preference, TimeValue keepAlive, Client client, ActionListener listener) {
        OpenPointInTimeRequest request = new OpenPointInTimeRequest(new String[]{index}).keepAlive(keepAlive).routing(routing).preference(preference);
        client.execute(TransportOpenPointInTimeAction.TYPE, request, listener);
    }

    /**
     * Casts blindly, so it is only valid for responses from openPointInTime.
     */
    protected String extractPointInTimeId(ActionResponse response) {
        OpenPointInTimeResponse pitResponse = (OpenPointInTimeResponse)response;
        return pitResponse.getPointInTimeId();
    }

    /**
     * Closes the point in time on the remote cluster; the listener receives a
     * ClosePointInTimeResponse.
     */
    protected void closePointInTime(String pit, Client client, ActionListener listener) {
        ClosePointInTimeRequest closePointInTimeRequest = new ClosePointInTimeRequest(pit);
        client.execute(TransportClosePointInTimeAction.TYPE, closePointInTimeRequest, listener);
    }

    /**
     * Paged search: open a point in time on the concrete index, run the first page through the
     * other executeSearch, then let collectSearchPage fetch the rest and close the point in time.
     */
    @Override
    public void executeSearch(ConnectorSearchRequest request, Datasource encryptedDatasource, VirtualIndex index, ActionListener<ConnectorSearchResponse> listener, CancellableTask task) {
        int maxValues = clusterSettings.get(ConnectorSettings.MAX_RESULTS);
        int pageSize = clusterSettings.get(ConnectorSettings.PAGE_SIZE);
        // PIT_KEEP_ALIVE is read as a number of seconds.
        TimeValue keepAlive = TimeValue.timeValueSeconds(clusterSettings.get(ConnectorSettings.PIT_KEEP_ALIVE).intValue());
        SearchRequest searchRequest = request.getSearchRequest();
        long startTimestamp = System.currentTimeMillis();

        withRemoteClient(encryptedDatasource, rc -> openPointInTime(index.getConcreteIndexName(), request.getSearchRequest().routing(), request.getSearchRequest().preference(), keepAlive, rc,
            wrapWithThreadContext(ActionListener.wrap(r -> {
                // Holds the id from the open call; later pages may carry a newer id, which
                // collectSearchPage uses instead.
                String pointInTimeId = extractPointInTimeId((ActionResponse)r);
                assert pointInTimeId != null;

                // Closes the point in time once paging is done or has failed.
                Consumer<String> closePointInTime = pit -> closePointInTime(pit, rc,
                wrapWithThreadContext(ActionListener.wrap((releaseResp) -> {
                    // A successful close is only logged. A failed close is logged as a warning and
                    // never reaches the caller, whose listener has already been answered or
                    // failed.
                    logger.debug("Release search locks from the projection on the virtual index {}", index.getName());
                }, e -> logger.warn("Failed to close the point in time on the virtual index " + index.getName(), e)), rc));

                // The caller's SearchRequest is modified in place. The same object is reused for
                // every following page.
                searchRequest.source().pointInTimeBuilder(new PointInTimeBuilder(pointInTimeId));
                // search_after needs sort values on every hit. Without a sort, the point-in-time
                // tiebreaker provides them, and the long unmapped type keeps indices without the
                // field from failing.
                if (searchRequest.source().sorts() == null) {
                    searchRequest.source().sort(SortBuilders.pitTiebreaker().unmappedType("long"));
                }
                // The first page holds at most PAGE_SIZE hits and never more than MAX_RESULTS.
                // Example: PAGE_SIZE 1000 and MAX_RESULTS 250 give a first page of 250.
                searchRequest.source().size(Math.min(pageSize, maxValues));
                // Rewriting happens once, after the point in time and the sort are set. Later
                // pages send the already rewritten request.
                searchRewriter.rewrite(searchRequest);
                // Execute the search.
                executeSearch(rc, encryptedDatasource, index, request, wrapWithThreadContext(ActionListener.wrap(
                    (ConnectorSearchResponse response) -> {
                        SearchResponse searchResponse = response.getSearchResponse();
                        // Initial list capacity is min(total hits, MAX_RESULTS). The long is cast
                        // to int only when it is below MAX_RESULTS, so it fits. Example: 40 total
                        // with a cap of 100 gives 40.
                        int size = searchResponse.getHits().getTotalHits().value < maxValues ? (int)searchResponse.getHits().getTotalHits().value : maxValues;
                        List<SearchHit> hits = new ArrayList<>(size);
                        // Start and end are both set to the start time here; collectSearchPage
                        // later replaces the end time and the SearchResponse.
                        ConnectorSearchResponse finalResponse = new ConnectorSearchResponse(encryptedDatasource.getId(), searchResponse, response.getMetadata(), startTimestamp, startTimestamp);
                        finalResponse.setDatasourceId(encryptedDatasource.getId());
                        finalResponse.setMetadata(response.getMetadata());
                        finalResponse.setStartTime(startTimestamp);
        
                        // request.getSearchRequest() is the same object configured above, so the
                        // following pages inherit its point in time, sort and size.
                        collectSearchPage(rc, request.getSearchRequest(), hits, searchResponse, finalResponse, listener, index, maxValues, closePointInTime);
                
                }, exception -> {
                    // A failed first page still opened a point in time, so it is closed before the
                    // failure is reported.
                    closePointInTime.accept(pointInTimeId);
                    listener.onFailure(exception);
                }), rc));
            }, listener::onFailure), rc
        )));       
    }

    /**
     * Called once per page. Each remote response calls it again with the same hits list,
     * finalResponse and close callback, so these accumulate across pages until a stop condition is
     * met.
     */
    protected void collectSearchPage(Client remoteClient, SearchRequest request, List<SearchHit> hits, SearchResponse searchResponse, ConnectorSearchResponse finalResponse,
        ActionListener<ConnectorSearchResponse> listener, VirtualIndex index, int maxValues, Consumer<String> closePointInTime) {

        // The latest response's id is used, both for the next page and for the final close.
        String pointInTimeId = searchResponse.pointInTimeId();
        assert pointInTimeId != null;
        
        // Shard targets of each page are renamed before its hits are kept.
        rewriteShardTargets(index.getName(), searchResponse);
        // Add results.
        for (SearchHit searchHit : searchResponse.getHits()) {
            // These hit objects, already rewritten, are the ones returned in the final response.
            hits.add(searchHit);
        }

        // Continue only if we aren't done paging.
        if (hits.size() < maxValues && searchResponse.getHits().getHits().length > 0 && (searchResponse.getHits().getTotalHits().value > maxValues ||
                searchResponse.getHits().getTotalHits().value != hits.size()))
        {
            // Do another query with search_after set to the last entry.
            Object[] searchAfter = hits.get(hits.size() - 1).getSortValues();
            // The same SearchRequest object is changed in place and sent again for every page, so
            // only the point in time, search_after and the size differ between pages.
            request.source().pointInTimeBuilder(new PointInTimeBuilder(pointInTimeId)).searchAfter(searchAfter);
            // Paging goes on while under the cap, the last page was not empty and more hits
            // remain. The last hit exists because that page was not empty. Example: total 230, cap
            // 100, page size 40: the pages hold 40, 40 and then min(40, 20) = 20, giving 100 hits,
            // and then it stops.
            request.source().size(Math.min(request.source().size(), maxValues - hits.size()));
            // Later pages go straight to the search action, skipping the rewriter and the other
            // executeSearch. Shard targets are renamed in the next collectSearchPage call.
            remoteClient.execute(TransportSearchAction.TYPE, request, wrapWithThreadContext(ActionListener.wrap(
                (SearchResponse response) -> {                 
                    // Accumulate.
                    collectSearchPage(remoteClient, request, hits, response, finalResponse, listener, index, maxValues, closePointInTime);              
            }, exception -> {
                // A failed page discards the hits gathered so far, closes the point in time and
                // fails the listener.
                closePointInTime.accept(pointInTimeId);
                listener.onFailure(exception);
            }), remoteClient
            ));
        }
        else {
            // We're done. Compile the final hit collection.
            finalResponse.setEndTime(System.currentTimeMillis());
            // Marks the result as cut short when the total exceeds the collected hits. Example:
            // 230 total with 100 collected gives true.
            boolean truncated = searchResponse.getHits().getTotalHits().value > hits.size();
            // Total hits and max score come from the last page received.
            SearchHits searchHits = new SearchHits(hits.toArray(new SearchHit[0]), searchResponse.getHits().getTotalHits(), searchResponse.getHits().getMaxScore());
            InternalSearchResponse internal = new InternalSearchResponse(searchHits, null, null, null, truncated, false, searchResponse.getNumReducePhases());
            // The merged hits are presented as one response with a null scroll id, single-shard
            // counts and no shard failures.
            finalResponse.setSearchResponse(new SearchResponse(internal, null, 1, 1, 1, finalResponse.getClusterAlias(), new ShardSearchFailure[0], SearchResponse.Clusters.EMPTY));
            
            // The caller is answered first; closing the point in time afterwards cannot change the
            // result.
            listener.onResponse(finalResponse);
            closePointInTime.accept(pointInTimeId);
        }
    }

    /**
     * A lock is a point in time on the concrete index, opened with the request's preference and no
     * routing. It is returned as one ShardLock per shard in its decoded id.
     */
    @Override
    public void acquireSearchLock(LockCreateRequest request, Datasource targetDatasource, VirtualIndex index, ActionListener<LockCreateResponse> listener) {
        TimeValue keepAlive = TimeValue.timeValueSeconds(clusterSettings.get(ConnectorSettings.PIT_KEEP_ALIVE).intValue());        
        withRemoteClient(targetDatasource, rc -> openPointInTime(index.getConcreteIndexName(), null, request.getPreference(), keepAlive, rc, wrapWithThreadContext(ActionListener.wrap(r -> {
            String pointInTimeId = ((OpenPointInTimeResponse)r).getPointInTimeId();
            assert pointInTimeId != null;

            // Decoding needs the registry so that the id's named writeables can be read.
            SearchContextId searchContextId = SearchContextId.decode(namedWriteableRegistry, pointInTimeId);
            // Each shard entry becomes a lock holding the node, the shard id and that shard's
            // search context id.
            List<LockCreateResponse.ShardLock> shardResponses = searchContextId.shards().entrySet().stream()
            //{uag59j4TRNqrTR7l-wNSZw==: [RPyWABWpR5mAuaywckdC_w][remote_cluster-streaming][0], r0UxYBRrSyuKIiO45lbRUw==: [FB3caDdjSZ-HLWwuvFbiUg][remote_cluster-streaming][0]}
            // to
            //[[uag59j4TRNqrTR7l-wNSZw==, [remote_cluster-streaming][0]], [r0UxYBRrSyuKIiO45lbRUw==, [remote_cluster-streaming][0]]]
            .map(e -> new LockCreateResponse.ShardLock(((SearchContextIdForNode) e.getValue()).getNode(), e.getKey(), ((SearchContextIdForNode) e.getValue()).getSearchContextId()))
            .collect(Collectors.toList());

            // Counts every decoded shard as both total and successful, with zero skipped and zero
            // failed.
            LockCreateResponse response = new LockCreateResponse(searchContextId.shards().size(), searchContextId.shards().size(), 0, 0, Collections.emptyList());
            response.setShardLocks(shardResponses);

            listener.onResponse(response);
        }, listener::onFailure), rc)));
    }

    /**
     * Releasing a lock closes the point in time stored in the request's lock context. The outcome
     * is reported as a single node result.
     */
    @Override
    public void releaseSearchLock(LockReleaseRequest request, Datasource targetDatasource, VirtualIndex index, ActionListener<LockReleaseResponse> listener) {
        // The cluster alias also names the cluster in the release response.
        String clusterAlias = targetDatasource.getConfig(RemoteClusterConfig.class).getClusterAlias();

        withRemoteClient(targetDatasource, rc -> closePointInTime(request.getLockContext().getPointInTimeId(), rc, wrapWithThreadContext(ActionListener.wrap(r -> {
            int numFreed = ((ClosePointInTimeResponse)r).getNumFreed();
            boolean succeeded = ((ClosePointInTimeResponse)r).isSucceeded();

            List<LockReleaseResponse.NodeResult> nodes = new ArrayList<>();
            // The freed count goes to the success column when the close succeeded, otherwise to
            // the failure column. Example: 3 freed with success gives (3, 3, 0); without success
            // it gives (3, 0, 3).
            nodes.add(new LockReleaseResponse.NodeResult(clusterService.localNode(), numFreed, succeeded ? numFreed : 0, succeeded ? 0 : numFreed));

            LockReleaseResponse response = new LockReleaseResponse(new ClusterName(clusterAlias), nodes, Collections.emptyList());
            listener.onResponse(response);
        }, listener::onFailure), rc)));
    }

    /**
     * Single-request path: no point in time and no paging, so the number of hits is whatever the
     * rewritten request asks for.
     */
    @Override
    public void search(ConnectorSearchRequest request, Datasource encryptedDatasource, VirtualIndex index, ActionListener<ConnectorSearchResponse> listener, CancellableTask task) {
        searchRewriter.rewrite(request.getSearchRequest());
        withRemoteClient(encryptedDatasource, remoteClient -> executeSearch(remoteClient, encryptedDatasource, index, request, listener));
    }

    /**
     * Sends one search, renames the shard targets to the virtual index and records start and end
     * times. Metadata is left null.
     */
    protected void executeSearch(Client remoteClient, Datasource encryptedDatasource, VirtualIndex index, ConnectorSearchRequest virtualIndexSearchRequest, ActionListener<ConnectorSearchResponse> listener) {
        SearchRequest searchRequest = virtualIndexSearchRequest.getSearchRequest();
        long start = System.currentTimeMillis();
        // Both search paths send their first request through here.
        remoteClient.search(searchRequest, wrapWithThreadContext(ActionListener.wrap(
            (SearchResponse response) -> {
                rewriteShardTargets(index.getName(), response);
                listener.onResponse(new ConnectorSearchResponse(encryptedDatasource.getId(), response, null, start, System.currentTimeMillis()));
            }, listener::onFailure),
            remoteClient)
        );
    }

    @Override
    public void resolveVirtualIndex(Datasource encryptedDatasource, VirtualIndex virtualIndex, ActionListener<String> listener) {
        // Throws on the calling thread instead of failing the listener.
        throw new ElasticsearchException("Default query is not implemented in remote Elasticsearch clusters");
    }

    /**
     * Asks the remote cluster for field capabilities of the concrete index, with the caller's
     * fields and indices options. Each returned index name is prefixed with the datasource's
     * cluster prefix.
     */
    @Override
    public void getIndexMappings(ConnectorFieldCapabilitiesRequest request, Datasource encryptedDatasource, VirtualIndex index, ActionListener<FieldCapabilitiesResponse2> listener) {
        withRemoteClient(encryptedDatasource, remoteClient -> remoteClient.fieldCaps(
            new FieldCapabilitiesRequest()
                .indices(new String[]{index.getConcreteIndexName()})
                .fields(request.getFields())
                .indicesOptions(request.indicesOptions()),
                wrapWithThreadContext(ActionListener.wrap((FieldCapabilitiesResponse response) -> {
                    String[] responseIndices = response.getIndices();
                    // <cluster prefix>:index
                    String[] resolvedIndices = new String[responseIndices.length];
                    int i = 0;
                    for (String responseIndex : responseIndices) {
                        // The connection config must be a RemoteDatasourceConfig, or the cast
                        // fails. Example: prefix p and remote index logs give "p:logs".
                        resolvedIndices[i++] = ((RemoteDatasourceConfig)encryptedDatasource.getConnectionConfig()).getClusterPrefix(index.getName()) + ":" + responseIndex;
                    }
                    // Converts the remote capabilities map into the module's own response type.
                    listener.onResponse(new FieldCapabilitiesResponse2(resolvedIndices, FieldCapabilitiesConverter.convert(response.get())));
                }, listener::onFailure), remoteClient)
            ));
    }

    /**
     * Every remote callback in this class is passed through here. It hands the listener to
     * ContextRestoringListener along with the thread context of the given client's thread pool.
     */
    protected <R> ActionListener<R> wrapWithThreadContext(ActionListener<R> listener, Client client) {
        return ContextRestoringListener.wrap(listener, client.threadPool().getThreadContext());
    }
}

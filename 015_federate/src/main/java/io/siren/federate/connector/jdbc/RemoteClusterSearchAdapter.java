/*
 * Connects virtual indices to indices on a remote Elasticsearch cluster, reaching that cluster
 * through a remote cluster client found from the datasource's cluster alias. Metadata, mapping and
 * field-capability calls are sent to the remote index, and the index names in their answers get
 * the datasource's index prefix and a colon. Plain searches are rewritten and sent as they are.
 * Projections open a point in time, fetch pages with search_after until maxValues hits or the
 * result set runs out, then close it. Search locks are point-in-time ids that are opened and
 * closed on the remote side, and every asynchronous listener is wrapped with the remote client's
 * thread context.
 */
package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.action.FieldCapability;
import io.siren.federate.connector.api.FieldMappingsResponseFactory;
import io.siren.federate.connector.api.MappingsResponseFactory;
import io.siren.federate.connector.action.MergedFieldCapsResponse;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.api.indices.fieldcaps.FieldCapsRequest;
import io.siren.federate.connector.search2.VirtualIndexSearchRequest;
import io.siren.federate.connector.search2.VirtualIndexSearchResponse;
import io.siren.federate.connector.tables.Catalogs;
import io.siren.federate.connector.tables.GetTableRequest;
import io.siren.federate.connector.tables.GetTableResponse;
import io.siren.federate.connector.tables.Schema;
import io.siren.federate.connector.api.tables.Table;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceSpec;
import io.siren.federate.connector.datasource.RemoteClusterConfig;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.transport.metadata.MetadataRequest;
import io.siren.federate.connector.transport.metadata.MetadataResponse;
import io.siren.federate.connector.virtualindex.IndexNames;
import io.siren.federate.connector.virtualindex.ThreadContextWrapper;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.LockCreateRequest;
import io.siren.federate.core.action.search.lock.LockReleaseRequest;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsRequest;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.action.search.ClosePointInTimeAction;
import org.elasticsearch.action.search.ClosePointInTimeRequest;
import org.elasticsearch.action.search.ClosePointInTimeResponse;
import org.elasticsearch.action.search.OpenPointInTimeAction;
import org.elasticsearch.action.search.OpenPointInTimeRequest;
import org.elasticsearch.action.search.OpenPointInTimeResponse;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.ClusterSettings;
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
 * This class uses a remote client to dispatch the operations to the remote datasource.
 */
public class RemoteClusterSearchAdapter implements Connector {

    /**
     * Read on each project and createSearchLock call, so changes to MAX_VALUES, PAGE_SIZE and
     * KEEP_ALIVE_SECONDS apply to the next projection or lock.
     */
    protected final ClusterSettings clusterSettings;
    /**
     * Needed by createSearchLock to decode a point-in-time id into its per-shard search contexts.
     */
    protected final NamedWriteableRegistry namedWriteableRegistry;
    /**
     * Only used for the local node that is reported in the release-lock response.
     */
    protected final ClusterService clusterService;
    /**
     * The local client; each operation gets a remote cluster client from it through
     * withRemoteClient.
     */
    protected final Client client;
    /**
     * Shared by search and project, which both rewrite the outgoing SearchRequest in place before
     * it is sent.
     */
    protected final RequestRewriter requestRewriter;
    protected final static Logger logger = LogManager.getLogger(RemoteClusterSearchAdapter.class);

    /**
     * Built by injection; the IndexNames resolver is used only to build the RequestRewriter.
     */
    @Inject
    public RemoteClusterSearchAdapter(
            ClusterSettings clusterSettings,
            NamedWriteableRegistry namedWriteableRegistry,
            ClusterService clusterService,
            Client internalClient,
            IndexNames virtualIndexResolver
    ) {
        this.clusterSettings = clusterSettings;
        this.namedWriteableRegistry = namedWriteableRegistry;
        this.clusterService = clusterService;
        this.client = internalClient;
        this.requestRewriter = new RequestRewriter(virtualIndexResolver);
    }
    
    /**
     * Every remote operation in this class runs inside this method, so a datasource without a
     * RemoteClusterConfig fails here before any request is sent.
     */
    protected void withRemoteClient(Datasource datasource, Consumer<Client> remoteClientConsumer) {
        String clusterAlias = datasource.getConfig(RemoteClusterConfig.class).getClusterAlias();
        // The remote client is closed by try-with-resources as soon as the consumer returns.
        try (Client remoteClient = client.getRemoteClusterClient(clusterAlias)) {
            remoteClientConsumer.accept(remoteClient);
        } 
    }

    /**
     * Rewrites the index name of each hit's shard to the virtual index name. The index UUID, the shard number and the node ID are kept untouched.
     */
    protected void remapHitShards(final String virtualIndexName, final SearchResponse searchResponse) {
        // An empty page has nothing to remap, so the loop is skipped.
        if (searchResponse.getHits().getHits().length != 0) {
            for (SearchHit hit : searchResponse.getHits()) {
                SearchShardTarget shard = hit.getShard();
                ShardId oldShardId = shard.getShardId();
                // The node ID is kept untouched.
                ShardId newShardId = new ShardId(virtualIndexName, oldShardId.getIndex().getUUID(), oldShardId.getId());
                // The shard target is rebuilt with a null cluster alias, so hits look as if they
                // came from the virtual index on this cluster and not from the remote alias.
                hit.shard(new SearchShardTarget(shard.getNodeId(), newShardId, null));
            }
        }
    }

    /**
     * Remote clusters expose a single unnamed catalog and schema, so only null or blank values
     * pass. On a named value, the listener has already been failed when false comes back, and the
     * caller must return at once.
     */
    private boolean validateCatalogAndSchema(String catalog, String schema, ActionListener listener) {
        if (catalog!=null && !StringUtils.isBlank(catalog)) {
            listener.onFailure(new ElasticsearchParseException("Catalog [{}] not found.", catalog));
            return false;
        }
        if (schema!=null && !StringUtils.isBlank(schema)) {
            listener.onFailure(new ElasticsearchParseException("Schema [{}] not found.", schema));
            return false;
        }
        return true;
    }

    /**
     * A datasource counts as valid if the remote cluster answers an index stats request for all
     * indices; the stats themselves are ignored.
     */
    @Override
    public void validateDatasource(Datasource decryptedDatasource, ActionListener<ConfigValidateResponse> listener) {
        withRemoteClient(decryptedDatasource, remoteClient -> {
            remoteClient.admin().indices().stats(new IndicesStatsRequest().all(), 
                wrapWithThreadContext(
                        ActionListener.wrap(
                                (IndicesStatsResponse response) -> {
                                    // Any remote error takes the failure path instead, so a
                                    // validation response is only built on success.
                                    listener.onResponse(new ConfigValidateResponse(decryptedDatasource.getId(), true, true));
                                },
                                listener::onFailure
                        ),
                        remoteClient
                ));
        });
    }

    @Override
    public void getDatasourceMetadata(MetadataRequest request, Datasource decryptedDatasource, ActionListener<MetadataResponse> listener) {
        String catalog = request.getCatalog();
        String schema = request.getSchema();

        // A rejected catalog or schema has already failed the listener, which is why the method
        // returns without a remote call.
        if (!validateCatalogAndSchema(catalog, schema, listener)) return;

        withRemoteClient(decryptedDatasource, remoteClient -> {
            remoteClient.admin().indices().getIndex(
                new GetIndexRequest(), 
                wrapWithThreadContext(
                    ActionListener.wrap(
                        (GetIndexResponse response) -> {
                            // The result always has one catalog named "" holding one schema named
                            // "", which matches what validateCatalogAndSchema accepts.
                            Catalogs.CatalogsBuilder metadataBuilder = Catalogs.builder();
                            Schema.SchemaBuilder schemaBuilder = metadataBuilder.catalogBuilder("").schemaBuilder("");
                            // Tables are listed only when a schema was given: a null schema gives
                            // the empty catalog and schema with no tables, while "" lists every
                            // index the remote GetIndexRequest returns.
                            if (schema != null) {
                                String[] indices = response.getIndices();
                                if (indices != null) {
                                for (String index : indices) {
                                        schemaBuilder.addTable(index);
                                    }
                                }
                            }
                            // The response is sent even when no tables were added.
                            listener.onResponse(new MetadataResponse(decryptedDatasource.getId(), true, metadataBuilder.build()));
                        },
                        listener::onFailure
                    ),
                    remoteClient
                ));
        });
    }

    @Override
    public void getResourceMetadata(GetTableRequest request, Datasource decryptedDatasource, ActionListener<GetTableResponse> listener) {
        String datasourceId = request.getId();
        String catalog = request.getCatalog();
        String schema = request.getSchema();
        String remoteIndex = request.getResource();

        // Unlike getDatasourceMetadata, a null catalog or schema is refused here; together with
        // validateCatalogAndSchema, both must be non-null and blank.
        if (catalog == null) {
            listener.onFailure(new ElasticsearchException("Catalog [] not found in datasource [{}].", datasourceId));
            return;
        }
        if (schema == null) {
            listener.onFailure(new ElasticsearchException("Schema [] not found in datasource [{}].", datasourceId));
            return;
        }

        // By now catalog and schema are non-null, so this call only rejects non-blank names.
        if (!validateCatalogAndSchema(catalog, schema, listener)) return;

        // A blank resource name fails before any remote call is made.
        if (StringUtils.isBlank(remoteIndex)) {
            listener.onFailure(new ElasticsearchParseException("The resource is missing.", new Object[0]));
            return;
        }

        // Asks for the mappings of every field under the "_doc" type of the single named remote
        // index.
        withRemoteClient(decryptedDatasource, remoteClient -> {
            remoteClient.admin().indices().getFieldMappings(
                new GetFieldMappingsRequest().types("_doc").fields("*").indices(remoteIndex), 
                wrapWithThreadContext(
                    ActionListener.wrap(
                            (GetFieldMappingsResponse response) -> {
                                // The response is keyed by index and then by type; a missing index
                                // or type leaves resourceMetadata null, and the response still
                                // reports success.
                                Map<String, Map<String,GetFieldMappingsResponse.FieldMappingMetadata>> types = response.mappings().get(remoteIndex);
                                Table resourceMetadata = null;
                                if (types != null) {
                                    Map<String,GetFieldMappingsResponse.FieldMappingMetadata> fields = types.get("_doc");
                                    if (fields != null) {
                                        // The table is named after the remote index, takes the
                                        // document "_id" as its primary key, and gets one column
                                        // per mapped field name; the mapping details are not used.
                                        Table res = new Table(remoteIndex);
                                        res.addPrimaryKey("_id");
                                        fields.forEach((field, meta) -> {
                                            res.addColumn(field);
                                        });
                                        resourceMetadata = res;
                                    }
                                }
                                listener.onResponse(new GetTableResponse(decryptedDatasource.getId(), true, catalog, schema, remoteIndex, resourceMetadata));
                            },
                            listener::onFailure
                    ),
                    remoteClient
                ));
        });
    }
    
    /**
     * project and createSearchLock open their points in time through this method, both with the
     * keep-alive taken from KEEP_ALIVE_SECONDS.
     */
    protected void openPointInTime(String index, String routing, String preference, TimeValue keepAlive, Client client, ActionListener listener) {
        OpenPointInTimeRequest request = new OpenPointInTimeRequest(index)
            .keepAlive(keepAlive)
            .routing(routing)
            .preference(preference);
        client.execute(OpenPointInTimeAction.INSTANCE, request, listener);
    }

    /**
     * The response must be an OpenPointInTimeResponse or the cast throws; project relies on this
     * to get the id that every following page uses.
     */
    protected String extractPointInTimeId(ActionResponse response) {
        OpenPointInTimeResponse pitResponse = (OpenPointInTimeResponse) response;
        return pitResponse.getPointInTimeId();
    }

    /**
     * Used both to release a search lock and to close the point in time that project opened, once
     * paging ends or fails.
     */
    protected void closePointInTime(String pit, Client client, ActionListener listener) {
        ClosePointInTimeRequest closePointInTimeRequest = new ClosePointInTimeRequest(pit);
        client.execute(ClosePointInTimeAction.INSTANCE, closePointInTimeRequest, listener);
    }

    @Override
    public void project(VirtualIndexSearchRequest request, Datasource encryptedDatasource, VirtualIndex index, ActionListener<VirtualIndexSearchResponse> listener, CancellableTask task) {
        // Example: MAX_VALUES 1000 and PAGE_SIZE 100 give a first request of size 100 and at most
        // 1000 hits across all pages.
        final int maxValues = clusterSettings.get(ConnectorSettings.MAX_VALUES);
        final int pageSize = clusterSettings.get(ConnectorSettings.PAGE_SIZE);
        final TimeValue keepAlive = TimeValue.timeValueSeconds(clusterSettings.get(ConnectorSettings.KEEP_ALIVE_SECONDS));
        // We will extract and possibly adjust the source of the request from this reference.
        SearchRequest searchRequest = request.getSearchRequest();
        // record the start timestamp when creating PIT
        // this will be kept for the final VirtualIndexSearchResponse when we're finishing paging
        // so we'll have the sooner timestamp, i.e. for the 1st page 
        long startTimestamp = System.currentTimeMillis();
        // Steps run in order: open the point in time, attach it and a sort to the request, set the
        // page size, rewrite, run the first page, then let collectHitsPage fetch the rest and
        // close the point in time.
        withRemoteClient(encryptedDatasource, rc -> {
            // create point in time
            openPointInTime(index.getRemoteIndex(), request.getSearchRequest().routing(), request.getSearchRequest().preference(), keepAlive, rc,
                wrapWithThreadContext(ActionListener.wrap(
                    r -> {
                        // obtain pointInTimeId to be used to issue paging requests
                        String pointInTimeId = extractPointInTimeId((ActionResponse) r);
                        // The point-in-time id is needed for every following page and for the
                        // final close, so an open response without one cannot be used.
                        assert pointInTimeId != null;
                        // consumer that accepts PIT ID to close it
                        Consumer<String> closePointInTime = (String pit) -> closePointInTime(pit, rc, 
                                wrapWithThreadContext(ActionListener.wrap(
                                        releaseResp -> {
                                            logger.debug("Release search locks from the projection on the virtual index {}", index.getName());
                                        },
                                        closeException -> {
                                            logger.warn("Failed to release search locks from the projection on the virtual index {}", index.getName(), closeException);
                                        }
                                ), rc))
                        ;

                        // add point in time to the search request
                        searchRequest.source().pointInTimeBuilder(new PointInTimeBuilder(pointInTimeId));
                        // if no sorts are added to the user request, then add PIT tiebreaker for sorting to obtain results from ordered cursors
                        if (searchRequest.source().sorts() == null) {
                            // A point-in-time search without sorts gets the tiebreaker sort, so
                            // every hit has sort values that can serve as the next search_after
                            // position.
                            searchRequest.source().sort(SortBuilders.pitTiebreaker().unmappedType("long"));
                        }
                        // set the page size and ensure the page size is smaller than the max values
                        searchRequest.source().size(Math.min(pageSize, maxValues));
                        // rewrite the search request for the remote cluster
                        requestRewriter.rewrite(searchRequest);
                        // run the search
                        // the consequent paging requests will be issued from the other methods
                        // and the pointInTime will be closed 
                        searchRemoteIndex(rc, encryptedDatasource, index, request, 
                            wrapWithThreadContext(
                                    ActionListener.<VirtualIndexSearchResponse>wrap((VirtualIndexSearchResponse response) -> {
                                            // This first-page response is not passed on as it
                                            // stands; its hits go into collectHitsPage like those
                                            // of later pages.
                                            SearchResponse searchResponse = response.getSearchResponse();
                                            // Sets only the list's starting capacity, capped at
                                            // maxValues; for example, 40 total hits give 40 and
                                            // 5000 give 1000 when maxValues is 1000.
                                            int size = ((searchResponse.getHits().getTotalHits().value) < maxValues) ? (int) searchResponse.getHits().getTotalHits().value : maxValues;
                                            List<SearchHit> hits = new ArrayList<>(size);
                                            // Both timestamps start as startTimestamp;
                                            // collectHitsPage sets the stop timestamp when the
                                            // last page arrives.
                                            VirtualIndexSearchResponse finalResponse = new VirtualIndexSearchResponse(encryptedDatasource.getId(), searchResponse, response.getExplanation(), startTimestamp, startTimestamp);
                                            finalResponse.setDatasourceId(encryptedDatasource.getId());
                                            finalResponse.setExplanation(response.getExplanation());
                                            finalResponse.setStartTimestamp(startTimestamp);
                                            // request.getSearchRequest() is the same object as
                                            // searchRequest, so the point in time, sort and size
                                            // set above carry into the paging requests.
                                            collectHitsPage(rc, request.getSearchRequest(), hits, searchResponse, finalResponse, listener, index, maxValues, closePointInTime);
                                        },
                                        exception -> {
                                            // A failed first page closes the point in time before
                                            // reporting the failure; if opening the point in time
                                            // fails, nothing is open and the listener is failed
                                            // directly.
                                            closePointInTime.accept(pointInTimeId);
                                            listener.onFailure(exception);
                                        }
                                    )
                                    , rc));
                    },
                    listener::onFailure
                ),
                rc));
        });
    }

    /**
     * Each call adds one page to the shared hits list and then either starts the next page,
     * calling itself again from that page's listener, or builds the final response. Example with
     * maxValues 1000, page size 100 and 250 total hits: pages of 100, 100 and 50 end with 250 ==
     * 250. With 5000 total hits, paging stops once 1000 hits are collected.
     */
    protected void collectHitsPage(Client remoteClient, SearchRequest request, List<SearchHit> hits, SearchResponse searchResponse, VirtualIndexSearchResponse finalResponse, ActionListener<VirtualIndexSearchResponse> listener,  VirtualIndex index, int maxValues, Consumer<String> closePointInTime) {
        // obtain PIT which must be in the response
        final String pointInTimeId = searchResponse.pointInTimeId();
        // This id is used both for the next page and for the close, so it must come from the
        // latest response.
        assert pointInTimeId != null;
        // remap shard ids
        remapHitShards(index.getName(), searchResponse);
        // collect results
        for(SearchHit searchHit: searchResponse.getHits()) {
            // hits is the same list across every recursive call, so it holds all pages collected
            // so far in page order.
            hits.add(searchHit);
        }
        // we may take more hits after dealing with the latest search response due to the page size and preexisting total count
        if ((hits.size() < maxValues) &&    // only when we haven't filled the result page yet
                (
                    (searchResponse.getHits().getTotalHits().value > maxValues) //we've changed page size and therefore max size
                    || // or
                    (searchResponse.getHits().getTotalHits().value != hits.size())) // the number of hits we have not yet exhausted the query results
        ) { // then we need to query more until there no more hits
            // now request the next page
            Object[] searchAfter = hits.get(hits.size()-1).getSortValues();
            // The point-in-time id from the latest response replaces the one used for the previous
            // page, together with the new search_after position. The request object is reused, so
            // its sorts carry over unchanged, and its size shrinks to what is left below maxValues.
            request.source().pointInTimeBuilder(new PointInTimeBuilder(pointInTimeId)).searchAfter(searchAfter);
            // Example: page size 100, maxValues 1000 and 950 hits collected give a last request of
            // size 50, so the total never goes past maxValues.
            request.source().size(Math.min(request.source().size(), maxValues - hits.size()));
            // Each page is requested asynchronously, and its response goes through the same checks
            // in a fresh call to this method.
            remoteClient.execute(SearchAction.INSTANCE, request, 
                wrapWithThreadContext(
                    ActionListener.<SearchResponse>wrap(
                        (SearchResponse response) -> {
                            // recursive call since we have not completed the data set
                            collectHitsPage(remoteClient, request, hits, response, finalResponse, listener, index, maxValues, closePointInTime);
                        },
                        exception -> {
                            // A failed later page closes the point-in-time id of the last
                            // successful response, then passes the error on.
                            closePointInTime.accept(pointInTimeId);
                            listener.onFailure(exception);
                        }
                ), remoteClient));
        } else { // page is complete, respond 
            // adjust times and total hits
            finalResponse.setStopTimestamp(System.currentTimeMillis());            
            // True when the remote total is higher than what was collected; for example, 5000
            // total hits with maxValues 1000 gives true, and 250 of 250 gives false.
            boolean truncated = (searchResponse.getHits().getTotalHits().value>hits.size());
            // The merged hits keep the remote total hit count and the max score from the last
            // page, not a count of the collected hits.
            SearchHits searchHits = new SearchHits(hits.toArray(new SearchHit[0]), searchResponse.getHits().getTotalHits(), searchResponse.getHits().getMaxScore());
            // Aggregations, suggestions and profile results are not carried over; only the merged
            // hits, the truncated flag and the reduce-phase count of the last page are passed on.
            InternalSearchResponse internal = new InternalSearchResponse(searchHits, null, null, null, truncated, false, searchResponse.getNumReducePhases());
            // The merged result is reported as coming from a single shard with no shard failures
            // and no remote cluster information.
            finalResponse.setSearchResponse(new SearchResponse(internal, null, 1, 1, 1, finalResponse.getTookInMillis(), new ShardSearchFailure[0], SearchResponse.Clusters.EMPTY));
            // send
            listener.onResponse(finalResponse);
            // release search locks 
            closePointInTime.accept(pointInTimeId);
        }
    }

    @Override
    public void createSearchLock(LockCreateRequest request, Datasource targetDatasource, VirtualIndex index, final ActionListener<CreateSearchLockResponse> listener) {
        // Unlike project, no routing is passed, only the preference from the lock request.
        final TimeValue keepAlive = TimeValue.timeValueSeconds(clusterSettings.get(ConnectorSettings.KEEP_ALIVE_SECONDS));
        withRemoteClient(targetDatasource, rc -> {
            // create point in time
            openPointInTime(index.getRemoteIndex(), null, request.getPreference(), keepAlive, rc,
                wrapWithThreadContext(ActionListener.wrap(
                    r -> {
                        // obtain PIT and parse it to derive the underlying shards
                        String pointInTimeId = ((OpenPointInTimeResponse) r).getPointInTimeId();
                        assert pointInTimeId != null;
                        // The point-in-time id is decoded with the registry to read the map of
                        // shard ids to their node and search context id.
                        SearchContextId searchContextId = SearchContextId.decode(namedWriteableRegistry, pointInTimeId);
                        // One shard response is built for each shard entry, holding the node, the
                        // shard id and that shard's search context id.
                        List<CreateSearchLockResponse.ShardResponse> shardResponses = searchContextId.shards().entrySet().stream()
                            .map(e -> new CreateSearchLockResponse.ShardResponse(e.getValue().getNode(), e.getKey(), e.getValue().getSearchContextId()))
                            .collect(Collectors.toList())
                        ;
                        // The shard count is used for both of the first two counts, followed by
                        // two zeros and an empty failure list.
                        CreateSearchLockResponse response = new CreateSearchLockResponse(
                                searchContextId.shards().size(),
                                searchContextId.shards().size(),
                                0, 0, 
                                Collections.emptyList()
                        );
                        response.setShardResponses(shardResponses);
                        // The point in time stays open after this response; releaseSearchLock
                        // closes it with the id stored in the search lock.
                        listener.onResponse(response);
                    },
                    listener::onFailure
                ),
                rc));
        });
    }


    @Override
    public void releaseSearchLock(LockReleaseRequest request, Datasource targetDatasource, VirtualIndex index, final ActionListener<ReleaseSearchLockResponse> listener) {
        String clusterAlias = targetDatasource.getConfig(RemoteClusterConfig.class).getClusterAlias();

        withRemoteClient(targetDatasource, rc -> {
            // Closes the point-in-time id stored in the search lock created by createSearchLock.
            closePointInTime(request.getSearchLock().getPointInTimeId(), rc, 
                    wrapWithThreadContext(ActionListener.wrap(
                            (r) -> {
                                int numFreed = ((ClosePointInTimeResponse)r).getNumFreed();
                                boolean succeeded = ((ClosePointInTimeResponse)r).isSucceeded();
                                List<ReleaseSearchLockResponse.NodeResponse> nodes = new ArrayList<>();
                                // The whole remote close is reported as one node response for the
                                // local node: numFreed 3 gives counts (3, 3, 0) when the close
                                // succeeded and (3, 0, 3) when it did not.
                                nodes.add(new ReleaseSearchLockResponse.NodeResponse(clusterService.localNode(), numFreed, succeeded?numFreed:0, succeeded?0:numFreed));
                                // The cluster name in the response is the remote cluster alias,
                                // not the local cluster's name.
                                ReleaseSearchLockResponse response = new ReleaseSearchLockResponse(new ClusterName(clusterAlias), nodes, Collections.emptyList());
                                listener.onResponse(response);
                            }, 
                            listener::onFailure),
                            rc)
            );
        });
    }
    
    @Override
    public void search(VirtualIndexSearchRequest request, Datasource encryptedDatasource, VirtualIndex index, ActionListener<VirtualIndexSearchResponse> listener, CancellableTask task) {
        // The request is rewritten in place before the remote client is resolved; unlike project,
        // no point in time, sort or size is added.
        requestRewriter.rewrite(request.getSearchRequest());

        withRemoteClient(encryptedDatasource, remoteClient -> searchRemoteIndex(remoteClient, encryptedDatasource, index, request, listener));
    }

    /**
     * Used both for plain searches and for the first page of a projection, where the listener
     * passes the response into paging instead of returning it.
     */
    protected void searchRemoteIndex(Client remoteClient, Datasource encryptedDatasource, VirtualIndex index, VirtualIndexSearchRequest virtualIndexSearchRequest, ActionListener<VirtualIndexSearchResponse> listener) {
        SearchRequest searchRequest = virtualIndexSearchRequest.getSearchRequest();

        // The start time is taken before the remote call and the stop time when the response
        // arrives, so the timing includes the network round trip.
        long start = System.currentTimeMillis();
        remoteClient.search(searchRequest, wrapWithThreadContext(
                ActionListener.wrap(
                        (SearchResponse searchResponse) -> {
                            remapHitShards(index.getName(), searchResponse);
                            // No explanation is attached here; project builds its own final
                            // response that carries the request's explanation.
                            listener.onResponse(new VirtualIndexSearchResponse(encryptedDatasource.getId(), searchResponse, null, start, System.currentTimeMillis()));
                        },
                        listener::onFailure
                ),
                remoteClient));
    }

    @Override
    public void getIndexMapping(Datasource encryptedDatasource, VirtualIndex index, ActionListener<GetMappingsResponse> listener) {
        String remoteIndex = index.getRemoteIndex();

        withRemoteClient(encryptedDatasource, remoteClient -> {
            remoteClient.admin().indices().getMappings(new GetMappingsRequest().indices(remoteIndex),
                    wrapWithThreadContext(
                            ActionListener.wrap(
                                    (GetMappingsResponse response) -> {
                                        // Builds a new map with the same mappings under renamed
                                        // keys; nothing is filtered.
                                        ImmutableOpenMap.Builder<String, ImmutableOpenMap<String, MappingMetadata>> indexMappingBuilder = ImmutableOpenMap.builder();
                                        response.getMappings()
                                                .forEach(remoteIndexMappings -> {
                                                    // Example: an index prefix "p" for this virtual
                                                    // index and a remote index "logs" give the key
                                                    // "p:logs".
                                                    String indexName = ((DatasourceSpec) encryptedDatasource.getSpec()).getIndexPrefix(index.getName()) + ":" + remoteIndexMappings.key;
                                                    indexMappingBuilder.put(indexName, remoteIndexMappings.value);
                                                });
                                        listener.onResponse(MappingsResponseFactory.create(indexMappingBuilder.build()));
                                    },
                                    listener::onFailure
                            ),
                            remoteClient
                    ));
        });
    }

    @Override
    public void getFieldMappings2(IndicesOptions indicesOptions, String[] fields, Datasource encryptedDatasource, VirtualIndex index, ActionListener<GetFieldMappingsResponse> listener) {
        String remoteIndex = index.getRemoteIndex();

        withRemoteClient(encryptedDatasource, remoteClient -> {
            remoteClient.admin().indices().getFieldMappings(
                new GetFieldMappingsRequest().indices(remoteIndex).fields(fields).indicesOptions(indicesOptions),
                wrapWithThreadContext(
                    ActionListener.wrap(
                        (GetFieldMappingsResponse response) -> {
                            // Each remote index's type-to-field map is copied into a new HashMap
                            // and stored under the prefixed index name, using the same prefix and
                            // colon rule as getIndexMapping.
                            Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetadata>>> indexMappings = new HashMap<>();
                            response
                                    .mappings()
                                    .forEach((remoteIndexMappings, remoteTypeMappings) -> {
                                        final Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetadata>> typeMappings = new HashMap<>(remoteTypeMappings);
                                        String indexName = ((DatasourceSpec) encryptedDatasource.getSpec()).getIndexPrefix(index.getName()) + ":" + remoteIndexMappings;
                                        indexMappings.put(indexName, typeMappings);
                                    });
                            listener.onResponse(FieldMappingsResponseFactory.create(indexMappings));
                        },
                        listener::onFailure
                    ),
                    remoteClient
                ));
        });
    }

    @Override
    public void getDefaultQuery(Datasource encryptedDatasource, VirtualIndex virtualIndex, ActionListener<String> listener) {
        // Throws directly to the caller; the listener is never called, for either a response or a
        // failure.
        throw new ElasticsearchException("Default query is not implemented in remote Elasticsearch clusters");
    }

    @Override
    public void getFieldCapabilities(FieldCapsRequest request, Datasource encryptedDatasource, VirtualIndex index, ActionListener<MergedFieldCapsResponse> listener) {
        withRemoteClient(encryptedDatasource, remoteClient -> {
            // The field names and index options come from the incoming request, but the index is
            // always the virtual index's remote index.
            remoteClient.fieldCaps(new FieldCapabilitiesRequest().indices(index.getRemoteIndex()).fields(request.getFields()).indicesOptions(request.indicesOptions()),
                    wrapWithThreadContext(
                            ActionListener.wrap(
                                    (FieldCapabilitiesResponse response) -> {
                                        String[] responseIndices = response.getIndices();
                                        // resolvedIndices keeps the order and length of the remote
                                        // response's index list, with each name given the prefix
                                        // and a colon.
                                        String[] resolvedIndices = new String[responseIndices.length];
                                        int i = 0;
                                        for (String responseIndex : responseIndices) {
                                            resolvedIndices[i++] = ((DatasourceSpec) encryptedDatasource.getSpec()).getIndexPrefix(index.getName()) + ":" + responseIndex;
                                        }
                                        // The capabilities are converted from the response's field
                                        // map; only the index names are rewritten.
                                        listener.onResponse(new MergedFieldCapsResponse(resolvedIndices, FieldCapability.fromResponseMap(response.get())));
                                    },
                                    listener::onFailure
                            ),
                            remoteClient
                    ));
        });
    }

    /**
     * Every remote listener in this class goes through here, using the thread context of the
     * thread pool of the client passed in, which is the remote client.
     */
    protected <R> ActionListener<R> wrapWithThreadContext(ActionListener<R> listener, Client client) {
        return ThreadContextWrapper.wrap(listener, client.threadPool().getThreadContext());
    }


}

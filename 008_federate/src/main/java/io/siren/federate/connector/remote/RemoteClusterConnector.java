/*
 * Serves virtual indices whose data lives on a remote Elasticsearch cluster, reached through the
 * cross-cluster client named by the datasource's alias. Each remote call goes through
 * withRemoteClient to get that client and through wrapWithThreadContext, so callbacks run with the
 * caller's thread context. Metadata calls list remote indices and fields under a single empty
 * catalog and schema. Searches resolve virtual index names, run on the remote cluster, then
 * relabel hit shards and scroll ids. Projections open a point in time, page through it with
 * search_after up to a configured cap, and close it after answering; search locks are points in
 * time whose id is decoded into per-shard entries.
 */
package io.siren.federate.connector.remote;

import io.siren.federate.connector.fieldcaps.FieldCapabilitiesConverter;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.action.index.mappings.FieldCapabilitiesRequest2;
import io.siren.federate.connector.action.metadata.DatasourceMetadata;
import io.siren.federate.connector.action.metadata.ResourceMetadata;
import io.siren.federate.connector.action.metadata.ResourceMetadataRequest;
import io.siren.federate.connector.action.metadata.ResourceMetadataResponse;
import io.siren.federate.connector.action.metadata.SchemaMetadata;
import io.siren.federate.connector.action.search.VirtualIndexSearchRequest;
import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.datasource.BaseConfiguration;
import io.siren.federate.connector.datasource.Configuration;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.metadata.DatasourceMetadataRequest;
import io.siren.federate.connector.metadata.DatasourceMetadataResponse;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.connector.virtualindex.VirtualIndexResolver;
import io.siren.federate.core.action.search.lock.CreateLockRequest;
import io.siren.federate.core.action.search.lock.CreateLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockRequest;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;
import io.siren.federate.core.searchcontext.IndexFieldCapsResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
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
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.RemoteClusterActionType;
import org.elasticsearch.action.admin.indices.get.GetIndexAction;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilities;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.action.fieldcaps.TransportFieldCapabilitiesAction;
import org.elasticsearch.action.search.ClosePointInTimeRequest;
import org.elasticsearch.action.search.ClosePointInTimeResponse;
import org.elasticsearch.action.search.OpenPointInTimeRequest;
import org.elasticsearch.action.search.OpenPointInTimeResponse;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.search.TransportClosePointInTimeAction;
import org.elasticsearch.action.search.TransportOpenPointInTimeAction;
import org.elasticsearch.action.search.TransportSearchAction;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.client.internal.RemoteClusterClient;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.InputStreamStreamInput;
import org.elasticsearch.common.io.stream.OutputStreamStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.SearchShardTarget;
import org.elasticsearch.search.builder.PointInTimeBuilder;
import org.elasticsearch.search.profile.SearchProfileResults;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.transport.RemoteClusterAware;
import org.elasticsearch.transport.RemoteClusterService;

public class RemoteClusterConnector implements DatasourceConnector {

    /**
     * Settings are read from here at each call rather than cached: projection size, page size and
     * the point-in-time keep-alive.
     */
    protected final ClusterSettings clusterSettings;
    /**
     * Used to decode point-in-time ids into their per-shard search contexts in createSearchLock.
     */
    protected final NamedWriteableRegistry namedWriteableRegistry;
    /**
     * Supplies the local node named in release-lock responses.
     */
    protected final ClusterService clusterService;
    /**
     * The local client: it hands out remote cluster clients, and its thread pool's context is what
     * wrapped listeners restore.
     */
    protected final Client client;
    /**
     * Resolves virtual index names in a search request before it is sent; built once here from the
     * injected resolver.
     */
    protected final VirtualIndexRewriter requestRewriter;

    /**
     * Used only to log the outcome of closing a projection's point in time.
     */
    protected static final Logger logger = LogManager.getLogger(RemoteClusterConnector.class);

    @Inject
    public RemoteClusterConnector(ClusterSettings clusterSettings,
                                  NamedWriteableRegistry namedWriteableRegistry,
                                  ClusterService clusterService, Client internalClient, VirtualIndexResolver virtualIndexResolver) {
        this.clusterSettings = clusterSettings;
        this.namedWriteableRegistry = namedWriteableRegistry;
        this.clusterService = clusterService;
        this.client = internalClient;
        this.requestRewriter = new VirtualIndexRewriter(virtualIndexResolver);
    }

    /**
     * Reads the cluster alias from the datasource's base configuration and passes a client for
     * that remote cluster to the consumer, once and synchronously. With the direct executor,
     * responses are handled on the thread that receives them, and a disconnected cluster is
     * reconnected unless it is set to be skipped when unavailable. An exception thrown while
     * getting the client reaches the caller, not any listener.
     */
    protected void withRemoteClient(DataSource2 datasource, Consumer<RemoteClusterClient> remoteClientConsumer) {
        String clusterAlias = datasource.getConfiguration(BaseConfiguration.class).getAlias();
        RemoteClusterClient remoteClient = client.getRemoteClusterClient(
            clusterAlias,
            EsExecutors.DIRECT_EXECUTOR_SERVICE,
            RemoteClusterService.DisconnectedStrategy.RECONNECT_UNLESS_SKIP_UNAVAILABLE
        );
        remoteClientConsumer.accept(remoteClient);
    }

    /**
     * Replace the real ES shard with a virtual shard corresponding to the virtual index
     */
    protected void rewriteShardTargets(String virtualIndexName, SearchResponse searchResponse) {
        if (searchResponse.getHits().getHits().length != 0) {
            for (SearchHit hit : searchResponse.getHits()) {
                SearchShardTarget shard = hit.getShard();
                ShardId oldShardId = shard.getShardId();
                // Only the index name changes; the UUID and shard number are kept, so shard 3 of a
                // remote index becomes shard 3 of the virtual index with the same UUID.
                ShardId newShardId = new ShardId(virtualIndexName, oldShardId.getIndex().getUUID(), oldShardId.getId());

                // The cluster alias argument is null, so the hit reads as coming from a local
                // index.
                hit.shard(new SearchShardTarget(shard.getNodeId(), newShardId, null));
            }
        }
    }

    /**
     * Only an empty catalog and schema exist: null or blank values pass, and any other value fails
     * the listener and returns false, after which the caller must stop.
     */
    private boolean validateCatalogAndSchema(String catalog, String schema, ActionListener listener) {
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

    @Override
    public void validateDatasource(DataSource2 decryptedDatasource, ActionListener<ConfigValidateResponse> listener) {

        withRemoteClient(
            decryptedDatasource,
            (Consumer<RemoteClusterClient>) remoteClient -> listener.onResponse(new ConfigValidateResponse(decryptedDatasource.getId(), true, true))
        );
    }

    @Override
    public void getDatasourceMetadata(DatasourceMetadataRequest request, DataSource2 decryptedDatasource, ActionListener<DatasourceMetadataResponse> listener) {
        String catalog = request.getCatalog();
        String schema = request.getSchema();

        // The listener has already been failed, so nothing more may be sent to it.
        if (!validateCatalogAndSchema(catalog, schema, listener)) {
            return;
        }

        withRemoteClient(decryptedDatasource, remoteClient -> {
            remoteClient.execute(
                GetIndexAction.REMOTE_TYPE,
                new GetIndexRequest(),
                wrapWithThreadContext(ActionListener.wrap((GetIndexResponse response) -> {
                    DatasourceMetadata.DatasourceMetadataBuilder metadataBuilder = DatasourceMetadata.builder();
                    // The remote cluster is shown as one catalog holding one schema, both named by
                    // the empty string.
                    SchemaMetadata.SchemaMetadataBuilder schemaBuilder = metadataBuilder.getOrCreateCatalog("").getOrCreateSchema("");
                    // A null schema asks only for the catalog level, so the response holds the
                    // empty catalog and schema with no resources; a schema that passed validation
                    // is blank and lists every index the remote returned.
                    if (schema != null) {
                        // If action is fetching tables, get them from response.
                        String[] indices = response.getIndices();
                        if (indices != null) {
                            for (String index : indices) {
                                schemaBuilder.addResource(index);
                            }
                        }
                    }
                    listener.onResponse(new DatasourceMetadataResponse(decryptedDatasource.getId(), true, metadataBuilder.build()));
                }, listener::onFailure), remoteClient
            ));
        });
    }

    @Override
    public void getResourceMetadata(ResourceMetadataRequest request, DataSource2 decryptedDatasource, ActionListener<ResourceMetadataResponse> listener) {
        String datasourceId = request.getId();
        String catalog = request.getCatalog();
        String schema = request.getSchema();
        String remoteIndex = request.getResource();

        // Null is rejected here with its own message, while non-blank values are rejected by
        // validateCatalogAndSchema; only empty or blank values go on.
        if (catalog == null) {
            listener.onFailure(new ElasticsearchException("Catalog [] not found in datasource [{}].", datasourceId));
            return;
        }
        if (schema == null) {
            listener.onFailure(new ElasticsearchException("Schema [] not found in datasource [{}].", datasourceId));
            return;
        }
        if (!validateCatalogAndSchema(catalog, schema, listener)) {
            return;
        }
        if (StringUtils.isBlank(remoteIndex)) {
            listener.onFailure(new ElasticsearchParseException("The resource is missing."));
            return;
        }

        withRemoteClient(decryptedDatasource, remoteClient -> {
            // Asks for every field of the requested index through the field capabilities action on
            // the remote cluster.
            remoteClient.execute(
                TransportFieldCapabilitiesAction.REMOTE_TYPE,
                new FieldCapabilitiesRequest().indices(remoteIndex).fields("*"),
                wrapWithThreadContext(ActionListener.wrap((FieldCapabilitiesResponse response) -> {
                    Map<String, Map<String, FieldCapabilities>> fields = response.get();
                    // Stays null when the response has no field map, and the listener still gets a
                    // success response carrying null metadata.
                    ResourceMetadata resourceMetadata = null;
                    if (fields != null) {
                        ResourceMetadata res = new ResourceMetadata(remoteIndex);
                        // _id is added before the mapped fields, so it is always the first field
                        // listed; the field caps list it too, and it is not listed again.
                        res.setPrimaryKey("_id"); // elastic has a _id field.
                        res.addColumn("_id");
                        // Columns after _id follow the field map's iteration order, so fields _id,
                        // name and age give _id first, then name and age in that order.
                        fields.forEach((field, infos) -> {
                            if (!"_id".equals(field)) {
                                res.addColumn(field);
                            }
                        });
                        resourceMetadata = res;
                    }
                    listener.onResponse(new ResourceMetadataResponse(
                        decryptedDatasource.getId(), true,
                        catalog,
                        schema,
                        remoteIndex,
                        resourceMetadata
                    ));
                }, listener::onFailure), remoteClient)
            );
        });
    }

    /**
     * Opens a point in time on the remote index with the given keep-alive, routing and preference.
     * The action type is built here with a reader that takes a single string, the point-in-time
     * id, from the wire. The listener is raw, so callers cast its response, as
     * extractPointInTimeId does.
     */
    protected void openPointInTime(String index, String routing, String preference, TimeValue keepAlive, RemoteClusterClient client, ActionListener listener) {
        final OpenPointInTimeRequest request = new OpenPointInTimeRequest(index)
            .keepAlive(keepAlive)
            .routing(routing)
            .preference(preference);

        client.execute(new RemoteClusterActionType<>(TransportOpenPointInTimeAction.TYPE.name(), in -> {
            String pointInTimeId = in.readString();
            return new OpenPointInTimeResponse(pointInTimeId);
        }), request, listener);
    }

    /**
     * Callers must pass a response from openPointInTime; any other type fails with a
     * ClassCastException.
     */
    protected String extractPointInTimeId(ActionResponse response) {
        return ((OpenPointInTimeResponse) response).getPointInTimeId();
    }

    /**
     * Closes the point in time by id; the response reader takes a success flag, then a
     * variable-length count of freed contexts, in that order.
     */
    protected void closePointInTime(String pit, RemoteClusterClient client, ActionListener listener) {

        final ClosePointInTimeRequest closePointInTimeRequest = new ClosePointInTimeRequest(pit);
        client.execute(
            new RemoteClusterActionType<>(TransportClosePointInTimeAction.TYPE.name(), in -> {
            boolean succeeded = in.readBoolean();
            int numFreed = in.readVInt();
            return new ClosePointInTimeResponse(succeeded, numFreed);
            }),
            closePointInTimeRequest,
            listener
        );
    }

    @Override
    public void projectVirtualIndex(VirtualIndexSearchRequest request,
                       DataSource2 encryptedDatasource, VirtualIndex index,
                       ActionListener<VirtualIndexSearchResponse> listener,
                       CancellableTask task) {
        // The three settings are read once per projection and kept for every page; the keep-alive
        // is the query timeout taken as seconds.
        final int maxValues = clusterSettings.get(ConnectorSettings.projectMaxSizeSetting);
        final int pageSize = clusterSettings.get(ConnectorSettings.projectPageSizeSetting);
        final TimeValue keepAlive = TimeValue.timeValueSeconds(clusterSettings.get(ConnectorSettings.queryTimeoutSetting));
        final SearchRequest searchRequest = request.getSearchRequest();
        // Stays the start time of the final response; later pages do not reset it.
        final long startTimestamp = System.currentTimeMillis();


        withRemoteClient(encryptedDatasource, rc -> {
            openPointInTime(
                index.getIndexName(),
                request.getSearchRequest().routing(),
                request.getSearchRequest().preference(),
                keepAlive, rc, wrapWithThreadContext(ActionListener.wrap(r -> {
                    // The raw listener gives an untyped response, hence the cast through
                    // extractPointInTimeId.
                    String pointInTimeId = extractPointInTimeId((ActionResponse) r);
                    assert pointInTimeId != null;

                    // Closing only logs, on success and on failure: the search listener has its
                    // answer already.
                    Consumer<String> closePointInTime = pit -> closePointInTime(pit, rc, wrapWithThreadContext(ActionListener.wrap(releaseResp ->
                        logger.debug("Release search locks from the projection on the virtual index {}", index.getId()),
                        e -> logger.warn("Failed to release search locks from the projection on the virtual index " + index.getId(), e)), rc));

                    // Pins the first search to the new point in time; the request's source is
                    // dereferenced here without a check.
                    searchRequest.source().pointInTimeBuilder(new PointInTimeBuilder(pointInTimeId));
                    // Each page after the first continues from the last hit's sort values, so a
                    // request without sorts gets the point-in-time tiebreaker sort, which gives
                    // every hit sort values.
                    if (searchRequest.source().sorts() == null) {
                        searchRequest.source().sort(SortBuilders.pitTiebreaker().unmappedType("long"));
                    }

                    // First page size: pageSize 40 with maxValues 100 gives 40, while a cap of 25
                    // makes the first page 25.
                    searchRequest.source().size(Math.min(pageSize, maxValues));
                    requestRewriter.resolveVirtualIndices(searchRequest);
                    // runVirtualSearch answers through respondAndRelease, so the first page's
                    // response is released once this callback returns; collectSearchHits takes its
                    // own references to the hits it keeps.
                    runVirtualSearch(rc, encryptedDatasource, index, request, wrapWithThreadContext(ActionListener.wrap((VirtualIndexSearchResponse response) -> {
                        SearchResponse searchResponse = response.getSearchResponse();
                        // Used only as the list's capacity: the smaller of total hits and the cap,
                        // so 250 total with a cap of 100 gives 100.
                        int size = (searchResponse.getHits().getTotalHits().value < maxValues) ? (int) searchResponse.getHits()
                            .getTotalHits().value : maxValues;
                        List<SearchHit> hits = new ArrayList<>(size);
                        // Both timestamps start at the projection's start; the stop time is then
                        // set to the first page's and later replaced when the last page finishes.
                        VirtualIndexSearchResponse finalResponse = new VirtualIndexSearchResponse(
                            encryptedDatasource.getId(), searchResponse, response.getExplanation(), startTimestamp, startTimestamp);

                        finalResponse.setDatasourceId(encryptedDatasource.getId());
                        finalResponse.setStopTimestamp(response.getStopTimestamp());
                        finalResponse.setStartTimestamp(startTimestamp);
                        // request.getSearchRequest() is the same object as searchRequest, so later
                        // pages reuse the point in time, sort and size set above.
                        collectSearchHits(rc, request.getSearchRequest(), hits, searchResponse, finalResponse, listener, index, maxValues, closePointInTime);
                    }, exception -> {
                        // A failed first page still closes the point in time before the listener
                        // is failed.
                        closePointInTime.accept(pointInTimeId);
                        listener.onFailure(exception);
                    }), rc));

            }, listener::onFailure), rc));
        });
    }

    /**
     * Pages through the point in time recursively: each call adds one page's hits and either
     * requests the next page, with this method as its callback, or builds the final response. hits
     * is shared by all calls and grows across them, and request is changed in place for each page.
     */
    protected void collectSearchHits(RemoteClusterClient remoteClient, SearchRequest request,
                                     List<SearchHit> hits, SearchResponse searchResponse,
                                     VirtualIndexSearchResponse finalResponse, ActionListener<VirtualIndexSearchResponse> listener, VirtualIndex index,
                                     int maxValues, Consumer<String> closePointInTime) {
        // The id is taken from each page's response and used both for the next page and for
        // closing.
        String pointInTimeId = searchResponse.pointInTimeId();
        assert pointInTimeId != null;

        // Point the hits of this page at the virtual index
        rewriteShardTargets(index.getId(), searchResponse);

        // keep a reference to each hit of this page
        for (SearchHit searchHit : searchResponse.getHits()) {
            hits.add(searchHit);
            // The page's response is released after its callback, so each kept hit takes a
            // reference of its own to outlive it.
            searchHit.tryIncRef();
        }

        // we loop until we hit the max size configured per query, if we hit the last page of the
        // query then we'll stop the recursion
        if ((hits.size() < maxValues) && searchResponse.getHits().getHits().length > 0 &&
            ((searchResponse.getHits().getTotalHits().value > maxValues) || (searchResponse.getHits()
                .getTotalHits().value != hits.size()))) {
            // Reached only while fewer than maxValues hits are held, the last page was non-empty
            // and hits remain: total 250, cap 100 and page 40 fetch 40, 40 and 20 hits and stop at
            // 100, while total 30 stops after one page because hits equal the total within the
            // cap.
            Object[] searchAfter = hits.get(hits.size() - 1).getSortValues();

            request.source().pointInTimeBuilder(new PointInTimeBuilder(pointInTimeId)).searchAfter(searchAfter);
            // The size never grows; it is the smaller of the current size and the hits still
            // allowed, so the third page in that example asks for min(40, 20) = 20.
            request.source().size(Math.min(request.source().size(), maxValues - hits.size()));

            remoteClient.execute(
                TransportSearchAction.REMOTE_TYPE,
                request,
                wrapWithThreadContext(ActionListener.wrap((SearchResponse response) -> collectSearchHits(remoteClient, request, hits, response, finalResponse, listener, index, maxValues, closePointInTime), exception -> {
                    // A failed page closes the point in time before the listener is failed.
                    closePointInTime.accept(pointInTimeId);
                    listener.onFailure(exception);
                }), remoteClient)
            );
        } else {
            // Marks the end of the last page, replacing the stop time taken from the first page.
            finalResponse.setStopTimestamp(System.currentTimeMillis());

            // Truncated when the remote total exceeds what was collected, as with 250 total and
            // 100 hits.
            boolean truncated = searchResponse.getHits().getTotalHits().value > hits.size();
            // Total hits and max score come from the last page's response, not from the collected
            // hits.
            SearchHits searchHits = new SearchHits(
                hits.toArray(new SearchHit[0]),
                searchResponse.getHits().getTotalHits(),
                searchResponse.getHits().getMaxScore()
            );
            // The assembled response has no aggregations, suggestions, profile results or scroll
            // id, counts one shard as total, successful and skipped, and takes its time from
            // finalResponse's duration.
            SearchResponse searchResp = new SearchResponse(
                searchHits,
                null,
                null,
                truncated,
                false,
                null,
                searchResponse.getNumReducePhases(),
                null,
                1,
                1,
                1,
                finalResponse.getDurationMillis(),
                new ShardSearchFailure[0],
                SearchResponse.Clusters.EMPTY
            );
            finalResponse.setSearchResponse(searchResp);
            // Drops the references created by building these two objects once finalResponse holds
            // the response.
            searchHits.decRef();
            searchResp.decRef();

            // Responds, then releases finalResponse; the point in time is closed only after the
            // caller has its answer.
            ActionListener.respondAndRelease(listener, finalResponse);
            closePointInTime.accept(pointInTimeId);
        }
    }

    @Override
    public void createSearchLock(CreateLockRequest request, DataSource2 targetDatasource, VirtualIndex index, ActionListener<CreateLockResponse> listener) {
        // Same keep-alive as projections; no routing is passed, only the request's preference.
        TimeValue keepAlive = TimeValue.timeValueSeconds(clusterSettings.get(ConnectorSettings.queryTimeoutSetting));
        withRemoteClient(targetDatasource, rc -> openPointInTime(
            index.getIndexName(),
            null,
            request.getPreference(),
            keepAlive,
            rc,
            wrapWithThreadContext(ActionListener.wrap(r -> {
                String pointInTimeId = ((OpenPointInTimeResponse) r).getPointInTimeId();
                assert pointInTimeId != null;

                // Decoding the id with the registry lists, per shard, the node and search context
                // id that the point in time holds open.
                final SearchContextId searchContextId = SearchContextId.decode(namedWriteableRegistry, pointInTimeId);
                List<CreateLockResponse.CreateLockShardResponse> shardResponses = searchContextId.shards().entrySet().stream()
                    .map(e -> new CreateLockResponse.CreateLockShardResponse(
                        e.getValue().getNode(), e.getKey(), e.getValue().getSearchContextId()))
                    .collect(Collectors.toList());

                // The first two counts are both the number of shards in the point in time, the
                // next two are zero, and the list is empty.
                final CreateLockResponse response = new CreateLockResponse(
                    searchContextId.shards().size(),
                    searchContextId.shards().size(),
                    0,
                    0,
                    Collections.emptyList());
                response.addShardResponses(shardResponses);

                listener.onResponse(response);
            }, listener::onFailure), rc)
        ));
    }

    @Override
    public void releaseSearchLock(ReleaseLockRequest request, DataSource2 targetDatasource, VirtualIndex index, ActionListener<ReleaseLockResponse> listener) {
        final String clusterAlias = targetDatasource.getConfiguration(BaseConfiguration.class).getAlias();

        // The search locks are encoded into the string sent as the point-in-time id to close.
        withRemoteClient(targetDatasource, rc -> closePointInTime(request.getSearchLocks().encodeToString(), rc, wrapWithThreadContext(ActionListener.wrap(r -> {
            int numFreed = ((ClosePointInTimeResponse) r).getNumFreed();
            boolean succeeded = ((ClosePointInTimeResponse) r).isSucceeded();
            final List<ReleaseLockResponse.ReleaseLockNodeResponse> nodes = new ArrayList<>();
            // One entry on the local node stands for the whole remote cluster: freed contexts
            // count as successful when the close succeeded and as failed otherwise, so 5 freed
            // gives 5, 5, 0 or 5, 0, 5.
            nodes.add(new ReleaseLockResponse.ReleaseLockNodeResponse(
                clusterService.localNode(), numFreed, succeeded ? numFreed : 0, succeeded ? 0 : numFreed
            ));
            // The cluster name is the remote alias, not the local cluster's name.
            final ReleaseLockResponse response = new ReleaseLockResponse(
                new ClusterName(clusterAlias), nodes, Collections.emptyList()
            );
            listener.onResponse(response);
        }, listener::onFailure), rc)));
    }

    @Override
    public void searchVirtualIndex(VirtualIndexSearchRequest request, DataSource2 encryptedDatasource, VirtualIndex index,
                              ActionListener<VirtualIndexSearchResponse> listener, CancellableTask task) {
        // Virtual index names are resolved before the remote client is obtained, so the request
        // sent carries the resolved names.
        requestRewriter.resolveVirtualIndices(request.getSearchRequest());
        withRemoteClient(encryptedDatasource, remoteClient -> runVirtualSearch(remoteClient, encryptedDatasource, index, request, listener));
    }

    /**
     * Runs one search on the remote cluster and answers with hits relabelled to the virtual index
     * and the scroll id made usable through the alias. respondAndRelease releases the wrapped
     * response after the listener returns. An exception thrown in the callback, such as an
     * IOException from withClusterAlias, reaches the listener's onFailure through
     * ActionListener.wrap.
     */
    protected void runVirtualSearch(RemoteClusterClient remoteClient, DataSource2 encryptedDatasource,
                                 VirtualIndex index,
                                 VirtualIndexSearchRequest virtualIndexSearchRequest,
                                 ActionListener<VirtualIndexSearchResponse> listener) {
        final SearchRequest searchRequest = virtualIndexSearchRequest.getSearchRequest();

        final long start = System.currentTimeMillis();
        remoteClient.execute(
            TransportSearchAction.REMOTE_TYPE,
            searchRequest,
            wrapWithThreadContext(ActionListener.wrap((SearchResponse searchResponse) -> {
                rewriteShardTargets(index.getId(), searchResponse);
                SearchResponse response = withClusterAlias(searchResponse, encryptedDatasource.getConfiguration(BaseConfiguration.class).getAlias());
                ActionListener.respondAndRelease(listener, new VirtualIndexSearchResponse(encryptedDatasource.getId(), response, null, start, System.currentTimeMillis()));
                // withClusterAlias returns the same object when there is no scroll id, so only a
                // response newly built there has its reference dropped here.
                if (response != searchResponse) {
                    response.decRef();
                }
            }, listener::onFailure), remoteClient)
        );
    }

    /**
     * The scroll id of a remote search names the remote cluster's nodes. Each is prefixed with the
     * cluster alias, as a cross-cluster search does, so that the scroll is continued and cleared
     * through the remote cluster connection. A response without a scroll id is returned as is.
     */
    static SearchResponse withClusterAlias(SearchResponse response, String clusterAlias) throws IOException {
        if (response.getScrollId() == null) {
            return response;
        }
        // The rewritten id collects here and is read only after the try block closes the encoder,
        // which writes out the final Base64 block.
        BytesStreamOutput scrollId = new BytesStreamOutput();
        // ISO-8859-1 maps each character of the Base64 text to one byte, which is what the URL
        // decoder reads.
        try (StreamInput in = new InputStreamStreamInput(Base64.getUrlDecoder().wrap(
                new ByteArrayInputStream(response.getScrollId().getBytes(StandardCharsets.ISO_8859_1))));
             StreamOutput out = new OutputStreamStreamOutput(Base64.getUrlEncoder().wrap(scrollId))) {
            // the context uuid marker and the search type, then per search context its session
            // id, its id and its node
            out.writeString(in.readString());
            out.writeString(in.readString());
            // The number of search contexts is copied unchanged, and each context is copied in the
            // order it is read.
            int contexts = in.readVInt();
            out.writeVInt(contexts);
            for (int i = 0; i < contexts; i++) {
                out.writeString(in.readString());
                out.writeLong(in.readLong());
                // The node id gets the alias prefix, so alias c1 and node abc become c1:abc; the
                // session id and context id are copied unchanged.
                out.writeString(RemoteClusterAware.buildRemoteIndexName(clusterAlias, in.readString()));
            }
        }
        // Every field but the scroll id is copied, and an empty profile map becomes null. The
        // encoded id is Base64 URL text, so reading its bytes as UTF-8 gives the same characters.
        return new SearchResponse(response.getHits(), response.getAggregations(), response.getSuggest(), response.isTimedOut(),
            response.isTerminatedEarly(), response.getProfileResults().isEmpty() ? null : new SearchProfileResults(response.getProfileResults()),
            response.getNumReducePhases(), scrollId.bytes().utf8ToString(), response.getTotalShards(), response.getSuccessfulShards(),
            response.getSkippedShards(), response.getTookInMillis(), response.getShardFailures(), response.getClusters());
    }

    @Override
    public void getDefaultQuery(DataSource2 encryptedDatasource, VirtualIndex virtualIndex, ActionListener<String> listener) {
        // Throws instead of failing the listener, so the exception reaches the caller directly.
        throw new ElasticsearchException("Default query is not implemented in remote Elasticsearch clusters");
    }

    /**
     * Fetches the field capabilities of the remote index and prefixes each returned index with the
     * alias resolved for the virtual index.
     */
    @Override
    public void getFieldCapabilities(FieldCapabilitiesRequest2 request, DataSource2 encryptedDatasource, VirtualIndex index, ActionListener<IndexFieldCapsResponse> listener) {
        withRemoteClient(encryptedDatasource, remoteClient -> remoteClient.execute(
            TransportFieldCapabilitiesAction.REMOTE_TYPE,
            new FieldCapabilitiesRequest()
                .indices(index.getIndexName())
                .fields(request.getFields())
                .indicesOptions(request.indicesOptions()),
            wrapWithThreadContext(ActionListener.wrap((FieldCapabilitiesResponse response) -> {
                String[] responseIndices = response.getIndices();
                String[] resolvedIndices = new String[responseIndices.length];
                int position = 0;
                for (String responseIndex : responseIndices) {
                    // Each returned index becomes alias:index, so alias remote and index logs give
                    // remote:logs; the alias is resolved again for each index.
                    resolvedIndices[position++] = encryptedDatasource.getProperties().resolveAlias(index.getId()) + ":" + responseIndex;
                }
                // FieldCapabilitiesConverter turns the remote field map into the form the response
                // carries.
                listener.onResponse(new IndexFieldCapsResponse(resolvedIndices, FieldCapabilitiesConverter.convert(response.get())));
            }, listener::onFailure), remoteClient))
        );
    }

    /**
     * Captures the thread context of the local client's thread pool when wrapping and restores it
     * when the listener runs, since with the direct executor callbacks can arrive on other
     * threads.
     */
    protected <R> ActionListener<R> wrapWithThreadContext(ActionListener<R> listener, RemoteClusterClient client) {
        return ContextPreservingActionListener.wrapPreservingContext(listener, this.client.threadPool().getThreadContext());
    }
}

/*
 * Connects the federation layer to a remote Elasticsearch cluster, reached through the cluster
 * alias in the datasource's RemoteClusterDatasource configuration. Remote operations go through
 * withRemoteClient, which gets a remote-cluster client from the injected internal client and runs
 * one asynchronous request on it, with a listener wrapped so its callback runs under that client's
 * thread context. Search hits are rewritten to report the virtual index name, and scroll ids are
 * encoded with the datasource and virtual index so later scroll and clear-scroll calls can be
 * routed back. Scroll searches gather pages one callback at a time until the total or a configured
 * cap is reached, then clear the remote scroll. Mapping and field-capability responses rename
 * remote indices to the "alias:index" form, and ingestion and default queries are refused.
 */
package io.siren.federate.connector.remote;

import io.siren.federate.connector.action.FieldCapabilitiesConverter;
import io.siren.federate.connector.action.FieldCapsResult;
import io.siren.federate.connector.action.FieldMappingsConverter;
import io.siren.federate.connector.action.MappingsConverter;
import io.siren.federate.connector.action.admin.status.StatsResponse;
import io.siren.federate.connector.action.mapping.fieldcaps.FieldCapsRequest;
import io.siren.federate.connector.action.metadata.CatalogMetadata;
import io.siren.federate.connector.action.metadata.DescribeResourceRequest;
import io.siren.federate.connector.action.metadata.ResourceInfo;
import io.siren.federate.connector.action.metadata.ResourceMetadata;
import io.siren.federate.connector.action.metadata.SchemaMetadata;
import io.siren.federate.connector.action.search.ScrollableSearchRequest;
import io.siren.federate.connector.action.search.SearchResult;
import io.siren.federate.connector.common.ThreadContextListeners;
import io.siren.federate.connector.common.VirtualIndex;
import io.siren.federate.connector.common.VirtualIndexResolver;
import io.siren.federate.connector.datasource.ClusterAliasResolver;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.RemoteClusterDatasource;
import io.siren.federate.connector.ingestion.IngestionDefinition;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.transport.metadata.MetadataRequest;
import io.siren.federate.connector.transport.metadata.MetadataResponse;
import io.siren.federate.core.action.planner.FederatedSearchBuilder;
import io.siren.federate.core.action.planner.PlannerMode;
import io.siren.federate.core.action.planner.QueryContext;
import io.siren.federate.core.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsRequest;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.SearchShardTarget;
import org.elasticsearch.search.internal.InternalSearchResponse;
import org.elasticsearch.tasks.CancellableTask;

public class RemoteClusterConnector extends AbstractRemoteConnector {

    private static final Logger logger = LogManager.getLogger(RemoteClusterConnector.class);
    /**
     * Read on every scroll search, so changes to the scroll max values, page size and keep-alive
     * settings apply to the next search without a restart.
     */
    private final ClusterSettings clusterSettings;
    /**
     * Local client from which a remote-cluster client is derived per call; the withThreadContext
     * parameter of the same name shadows it.
     */
    private final Client client;
    /**
     * Applied to each outgoing SearchRequest in search and startScrollSearch before it is sent.
     */
    private final SearchRequestRewriter requestRewriter;

    /**
     * Reflective handle on SearchResponse's scroll id, so startScrollSearch can replace the
     * encoded id on the first page with the raw remote one.
     */
    private static final Field scrollIdField = ReflectionUtils.getField(SearchResponse.class, "scrollId");

    @Inject
    public RemoteClusterConnector(ClusterSettings clusterSettings, Client internalClient, VirtualIndexResolver virtualIndexResolver) {
        this.clusterSettings = clusterSettings;
        this.client = internalClient;
        this.requestRewriter = new SearchRequestRewriter(virtualIndexResolver);
    }

    /**
     * Resolves the cluster alias from the datasource configuration and hands a remote-cluster
     * client to the consumer, closing it when the consumer returns.
     */
    private void withRemoteClient(Datasource datasource, Consumer<Client> remoteClientConsumer) {
        String clusterAlias = datasource.getConfiguration(RemoteClusterDatasource.class).getClusterAlias();
        // Create a remote cluster client backed by the current clusterAlias
        Client remoteClient = client.getRemoteClusterClient(clusterAlias);

        // Tracks the consumer's error so that an error from close() is attached to it as
        // suppressed instead of replacing it.
        Throwable failure = null;
        try {
            remoteClientConsumer.accept(remoteClient);
        } catch (Throwable error) {
            failure = error;
            // Rethrown unchanged, so callers see the consumer's own exception.
            throw error;
        } finally {
            if (remoteClient != null) {
                if (failure != null) {
                    try {
                        remoteClient.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    remoteClient.close();
                }
            }
        }
    }

    /**
     * Makes each hit appear to come from the virtual index: the shard target gets a ShardId
     * carrying the virtual name with the remote index UUID and shard number kept, and a null
     * cluster alias. Hits are changed in place, and an empty hit array is left as it is.
     */
    private void applyVirtualIndexName(String virtualIndexName, SearchResponse searchResponse) {
        if (searchResponse.getHits().getHits().length != 0) {
            for (SearchHit hit : searchResponse.getHits()) {
                SearchShardTarget shard = hit.getShard();
                ShardId oldShardId = shard.getShardId();
                ShardId newShardId = new ShardId(virtualIndexName, oldShardId.getIndex().getUUID(), oldShardId.getId());
                hit.shard(new SearchShardTarget(shard.getNodeId(), newShardId, null, shard.getOriginalIndices()));
            }
        }
    }

    /**
     * Runs the request through the federated planner on the remote client, then post-processes the
     * response before passing a SearchResult, with plan and planner timings, to the listener.
     */
    private void executeSearch(Client remoteClient,
                               QueryContext context,
                               Datasource encryptedDatasource,
                               VirtualIndex index,
                               SearchRequest searchRequest,
                               ActionListener<SearchResult> listener) {

        new FederatedSearchBuilder(remoteClient, PlannerMode.DEFAULT)
                .setRequest(searchRequest)
                .setOptions(context.getOptions())
                .setTimeout(context.getTimeout())
                .setTask(context.getTask())
                .setDescription(context.getDescription() + " - " + UUID.randomUUID())
                .execute(withThreadContext(ActionListener.wrap(plannerResponse -> {
                    SearchResponse searchResponse = plannerResponse.getSearchResponse();
                    applyVirtualIndexName(index.getName(), searchResponse);
                    // Encoding happens after renaming and before the listener sees the response,
                    // so any scroll id that leaves this class already carries the datasource and
                    // virtual index.
                    ScrollIdEncoder.encode(searchResponse, encryptedDatasource, index.getName());
                    listener.onResponse(new SearchResult(encryptedDatasource.getId(), searchResponse, plannerResponse.getPlan(), plannerResponse.getStartTime(), plannerResponse.getEndTime()));
                }, listener::onFailure), remoteClient));
    }

    @Override
    void fetchStats(Datasource decryptedDatasource, ActionListener<StatsResponse> listener) {
        withRemoteClient(decryptedDatasource, remoteClient -> {
            remoteClient.admin().indices().stats(new IndicesStatsRequest().all(), ActionListener.wrap((IndicesStatsResponse response) -> {
                listener.onResponse(new StatsResponse(decryptedDatasource.getId(), true, true));
            }, listener::onFailure));
        });
    }

    /**
     * A remote cluster only exposes an unnamed catalog and schema, so any non-blank value fails
     * the listener and returns false. Example: catalog "sales" gives "Catalog [sales] not found.";
     * null, "" or "  " pass. The catalog is checked before the schema.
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
    void listSchemaIndices(MetadataRequest request, Datasource decryptedDatasource, ActionListener<MetadataResponse> listener) {
        String catalog = request.getCatalog();
        String schema = request.getSchema();
        if (!validateCatalogAndSchema(catalog, schema, listener)) {
            return;
        }

        withRemoteClient(decryptedDatasource, remoteClient -> {
            remoteClient.admin().indices().getIndex(new GetIndexRequest(), withThreadContext(ActionListener.wrap((GetIndexResponse response) -> {
                CatalogMetadata.CatalogMetadataBuilder metadataBuilder = CatalogMetadata.builder();
                SchemaMetadata.SchemaMetadataBuilder schemaBuilder = metadataBuilder.addCatalog("").addSchema("");
                    // After validation a non-null schema can only be blank, so resources are added
                    // only when the request named the blank schema; a null schema returns the
                    // empty catalog and schema alone.
                    if (schema != null) {
                        String[] indices = response.getIndices();
                        if (indices != null) {
                            for (String index : indices) {
                                schemaBuilder.addResource(index);
                            }
                        }
                    }
                    listener.onResponse(new MetadataResponse(decryptedDatasource.getId(), true, metadataBuilder.build()));
                }, listener::onFailure), remoteClient));
        });
    }

    @Override
    void describeResource(DescribeResourceRequest request, Datasource decryptedDatasource, ActionListener<ResourceInfo> listener) {
        String datasourceId = request.getDatasourceId();
        String catalog = request.getCatalog();
        String schema = request.getSchema();
        String remoteIndex = request.getResource();
        // Unlike listSchemaIndices, catalog and schema must be present here; the blank-value check
        // that follows then requires them to be empty or whitespace.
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
            // Asks for the mappings of all fields of the one requested index under the "_doc"
            // type.
            remoteClient.admin().indices().getFieldMappings(new GetFieldMappingsRequest()
                            .types("_doc")
                            .fields("*")
                            .indices(remoteIndex),
                    withThreadContext(ActionListener.wrap(response -> {
                        Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> types = response.mappings().get(remoteIndex);
                        // Stays null when the response has no entry for the index or for "_doc";
                        // the ResourceInfo is still reported as a success, with no metadata.
                        ResourceMetadata resourceMetadata = null;
                        if (types != null) {
                            Map<String, GetFieldMappingsResponse.FieldMappingMetaData> fields = types.get("_doc");
                            if (fields != null) {
                                ResourceMetadata res = new ResourceMetadata(remoteIndex);
                                res.setPrimaryKey("_id");
                                // Only the field names are kept; the mapping metadata of each
                                // field is dropped.
                                fields.forEach((field, meta) -> {
                                    res.addField(field);
                                });
                                resourceMetadata = res;
                            }
                        }
                        listener.onResponse(new ResourceInfo(decryptedDatasource.getId(), true, catalog, schema, remoteIndex, resourceMetadata));
                    }, listener::onFailure), remoteClient));
        });
    }

    @Override
    void scrollSearch(SearchScrollRequest request,
                      Datasource encryptedDatasource,
                      String virtualIndexName,
                      ActionListener<SearchResponse> listener,
                      CancellableTask task) {
        withRemoteClient(encryptedDatasource, remoteClient -> {
            remoteClient.execute(org.elasticsearch.action.search.q.a, request, withThreadContext(ActionListener.wrap(searchResponse -> {
                applyVirtualIndexName(virtualIndexName, searchResponse);
                ScrollIdEncoder.encode(searchResponse, encryptedDatasource, virtualIndexName);
                listener.onResponse(searchResponse);
            }, listener::onFailure), remoteClient));
        });
    }

    @Override
    void clearScroll(ClearScrollRequest request, Datasource encryptedDatasource, ActionListener<ClearScrollResponse> listener) {
        withRemoteClient(encryptedDatasource, remoteClient -> {
            ActionListener<ClearScrollResponse> cxtListener = withThreadContext(listener, remoteClient);
            remoteClient.execute(org.elasticsearch.action.search.FederateClearScrollActionType.a, request, cxtListener);
        });
    }

    /**
     * Handles one scroll page: appends its hits to the shared list, then either finishes the
     * result or asks for the next page and calls itself again from that callback. The hits list
     * and finalResponse are shared across all recursive calls.
     */
    private void accumulateScrollPages(Client remoteClient, List<SearchHit> hits, SearchResponse searchResponse,
                                       SearchResult finalResponse,
                                       ActionListener<SearchResult> listener,
                                       VirtualIndex index,
                                       Datasource datasource,
                                       TimeValue keepAlive,
                                       int maxValues) {

        String scrollId = searchResponse.getScrollId();
        // Built once for this page's scroll id; it is run after the final response is sent or when
        // fetching a page fails. Errors while clearing are only logged, never passed to the
        // listener.
        Runnable clearScroll = () -> {
            org.elasticsearch.action.search.WildcardClearScrollRequest clearJoinScrollRequest = new org.elasticsearch.action.search.WildcardClearScrollRequest();
            clearJoinScrollRequest.addScrollId(scrollId);
            remoteClient.execute(org.elasticsearch.action.search.FederateClearScrollActionType.a, clearJoinScrollRequest, withThreadContext(ActionListener.wrap(clearResponse -> {
                logger.debug("Freed [{}] contexts from the projection on the virtual index {}", clearResponse.getNumFreed(),
                        index.getName());
            }, exception -> {
                logger.warn("Failed to clear scroll {} from the projection on the virtual index {}", scrollId, index.getName());
            }), remoteClient));
        };

        applyVirtualIndexName(index.getName(), searchResponse);

        for (SearchHit searchHit : searchResponse.getHits()) {
            hits.add(searchHit);
        }

        // Stops when every hit has been collected or the cap is met. Example with page size 100:
        // total 250 and maxValues 1000 stops after pages of 100, 200 and 250 hits; total 5000 and
        // maxValues 1000 stops once 1000 hits are held. The check runs after a whole page is
        // appended, so the hits can go past maxValues by up to one page less one.
        if ((searchResponse.getHits().getTotalHits().value <= maxValues && searchResponse.getHits().getTotalHits().value == hits.size()) || hits.size() >= maxValues) {
            // end of page iteration
            finalResponse.setEndTime(System.currentTimeMillis());

            // True when the cap stopped the loop first, as in the 5000-total example, where 1000
            // of the 5000 hits are returned.
            boolean truncated = searchResponse.getHits().getTotalHits().value > hits.size();
            // Keeps the remote total hit count and max score, so the total can be larger than the
            // number of hits returned.
            SearchHits searchHits = new SearchHits(hits.toArray(new SearchHit[0]), searchResponse.getHits().getTotalHits(), searchResponse.getHits().getMaxScore());
            InternalSearchResponse internal = new InternalSearchResponse(searchHits, null, null, null,
                    truncated, false, searchResponse.getNumReducePhases());
            // The merged response carries a null scroll id, so the caller cannot continue the
            // scroll; its took time comes from finalResponse.
            finalResponse.setSearchResponse(new SearchResponse(internal, null, 1, 1, 1, finalResponse.getTookInMillis(), new ShardSearchFailure[0], SearchResponse.Clusters.EMPTY));
            listener.onResponse(finalResponse);
            // The remote scroll is cleared only after the listener has the result, so a slow or
            // failed clear never delays or fails the search.
            clearScroll.run();
        } else {
            org.elasticsearch.action.search.r request = new org.elasticsearch.action.search.r();
            // Each follow-up request renews the keep-alive and reuses the scroll id of the page
            // just processed.
            request.scroll(keepAlive);
            request.scrollId(scrollId);
            remoteClient.execute(org.elasticsearch.action.search.q.a, request, withThreadContext(ActionListener.wrap((SearchResponse response) -> {
                        accumulateScrollPages(remoteClient, hits, response, finalResponse, listener, index, datasource, keepAlive, maxValues);
                    }, exception -> {
                        // The remote scroll is cleared before the failure is reported, so no
                        // remote context is left open after the error.
                        clearScroll.run();
                        listener.onFailure(exception);
                    }), remoteClient));
        }
    }

    @Override
    void startScrollSearch(ScrollableSearchRequest request,
                           Datasource encryptedDatasource,
                           VirtualIndex index,
                           ActionListener<SearchResult> listener,
                           CancellableTask task) {

        int maxValues = clusterSettings.get(ConnectorSettings.SCROLL_MAX_VALUES);
        int pageSize = clusterSettings.get(ConnectorSettings.SCROLL_PAGE_SIZE);
        // The keep-alive setting is read as a number of seconds.
        TimeValue keepAlive = TimeValue.timeValueSeconds(clusterSettings.get(ConnectorSettings.SCROLL_KEEP_ALIVE));

        SearchRequest searchRequest = request.getSearchRequest();
        long startTimestamp = System.currentTimeMillis();
        // Changes the caller's request in place and assumes it has a source; every page is fetched
        // with this page size and keep-alive.
        searchRequest.scroll(keepAlive).source().size(pageSize);
        requestRewriter.rewrite(searchRequest);

        withRemoteClient(encryptedDatasource, remoteClient -> {

            // Create a page iterator which executes the search using Federated resolution and accumulates pages of searchResponse until maxValues is reached
            // or the scroll is completed.

            executeSearch(remoteClient, request.getQueryContext(), encryptedDatasource, index, searchRequest, ActionListener.wrap(searchResult -> {
                // The first page of the scroll.
                SearchResponse searchResponse = searchResult.getSearchResponse();
                // executeSearch has encoded the scroll id, so it is decoded here to get the raw id
                // that the remote cluster understands for the following pages.
                String scrollId = ScrollIdEncoder.decode(searchResponse.getScrollId()).getScrollId();

                // Setup the result array. This is where the hits for each page are accumulated.
                int size = searchResponse.getHits().getTotalHits().value < maxValues ?
                        (int) searchResponse.getHits().getTotalHits().value : maxValues;
                List<SearchHit> hits = new ArrayList<>(size);

                // Replace the search response scroll id with the one returned by the datasource connector.
                ReflectionUtils.setField(scrollIdField, searchResponse, scrollId);

                // Create a new search result response.
                SearchResult finalResponse =
                        new SearchResult(encryptedDatasource.getId(), searchResponse, searchResult.getPlan(), startTimestamp, startTimestamp);
                finalResponse.setDatasourceId(encryptedDatasource.getId());
                finalResponse.setPlan(searchResult.getPlan());
                finalResponse.setStartTime(startTimestamp);

                // Accumulate the page.
                accumulateScrollPages(remoteClient, hits, searchResponse, finalResponse, listener, index, encryptedDatasource, keepAlive, maxValues);
            }, listener::onFailure));
        });
    }

    @Override
    protected void search(ScrollableSearchRequest request,
                          Datasource encryptedDatasource,
                          VirtualIndex index,
                          ActionListener<SearchResult> listener,
                          CancellableTask task) {
        SearchRequest searchRequest = request.getSearchRequest();
        requestRewriter.rewrite(searchRequest);

        withRemoteClient(encryptedDatasource, remoteClient -> {
            QueryContext context = request.getQueryContext();
            if (context == null) {
                long start = System.currentTimeMillis();
                // This branch renames the hits but does not encode the scroll id, unlike the
                // planner branch.
                remoteClient.search(searchRequest, withThreadContext(ActionListener.wrap(searchResponse -> {
                    applyVirtualIndexName(index.getName(), searchResponse);
                    listener.onResponse(new SearchResult(encryptedDatasource.getId(), searchResponse, null, start, System.currentTimeMillis()));
                }, listener::onFailure), remoteClient));
            } else {
                executeSearch(remoteClient, context, encryptedDatasource, index, searchRequest, listener);
            }
        });
    }

    @Override
    protected void getRemoteMappings(Datasource encryptedDatasource, VirtualIndex index, ActionListener<GetMappingsResponse> listener) {
        String remoteIndex = index.getRemoteIndex();
        withRemoteClient(encryptedDatasource, remoteClient -> {
            remoteClient.admin().indices().getMappings(new GetMappingsRequest().indices(remoteIndex),
                    withThreadContext(ActionListener.wrap(response -> {

                        ImmutableOpenMap.Builder<String, ImmutableOpenMap<String, MappingMetaData>> indexMappingBuilder = ImmutableOpenMap.builder();

                        response.getMappings().forEach(remoteIndexMappings -> {
                            // remote indices in the catalog are exposed with 'cluster:index'.
                            String indexName = ((ClusterAliasResolver) encryptedDatasource.getAliasResolver()).resolveClusterAlias(index.getName()) + ":" + remoteIndexMappings.key;
                            indexMappingBuilder.put(indexName, remoteIndexMappings.value);
                        });

                        listener.onResponse(MappingsConverter.convert(indexMappingBuilder.build()));
                    }, listener::onFailure), remoteClient));
        });
    }

    @Override
    public void getRemoteFieldMappings(IndicesOptions indicesOptions, String[] fields, Datasource encryptedDatasource, VirtualIndex index, ActionListener<GetFieldMappingsResponse> listener) {
        String remoteIndex = index.getRemoteIndex();
        withRemoteClient(encryptedDatasource, remoteClient -> {
            remoteClient.admin().indices().getFieldMappings(new GetFieldMappingsRequest().indices(remoteIndex).fields(fields).indicesOptions(indicesOptions),
                    withThreadContext(ActionListener.wrap(response -> {

                        Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> indexMappings = new HashMap<>();

                        response.mappings().forEach((remoteIndexMappings, remoteTypeMappings) -> {
                            // Each index's type map is copied into a new HashMap before it is
                            // stored under the renamed key.
                            Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> typeMappings = new HashMap<>(remoteTypeMappings);

                            String indexName = ((ClusterAliasResolver) encryptedDatasource.getAliasResolver()).resolveClusterAlias(index.getName()) + ":" + remoteIndexMappings;
                            indexMappings.put(indexName, typeMappings);
                        });

                        listener.onResponse(FieldMappingsConverter.convert(indexMappings));
                    }, listener::onFailure), remoteClient));
        });
    }

    @Override
    public void getDefaultQuery(Datasource encryptedDatasource, VirtualIndex virtualIndex, ActionListener<String> listener) {
        throw new ElasticsearchException("Default query is not implemented in remote Elasticsearch clusters");
    }

    @Override
    void getFieldCapabilities(FieldCapsRequest request,
                              Datasource encryptedDatasource,
                              VirtualIndex index,
                              ActionListener<FieldCapsResult> listener) {
        withRemoteClient(encryptedDatasource, remoteClient -> {

            remoteClient.fieldCaps(new FieldCapabilitiesRequest()
                            .indices(index.getRemoteIndex()).fields(request.getFields()).indicesOptions(request.indicesOptions()),
                    withThreadContext(ActionListener.wrap(response -> {
                        String[] responseIndices = response.getIndices();
                        // Same length and order as the response indices, so position i in the
                        // result maps to position i in the response.
                        String[] resolvedIndices = new String[responseIndices.length];
                        int i = 0;
                        for (String responseIndex: responseIndices) {
                            resolvedIndices[i++] = ((ClusterAliasResolver) encryptedDatasource.getAliasResolver()).resolveClusterAlias(index.getName()) + ":" + responseIndex;
                        }
                        listener.onResponse(new FieldCapsResult(resolvedIndices, FieldCapabilitiesConverter.convert(response.get())));
                    }, listener::onFailure), remoteClient));
        });
    }

    /**
     * Wraps the listener with the thread context of the given client's thread pool; every call
     * passes the remote client here, not the field of the same name.
     */
    private <R> ActionListener<R> withThreadContext(ActionListener<R> listener, Client client) {
        return ThreadContextListeners.wrap(listener, client.threadPool().getThreadContext());
    }

    @Override
    void ingest(Datasource decryptedDatasource,
                IngestionDefinition decryptedIngestion,
                ActionListener<StatsResponse> listener) {
        // Fails at once without contacting the remote cluster.
        listener.onFailure(new ElasticsearchException("Ingestion is not supported on remote Elasticsearch clusters"));
    }

    @Override
    void ingestQuery(String ingestionQuery,
                     int fetchSize,
                     Map<String, Object> mustacheContext,
                     Datasource decryptedDatasource,
                     ActionListener<IngestionQueryResponse> listener) {
        // Fails at once without contacting the remote cluster; the query, fetch size and mustache
        // context are ignored.
        listener.onFailure(new ElasticsearchException("Ingestion is not supported on remote Elasticsearch clusters"));
    }
}

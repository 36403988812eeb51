/*
 * Serves federated operations against indices held on remote Elasticsearch clusters, reaching each
 * one through a client bound to the datasource's cluster alias. Every remote call starts in
 * runWithRemoteClient, which closes that client once the consumer returns. Responses are rewritten
 * before they reach callers: hit shard targets are renamed to the virtual index, and mapping and
 * capability index names gain the datasource's index prefix. Searches go straight to the remote
 * cluster, or through the planner when a context is present. startScrollSearch pages through
 * results with continueScroll, merges the pages into one response and then clears the remote
 * scroll, while ingestion and default queries are refused.
 */
package io.siren.federate.connector.remote;

import io.siren.federate.connector.action.FieldCapabilitiesConverter;
import io.siren.federate.connector.action.FieldCapabilitiesResult;
import io.siren.federate.connector.action.FieldMappingsConverter;
import io.siren.federate.connector.action.IndexMappingsConverter;
import io.siren.federate.connector.action.datasource.check.StatsResponse;
import io.siren.federate.connector.action.mapping.fieldcaps.FieldCapsRequest;
import io.siren.federate.connector.action.resource.DatasourceMetadata;
import io.siren.federate.connector.action.resource.ResourceMetadata;
import io.siren.federate.connector.action.resource.ResourceMetadataRequest;
import io.siren.federate.connector.action.resource.ResourceMetadataResponse;
import io.siren.federate.connector.action.resource.SchemaMetadata;
import io.siren.federate.connector.action.search.FederatedSearchRequest;
import io.siren.federate.connector.action.search.SearchResult;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.RemoteDatasourceConfig;
import io.siren.federate.connector.index.IndexNameUtils;
import io.siren.federate.connector.index.VirtualIndexEntry;
import io.siren.federate.connector.ingestion.IngestionDefinition;
import io.siren.federate.connector.metadata.fetch.FetchIndexRequest;
import io.siren.federate.connector.metadata.fetch.FetchIndexResponse;
import io.siren.federate.connector.settings.ConfigRegistry;
import io.siren.federate.core.action.planner.FederateContext;
import io.siren.federate.core.action.planner.PlannedSearchBuilder;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerType;
import io.siren.federate.core.util.Reflections;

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
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.MappingMetadata;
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

/**
 * Remote Elasticsearch connector implementation.
 */
public class RemoteElasticsearchConnector extends AbstractConnector {

    /**
     * Used only by continueScroll's clear-scroll callbacks, which log at debug on success and at
     * warn on failure.
     */
    private static final Logger logger = LogManager.getLogger(RemoteElasticsearchConnector.class);

    /**
     * Source of MAX_VALUES, PAGE_SIZE and SCROLL_KEEP_ALIVE_SECONDS, which are read on every
     * startScrollSearch call, so a changed setting applies to the next scroll search.
     */
    private final ClusterSettings clusterSettings;
    /**
     * Local client from which a per-call remote cluster client is derived by cluster alias.
     */
    private final Client client;
    /**
     * Applied to the search request in both startScrollSearch and searchPlanned before anything is
     * sent to the remote cluster.
     */
    private final ScrollRequestRewriter scrollRewriter;
    /**
     * Reflective handle on SearchResponse's scrollId, shared by all instances; startScrollSearch
     * uses it to overwrite the scroll id of an existing response in place.
     */
    private static final Field scrollIdField;

    /**
     * Builds the scroll rewriter once from the injected index name resolver, so every request this
     * connector rewrites uses the same resolver.
     */
    @Inject
    public RemoteElasticsearchConnector(ClusterSettings clusterSettings,
                                        Client internalClient,
                                        IndexNameUtils virtualIndexResolver) {
        this.clusterSettings = clusterSettings;
        this.client = internalClient;
        this.scrollRewriter = new ScrollRequestRewriter(virtualIndexResolver);
    }

    static {
        // Resolved once when the class loads rather than on each scroll search.
        scrollIdField = Reflections.field(SearchResponse.class, "scrollId");
    }

    /**
     * Resolves the cluster alias from the datasource's RemoteDatasourceConfig, runs the consumer
     * with the matching remote client, and closes that client afterwards. When the consumer
     * throws, a failure while closing is attached as suppressed to the original error, which then
     * propagates. When the consumer succeeds, a close failure propagates on its own. Callbacks
     * registered inside the consumer run on the remote client's listeners, not inside this try
     * block.
     */
    private void runWithRemoteClient(Datasource datasource, Consumer<Client> remoteClientConsumer) {
        String clusterAlias = datasource.getConfig(RemoteDatasourceConfig.class).getClusterAlias();
        Client remoteClient = client.getRemoteClusterClient(clusterAlias);
        Throwable failure = null;
        try {
            remoteClientConsumer.accept(remoteClient);
        } catch (Throwable t) {
            failure = t;
            // Rethrown unchanged; Java's precise rethrow permits this because Consumer.accept
            // declares no checked exceptions.
            throw t;
        } finally {
            // The null check keeps close from being called when the lookup returned no client, so
            // the consumer's own error is what surfaces.
            if (remoteClient != null) {
                if (failure != null) {
                    try {
                        remoteClient.close();
                    } catch (Throwable closeFailure) {
                        failure.addSuppressed(closeFailure);
                    }
                } else {
                    remoteClient.close();
                }
            }
        }
    }

    /**
     * Renames the index in every hit's shard target to the virtual index, keeping the remote index
     * UUID, the shard number, the node id and the original indices, and dropping the cluster
     * alias. Example: a hit from remote index logs, shard 2, becomes shard 2 of the virtual index
     * with the same UUID. The method returns at once when the page holds no hits.
     */
    private void rewriteHitShards(String virtualIndexName, SearchResponse searchResponse) {
        if (searchResponse.getHits().getHits().length == 0) {
            return;
        }
        for (SearchHit hit : searchResponse.getHits()) {
            SearchShardTarget shard = hit.getShard();
            ShardId oldShardId = shard.getShardId();
            ShardId newShardId = new ShardId(virtualIndexName, oldShardId.getIndex().getUUID(), oldShardId.getId());
            hit.shard(new SearchShardTarget(shard.getNodeId(), newShardId, null, shard.getOriginalIndices()));
        }
    }

    /**
     * Runs the request through a remote-type planner configured with the context's catalog, schema
     * and options. A random UUID is appended to the context name so each run gets a distinct name.
     * The response is unwrapped into its SearchResponse, the shards are rewritten and the scroll
     * id is qualified, and the result is delivered as a SearchResult carrying the planner's plan
     * and start and end times.
     */
    private void searchWithPlanner(Client remoteClient,
                                   FederateContext context,
                                   Datasource encryptedDatasource,
                                   VirtualIndexEntry index,
                                   SearchRequest searchRequest,
                                   ActionListener<SearchResult> listener) {
        new PlannedSearchBuilder(remoteClient, PlannerType.REMOTE)
                .request(searchRequest)
                .catalog(context.getCatalog())
                .schema(context.getSchema())
                .options(context.getOptions())
                .name(context.getName() + " - " + UUID.randomUUID())
                .execute(ActionListener.wrap((rawResponse) -> {
                    PlannerResponse plannerResponse = (PlannerResponse) rawResponse;
                    SearchResponse searchResponse = plannerResponse.getSearchResponse();
                    rewriteHitShards(index.getVirtualIndexName(), searchResponse);
                    // startScrollSearch later reads this qualified id back through ScrollIds.parse
                    // and keeps only the extracted id before paging on the remote cluster.
                    ScrollIds.qualify(searchResponse, encryptedDatasource, index.getVirtualIndexName());
                    listener.onResponse(new SearchResult(encryptedDatasource.getId(),
                            searchResponse,
                            plannerResponse.getPlan(),
                            plannerResponse.getStartTime(),
                            plannerResponse.getEndTime()
                    ));
                }, listener::onFailure));
    }

    /**
     * The stats request covers all indices, but its content is ignored: any successful answer
     * produces a StatsResponse with both flags true, and any error goes to the listener.
     */
    @Override
    void fetchIndexStats(Datasource decryptedDatasource, ActionListener<StatsResponse> listener) {
        runWithRemoteClient(decryptedDatasource, (remoteClient) -> {
            remoteClient.admin().indices().stats(new IndicesStatsRequest().all(), ActionListener.wrap((rawResponse) -> {
                listener.onResponse(new StatsResponse(decryptedDatasource.getId(), true, true));
            }, listener::onFailure));
        });
    }

    /**
     * A remote cluster has no catalogs or schemas, so any non-blank value fails with a not-found
     * parse error. Null, empty and whitespace-only values pass. Example: catalog "" passes, while
     * catalog "x" fails with "Catalog [x] not found." On false the listener has already been
     * notified, so the caller must return without responding again.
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
    void fetchIndex(FetchIndexRequest request, Datasource decryptedDatasource, ActionListener<FetchIndexResponse> listener) {
        String catalog = request.getCatalog();
        String schema = request.getSchema();
        // Rejecting here happens before any remote client is obtained.
        if (!validateCatalogAndSchema(catalog, schema, listener)) {
            return;
        }

        runWithRemoteClient(decryptedDatasource, (remoteClient) -> {
            remoteClient.admin().indices().getIndex(new GetIndexRequest(), ActionListener.wrap((rawResponse) -> {
                GetIndexResponse response = (GetIndexResponse) rawResponse;
                DatasourceMetadata.Builder metadataBuilder = DatasourceMetadata.builder();
                // Everything is placed under a single catalog and schema that are both empty
                // strings.
                SchemaMetadata.Builder schemaBuilder = metadataBuilder.catalog("").schema("");
                // Validation leaves schema either null or blank. A blank schema lists every
                // returned index, while a null schema yields that empty-named schema with no
                // indices.
                if (schema != null) {
                    String[] indices = response.getIndices();
                    if (indices != null) {
                        for (String index : indices) {
                            schemaBuilder.addIndex(index);
                        }
                    }
                }
                listener.onResponse(new FetchIndexResponse(decryptedDatasource.getId(), true, metadataBuilder.build()));
            }, listener::onFailure));
        });
    }

    /**
     * Unlike fetchIndex, this rejects null catalog and schema outright. Combined with
     * validateCatalogAndSchema, only blank strings such as "" get through both checks.
     */
    @Override
    void fetchResourceMetadata(ResourceMetadataRequest request, Datasource decryptedDatasource, ActionListener<ResourceMetadataResponse> listener) {
        String datasourceId = request.getDatasourceId();
        String catalog = request.getCatalog();
        String schema = request.getSchema();
        String remoteIndex = request.getRemoteIndex();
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
        // A blank index name is refused locally, so no mapping request is sent for it.
        if (StringUtils.isBlank(remoteIndex)) {
            listener.onFailure(new ElasticsearchParseException("The resource is missing."));
            return;
        }
        runWithRemoteClient(decryptedDatasource, (remoteClient) -> {
            // Asks for every field of the _doc type on exactly the requested index.
            remoteClient.admin().indices().getFieldMappings(
                    new GetFieldMappingsRequest()
                            .types("_doc")
                            .fields("*")
                            .indices(remoteIndex),
                    ActionListener.wrap((rawResponse) -> {
                        GetFieldMappingsResponse response = (GetFieldMappingsResponse) rawResponse;
                        // The response is looked up by the requested index name. When there is no
                        // entry, or no _doc entry under it, the listener still gets a successful
                        // response, with null resource metadata.
                        Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetadata>> types = response.mappings().get(remoteIndex);
                        ResourceMetadata resourceMetadata = null;
                        if (types != null) {
                            Map<String, GetFieldMappingsResponse.FieldMappingMetadata> fields = types.get("_doc");
                            if (fields != null) {
                                ResourceMetadata res = new ResourceMetadata(remoteIndex);
                                // The id field is always _id. Only field names are recorded, and
                                // the mapping details of each field are ignored.
                                res.setIdField("_id");
                                fields.forEach((field, meta) -> {
                                    res.addField(field);
                                });
                                resourceMetadata = res;
                            }
                        }
                        listener.onResponse(new ResourceMetadataResponse(decryptedDatasource.getId(), true, catalog, schema, remoteIndex, resourceMetadata));
                    }, listener::onFailure)
            );
        });
    }

    /**
     * Forwards a follow-up scroll request as it is, then applies the same shard rewrite and
     * scroll-id qualification as the first planner page, so every page handed back carries ids in
     * the same form.
     */
    @Override
    void scrollSearch(SearchScrollRequest request,
                      Datasource encryptedDatasource,
                      String virtualIndexName,
                      ActionListener<SearchResponse> listener,
                      CancellableTask task) {
        runWithRemoteClient(encryptedDatasource, (remoteClient) -> {
            remoteClient.execute(org.elasticsearch.action.search.q.a, request, ActionListener.wrap((rawResponse) -> {
                SearchResponse searchResponse = (SearchResponse) rawResponse;
                rewriteHitShards(virtualIndexName, searchResponse);
                ScrollIds.qualify(searchResponse, encryptedDatasource, virtualIndexName);
                listener.onResponse(searchResponse);
            }, listener::onFailure));
        });
    }

    /**
     * The clear request is forwarded unchanged, and the remote response goes straight to the
     * caller's listener without any rewriting.
     */
    @Override
    void clearScroll(ClearScrollRequest request, Datasource encryptedDatasource, ActionListener<ClearScrollResponse> listener) {
        runWithRemoteClient(encryptedDatasource, (remoteClient) -> {
            remoteClient.execute(org.elasticsearch.action.search.FederateClearScrollActionType.a, request, listener);
        });
    }

    /**
     * Collects the hits of one page into the shared hits list, then either finishes or fetches the
     * next page and calls itself again from that response callback. The hits list and
     * finalResponse are the same objects across every step, which is how pages accumulate. On both
     * finishing and failure the remote scroll context is cleared.
     */
    private void continueScroll(Client remoteClient, List<SearchHit> hits,
                                SearchResponse searchResponse,
                                SearchResult finalResponse,
                                ActionListener<SearchResult> listener,
                                VirtualIndexEntry index,
                                Datasource datasource,
                                TimeValue keepAlive,
                                int maxValues) {
        // Each step captures the id from its current page, and both the next request and the clear
        // use that id.
        String scrollId = searchResponse.getScrollId();

        // A failed clear is only logged at warn level, since the caller's listener has already
        // been notified by the time this runs.
        Runnable clearScroll = () -> {
            org.elasticsearch.action.search.WildcardClearScrollRequest clearJoinScrollRequest = new org.elasticsearch.action.search.WildcardClearScrollRequest();
            clearJoinScrollRequest.addScrollId(scrollId);
            remoteClient.execute(org.elasticsearch.action.search.FederateClearScrollActionType.a, clearJoinScrollRequest,
                    ActionListener.wrap((rawResponse) -> {
                        ClearScrollResponse clearResponse = (ClearScrollResponse) rawResponse;
                        logger.debug("Freed [{}] contexts from the projection on the virtual index {}", clearResponse.getNumFreed(), index.getVirtualIndexName());
                    }, (exception) -> {
                        logger.warn("Failed to clear scroll {} from the projection on the virtual index {}", scrollId, index.getVirtualIndexName());
                    }));
        };

        // The first page has already been rewritten by searchWithPlanner; rewriting it again gives
        // the same result because the virtual name is simply set once more.
        rewriteHitShards(index.getVirtualIndexName(), searchResponse);
        for (SearchHit searchHit : searchResponse.getHits()) {
            hits.add(searchHit);
        }
        // Stops when every hit the remote reports has been collected and that total fits within
        // maxValues, once at least maxValues hits are held, or on an empty page. Because whole pages are appended,
        // the result can exceed maxValues by up to one page. Example: maxValues 100, page size 30,
        // total 250 stops after 120 hits; total 40 stops after 40.
        if ((searchResponse.getHits().getTotalHits().value <= maxValues && searchResponse.getHits().getTotalHits().value == hits.size())
                || hits.size() >= maxValues || searchResponse.getHits().getHits().length == 0) { // Exit

            // update the end time of the response after the calls to the remote cluster
            finalResponse.setEndTime(System.currentTimeMillis());

            // True whenever the remote total exceeds the hits collected. Example: total 250 with
            // 120 collected gives true, and total 40 with 40 collected gives false. An empty page
            // that arrives early also leaves this true.
            boolean truncated = searchResponse.getHits().getTotalHits().value > hits.size();
            // reduce
            SearchHits searchHits = new SearchHits(hits.toArray(new SearchHit[0]), searchResponse.getHits().getTotalHits(), searchResponse.getHits().getMaxScore());
            // The merged hits keep the last page's total hit count and max score, so the total can
            // exceed the number of hits actually returned.
            InternalSearchResponse internal = new InternalSearchResponse(
                    searchHits,
                    null, null, null, truncated, false, searchResponse.getNumReducePhases());
            // The merged response has no scroll id, so a caller cannot continue it. It reports one
            // shard, all successful, and takes its duration from finalResponse.
            finalResponse.setSearchResponse(new SearchResponse(
                    internal,
                    null, 1, 1, 1, finalResponse.getTookInMillis(), new ShardSearchFailure[0], SearchResponse.Clusters.EMPTY
            ));
            // The caller is answered before the scroll is cleared, and the clear does not delay or
            // change that answer.
            listener.onResponse(finalResponse);

            clearScroll.run();
        } else {
            // continue
            org.elasticsearch.action.search.r request = new org.elasticsearch.action.search.r();
            // The configured keep-alive is sent again with every follow-up request, together with
            // the current page's scroll id.
            request.scroll(keepAlive);
            request.scrollId(scrollId);
            remoteClient.execute(org.elasticsearch.action.search.q.a, request,
                    ActionListener.wrap((rawResponse) -> {
                                // Passes the same hits list, finalResponse, keep-alive and limit
                                // forward, so the state carries over between pages.
                                continueScroll(remoteClient, hits, (SearchResponse) rawResponse, finalResponse, listener, index,
                                        datasource, keepAlive, maxValues);
                            },
                            (exception) -> {
                                // The remote context is released before the failure is reported,
                                // and the hits collected so far are discarded.
                                clearScroll.run();
                                listener.onFailure(exception);
                            }));
        }
    }


    /**
     * Turns a search into a bounded scroll: the first page comes through the planner, and later
     * pages are pulled by continueScroll until the stop rule in continueScroll holds. The caller
     * receives a single merged SearchResult.
     */
    @Override
    void startScrollSearch(FederatedSearchRequest request,
                           Datasource encryptedDatasource,
                           VirtualIndexEntry index,
                           ActionListener<SearchResult> listener,
                           CancellableTask task) {
        // All three settings are read fresh on each call.
        int maxValues = clusterSettings.get(ConfigRegistry.MAX_VALUES);
        int pageSize = clusterSettings.get(ConfigRegistry.PAGE_SIZE);
        TimeValue keepAlive = TimeValue.timeValueSeconds(clusterSettings.get(ConfigRegistry.SCROLL_KEEP_ALIVE_SECONDS));

        SearchRequest searchRequest = request.getSearchRequest();
        // Taken before any remote call, so the final start and end times cover every page.
        long startTimestamp = System.currentTimeMillis();
        // This modifies the caller's request object in place: it gets the scroll keep-alive and
        // the page size as its source size, and is then rewritten.
        searchRequest.scroll(keepAlive).source().size(pageSize);
        scrollRewriter.rewrite(searchRequest);

        runWithRemoteClient(encryptedDatasource, (remoteClient) -> {
            searchWithPlanner(remoteClient, request.getContext(), encryptedDatasource, index, searchRequest, ActionListener.wrap((rawResponse) -> {
                SearchResult response = (SearchResult) rawResponse;
                SearchResponse searchResponse = response.getSearchResponse();
                // Removes the datasource and index qualification that searchWithPlanner added,
                // leaving the id the remote cluster expects on its next request.
                String scrollId = ScrollIds.parse(searchResponse.getScrollId()).getScrollId();
                // Capacity is the smaller of the total and maxValues; the int cast only happens
                // when the total is below maxValues. Example: total 40 with maxValues 100 gives
                // 40, and total 250 gives 100. The list can still grow by up to one page past
                // this.
                int size = searchResponse.getHits().getTotalHits().value < maxValues ? (int) searchResponse.getHits().getTotalHits().value : maxValues;
                List<SearchHit> hits = new ArrayList<>(size);
                // Writes the unqualified id into the response itself, because continueScroll reads
                // its id from getScrollId.
                Reflections.setField(scrollIdField, searchResponse, scrollId);

                // The end time starts equal to the start time; continueScroll sets the real end
                // time when it finishes.
                SearchResult finalResponse = new SearchResult(encryptedDatasource.getId(), searchResponse, response.getPlan(), startTimestamp, startTimestamp);
                finalResponse.setDatasourceId(encryptedDatasource.getId());
                finalResponse.setPlan(response.getPlan());
                finalResponse.setStartTime(startTimestamp);

                continueScroll(remoteClient, hits, searchResponse, finalResponse, listener, index, encryptedDatasource, keepAlive, maxValues);
            }, listener::onFailure));
        });
    }

    /**
     * Without a context, the request goes directly to the remote cluster; hits are
     * shard-rewritten, no plan is attached, the scroll id is not qualified, and the times are
     * measured here. With a context, the request goes through searchWithPlanner.
     */
    @Override
    protected void searchPlanned(FederatedSearchRequest request,
                                 Datasource encryptedDatasource,
                                 VirtualIndexEntry index,
                                 ActionListener<SearchResult> listener,
                                 CancellableTask task) {
        SearchRequest searchRequest = request.getSearchRequest();
        // The rewrite happens before the branch, so both the direct and the planned paths send the
        // rewritten request.
        scrollRewriter.rewrite(searchRequest);
        runWithRemoteClient(encryptedDatasource, (remoteClient) -> {
            FederateContext context = request.getContext();
            if (context == null) {
                long start = System.currentTimeMillis();
                remoteClient.search(searchRequest, ActionListener.wrap((rawResponse) -> {
                    SearchResponse searchResponse = (SearchResponse) rawResponse;
                    rewriteHitShards(index.getVirtualIndexName(), searchResponse);
                    listener.onResponse(new SearchResult(encryptedDatasource.getId(), searchResponse, null, start, System.currentTimeMillis()));
                }, listener::onFailure));
            } else {
                searchWithPlanner(remoteClient, context, encryptedDatasource, index, searchRequest, listener);
            }
        });
    }

    /**
     * Fetches the mappings of the entry's remote index and renames each index key to the prefix, a
     * colon and the remote name before converting. Example: with prefix p and remote index logs,
     * the key becomes p:logs.
     */
    @Override
    protected void fetchMappings(Datasource encryptedDatasource, VirtualIndexEntry index, ActionListener<GetMappingsResponse> listener) {
        String remoteIndex = index.getRemoteIndex();
        runWithRemoteClient(encryptedDatasource, (remoteClient) -> {
            remoteClient.admin().indices().getMappings(
                    (GetMappingsRequest) new GetMappingsRequest().indices(remoteIndex),
                    ActionListener.wrap((rawResponse) -> {
                        GetMappingsResponse response = (GetMappingsResponse) rawResponse;
                        ImmutableOpenMap.Builder<String, ImmutableOpenMap<String, MappingMetadata>> indexMappingBuilder = ImmutableOpenMap.builder();
                        response.getMappings().forEach((remoteIndexMappings) -> {
                            String indexName = encryptedDatasource.getDatasourceConfig().getIndexPrefix(index.getVirtualIndexName()) + ":" + remoteIndexMappings.key;
                            indexMappingBuilder.put(indexName, remoteIndexMappings.value);
                        });
                        listener.onResponse(IndexMappingsConverter.convert(indexMappingBuilder.build()));
                    }, listener::onFailure));
        });
    }

    /**
     * Uses the same prefix, colon and remote-name renaming as fetchMappings, passing through the
     * caller's field list and indices options. Each index's type map is copied into a new HashMap,
     * while the inner field maps are shared with the response.
     */
    @Override
    public void fetchFieldMappings(IndicesOptions indicesOptions, String[] fields, Datasource encryptedDatasource, VirtualIndexEntry index, ActionListener<GetFieldMappingsResponse> listener) {
        String remoteIndex = index.getRemoteIndex();
        runWithRemoteClient(encryptedDatasource, (remoteClient) -> {
            remoteClient.admin().indices().getFieldMappings(
                    new GetFieldMappingsRequest()
                            .indices(remoteIndex)
                            .fields(fields)
                            .indicesOptions(indicesOptions),
                    ActionListener.wrap((rawResponse) -> {
                        GetFieldMappingsResponse response = (GetFieldMappingsResponse) rawResponse;
                        Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetadata>>> indexMappings = new HashMap<>();
                        response.mappings().forEach((remoteIndexMappings, remoteTypeMappings) -> {
                            Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetadata>> typeMappings = new HashMap<>(remoteTypeMappings);
                            String indexName = encryptedDatasource.getDatasourceConfig().getIndexPrefix(index.getVirtualIndexName()) + ":" + remoteIndexMappings;
                            indexMappings.put(indexName, typeMappings);
                        });
                        listener.onResponse(FieldMappingsConverter.convert(indexMappings));
                    }, listener::onFailure));
        });
    }

    /**
     * Unlike ingest and ingestQuery, this throws straight to the caller instead of notifying the
     * listener.
     */
    @Override
    public void getDefaultQuery(Datasource encryptedDatasource, VirtualIndexEntry virtualIndex, ActionListener<String> listener) {
        throw new ElasticsearchException("Default query is not implemented in remote Elasticsearch clusters");
    }

    /**
     * Requests field capabilities for the entry's remote index with the caller's fields and
     * indices options. The index names in the response are prefixed in the same way as in
     * fetchMappings before the capabilities are converted.
     */
    @Override
    void getFieldCapabilities(FieldCapsRequest request, Datasource encryptedDatasource, VirtualIndexEntry index, ActionListener<FieldCapabilitiesResult> listener) {
        runWithRemoteClient(encryptedDatasource, (remoteClient) -> {
            remoteClient.fieldCaps(new FieldCapabilitiesRequest()
                            .indices(index.getRemoteIndex())
                            .fields(request.fields())
                            .indicesOptions(request.indicesOptions()),
                    ActionListener.wrap((rawResponse) -> {
                        FieldCapabilitiesResponse response = (FieldCapabilitiesResponse) rawResponse;
                        String[] responseIndices = response.getIndices();
                        // Built positionally, so each prefixed name keeps the place of its remote
                        // index in the response order.
                        String[] resolvedIndices = new String[responseIndices.length];
                        int position = 0;
                        for (String responseIndex : responseIndices) {
                            resolvedIndices[position++] = encryptedDatasource.getDatasourceConfig().getIndexPrefix(index.getVirtualIndexName()) + ":" + responseIndex;
                        }
                        listener.onResponse(new FieldCapabilitiesResult(resolvedIndices, FieldCapabilitiesConverter.convert(response.get())));
                    }, listener::onFailure));
        });
    }

    /**
     * Refused through the listener without contacting the remote cluster.
     */
    @Override
    void ingest(Datasource decryptedDatasource, IngestionDefinition decryptedIngestion, ActionListener<StatsResponse> listener) {
        listener.onFailure(new ElasticsearchException("Ingestion is not supported on remote Elasticsearch clusters"));
    }

    /**
     * Refused through the listener in the same way as ingest, without contacting the remote
     * cluster.
     */
    @Override
    void ingestQuery(String ingestionQuery, int fetchSize, Map<String, Object> mustacheContext, Datasource decryptedDatasource, ActionListener<IngestionQueryResult> listener) {
        listener.onFailure(new ElasticsearchException("Ingestion is not supported on remote Elasticsearch clusters"));
    }
}

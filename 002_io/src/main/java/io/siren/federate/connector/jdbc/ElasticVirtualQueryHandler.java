/*
 * Connects virtual indices to indices on a remote Elasticsearch cluster, using the cluster alias
 * stored in each datasource's configuration. Every operation borrows a remote cluster client
 * through executeOnRemote and sends its result or failure to an ActionListener. Searches go
 * through the planner when a planner context is present; results have their hit shard targets
 * moved onto the virtual index, and their scroll ids are tagged so that later scroll and clear
 * calls can find the right datasource. A projection search pages through scroll results in
 * collectHits and merges them into one response, capped near a cluster setting. Metadata calls
 * (stats, index list, mappings, field caps) rename remote index keys to virtual index names, and
 * ingestion calls always fail.
 */
package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.action.FieldCapability;
import io.siren.federate.connector.action.FieldMappingsResponseBuilder;
import io.siren.federate.connector.action.GetMappingsResponseBuilder;
import io.siren.federate.connector.action.IndexFieldCapabilitiesResponse;
import io.siren.federate.connector.action.admin.datasource.DescribeDatasourceResponse;
import io.siren.federate.connector.action.describe.fieldcaps.FieldCapsRequestConverter;
import io.siren.federate.connector.action.metadata.DatasourceMetadata;
import io.siren.federate.connector.action.metadata.DatasourceQueryRequest;
import io.siren.federate.connector.action.metadata.DatasourceQueryResponse;
import io.siren.federate.connector.action.metadata.ResourceMetadata;
import io.siren.federate.connector.action.metadata.SchemaMetadata;
import io.siren.federate.connector.action.search.SearchConnectorResponse;
import io.siren.federate.connector.action.search.VirtualSearchRequest;
import io.siren.federate.connector.datasource.Configuration;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.ElasticConfiguration;
import io.siren.federate.connector.ingestion.IngestionSection;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.sql.table.TableRequest;
import io.siren.federate.connector.sql.table.TableResponse;
import io.siren.federate.connector.virtualindex2.VirtualIndex;
import io.siren.federate.connector.virtualindex2.VirtualIndexResolver;
import io.siren.federate.core.action.planner.PlannerContext;
import io.siren.federate.core.action.planner.PlannerMode;
import io.siren.federate.core.action.planner.PlannerSearchRequest;
import io.siren.federate.core.reflection.ReflectionAccessor;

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
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.search.a;
import org.elasticsearch.action.search.b;
import org.elasticsearch.action.search.o;
import org.elasticsearch.action.search.p;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.mapper.MapperService;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.SearchShardTarget;
import org.elasticsearch.search.internal.InternalSearchResponse;
import org.elasticsearch.tasks.CancellableTask;

/**
 * Query executor for datasources whose data lives in a remote cluster; it keeps no per-request
 * state, so one instance can serve concurrent requests.
 */
public class ElasticVirtualQueryHandler extends AbstractQueryExecutor {

    private static final Logger LOGGER = LogManager.getLogger(ElasticVirtualQueryHandler.class);

    /**
     * Read on each projection search, so changes to the page size, maximum size and keep-alive
     * settings apply to the next search.
     */
    private final ClusterSettings clusterSettings;

    /**
     * Internal client of this node; remote cluster clients are derived from it by alias.
     */
    private final Client client;

    /**
     * Built once from the resolver and applied to each search request before it is sent to the
     * remote cluster.
     */
    private final IndexNameRewriter indexNameRewriter;

    /**
     * Reflective handle on the scroll id of SearchResponse, so the id of an existing response can
     * be replaced in place.
     */
    private static final Field SCROLL_ID_FIELD = ReflectionAccessor.getField(SearchResponse.class, "scrollId");

    /**
     * Injected constructor; it creates the index name rewriter here so that every request shares
     * the same resolver.
     */
    @Inject
    public ElasticVirtualQueryHandler(ClusterSettings clusterSettings, Client internalClient, VirtualIndexResolver virtualIndexResolver) {
        this.clusterSettings = clusterSettings;
        this.client = internalClient;
        this.indexNameRewriter = new IndexNameRewriter(virtualIndexResolver);
    }

    /**
     * Runs the consumer with a client bound to the datasource's remote cluster alias, then closes
     * that client once the consumer returns or throws; the consumer only starts the asynchronous
     * calls.
     */
    private void executeOnRemote(Datasource datasource, Consumer<Client> remoteClientConsumer) {
        // The datasource must carry an ElasticConfiguration; its alias selects the remote cluster.
        String clusterAlias = datasource.getConfiguration(ElasticConfiguration.class).getAlias();
        final Client remoteClient = client.getRemoteClusterClient(clusterAlias);
        Throwable failure = null;
        try {
            remoteClientConsumer.accept(remoteClient);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            // When the consumer threw, an exception from close is added as suppressed, so the
            // caller sees the original failure; when it did not throw, a close exception
            // propagates directly.
            if (remoteClient != null) {
                if (failure != null) {
                    try {
                        remoteClient.close();
                    } catch (Throwable suppressed) {
                        failure.addSuppressed(suppressed);
                    }
                } else {
                    remoteClient.close();
                }
            }
        }
    }

    /**
     * Changes every hit's shard target so that it names the virtual index instead of the remote
     * one, keeping the node id, shard id and original indices.
     */
    private void rewriteHitIndices(String virtualIndexName, Configuration datasourceConfiguration, SearchResponse searchResponse) {
        // A page without hits needs no rewrite and returns at once.
        if (searchResponse.getHits().getHits().length == 0) {
            return;
        }

        // Correct the fields of the responses with the virtual index name.
        for (final SearchHit hit : searchResponse.getHits()) {
            final SearchShardTarget shard = hit.getShard();
            // The index name comes from the configuration's alias resolution of the virtual index
            // name; it is the same for every hit.
            final String indexIdentifier = datasourceConfiguration.resolveAlias(virtualIndexName);
            hit.shard(new SearchShardTarget(shard.getNodeId(), shard.getShardId(), indexIdentifier, shard.getOriginalIndices()));
        }
    }

    /**
     * Sends the search through the planner on the remote client, carrying the context's session
     * id, timeout and routing key, then converts the planner response into a
     * SearchConnectorResponse.
     */
    private void executeWithContext(
        Client remoteClient,
        PlannerContext context,
        Datasource encryptedDatasource,
        VirtualIndex index,
        SearchRequest searchRequest,
        ActionListener<SearchConnectorResponse> listener
    ) {
        // The description is the context name followed by a random UUID, so two runs of the same
        // context get different descriptions.
        new PlannerSearchRequest(remoteClient, PlannerMode.DEFAULT)
            .searchRequest(searchRequest)
            .sessionId(context.getSessionId())
            .timeout(context.getTimeout())
            .routing(context.getRoutingKey())
            .description(context.getName() + " - " + UUID.randomUUID())
            .execute(
                ActionListener.wrap(
                    plannerResponse -> {
                        // The response is changed in place before it reaches the listener: hit
                        // indices first, then the scroll id.
                        final SearchResponse searchResponse = plannerResponse.getSearchResponse();
                        rewriteHitIndices(index.getName(), encryptedDatasource.getConfiguration(), searchResponse);
                        // After tagging, a remote scroll id R becomes "#FEDERATE#/<datasource
                        // id>/<virtual index name>/R"; a null scroll id is left untouched.
                        ScrollRequests.tagScrollId(searchResponse, encryptedDatasource, index.getName());

                        // The explanation and both timestamps come from the planner response, not
                        // from this node's clock.
                        listener.onResponse(
                            new SearchConnectorResponse(
                                encryptedDatasource.getId(),
                                searchResponse,
                                plannerResponse.getExplanation(),
                                plannerResponse.getStartTimestamp(),
                                plannerResponse.getEndTimestamp()
                            )
                        );
                    },
                    listener::onFailure
                )
            );
    }

    /**
     * Test the datasource connection itself by querying indices stats.
     * @param decryptedDatasource the decrypted datasource
     * @param listener the Async listener to give the response to
     */
    @Override
    void executeQuery(Datasource decryptedDatasource, ActionListener<DescribeDatasourceResponse> listener) {
        // Any successful stats response counts as a working connection and yields a response with
        // both flags true; its content is not inspected, and any failure goes to the listener.
        executeOnRemote(
            decryptedDatasource,
            remoteClient ->
                remoteClient
                    .admin()
                    .indices()
                    .stats(
                        new IndicesStatsRequest().all(),
                        ActionListener.wrap(
                            response -> listener.onResponse(new DescribeDatasourceResponse(decryptedDatasource.getId(), true, true)),
                            listener::onFailure
                        )
                    )
        );
    }

    /**
     * Passes only when catalog and schema are each null or blank; otherwise it reports a parse
     * failure to the listener and returns false, so the caller must stop without sending a second
     * response.
     */
    private boolean checkCatalogAndSchema(final String catalog, final String schema, final ActionListener listener) {
        // Ensure proper Catalog and Schema values
        if (catalog != null && !StringUtils.isBlank(catalog)) {
            // A catalog such as "main" fails here, because a remote cluster exposes only the empty
            // catalog and the empty schema.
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
     * List all indices of the remote cluster.
     *
     * @param request              the request to translate
     * @param decryptedDatasource  the datasource to use to perform the query
     * @param listener             the Async listener to give the response to
     */
    @Override
    void executeAggregation(
        final TableRequest request,
        final Datasource decryptedDatasource,
        final ActionListener<TableResponse> listener) {

        final String catalog = request.getCatalog();
        final String schema = request.getSchema();

        // On false the listener has already been told of the failure.
        if (!checkCatalogAndSchema(catalog, schema, listener)) {
            return;
        }

        // The GetIndexRequest names no indices, so it lists the indices of the whole remote
        // cluster.
        executeOnRemote(
            decryptedDatasource,
            remoteClient -> remoteClient
                .admin()
                .indices()
                .getIndex(new GetIndexRequest(), ActionListener.wrap(response -> {
                // All tables go under the empty catalog and the empty schema, matching the only
                // values checkCatalogAndSchema accepts.
                DatasourceMetadata.DatasourceMetadataBuilder metadataBuilder = DatasourceMetadata.builder();
                SchemaMetadata.SchemaMetadataBuilder schemaBuilder = metadataBuilder.catalog("").schema("");
                // A null schema yields an empty table list but still a successful response; a null
                // indices array is handled the same way.
                if (schema != null) {
                    String[] indices = response.getIndices();
                    if (indices != null) {
                        for (String index : indices) {
                            schemaBuilder.addTable(index);
                        }
                    }
                }

                // The response reuses the datasource id and marks the call as successful.
                listener.onResponse(new TableResponse(decryptedDatasource.getId(), true, metadataBuilder.build()));
            }, listener::onFailure)));
    }

    /**
     * Get the mapping of the remote index.
     *
     * @param request               the request to translate
     * @param decryptedDatasource   the datasource to use to perform the query
     * @param listener              the Async listener to give the response to
     */
    @Override
    void executeCount(
        final DatasourceQueryRequest request,
        final Datasource decryptedDatasource,
        final ActionListener<DatasourceQueryResponse> listener) {

        // The datasource id is used only in failure messages.
        final String datasourceId = request.getDatasourceId();
        final String catalog = request.getCatalog();
        final String schema = request.getSchema();
        final String remoteIndex = request.getRemoteIndex();

        // Unlike the listing call, a null catalog or schema is rejected here; together with
        // checkCatalogAndSchema, only non-null blank values such as "" continue.
        if (catalog == null) {
            listener.onFailure(new ElasticsearchException("Catalog [] not found in datasource [{}].", datasourceId));
            return;
        }
        if (schema == null) {
            listener.onFailure(new ElasticsearchException("Schema [] not found in datasource [{}].", datasourceId));
            return;
        }

        // Ensure proper Catalog and Schema values
        if (!checkCatalogAndSchema(catalog, schema, listener)) {
            return;
        }

        // A null, empty or whitespace-only index name fails before any remote call is made.
        if (StringUtils.isBlank(remoteIndex)) {
            listener.onFailure(new ElasticsearchParseException("The resource is missing."));
            return;
        }

        // Asks for the mappings of every field ("*") of the one remote index, under the single
        // mapping type name.
        executeOnRemote(
            decryptedDatasource,
            remoteClient -> remoteClient
                .admin()
                .indices()
                .getFieldMappings(
                    new GetFieldMappingsRequest().types(MapperService.SINGLE_MAPPING_NAME).fields("*").indices(remoteIndex),
                    ActionListener.wrap(response -> {

                        // The response is keyed by index and then by type; a missing entry for the
                        // index or for the type leaves the metadata null.
                        final Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> types = response.mappings().get(remoteIndex);

                        ResourceMetadata resourceMetadata = null;
                        if (types != null) {
                            // Null metadata is still reported as success, so callers must accept a
                            // null resource for an index without mappings.
                            Map<String, GetFieldMappingsResponse.FieldMappingMetaData> fields = types.get(MapperService.SINGLE_MAPPING_NAME);
                            if (fields != null) {
                                ResourceMetadata res = new ResourceMetadata(remoteIndex);
                                // Each resource uses the document id as its id field, and every
                                // returned field name is added as a column, including metadata
                                // fields that the wildcard matched.
                                res.setIdField("_id");
                                fields.forEach((field, meta) -> res.addField(field));
                                resourceMetadata = res;
                            }
                        }
                        // Echoes the catalog, schema and index from the request, so a blank
                        // catalog or schema stays blank in the answer.
                        listener.onResponse(new DatasourceQueryResponse(decryptedDatasource.getId(), true, catalog, schema, remoteIndex, resourceMetadata)
                        );
                    }, listener::onFailure)
                )
        );
    }

    /**
     * Execute the given scroll request on the remote cluster and tag the returned scroll id with the datasource and the
     * virtual index.
     *
     * @param request               the scroll request to execute
     * @param encryptedDatasource   the datasource to use to perform the query
     * @param virtualIndexName      the name of the virtual index to use to rewrite the response
     * @param listener              the listener that will receive the response in this node
     */
    @Override
    void executeScrollSearch(
        SearchScrollRequest request,
        Datasource encryptedDatasource,
        String virtualIndexName,
        ActionListener<SearchResponse> listener,
        CancellableTask task
    ) {
        // The request's scroll id must already be the raw remote id; only the response id is
        // tagged.
        executeOnRemote(
            encryptedDatasource,
            remoteClient -> remoteClient.execute(
                o.a,
                request,
                ActionListener.wrap(
                    response -> {
                        // Rewriting and tagging happen before the listener is called, so the next
                        // scroll request can be routed by the tagged id.
                        rewriteHitIndices(virtualIndexName, encryptedDatasource.getConfiguration(), response);
                        // The tag carries the virtual index name passed in, so continued scrolls
                        // keep reporting that name.
                        ScrollRequests.tagScrollId(response, encryptedDatasource, virtualIndexName);
                        listener.onResponse(response);
                    },
                    listener::onFailure
                )
            )
        );
    }

    /**
     * Execute the given clear scroll request on the remote cluster
     *
     * @param request               the clear scroll request to execute
     * @param encryptedDatasource   the datasource to use to perform the query
     * @param listener              the listener that will receive the response in this node
     */
    @Override
    void executeClearScroll(
        ClearScrollRequest request,
        Datasource encryptedDatasource,
        ActionListener<ClearScrollResponse> listener
    ) {
        // The clear request and the listener are passed to the remote client unchanged, with no
        // rewrite of ids or response.
        executeOnRemote(encryptedDatasource, remoteClient -> remoteClient.execute(a.a, request, listener));
    }

    /**
     * Collects one scroll page into hits and then either completes finalResponse or asks for the
     * next page and calls itself from the response callback; hits and finalResponse are shared
     * across all pages of one search.
     */
    private void collectHits(
        final Client remoteClient,
        final List<SearchHit> hits,
        final SearchResponse searchResponse,
        final SearchConnectorResponse finalResponse,
        final ActionListener<SearchConnectorResponse> listener,
        final VirtualIndex index,
        final Datasource datasource,
        final TimeValue keepAlive,
        final int maxValues
    ) {
        // Taken from this page, so the cleanup and the next request both use the latest remote
        // scroll id.
        final String scrollId = searchResponse.getScrollId();
        // Cleanup runs later without a listener from the caller: success is logged at debug level,
        // failure at warn level, and neither reaches the caller.
        final Runnable clearScroll = () -> {
            final b clearJoinScrollRequest = new b();
            clearJoinScrollRequest.addScrollId(scrollId);
            remoteClient.execute(
                a.a,
                clearJoinScrollRequest,
                ActionListener.wrap(
                    clearResponse -> LOGGER.debug(
                        "Freed [{}] contexts from the projection on the virtual index {}",
                        clearResponse.getNumFreed(),
                        index.getName()
                    ),
                    exception -> LOGGER.warn(
                        "Failed to clear scroll {} from the projection on the virtual index {}",
                        scrollId,
                        index.getName()
                    )
                )
            );
        };

        // Hit indices are rewritten on every page before the hits are copied, so all merged hits
        // name the virtual index.
        rewriteHitIndices(index.getName(), datasource.getConfiguration(), searchResponse);
        for (SearchHit searchHit : searchResponse.getHits()) {
            hits.add(searchHit);
        }
        // Stops once every hit is collected while the total fits in maxValues, once maxValues
        // is reached, or on an empty page. With maxValues 100, page size 30 and total 250, it stops after the fourth
        // page with 120 hits. The result can therefore exceed maxValues by up to one page minus
        // one.
        if ((searchResponse.getHits().getTotalHits().value <= maxValues
            && searchResponse.getHits().getTotalHits().value == hits.size())
            || hits.size() >= maxValues
            || searchResponse.getHits().getHits().length == 0) {

            // The end timestamp is set only once, when paging stops.
            finalResponse.setEndTimestamp(System.currentTimeMillis());
            // Compares the remote total with the hits gathered: with total 250 and 120 collected
            // it is true, and with total 40 and 40 collected it is false.
            final boolean truncated = searchResponse.getHits().getTotalHits().value > hits.size();
            final SearchHits searchHits = new SearchHits(
                hits.toArray(new SearchHit[0]),
                searchResponse.getHits().getTotalHits(),
                searchResponse.getHits().getMaxScore()
            );
            // The truncated flag is passed in the timed-out position of InternalSearchResponse;
            // aggregations, suggestions and profile results are dropped.
            final InternalSearchResponse internal = new InternalSearchResponse(
                searchHits,
                null,
                null,
                null,
                truncated,
                false,
                searchResponse.getNumReducePhases()
            );
            // The merged response reports one total, one successful and one skipped shard, no
            // failures and no scroll id. Its took time runs from the start timestamp of the first request.
            finalResponse.setSearchResponse(
                new SearchResponse(
                    internal,
                    null,
                    1,
                    1,
                    1,
                    System.currentTimeMillis() - finalResponse.getStartTimestamp(),
                    new ShardSearchFailure[0],
                    SearchResponse.Clusters.EMPTY
                )
            );

            // The listener gets the merged response before cleanup starts, so a slow or failing
            // scroll clear does not delay the answer.
            listener.onResponse(finalResponse);
            // The remote scroll context is released once paging ends, whichever stop condition was
            // met.
            clearScroll.run();
        } else {
            // The next request reuses the keep-alive of the first search and the scroll id of this
            // page.
            final p request = new p();
            request.scroll(keepAlive);
            request.scrollId(scrollId);

            // Recursion happens in the remote callback, so each page needs one more round trip;
            // with page size 30 and maxValues 100, a large result takes four calls.
            remoteClient.execute(
                o.a,
                request,
                ActionListener.wrap(response -> {
                        collectHits(
                            remoteClient,
                            hits,
                            response,
                            finalResponse,
                            listener,
                            index,
                            datasource,
                            keepAlive,
                            maxValues
                        );
                    },
                    exception -> {
                        // A failed page clears the scroll before reporting, so the remote context
                        // does not stay open until its keep-alive runs out; hits collected so far
                        // are discarded.
                        clearScroll.run();
                        listener.onFailure(exception);
                    })
            );
        }
    }

    /**
     * Runs a projection search: it opens a scroll on the remote cluster, gathers pages through
     * collectHits up to about the maxValues setting, and answers with one merged response.
     */
    @Override
    void executeSearchTask(VirtualSearchRequest request, Datasource encryptedDatasource, VirtualIndex index, ActionListener<SearchConnectorResponse> listener, CancellableTask task) {
        // maxValues caps the collected hits; pageSize becomes the size of each scroll page.
        final int maxValues = clusterSettings.get(ConnectorSettings.projectMaxSizeSetting);
        final int pageSize = clusterSettings.get(ConnectorSettings.projectPageSizeSetting);
        // The keep-alive setting is a number of seconds; the same value is used for the first
        // search and every following page.
        final TimeValue keepAlive = TimeValue.timeValueSeconds(clusterSettings.get(ConnectorSettings.SCROLL_KEEP_ALIVE));
        final SearchRequest searchRequest = request.getSearchRequest();
        final long startTimestamp = System.currentTimeMillis();

        // Changes the caller's search request in place, replacing any scroll and size it already
        // had.
        searchRequest.scroll(keepAlive)
            .source()
            .size(pageSize);

        // Index names are rewritten after the scroll and size are set and before the request
        // leaves this node.
        indexNameRewriter.rewriteIndices(searchRequest);

        executeOnRemote(
            encryptedDatasource,
            remoteClient -> {
                executeWithContext(
                    remoteClient,
                    request.getContext(),
                    encryptedDatasource,
                    index,
                    searchRequest,
                    ActionListener.wrap(response -> {
                        final SearchResponse searchResponse = response.getSearchResponse();
                        // executeWithContext has tagged the scroll id, so it is parsed back to the
                        // raw remote id for the next page requests; a missing prefix or fewer than
                        // four parts throws here.
                        final String scrollId = ScrollRequests.parseScrollId(searchResponse.getScrollId()).getScrollId();
                        // Sets the list capacity to the smaller of total and maxValues: total 40
                        // with maxValues 100 gives 40, total 250 gives 100; the cast only applies
                        // when the total is below an int.
                        final int size = searchResponse.getHits().getTotalHits().value < maxValues ? (int) searchResponse.getHits().getTotalHits().value : maxValues;
                        final List<SearchHit> hits = new ArrayList<>(size);
                        // Puts the raw id back on the response, because collectHits reads the
                        // scroll id from the response it is given.
                        ReflectionAccessor.setField(SCROLL_ID_FIELD, searchResponse, scrollId);

                        // The start timestamp is taken before the remote call, so the merged took
                        // time covers the first search and every page; the end timestamp is set
                        // again in collectHits.
                        final SearchConnectorResponse finalResponse = new SearchConnectorResponse(encryptedDatasource.getId(), searchResponse, response.getExplanation(), startTimestamp, startTimestamp);
                        finalResponse.setDatasourceId(encryptedDatasource.getId());
                        finalResponse.setExplanation(response.getExplanation());
                        finalResponse.setStartTimestamp(startTimestamp);

                        // The first page is handled like every other page, so a first page that
                        // already meets a stop condition returns without a scroll request.
                        collectHits(
                            remoteClient,
                            hits,
                            searchResponse,
                            finalResponse,
                            listener,
                            index,
                            encryptedDatasource,
                            keepAlive,
                            maxValues
                        );
                    }, listener::onFailure)
                );
            }
        );
    }

    @Override
    protected void executeSearchAsync(
        VirtualSearchRequest request,
        Datasource encryptedDatasource,
        VirtualIndex index,
        ActionListener<SearchConnectorResponse> listener,
        CancellableTask task
    ) {
        // The caller's request is rewritten in place before either branch sends it.
        final SearchRequest searchRequest = request.getSearchRequest();
        indexNameRewriter.rewriteIndices(searchRequest);

        executeOnRemote(
            encryptedDatasource,
            remoteClient -> {
                PlannerContext context = request.getContext();
                // Without a planner context the search goes straight to the remote client, and its
                // scroll id, if any, is not tagged.
                if (context == null) {
                    // The start time is measured on this node just before sending, and the end
                    // time when the response arrives; no explanation is attached.
                    long start = System.currentTimeMillis();
                    remoteClient.search(
                        searchRequest,
                        ActionListener.wrap(
                            response -> {
                                // Hits still move onto the virtual index name in this path.
                                rewriteHitIndices(index.getName(), encryptedDatasource.getConfiguration(), response);
                                listener.onResponse(
                                    new SearchConnectorResponse(encryptedDatasource.getId(), response, null, start, System.currentTimeMillis())
                                );
                            },
                            listener::onFailure
                        )
                    );
                } else {
                    // With a context, the planner path also tags the scroll id and supplies its
                    // own timestamps and explanation.
                    executeWithContext(
                        remoteClient,
                        context,
                        encryptedDatasource,
                        index,
                        searchRequest,
                        listener
                    );
                }
            }
        );
    }

    /**
     * Get the mapping of the remote index.
     *
     * @param encryptedDatasource   the datasource to use to perform the query
     * @param index                 the virtual index for which to get the mapping of
     * @param listener              the Async listener to give the response to
     */
    @Override
    protected void getMappings2(Datasource encryptedDatasource, VirtualIndex index, ActionListener<GetMappingsResponse> listener) {
        // The remote index may match more than one concrete index, so the response can hold
        // several mapping entries.
        final String remoteIndex = index.getRemoteIndex();
        executeOnRemote(
            encryptedDatasource,
            remoteClient -> remoteClient
                .admin()
                .indices()
                .getMappings(
                    new GetMappingsRequest().indices(remoteIndex),
                    ActionListener.wrap(
                        response -> {
                            // Builds a new map keyed by virtual names instead of changing the
                            // remote response.
                            ImmutableOpenMap.Builder<String, ImmutableOpenMap<String, MappingMetaData>> indexMappingBuilder = ImmutableOpenMap.builder();
                            response.getMappings().forEach(
                                cursor -> {
                                    final String indexName;
                                    // A key equal to the remote index name becomes the virtual
                                    // index name; any other key becomes "virtual:remote", so
                                    // remote index "logs" with virtual index "vi" gives "vi", and
                                    // a matched "logs-1" gives "vi:logs-1".
                                    if (remoteIndex.equals(cursor.key)) {
                                        indexName = index.getName();
                                    } else {
                                        indexName = index.getName() + ":" + cursor.key;
                                    }
                                    // The mapping metadata for each type is passed through
                                    // unchanged; only the index key differs.
                                    indexMappingBuilder.put(indexName, cursor.value);
                                }
                            );

                            // The listener gets a response built from the renamed map alone.
                            listener.onResponse(GetMappingsResponseBuilder.create(indexMappingBuilder.build()));
                        },
                        listener::onFailure
                    )
                )
        );
    }

    /**
     * Get the field mappings of the virtual index.
     *
     * @param encryptedDatasource   the datasource to use to perform the query
     * @param index                 the virtual index for which to get the mapping of
     * @param listener              the Async listener to give the response to
     */
    @Override
    public void getFieldMappings2(
        IndicesOptions indicesOptions,
        String[] fields,
        Datasource encryptedDatasource,
        VirtualIndex index,
        ActionListener<GetFieldMappingsResponse> listener
    ) {
        // The requested fields and indices options are forwarded unchanged to the remote cluster.
        final String remoteIndex = index.getRemoteIndex();
        executeOnRemote(
            encryptedDatasource,
            remoteClient -> remoteClient
                .admin()
                .indices()
                .getFieldMappings(
                    new GetFieldMappingsRequest()
                        .indices(remoteIndex)
                        .fields(fields)
                        .indicesOptions(indicesOptions),
                    ActionListener.wrap(
                        response -> {
                            // Rebuilt map of virtual index name, then type, then field metadata.
                            final Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> indexMappings = new HashMap<>();
                            response.mappings().forEach((remoteIndexMappings, remoteTypeMappings) -> {
                                final Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> typeMappings = new HashMap<>();
                                // The type level is copied into a new HashMap, while the per-field
                                // metadata objects are shared with the remote response.
                                typeMappings.putAll(remoteTypeMappings);
                                final String indexName;
                                // Uses the same naming as getMappings2: the exact remote name maps
                                // to the virtual name, and any other index is added as a suffix
                                // after a colon.
                                if (remoteIndex.equals(remoteIndexMappings)) {
                                    indexName = index.getName();
                                } else {
                                    indexName = index.getName() + ":" + remoteIndexMappings;
                                }
                                indexMappings.put(indexName, typeMappings);
                            });
                            // Two remote keys that produce the same virtual name would overwrite
                            // each other, because put replaces the earlier entry.
                            listener.onResponse(FieldMappingsResponseBuilder.create(indexMappings));
                        },
                        listener::onFailure
                    )
                )
        );
    }

    @Override
    public void getIndexNames(Datasource encryptedDatasource, VirtualIndex virtualIndex, ActionListener<String> listener) {
        // Throws synchronously instead of notifying the listener, so the caller receives the
        // exception directly.
        throw new ElasticsearchException("Default query is not implemented in remote Elasticsearch clusters");
    }

    @Override
    void executeDescribe(FieldCapsRequestConverter request, Datasource encryptedDatasource, VirtualIndex index, ActionListener<IndexFieldCapabilitiesResponse> listener) {
        // Field capabilities are asked for on the remote index with the converter's fields and
        // indices options, and the remote index names in the response are kept as they are.
        executeOnRemote(
            encryptedDatasource,
            remoteClient -> remoteClient.fieldCaps(
                new FieldCapabilitiesRequest()
                    .indices(index.getRemoteIndex())
                    .fields(request.getFields())
                    .indicesOptions(request.indicesOptions()),
                ActionListener.wrap(
                    response -> listener.onResponse(new IndexFieldCapabilitiesResponse(response.getIndices(), FieldCapability.fromCapabilities(response.get()))),
                    listener::onFailure
                )
            )
        );
    }

    @Override
    void executeIngestion(Datasource decryptedDatasource, IngestionSection decryptedIngestion, ActionListener<DescribeDatasourceResponse> listener) {
        // Always fails through the listener without contacting the remote cluster.
        listener.onFailure(new ElasticsearchException("Ingestion is not supported on remote Elasticsearch clusters"));
    }

    @Override
    void executeRequest(String ingestionQuery, int fetchSize, Map<String, Object> mustacheContext, Datasource decryptedDatasource, ActionListener<ResultSetProcessor> listener) {
        // Always fails through the listener; the query, fetch size and mustache context are
        // ignored.
        listener.onFailure(new ElasticsearchException("Ingestion is not supported on remote Elasticsearch clusters"));
    }
}

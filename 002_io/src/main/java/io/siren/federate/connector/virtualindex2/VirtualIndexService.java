/*
 * Keeps the definitions of virtual indices, each tying an index name to a datasource id, a
 * resource id and catalog, schema, key and search-field settings, and serves create, delete,
 * lookup, mapping, search and scroll calls on them. Each definition is stored as a document in a
 * configured indices index. It is mirrored in the in-memory virtualIndices map on the elected
 * master and published to every node as a custom cluster metadata entry under
 * "siren.connector.indices". Lookups and query calls read that published metadata, while create
 * and delete first pass ensureEnabled, which clusterChanged switches on only on the master. On
 * becoming master, clusterChanged schedules a load that scrolls the indices index into the map,
 * creates any missing concrete indices and republishes the metadata; query calls resolve the
 * datasource and hand the work to QueryService.
 */
package io.siren.federate.connector.virtualindex2;

import io.siren.federate.connector.action.IndexFieldCapabilitiesResponse;
import io.siren.federate.connector.action.builder.datasource.GetDatasourceRequestBuilder;
import io.siren.federate.connector.action.api.datasource.GetDatasourceAction;
import io.siren.federate.connector.action.api.datasource.GetDatasourceResponse;
import io.siren.federate.connector.action.virtualindex.defaultquery.DefaultQueryResponse;
import io.siren.federate.connector.action.virtualindex.delete.DeleteVirtualIndexRequest;
import io.siren.federate.connector.action.virtualindex.delete.DeleteVirtualIndexResponse;
import io.siren.federate.connector.action.virtualindex.get.GetIndexRequest2;
import io.siren.federate.connector.action.virtualindex.get.GetIndexResponse2;
import io.siren.federate.connector.action.virtualindex.mapping.FieldCapsRequestConverter;
import io.siren.federate.connector.action.virtualindex.mapping.GetMappingsRequest2;
import io.siren.federate.connector.action.virtualindex.create.CreateVirtualIndexRequest;
import io.siren.federate.connector.action.virtualindex.create.CreateVirtualIndexResponse;
import io.siren.federate.connector.action.search.SearchConnectorResponse;
import io.siren.federate.connector.action.search.VirtualSearchRequest;
import io.siren.federate.connector.auth.AuthorizedClientProvider;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceFactory;
import io.siren.federate.connector.jdbc.QueryService;
import io.siren.federate.connector.jdbc.ScrollRequests;
import io.siren.federate.connector.jdbc.ScrollRequests.ScrollMetadata;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.search3.ScrollUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.ResourceNotFoundException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.AckedClusterStateUpdateTask;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.ack.AckedRequest;
import org.elasticsearch.cluster.ack.ClusterStateUpdateResponse;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.cluster.metadata.MetaDataCreateIndexService;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.Priority;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.gateway.GatewayService;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.indices.InvalidIndexNameException;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Registered as a cluster state listener in doStart, so clusterChanged runs on each applied
 * cluster state and turns the write side on or off with the node's master role.
 */
public class VirtualIndexService extends AbstractLifecycleComponent implements ClusterStateListener {

    private static final Logger logger = LogManager.getLogger(VirtualIndexService.class);

    /**
     * Client from AuthorizedClientProvider; used for the documents of the indices index,
     * datasource lookups, the load scroll and the recreation of missing concrete indices, which
     * the log there calls connector credentials.
     */
    private final Client client;
    /**
     * Injected node client; used only in createVirtualIndex, to create the concrete Elasticsearch
     * index behind a new virtual index and to count the documents of an existing one.
     */
    private final Client internalClient;
    private final DatasourceFactory datasourceService;
    private final QueryService queryService;
    private final ClusterService clusterService;
    private final Settings settings;
    private final ThreadPool threadPool;
    /**
     * Captured once from the thread pool; listeners are wrapped with it so their callbacks run
     * with the thread context that was current when they were wrapped.
     */
    private final ThreadContext threadContext;

    /**
     * Local copy of the definitions, filled only while this node is master and cleared when it
     * stops being master. submitMetadataUpdate publishes its whole content, so a put or remove has
     * to happen before the update that should carry it is submitted.
     */
    private volatile Map<String, VirtualIndex> virtualIndices = new ConcurrentHashMap<>();

    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Set true by clusterChanged only on the master, once the indices index is either missing or
     * ready; createVirtualIndex and deleteIndex refuse to run while it is false.
     */
    private AtomicBoolean enabled = new AtomicBoolean(false);

    /**
     * Only stores collaborators; nothing is loaded and no listener is registered until doStart and
     * the first cluster state event.
     */
    @Inject
    public VirtualIndexService(final Settings settings,
            final DatasourceFactory datasourceService,
            final AuthorizedClientProvider clientService,
            final Client internalClient,
            final ClusterService clusterService,
            final ThreadPool threadPool,
            final QueryService queryService) {

        this.settings = settings;
        this.datasourceService = datasourceService;
        this.queryService = queryService;
        this.client = clientService.getClient();
        this.internalClient = internalClient;
        this.clusterService = clusterService;
        this.threadPool = threadPool;
        this.threadContext = threadPool.getThreadContext();
    }

    /**
     * scheduleLoadVirtualIndices uses this so the blocking actionGet and the one-second retry
     * sleep run on a MANAGEMENT pool thread, not on the thread that delivers clusterChanged.
     */
    private void executeOnManagement(Runnable runnable) {
        threadPool.executor(ThreadPool.Names.MANAGEMENT).execute(runnable);
    }

    /**
     * Guard for the write paths only; getIndex, getDefaultQuery and the query calls read cluster
     * metadata and skip it, so they also answer on nodes that are not master.
     */
    private void ensureEnabled() {
        if (!enabled.get()) {
            throw new ElasticsearchException("Received a virtual index request on a disabled virtual index service.");
        }
    }

    /**
     * Name of the index that holds one document per virtual index, read from the connector
     * settings on every call.
     */
    private String getIndicesIndexName() {
        return ConnectorSettings.indicesIndexSetting.get(settings);
    }

    /**
     * The document id becomes the virtual index name, so every hit of the indices index maps onto
     * exactly one definition.
     */
    private VirtualIndex toVirtualIndex(SearchHit hit) {
        return parseVirtualIndex(hit.getId(), hit.getSourceAsMap());
    }

    /**
     * Checks in a fixed order and throws on the first problem: a missing source or a missing
     * datasource or resource key, then a non-string value, then an empty string. For example
     * {"datasource": 5, "resource": "t"} fails with the invalid datasource ID message, while
     * {"datasource": "", "resource": "t"} passes the type check and fails as not specifying a
     * datasource ID.
     */
    private VirtualIndex parseVirtualIndex(String id, @Nullable Map<String, Object> source) {
        if (source == null || !source.containsKey("datasource") || !source.containsKey("resource")) {
            throw new ElasticsearchException("The configuration of the virtual index [{}] is incomplete.", id);
        }
        if (!(source.get("datasource") instanceof String)) {
            throw new ElasticsearchException(
                    String.format("The virtual index [%s] does not contain a valid datasource ID.", id));
        }
        if (!(source.get("resource") instanceof String)) {
            throw new ElasticsearchException(
                    String.format("The virtual index [%s] does not contain a valid resource ID.", id));
        }
        String datasourceId = (String) source.get("datasource");
        String resourceId = (String) source.get("resource");
        if (StringUtils.isEmpty(datasourceId)) {
            throw new ElasticsearchException(String.format("The virtual index [%s] does not specify a datasource ID.", id));
        }
        if (StringUtils.isEmpty(resourceId)) {
            throw new ElasticsearchException(String.format("The virtual index [%s] does not specify a resource ID.", id));
        }
        // Catalog, schema, key field and search fields are read through VirtualIndex helpers,
        // which also receive the id.
        String catalog = VirtualIndex.readString(id, source, "catalog");
        String schema = VirtualIndex.readString(id, source, "schema");
        String keyFieldName = VirtualIndex.readString(id, source, "key");
        Set<SearchField> searchFields = VirtualIndex.readSearchFields(id, source, "search_fields");
        return new VirtualIndex(id, datasourceId, catalog, schema, resourceId, keyFieldName, searchFields);
    }

    /**
     * Asynchronous chain: look up the datasource, decide whether a concrete Elasticsearch index
     * has to be created, then write the definition document and publish the metadata. The listener
     * answers after the metadata update or at the first failure along the way.
     */
    public void createVirtualIndex(final CreateVirtualIndexRequest request,
            final ActionListener<CreateVirtualIndexResponse> listener) {
        ensureEnabled();

        final String datasourceId = request.getDatasourceId();

        // A datasource that does not exist arrives as null and ends the request with a not-found
        // failure before anything is created or written.
        datasourceService.get(datasourceId, false, ActionListener.<Datasource> wrap(datasource -> {

            if (datasource == null) {
                listener.onFailure(new ElasticsearchException("Datasource {} was not found.", datasourceId));
                return;
            }

            final VirtualIndex virtualIndex = new VirtualIndex(request.getIndexName(), datasourceId,
                    request.getCatalog(), request.getSchema(), request.getResourceId(), request.getKeyFieldName(),
                    request.getSearchFields());

            // Built up front but sent only when neither an index nor an alias already holds the
            // name; the concrete index gets one shard and one replica.
            final org.elasticsearch.action.admin.indices.create.CreateIndexRequest createElasticsearchIndexRequest = internalClient
                    .admin().indices().prepareCreate(request.getIndexName())
                    .setSettings(Settings.builder()
                            .put("number_of_shards", 1)
                            .put("number_of_replicas", 1).build())
                    .request();

            // check if the virtual index already exists in the metadata
            boolean virtualIndexExists = false;
            // Existence is judged from the published cluster metadata rather than the local map; a
            // name already known there skips the empty-index check below.
            VirtualIndexMetadata virtualIndexMetadata = clusterService.state().metaData().custom("siren.connector.indices");
            if (virtualIndexMetadata != null) {
                Map<String, VirtualIndex> virtualIndices = virtualIndexMetadata.getVirtualIndices();
                if (virtualIndices.size() > 0) {
                    virtualIndexExists = virtualIndices.containsKey(request.getIndexName());
                }
            }
            boolean indexExists = false;
            boolean aliasExists = false;
            try {
                // validateIndexName serves as a probe: ResourceAlreadyExistsException means a
                // concrete index holds the name, InvalidIndexNameException may mean an alias does,
                // and any other exception ends the request.
                MetaDataCreateIndexService.validateIndexName(request.getIndexName(), clusterService.state());
            } catch (ResourceAlreadyExistsException ex) {
                indexExists = true;
            } catch (InvalidIndexNameException ex) {
                // An invalid name that is not an alias is a real naming error and goes straight to
                // the listener.
                if (clusterService.state().metaData().hasAlias(request.getIndexName())) {
                    aliasExists = true;
                } else {
                    listener.onFailure(ex);
                    return;
                }
            } catch (Exception ex) {
                listener.onFailure(ex);
                return;
            }

            // Three outcomes: a free name creates the concrete index and then writes; a name
            // already recorded as a virtual index writes directly; an existing index or alias that
            // is not yet virtual must hold no documents first.
            if (!indexExists && !aliasExists) {
                internalClient.admin().indices().create(createElasticsearchIndexRequest,
                        ContextPreservingActionListener.wrapPreservingContext(ActionListener.<org.elasticsearch.action.admin.indices.create.CreateIndexResponse> wrap(response -> {
                            writeVirtualIndex(request, virtualIndex, listener);
                        }, exception -> {
                            listener.onFailure(
                                    new ElasticsearchException("Could not create index [{}].", exception, request.getIndexName()));
                        }), threadContext));
            } else {
                if (virtualIndexExists) {
                    writeVirtualIndex(request, virtualIndex, listener);
                } else {
                    // Size 0 returns only the hit total; for an alias the search covers every
                    // index behind it.
                    SearchRequest checkEmpty = internalClient.prepareSearch(request.getIndexName()).setSize(0).request();
                    internalClient.search(checkEmpty, ContextPreservingActionListener.wrapPreservingContext(ActionListener.<SearchResponse> wrap(response -> {
                        if (response.getHits().getTotalHits().value == 0) {
                            writeVirtualIndex(request, virtualIndex, listener);
                        } else {
                            // Thrown inside ActionListener.wrap, so it reaches listener.onFailure
                            // rather than escaping to the caller.
                            throw new ElasticsearchException("Could not create virtual index [{}] as a non empty Elasticsearch index with the same name already exists.", request.getIndexName());
                        }
                    }, listener::onFailure), threadContext));
                }
            }

        }, listener::onFailure));
    }

    /**
     * Stores the definition as a document whose id is the virtual index name, then updates the
     * local map and publishes the metadata before answering.
     */
    private void writeVirtualIndex(final CreateVirtualIndexRequest request, final VirtualIndex virtualIndex,
            final ActionListener<CreateVirtualIndexResponse> listener) {
        final IndexRequest elasticsearchIndexRequest = new IndexRequest(getIndicesIndexName()).id(virtualIndex.getName());
        // IMMEDIATE refresh makes the document visible to the next search of the indices index,
        // such as a reload on a new master.
        elasticsearchIndexRequest.waitForActiveShards(ActiveShardCount.DEFAULT);
        elasticsearchIndexRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        // CREATE makes the write fail when a document with this id is already stored instead of
        // overwriting it.
        elasticsearchIndexRequest.opType(DocWriteRequest.OpType.CREATE);
        // A serialization error fails the listener and returns before anything is sent.
        try {
            elasticsearchIndexRequest
                    .source(virtualIndex.toXContent(XContentFactory.jsonBuilder(), ToXContentObject.EMPTY_PARAMS));
        } catch (final IOException e) {
            listener.onFailure(e);
            return;
        }

        client.index(elasticsearchIndexRequest, ContextPreservingActionListener.wrapPreservingContext(ActionListener.<IndexResponse> wrap(response -> {
            boolean updateMetadata = false;
            // On CREATED the entry is added. On UPDATED it is added too when the key is absent
            // from the local map.
            if (response.getResult().equals(DocWriteResponse.Result.CREATED)) {
                // The map is updated before submitMetadataUpdate because the update task copies
                // the whole map into the cluster metadata.
                virtualIndices.put(virtualIndex.getKey(), virtualIndex);
                updateMetadata = true;
            } else if (response.getResult().equals(DocWriteResponse.Result.UPDATED)) {
                virtualIndices.put(virtualIndex.getKey(), virtualIndex);
                updateMetadata = true;
            } else {
                final String message = "Received an unexpected response while writing the virtual index.";
                throw new ElasticsearchException("Received an unexpected response while writing the virtual index.");
            }
            if (updateMetadata) {
                // The request doubles as the AckedRequest that supplies the timeouts; the reply is
                // sent only after the cluster state update answers, and its created flag is true
                // only for a CREATED result.
                submitMetadataUpdate(request,
                        ActionListener.<ClusterStateUpdateResponse> wrap(e -> {
                            listener.onResponse(new CreateVirtualIndexResponse(
                                    response.getId(),
                                    response.getVersion(),
                                    response.getResult() == DocWriteResponse.Result.CREATED));
                        }, listener::onFailure));
            }
        }, listener::onFailure), threadContext));
    }

    /**
     * Retries without limit: each failure is logged, the management thread sleeps one second and
     * queues a new task, until a load succeeds or the thread is interrupted.
     */
    private void scheduleLoadVirtualIndices() {
        executeOnManagement(() -> {
            try {
                loadVirtualIndices();
            } catch (Exception ex) {
                logger.warn("An error occurred while loading virtual indices.", ex);
                try {
                    Thread.sleep(1000);
                    scheduleLoadVirtualIndices();
                } catch (InterruptedException interruptedEx) {
                    // Restores the interrupt flag and stops the retry chain.
                    Thread.currentThread().interrupt();
                    logger.debug("Schedule load virtual indices was interrupted.");
                }
            }
        });
    }

    /**
     * Blocks on actionGet with the default action timeout; it is called through
     * scheduleLoadVirtualIndices, which runs it on a management thread.
     */
    private void loadVirtualIndices() {

        // check whether the index has documents
        final SearchRequest countRequest = new SearchRequest(getIndicesIndexName())
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false))
                .source(new SearchSourceBuilder()
                        .size(0));

        // The count uses fromOptions(true, true, true, false): an unavailable index is ignored and
        // no matching index is allowed, so a missing indices index yields zero hits rather than an
        // error, and only open indices are expanded.
        try {
            final SearchResponse searchResponse = client.search(countRequest)
                    .actionGet(ConnectorSettings.defaultActionTimeout);

            // Failed shards become an exception, but this block only logs it, as it does any error
            // of the count, and the scroll below still runs.
            if (searchResponse.getFailedShards() > 0) {
                throw new ElasticsearchException("Got failed shards while scrolling.");
            }
            // With an empty indices index the method returns without touching the map or
            // publishing metadata.
            if (searchResponse.getHits().getTotalHits().value == 0) {
                // quit if the index is empty
                return;
            }
        } catch (final Throwable thr) {
            logger.error("Could not load virtual indices.", thr);
        }

        // scroll the connector indices for all virtual indices information
        try {
            // The definitions are first collected into a separate map, scrolling 500 hits per
            // page, and merged into the live map only once complete. Keys are the document id.
            final Map<String, VirtualIndex> loaded = new HashMap<>();
            // Each hit is parsed by toVirtualIndex, which throws on an incomplete or mistyped
            // definition.
            ScrollUtils.scrollAll(client, buildSearchRequest(500), searchHit -> {
                loaded.put(searchHit.getId(),
                        toVirtualIndex(searchHit));
            });
            // putAll merges rather than replaces, so entries that writeVirtualIndex added while
            // the load was running are kept, and equal keys take the loaded value.
            virtualIndices.putAll(loaded);
            // With nothing loaded and the map still empty, no metadata is published; otherwise the
            // concrete-index check runs and ends in a metadata update.
            if (virtualIndices.size() > 0) {
                createMissingConcreteIndices();
            }
        } catch (final Throwable thr) {
            logger.error("Could not load virtual indices.", thr);
            // Rethrow so that scheduleLoadVirtualIndices waits a second and re-schedules.
            throw new ElasticsearchException("Could not load virtual indices.", thr);
        }
    }

    /**
     * Compares every definition in the map with the concrete indices of the current cluster state,
     * creates the missing ones with the connector client and publishes metadata once every create
     * call has answered, success or failure.
     */
    private void createMissingConcreteIndices() {
        logger.info("Checking for missing concrete indices.");
        final MetaData metadata = clusterService.state().getMetaData();
        final List<String> missingConcreteIndices = new ArrayList<>();
        for (Map.Entry<String, VirtualIndex> entry : virtualIndices.entrySet()) {
            String virtualIndexName = entry.getValue().getName();
            if (!metadata.hasConcreteIndex(virtualIndexName)) {
                missingConcreteIndices.add(virtualIndexName);
            }
        }
        if (missingConcreteIndices.size() > 0) {
            logger.error("The following virtual indices do not have a matching concrete index: {}", StringUtils.join(missingConcreteIndices, ","));
            logger.error("Attempting to create missing concrete indices using connector credentials.");

            // Shared counter of answered creates. With three missing indices the callbacks may
            // arrive in any order; the one that raises it to 3 is the only one that calls
            // updateClusterMetadata.
            AtomicInteger responseCount = new AtomicInteger(0);

            // Unlike createVirtualIndex, these creates send no settings, so the cluster's default
            // index settings apply.
            for (String indexName : missingConcreteIndices) {
                this.client.admin().indices().prepareCreate(indexName)
                    .execute(new ActionListener<org.elasticsearch.action.admin.indices.create.CreateIndexResponse>() {

                        public void onIndexCreated(org.elasticsearch.action.admin.indices.create.CreateIndexResponse createIndexResponse) {
                            logger.info("Created concrete index.");
                            int check = responseCount.incrementAndGet();
                            if (check == missingConcreteIndices.size()) {
                                updateClusterMetadata();
                            }
                        }

                        // A failed create is logged and still counted, so one failure does not
                        // hold back the metadata update for the others.
                        public void onFailure(Exception e) {
                            logger.error(String.format("Could not create concrete index [%s].", indexName), e);
                            int check = responseCount.incrementAndGet();
                            if (check == missingConcreteIndices.size()) {
                                updateClusterMetadata();
                            }
                        }

                        @Override
                        public void onResponse(org.elasticsearch.action.admin.indices.create.CreateIndexResponse createIndexResponse) {
                            onIndexCreated(createIndexResponse);
                        }
                    });
            }
        }
        else {
            // No concrete index is missing, so the metadata is published straight away.
            updateClusterMetadata();
        }
    }

    /**
     * synchronized so callers such as the last create callback and a later load submit one at a
     * time; the update itself still runs asynchronously on the master service.
     */
    private synchronized void updateClusterMetadata() {

        // let's update the cluster metadata with the latest virtual indices info
        logger.info("Updating cluster medatata with virtual indices information.");
        // Supplies only the ack and master-node timeouts, both the connector's default action
        // timeout.
        final AckedRequest updateMetadataRequest = new AckedRequest() {
            @Override
            public TimeValue ackTimeout() {
                return ConnectorSettings.defaultActionTimeout;
            }

            @Override
            public TimeValue masterNodeTimeout() {
                return ConnectorSettings.defaultActionTimeout;
            }
        };
        submitMetadataUpdate(updateMetadataRequest, new ActionListener<ClusterStateUpdateResponse>() {

            public void onMetadataUpdated(ClusterStateUpdateResponse clusterStateUpdateResponse) {
                logger.info("Updated cluster metadata with connector indices.");
            }

            @Override
            public void onFailure(Exception e) {
                // A failed publish is retried by rerunning the whole load, and only while the
                // service is still enabled on this node.
                logger.error("An error occurred updating cluster metadata with connector indices, will retry.", e);
                if (enabled.get()) {
                    scheduleLoadVirtualIndices();
                }
            }

            @Override
            public void onResponse(ClusterStateUpdateResponse clusterStateUpdateResponse) {
                onMetadataUpdated(clusterStateUpdateResponse);
            }
        });
    }

    /**
     * Shared by create, delete and load. The task runs at URGENT priority, copies virtualIndices
     * into a new VirtualIndexMetadata and answers once the new state is acknowledged or the ack
     * timeout passes, with the outcome in the acknowledged flag. The caller's thread context is
     * restored for the callback.
     */
    private void submitMetadataUpdate(final AckedRequest request,
            final ActionListener<ClusterStateUpdateResponse> listener) {
        final String taskMessage = "Updating virtual indices in cluster metadata";
        clusterService.submitStateUpdateTask(taskMessage,
                new AckedClusterStateUpdateTask<ClusterStateUpdateResponse>(Priority.URGENT, request,
                        ContextPreservingActionListener.wrapPreservingContext(listener, threadContext)) {

                    @Override
                    protected ClusterStateUpdateResponse newResponse(boolean acknowledged) {
                        return toResponse(acknowledged);
                    }

                    protected ClusterStateUpdateResponse toResponse(final boolean acknowledged) {
                        return new ClusterStateUpdateResponse(acknowledged);
                    }

                    @Override
                    public ClusterState execute(final ClusterState currentState) {

                        // The builder starts from the current metadata, so indices and other
                        // custom entries stay as they are and only the siren.connector.indices
                        // entry is replaced.
                        final MetaData.Builder mdBuilder = MetaData.builder(currentState.metaData());
                        // The field is read when the task executes, not when it is submitted, so
                        // map changes made in between are published too.
                        mdBuilder.putCustom("siren.connector.indices", new VirtualIndexMetadata(virtualIndices));

                        return ClusterState.builder(currentState).metaData(mdBuilder).build();
                    }

                    @Override
                    public void onFailure(String source, Exception e) {
                        logger.error("An error occurred updating virtual indices in cluster metadata.", e);
                        listener.onFailure(e);
                    }
                });
    }

    /**
     * Answers from the published cluster metadata, so any node can serve it without ensureEnabled;
     * a missing metadata entry and an unknown name both give IndexNotFoundException.
     */
    public void getIndex(final GetIndexRequest2 request, final ActionListener<GetIndexResponse2> listener) {
        final String indexIdentifier = request.getIndex();

        final VirtualIndexMetadata virtualIndexMetaData = clusterService.state().metaData().custom("siren.connector.indices");
        if (virtualIndexMetaData == null) {
            listener.onFailure(new IndexNotFoundException(request.getIndex()));
            return;
        }

        final Map<String, VirtualIndex> virtualIndices = virtualIndexMetaData.getVirtualIndices();
        if (virtualIndices.containsKey(indexIdentifier)) {
            listener.onResponse(new GetIndexResponse2(indexIdentifier, virtualIndices.get(indexIdentifier)));
        } else {
            listener.onFailure(new IndexNotFoundException(indexIdentifier));
        }
    }

    /**
     * Only an enabled master accepts deletes; removeVirtualIndex does the work.
     */
    public void deleteIndex(final DeleteVirtualIndexRequest request,
            final ActionListener<DeleteVirtualIndexResponse> listener) {
        ensureEnabled();
        removeVirtualIndex(request, listener);
    }

    /**
     * Looks up the definition in cluster metadata, fetches its datasource through the
     * get-datasource action and lets QueryService resolve the default query; the response carries
     * the virtual index name and the value true.
     */
    public void getDefaultQuery(final GetIndexRequest2 request,
            final ActionListener<DefaultQueryResponse> listener) {
        final String indexName = request.getIndex();

        final VirtualIndexMetadata virtualIndexMetaData = clusterService.state().metaData().custom("siren.connector.indices");
        if (virtualIndexMetaData == null) {
            listener.onFailure(new IndexNotFoundException(indexName));
            return;
        }

        final Map<String, VirtualIndex> virtualIndices = virtualIndexMetaData.getVirtualIndices();
        if (!virtualIndices.containsKey(indexName)) {
            listener.onFailure(new IndexNotFoundException(indexName));
            return;
        }
        final VirtualIndex virtualIndex = virtualIndices.get(indexName);

        final GetDatasourceRequestBuilder<GetDatasourceResponse> getDatasourceRequestBuilder = new GetDatasourceRequestBuilder<>(client, GetDatasourceAction.INSTANCE)
                .setDatasourceId(virtualIndex.getDatasourceId());

        getDatasourceRequestBuilder.execute(ActionListener.wrap(getDatasourceResponse -> {
            queryService.resolveIndexName(getDatasourceResponse.getDatasource(), virtualIndex, ActionListener.wrap(defaultQuery -> {
                listener.onResponse(new DefaultQueryResponse(virtualIndex.getName(), true, defaultQuery));
            }, listener::onFailure));
        }, listener::onFailure));
    }

    /**
     * Wraps the delete listener so that IndexNotFoundException, raised when the indices index is
     * absent, becomes a NOT_FOUND result with version 1 instead of an error; every other failure
     * passes through.
     */
    private void removeVirtualIndex(final DeleteVirtualIndexRequest request,
            final ActionListener<DeleteVirtualIndexResponse> listener) {
        deleteFromIndex(request, ContextPreservingActionListener.wrapPreservingContext(new ActionListener<DeleteVirtualIndexResponse>() {

            public void onDeleteResponse(DeleteVirtualIndexResponse deleteIndexResponse) {
                listener.onResponse(deleteIndexResponse);
            }

            @Override
            public void onFailure(Exception e) {
                if (e instanceof IndexNotFoundException) {
                    listener.onResponse(new DeleteVirtualIndexResponse(request.getId(), 1L, DocWriteResponse.Result.NOT_FOUND));
                } else {
                    listener.onFailure(e);
                }
            }

            @Override
            public void onResponse(DeleteVirtualIndexResponse deleteIndexResponse) {
                onDeleteResponse(deleteIndexResponse);
            }
        }, threadContext));
    }

    private void deleteFromIndex(final DeleteVirtualIndexRequest request,
            final ActionListener<DeleteVirtualIndexResponse> listener) {
        // Deletes the definition document by the request id, with an immediate refresh so a later
        // load no longer sees it.
        final DeleteRequest deleteRequest = new DeleteRequest(getIndicesIndexName()).id(request.getId());
        deleteRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

        client.delete(deleteRequest, ContextPreservingActionListener.wrapPreservingContext(ActionListener.<DeleteResponse>wrap(response -> {
            // Only a DELETED result changes the map and the metadata, and the reply waits for that
            // update; NOT_FOUND or any other result is answered at once with the result as
            // reported.
            if (response.getResult().equals(DocWriteResponse.Result.DELETED)) {
                // The map is keyed by document id, the same key loadVirtualIndices uses.
                virtualIndices.remove(request.getId());
                submitMetadataUpdate(request,
                        ActionListener.<ClusterStateUpdateResponse> wrap(e -> {
                            listener.onResponse(new DeleteVirtualIndexResponse(
                                    response.getId(),
                                    response.getVersion(),
                                    response.getResult()));
                        }, listener::onFailure));
            } else {
                final DeleteVirtualIndexResponse deleteResponse = new DeleteVirtualIndexResponse(
                        response.getId(),
                        response.getVersion(),
                        response.getResult());
                listener.onResponse(deleteResponse);
            }
        }, listener::onFailure), threadContext));
    }

    /**
     * Only the first requested index is resolved; QueryService builds the mappings from that
     * virtual index and its datasource.
     */
    public void getMappings(final GetMappingsRequest2 request,
            final ActionListener<GetMappingsResponse> listener) {
        resolveQueryContext(request.indices()[0],
                ActionListener.<QueryContext>wrap(r -> {
                    queryService.getMappings(r.getDatasource(), r.getVirtualIndex(), listener);
                }, listener::onFailure));
    }

    /**
     * As getMappings, resolving only the first index and passing the requested fields and indices
     * options on to QueryService.
     */
    public void getFieldMappings(final GetFieldMappingsRequest request,
            final ActionListener<GetFieldMappingsResponse> listener) {
        resolveQueryContext(request.indices()[0],
                ActionListener.<QueryContext>wrap(r -> {
                    queryService.getFieldMappings(request.indicesOptions(), request.fields(), r.getDatasource(),
                            r.getVirtualIndex(), listener);
                }, listener::onFailure));
    }

    public void searchScroll(final SearchScrollRequest request,
            final ActionListener<SearchResponse> listener,
            @Nullable final CancellableTask task) {
        // The outer scroll id is parsed into ScrollMetadata, whose datasourceId, scrollId and
        // indexName fields are used below.
        final ScrollMetadata scrollMetadata = ScrollRequests.parseScrollId(request.scrollId());
        final GetDatasourceRequestBuilder<GetDatasourceResponse> getDatasourceRequestBuilder = new GetDatasourceRequestBuilder<>(client, GetDatasourceAction.INSTANCE)
                .setDatasourceId(scrollMetadata.datasourceId);

        getDatasourceRequestBuilder.execute(ActionListener.wrap(getDatasourceResponse -> {
            if (!getDatasourceResponse.exists()) {
                // A datasource that no longer exists is thrown inside ActionListener.wrap, so it
                // reaches the listener as a failure.
                throw new ResourceNotFoundException(String.format("Datasource %s was not found.", scrollMetadata.datasourceId));
            }
            // The request is rewritten in place to carry the inner scroll id before QueryService
            // continues the scroll against the datasource.
            request.scrollId(scrollMetadata.scrollId);
            queryService.scroll(request, getDatasourceResponse.getDatasource(), scrollMetadata.indexName, listener, task);
        }, listener::onFailure));
    }

    /**
     * Every scroll id must belong to one datasource: the reduce throws on the first mismatch and
     * an empty id list fails through orElseThrow. Ids from datasources a, a and b fail, while a
     * and a resolve to a. Both exceptions, like a parse failure, are thrown from this method
     * rather than passed to the listener.
     */
    public void clearScroll(final ClearScrollRequest request, final ActionListener<ClearScrollResponse> listener) {
        final List<ScrollMetadata> scrolls = request.scrollIds().stream().map(ScrollRequests::parseScrollId).collect(Collectors.toList());
        final String datasourceId = scrolls.stream()
                .map(ScrollMetadata::getDatasourceId)
                .reduce((a, b) -> {
                    if (!a.equals(b)) {
                        throw new IllegalArgumentException("invalid clear request: there should be only one datasource involved");
                    }
                    return a;
                }).orElseThrow(() -> new IllegalArgumentException("failed to retrieve datasource ID"));
        final GetDatasourceRequestBuilder<GetDatasourceResponse> getDatasourceRequestBuilder = new GetDatasourceRequestBuilder<>(client, GetDatasourceAction.INSTANCE)
                .setDatasourceId(datasourceId);

        getDatasourceRequestBuilder.execute(ActionListener.wrap(getDatasourceResponse -> {
            if (!getDatasourceResponse.exists()) {
                throw new ResourceNotFoundException(String.format("Datasource %s was not found.", datasourceId));
            }
            // Replaces the outer ids with the inner ones, in the same order, before QueryService
            // clears them.
            request.scrollIds(
                    scrolls.stream()
                            .map(ScrollMetadata::getScrollId)
                            .collect(Collectors.toList()));
            queryService.clearScroll(request, getDatasourceResponse.getDatasource(), listener);
        }, listener::onFailure));
    }



    /**
     * Resolves the first index of the request to its definition and datasource, then runs the
     * search through QueryService; the task may be null, as the two-argument overload passes.
     */
    public void search(final VirtualSearchRequest searchRequest,
            final ActionListener<SearchConnectorResponse> listener,
            @Nullable CancellableTask task) {
        resolveQueryContext(searchRequest.getIndices().get(0),
                ActionListener.<QueryContext>wrap(r -> {
                    queryService.search(searchRequest, r.getDatasource(), r.getVirtualIndex(),
                            ActionListener.<SearchConnectorResponse> wrap(listener::onResponse, listener::onFailure),
                            task);
                }, listener::onFailure));
    }

    public void search(final VirtualSearchRequest searchRequest,
            final ActionListener<SearchConnectorResponse> listener) {
        search(searchRequest, listener, null);
    }

    /**
     * Resolves like search but calls QueryService.count instead of search.
     */
    public void multiSearch(VirtualSearchRequest request, ActionListener<SearchConnectorResponse> listener, @Nullable CancellableTask task) {
        resolveQueryContext(request.getIndices().get(0),
                ActionListener.<QueryContext>wrap(r -> {
                    queryService.count(request, r.getDatasource(), r.getVirtualIndex(),
                        ActionListener.<SearchConnectorResponse> wrap(listener::onResponse, listener::onFailure),
                        task);
                }, listener::onFailure));
    }

    /**
     * Reads the indices index directly and leaves the map and metadata alone. Two round trips: a
     * size-0 search reads the total, then a second search asks for exactly that many hits, so 42
     * documents give a second request of size 42; the total is cast to int.
     */
    public void getAllVirtualIndices(final ActionListener<Map<String, VirtualIndex>> listener) {
        // get the total number of virtual indices first
        client.search(buildSearchRequest(0),
                ActionListener.<SearchResponse> wrap(searchResponse -> {

                    if (searchResponse.getFailedShards() > 0) {
                        listener.onFailure(new ElasticsearchException("Got failed shards while searching."));
                        return;
                    }

                    // now fetch all virtual indices
                    final Map<String, VirtualIndex> results = new HashMap<>();
                    client.search(buildSearchRequest((int) searchResponse.getHits().getTotalHits().value),
                            ActionListener.<SearchResponse> wrap(searchHitsResponse -> {
                                searchHitsResponse.getHits().forEach(searchHit -> {
                                    results.put(searchHit.getId(), toVirtualIndex(searchHit));
                                });
                                listener.onResponse(results);
                            }, listener::onFailure));

                }, listener::onFailure));
    }

    /**
     * Uses the same lenient IndicesOptions as the count in loadVirtualIndices, so a missing
     * indices index gives no hits; sorting by _id fixes the order of the returned hits.
     */
    private SearchRequest buildSearchRequest(int maxSize) {
        return new SearchRequest(getIndicesIndexName())
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false))
                .source(new SearchSourceBuilder()
                        .sort("_id", SortOrder.ASC)
                        .size(maxSize));
    }

    /**
     * Resolves the first index like search and lets QueryService answer the field-capabilities
     * request for that virtual index and datasource.
     */
    public void fieldCapabilities(FieldCapsRequestConverter capsRequest,
            ActionListener<IndexFieldCapabilitiesResponse> listener) {
        resolveQueryContext(capsRequest.getIndices().get(0),
                ActionListener.<QueryContext>wrap(r -> {
                    queryService.executeIndexRequest(capsRequest, r.getDatasource(),
                            r.getVirtualIndex(), ActionListener.<IndexFieldCapabilitiesResponse> wrap(listener::onResponse,
                                    listener::onFailure));
                }, listener::onFailure));
    }

    /**
     * Shared lookup for the query calls: the definition comes from cluster metadata, then the
     * datasource by id. Not-found index failures go to the unwrapped listener on the calling
     * thread, while the datasource answer, success or failure, goes through the listener wrapped
     * here.
     */
    private void resolveQueryContext(final String indexIdentifier, final ActionListener<QueryContext> listener) {
        final ActionListener<QueryContext> listenerWithThreadContext = ContextPreservingActionListener.wrapPreservingContext(listener, threadPool.getThreadContext());

        final VirtualIndexMetadata virtualIndexMetaData = clusterService.state().metaData().custom("siren.connector.indices");
        if (virtualIndexMetaData == null) {
            listener.onFailure(new IndexNotFoundException(indexIdentifier));
            return;
        }

        final Map<String, VirtualIndex> virtualIndices = virtualIndexMetaData.getVirtualIndices();
        if (!virtualIndices.containsKey(indexIdentifier)) {
            listener.onFailure(new IndexNotFoundException(indexIdentifier));
            return;
        }
        final VirtualIndex virtualIndex = virtualIndices.get(indexIdentifier);

        final GetDatasourceRequestBuilder<GetDatasourceResponse> getDatasourceRequestBuilder = new GetDatasourceRequestBuilder<>(client, GetDatasourceAction.INSTANCE)
                .setDatasourceId(virtualIndex.getDatasourceId());

        getDatasourceRequestBuilder.execute(ActionListener.wrap(getDatasourceResponse -> {
            // A datasource that does not exist is thrown inside the wrapped callback and arrives
            // as ResourceNotFoundException on the listener.
            if (!getDatasourceResponse.exists()) {
                throw new ResourceNotFoundException(String.format("Datasource %s was not found.", virtualIndex.getDatasourceId()));
            }
            final QueryContext response = new QueryContext(virtualIndex, getDatasourceResponse.getDatasource());
            listenerWithThreadContext.onResponse(response);
        }, listenerWithThreadContext::onFailure));
    }



	/**
	 * Clears the stopped flag and registers for cluster state events; the service stays disabled
	 * until clusterChanged enables it.
	 */
	@Override
	protected void doStart() {
		logger.info("Starting virtual index service");
		stopped.set(false);
		this.clusterService.addListener(this);
	}

	/**
	 * Sets the stopped flag and unregisters; enabled and the map keep their values.
	 */
	@Override
	protected void doStop() {
		logger.info("Stopping virtual index service");
		stopped.set(true);
		this.clusterService.removeListener(this);
	}

	/**
	 * Unregisters again in case close follows without a stop.
	 */
	@Override
	protected void doClose() {
		this.clusterService.removeListener(this);
	}

    /**
     * Nothing happens before the gateway has recovered the cluster state. On the master, a missing
     * indices index enables the service with nothing to load, a ready index enables it and
     * schedules the load, and an index that exists but is not ready leaves it off until a later
     * event. On any other node the service is disabled and the map cleared.
     */
    @Override
    public void clusterChanged(ClusterChangedEvent event) {

        // wait until the gateway has recovered from disk
        if (event.state().getBlocks().hasGlobalBlock(GatewayService.STATE_NOT_RECOVERED_BLOCK)) {
            return;
        }

        if (event.localNodeMaster()) {
            // compareAndSet in both branches lets only one event switch enabled from false to
            // true, so the load is scheduled at most once per enable.
            if (!enabled.get()) {

                // the virtual index service is not enabled on the current node
                if (Objects.isNull(event.state().getMetaData().index(getIndicesIndexName()))
                        && enabled.compareAndSet(false, true)) {

                    // the indices index does not exist, so there is nothing to load
                    logger.debug("Indices index {} does not exist, nothing to load", new Supplier<?>[] { this::getIndicesIndexName });
                } else if (isIndicesIndexReady(event.state()) && enabled.compareAndSet(false, true)) {

                    // the indices index is ready, so we can load the virtual indices
                    logger.debug("Loading virtual indices from indices index {}", new Supplier<?>[] { this::getIndicesIndexName });
                    // The load runs asynchronously; writes may be accepted before it completes,
                    // and putAll keeps their entries.
                    scheduleLoadVirtualIndices();
                }
            }
        } else if (!event.localNodeMaster()) {
            // the current node is no longer the master
            enabled.compareAndSet(true, false);
            // Clearing the map makes a node that becomes master again rebuild it from the reload.
            virtualIndices.clear();
        }
    }

    /**
     * Ready means the index exists, is not closed and has every primary shard active; each failed
     * check logs its reason at debug level and returns false.
     */
    private boolean isIndicesIndexReady(final ClusterState clusterState) {
        final IndexMetaData indexMetaData = clusterState.getMetaData().index(getIndicesIndexName());
        if (Objects.isNull(indexMetaData)) {
            logger.debug("Cannot validate the indices index. Reason: index does not exist.");
            return false;
        }
        if (indexMetaData.getState().equals(IndexMetaData.State.CLOSE)) {
            logger.debug("Cannot validate the indices index. Reason: index is closed.");
            return false;
        }
        if (!clusterState.getRoutingTable().index(indexMetaData.getIndex()).allPrimaryShardsActive()) {
            logger.debug("Cannot validate the indices index. Reason: primary shards not active.");
            return false;
        }
        return true;
    }


}

/*
 * Keeps the registry of virtual indices. Each entry links an index name to a datasource and a
 * resource. Entries are stored as documents in a store index named in settings, mirrored in the
 * `virtualIndices` map, and published as a custom entry of the cluster metadata. `clusterChanged`
 * turns the service on when this node is master, and it then loads the map on a background thread.
 * When the node loses mastership the map is cleared. Create and delete change the store document
 * first, then the map, then the cluster metadata, and only then answer the caller. Search,
 * mapping, point-in-time and field-caps calls look the name up in cluster metadata, fetch its
 * datasource and hand both to `QueryService`.
 */
package io.siren.federate.connector.virtualindex;

import io.siren.federate.connector.fieldcaps.FieldCapsResponseWrapper;
import io.siren.federate.connector.action.builder.datasource.GetDatasourceRequestBuilder;
import io.siren.federate.connector.action.datasource.get.GetDatasourceAction;
import io.siren.federate.connector.action.datasource.get.GetDatasourceResponse;
import io.siren.federate.connector.search.VirtualIndexSearchRequest;
import io.siren.federate.connector.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.action.virtualindex.create.VirtualIndexCreateRequest;
import io.siren.federate.connector.action.virtualindex.create.VirtualIndexCreateResponse;
import io.siren.federate.connector.action.virtualindex.delete.DeleteVirtualIndexRequest;
import io.siren.federate.connector.action.virtualindex.delete.DeleteVirtualIndexResponse;
import io.siren.federate.connector.action.virtualindex.get.GetVirtualIndexRequest;
import io.siren.federate.connector.action.virtualindex.get.GetVirtualIndexResponse;
import io.siren.federate.connector.action.virtualindex.mapping.FieldCapsRequest;
import io.siren.federate.connector.action.virtualindex.mapping.GetIndexMappingsRequest;
import io.siren.federate.connector.action.virtualindex.query.VirtualIndexQueryResponse;
import io.siren.federate.connector.client.ConnectorClientService;
import io.siren.federate.connector.datasource.DataSourceDefinition;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.query.QueryService;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.jdbc.ScrollHelper;
import io.siren.federate.core.action.search.pit.LockCreateRequest;
import io.siren.federate.core.action.search.pit.LockCreateResponse;
import io.siren.federate.core.action.search.pit.LockReleaseRequest;
import io.siren.federate.core.action.search.pit.LockReleaseResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.ResourceNotFoundException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.AckedClusterStateUpdateTask;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.ack.AckedRequest;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.metadata.MetadataCreateIndexService;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.Priority;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.gateway.GatewayService;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.indices.InvalidIndexNameException;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Registered as a cluster state listener in `doStart`; `clusterChanged` decides whether this node
 * serves writes and owns the in-memory registry.
 */
public class VirtualIndexService extends AbstractLifecycleComponent implements ClusterStateListener {
    private static final Logger logger = LogManager.getLogger(VirtualIndexService.class);
    /**
     * Client from `ConnectorClientService`. It is used for every read and write on the store
     * index, for datasource lookups and for re-creating missing concrete indices at load time.
     */
    private final Client client;
    /**
     * Injected node client. It is used only while creating a virtual index: it creates the backing
     * concrete index and checks whether an existing one is empty.
     */
    private final Client internalClient;

    private final DatasourceService datasourceService;
    private final QueryService queryService;
    private final ClusterService clusterService;
    private final Settings settings;
    private final ThreadPool threadPool;
    private final ThreadContext threadContext;

    /**
     * Registry keyed by index name. Its whole content is handed to `VirtualIndexMetadata` each
     * time `submitMetadataUpdate` runs, so it must hold the change before that call is made. It is
     * concurrent because it is written from listener callbacks, the management pool and
     * cluster-change events.
     */
    private final Map<String, VirtualIndex> virtualIndices = new ConcurrentHashMap<>();
    /**
     * True only while this node is master and has passed the start checks in `clusterChanged`;
     * `doClose` and losing mastership reset it.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    @Inject
    public VirtualIndexService(Settings settings, DatasourceService datasourceService,
            ConnectorClientService clientService, Client internalClient, ClusterService clusterService,
            ThreadPool threadPool, QueryService queryService) {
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
     * The loading code blocks on `actionGet` and sleeps on retry, so it runs here and not on the
     * thread that delivers cluster changes.
     */
    private void executeOnManagementPool(Runnable runnable) {
        threadPool.executor(ThreadPool.Names.MANAGEMENT).execute(runnable);
    }

    /**
     * Only `createVirtualIndex` and `delete` call this. Reads resolve through cluster metadata and
     * work on any node. It throws at once instead of reporting through a listener.
     */
    private void checkEnabled() {
        if (!this.started.get()) {
            throw new ElasticsearchException("Received a virtual index request on a disabled virtual index service.");
        }
    }

    /**
     * Read from node settings on every call; the store index name is not cached.
     */
    private String getIndexName() {
        return ConnectorSettings.INDEX_NAME_SETTING.get(settings);
    }

    private VirtualIndex parseHit(SearchHit hit) {
        return parseVirtualIndex(hit.getId(), hit.getSourceAsMap());
    }

    /**
     * A source counts as valid only when both `datasource` and `resource` are present, are Strings
     * and are non-empty. For example, `{"datasource":"ds1","resource":""}` fails with "does not
     * specify a resource ID", and a null source fails as incomplete. Callers pass the document id
     * as the index name.
     */
    private VirtualIndex parseVirtualIndex(String id, @Nullable Map<String, Object> source) {
        if (source == null || !source.containsKey("datasource") || !source.containsKey("resource")) {
            throw new ElasticsearchException("The configuration of the virtual index [{}] is incomplete.", id);
        }
        if (!(source.get("datasource") instanceof String)) {
            throw new ElasticsearchException("The virtual index [{}] does not contain a valid datasource ID.", id);
        }
        if (!(source.get("resource") instanceof String)) {
            throw new ElasticsearchException("The virtual index [{}] does not contain a valid resource ID.", id);
        }
        String datasourceId = (String) source.get("datasource");
        String resourceId = (String) source.get("resource");
        if (StringUtils.isEmpty(datasourceId)) {
            throw new ElasticsearchException("The virtual index [{}] does not specify a datasource ID.", id);
        }
        if (StringUtils.isEmpty(resourceId)) {
            throw new ElasticsearchException("The virtual index [{}] does not specify a resource ID.", id);
        }
        return VirtualIndex.builder(id, source).build();
    }

    /**
     * Creates a virtual index in up to four async steps: datasource lookup, optional creation or
     * emptiness check of the concrete index, store document write, then cluster metadata update.
     * The caller's listener is completed once, at the end or on the first failure.
     */
    public void createVirtualIndex(MetadataCreateIndexService createIndexService,
            VirtualIndexCreateRequest request, ActionListener<VirtualIndexCreateResponse> listener) {
        checkEnabled();
        String datasourceId = request.getDatasourceId();

        /*
         * Get the datasource.
         * 
         * If the datasource exists, create the virtual index and store its configuration. If not, notify the failure
         * to the caller.
         */
        datasourceService.getDatasource(datasourceId, false, ActionListener.wrap(result -> {
            // A null datasource is reported through the listener, not thrown, so the caller still
            // gets exactly one answer.
            DataSourceDefinition datasource = (DataSourceDefinition) result;
            if (datasource == null) {
                listener.onFailure(new ElasticsearchException("Datasource {} was not found.", datasourceId));
            } else {
                // The definition is built before any existence checks. It is only written once
                // those checks allow it.
                VirtualIndex index = VirtualIndex.builder(request, datasource).build();
                // Prepared up front but sent only when neither an index nor an alias with this
                // name exists. The concrete index gets 1 shard and 1 replica and no mapping.
                CreateIndexRequest createElasticsearchIndexRequest = internalClient.admin().indices()
                        .prepareCreate(request.getIndexName())
                        .setSettings(Settings.builder()
                                .put("number_of_shards", 1)
                                .put("number_of_replicas", 1).build())
                        .request();

                // If the created virtual index does not exist in the virtual indices,
                // create the corresponding elasticsearch index if necessary.
                // Once checks are done, update the cluster metadata of the indices index.
                boolean virtualIndexExists = false;

                // Whether the name is already registered is taken from the published cluster
                // metadata, not from the local map.
                VirtualIndexMetadata metadata = clusterService.state().metadata()
                        .<VirtualIndexMetadata>custom("siren.connector.indices");
                if (metadata != null) {
                    Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();
                    if (virtualIndices.size() > 0) {
                        virtualIndexExists = virtualIndices.containsKey(request.getIndexName());
                    }
                }

                boolean indexExists = false;
                boolean aliasExists = false;

                // `validateIndexName` is used as an existence probe.
                // `ResourceAlreadyExistsException` means a concrete index exists.
                // `InvalidIndexNameException` is tolerated only when the name is an existing
                // alias, and any other failure ends the request. Result: if the name exists and is
                // already registered, the definition is overwritten; if it exists but is
                // unregistered, the index must be empty; if it does not exist, it is created
                // first.
                try {
                    createIndexService.validateIndexName(request.getIndexName(), clusterService.state());
                } catch (ResourceAlreadyExistsException e) {
                    indexExists = true;
                } catch (InvalidIndexNameException e) {
                    if (clusterService.state().metadata().hasAlias(request.getIndexName())) {
                        aliasExists = true;
                    } else {
                        listener.onFailure(e);
                        return;
                    }
                } catch (Exception e) {
                    listener.onFailure(e);
                    return;
                }
                // The index already exists, or there is alias with the same name
                if (indexExists || aliasExists) {
                    // The index already exists and the virtual index exists.
                    // If the corresponding index already exists, try to save our index
                    if (virtualIndexExists) {
                        // Re-registering an existing virtual index overwrites its document. The
                        // request's seqNo and primary term still guard that write.
                        writeVirtualIndex(request, index, listener);
                    } else {
                        // The index already exists but the virtual index not
                        // Check that the index is empty, if so write our index
                        SearchRequest checkEmpty = internalClient.prepareSearch(request.getIndexName()).setSize(0)
                                .request();
                        // A size-0 search gives only the hit total. For example, a total of 0
                        // proceeds to the write, while a total of 3 throws inside
                        // `ActionListener.wrap`, which routes the exception to
                        // `listener.onFailure`. The context-preserving wrapper restores the
                        // caller's thread context when the callback runs elsewhere.
                        internalClient.search(checkEmpty,
                                (ActionListener<SearchResponse>) ContextPreservingActionListener
                                        .wrapPreservingContext(ActionListener.wrap(result2 -> {
                                            SearchResponse searchResponse = (SearchResponse) result2;
                                            if (searchResponse.getHits().getTotalHits().value == 0) {
                                                writeVirtualIndex(request, index, listener);
                                            } else {
                                                throw new ElasticsearchException(
                                                        "Could not create virtual index [{}] as a non empty Elasticsearch index with the same name already exists.",
                                                        request.getIndexName());
                                            }
                                        }, listener::onFailure), threadContext));
                    }
                } else {
                    // The index does not exists
                    // Create the index without mapping
                    internalClient.admin().indices().create(createElasticsearchIndexRequest,
                            (ActionListener<CreateIndexResponse>) ContextPreservingActionListener
                                    .wrapPreservingContext(
                                            ActionListener.wrap(result2 -> {
                                                // The response content is unused; success only
                                                // triggers the registry write. A failure is wrapped
                                                // so the caller sees which index could not be
                                                // created.
                                                CreateIndexResponse createIndexResponse = (CreateIndexResponse) result2;
                                                writeVirtualIndex(request, index, listener);
                                            }, exception -> {
                                                listener.onFailure(new ElasticsearchException(
                                                        "Could not create index [{}].", exception,
                                                        request.getIndexName()));
                                            }), threadContext));
                }
            }
        }, listener::onFailure));
    }

    /**
     * Stores the definition as a document whose id is the index name. The write is conditional on
     * the request's seqNo and primary term, so a stale caller fails instead of overwriting. The
     * immediate refresh makes the document visible to the next search or load.
     */
    private void writeVirtualIndex(VirtualIndexCreateRequest request, VirtualIndex virtualIndex,
            ActionListener<VirtualIndexCreateResponse> listener) {
        IndexRequest indexRequest = new IndexRequest(getIndexName())
                .id(virtualIndex.getIndexName());
        indexRequest.waitForActiveShards(ActiveShardCount.DEFAULT);
        indexRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        indexRequest.opType(DocWriteRequest.OpType.INDEX);
        indexRequest.setIfSeqNo(request.getIfSeqNo());
        indexRequest.setIfPrimaryTerm(request.getIfPrimaryTerm());
        try {
            // Serialization errors are reported through the listener and nothing is sent.
            indexRequest.source(virtualIndex.toXContent(XContentFactory.jsonBuilder(), ToXContentObject.EMPTY_PARAMS));
        } catch (IOException e) {
            listener.onFailure(e);
            return;
        }
        client.index(indexRequest,
                (ActionListener<IndexResponse>) ContextPreservingActionListener.wrapPreservingContext(ActionListener.wrap(result -> {
                    IndexResponse indexResponse = (IndexResponse) result;
                    // The map changes only on CREATED or UPDATED. Any other result throws, which
                    // the wrapping listener turns into a failure before metadata is touched.
                    if (indexResponse.getResult().equals(DocWriteResponse.Result.CREATED)) {
                        virtualIndices.put(virtualIndex.getIndexName(), virtualIndex);
                    } else if (indexResponse.getResult().equals(DocWriteResponse.Result.UPDATED)) {
                        virtualIndices.replace(virtualIndex.getIndexName(), virtualIndex);
                    } else {
                        String message = "Received an unexpected response while writing the virtual index.";
                        throw new ElasticsearchException(message);
                    }
                    // Update cluster metadata
                    submitMetadataUpdate(request, ActionListener.wrap(metadataResult -> {
                        // Metadata is submitted only after the map holds the new entry, because
                        // the update task copies the map. The `created` flag in the response is
                        // true only for a CREATED result.
                        AcknowledgedResponse clusterStateUpdateResponse = (AcknowledgedResponse) metadataResult;
                        listener.onResponse(new VirtualIndexCreateResponse(indexResponse.getId(), indexResponse
                                .getVersion(), indexResponse.getResult().equals(DocWriteResponse.Result.CREATED),
                                indexResponse.getSeqNo(), indexResponse.getPrimaryTerm()));
                    }, listener::onFailure));
                }, listener::onFailure), threadContext));
    }

    /**
     * Retries until loading succeeds. After each failure it waits one second on the management
     * thread and schedules itself again; an interrupt stops the loop.
     */
    private void loadVirtualIndicesAsync() {
        executeOnManagementPool(() -> {
            try {
                loadVirtualIndices();
            } catch (Exception ex) {
                logger.warn("An error occurred while loading virtual indices.", ex);
                try {
                    Thread.sleep(1000);
                    loadVirtualIndicesAsync();
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    logger.debug("Schedule load virtual indices was interrupted.");
                }
            }
        });
    }

    /*
     * Loads all virtual indices from the indices index.
     */
    private void loadVirtualIndices() {
        // Size-0 probe of the store index. Its options tolerate a missing index, so a missing or
        // empty store index returns early and leaves the map as it is. If the probe itself fails,
        // the error is only logged and loading goes on to the scroll.
        SearchRequest countRequest = new SearchRequest(getIndexName())
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false, false))
                .allowPartialSearchResults(false)
                .source(new SearchSourceBuilder().size(0));

        try {
            SearchResponse response = client.search(countRequest).actionGet(ConnectorSettings.REQUEST_TIMEOUT);
            if (response.getFailedShards() > 0) {
                throw new ElasticsearchException("Got failed shards while scrolling.");
            }
            if (response.getHits().getTotalHits().value == 0) {
                return;
            }
        } catch (Throwable t) {
            logger.error("Could not load virtual indices.", t);
        }

        try {
            // Cleared before the scroll so entries deleted from the store do not survive a reload.
            // During the scroll, readers of the map can see a partial set.
            virtualIndices.clear();

            // Pages of 500 sorted by `_id`. A document that fails `parseVirtualIndex` aborts the
            // whole load, and the rethrow below then triggers the one-second retry.
            ScrollHelper.scroll(client, buildSearchRequest(500), searchHit -> {
                VirtualIndex virtualIndex = parseHit(searchHit);
                virtualIndices.put(virtualIndex.getIndexName(), virtualIndex);
            });

            // With at least one entry, the concrete-index check runs and ends in a metadata
            // update. With no entries, neither happens.
            if (virtualIndices.size() > 0) {
                createMissingConcreteIndices();
            }
        } catch (Throwable t) {
            logger.error("Could not load virtual indices.", t);
            // Rethrown, so that loadVirtualIndicesAsync pauses a second before it loads again.
            throw new ElasticsearchException("Could not load virtual indices.", t);
        }
    }

    /**
     * `hasIndexAbstraction` accepts an index, alias or data stream of that name. Missing names are
     * created with the connector client. The counter counts successes and failures alike, so only
     * the last callback publishes metadata. For example, with 3 missing indices of which one
     * fails, the count reaches 3 on the final callback and `updateClusterMetadata` runs once. With
     * none missing, it runs at once.
     */
    private void createMissingConcreteIndices() {
        logger.debug("Checking for missing concrete indices.");
        Metadata metaData = clusterService.state().getMetadata();
        List<String> missingConcreteIndices = new ArrayList<>();
        for (Map.Entry<String, VirtualIndex> entry : virtualIndices.entrySet()) {
            String virtualIndexName = entry.getValue().getIndexName();
            if (!metaData.hasIndexAbstraction(virtualIndexName)) {
                missingConcreteIndices.add(virtualIndexName);
            }
        }
        if (missingConcreteIndices.size() > 0) {
            logger.error("The following virtual indices do not have a matching concrete index: {}",
                    StringUtils.join(missingConcreteIndices, ","));
            logger.error("Attempting to create missing concrete indices using connector credentials.");
            AtomicInteger responseCount = new AtomicInteger(0);
            for (String indexName : missingConcreteIndices) {
                client.admin().indices().prepareCreate(indexName).execute(new ActionListener<CreateIndexResponse>() {

                    @Override
                    public void onResponse(CreateIndexResponse response) {
                        logger.debug("Created concrete index.");
                        int check = responseCount.incrementAndGet();
                        if (check == missingConcreteIndices.size()) {
                            updateClusterMetadata();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        logger.error(String.format("Could not create concrete index [%s].", indexName), e);
                        int check = responseCount.incrementAndGet();
                        if (check == missingConcreteIndices.size()) {
                            updateClusterMetadata();
                        }
                    }
                });
            }

        } else {
            updateClusterMetadata();
        }
    }

    /**
     * Synchronized so concurrent callers submit their tasks one at a time. Both ack and master
     * timeouts use `REQUEST_TIMEOUT`. A failure does not retry the update alone: it reloads the
     * whole registry through `loadVirtualIndicesAsync`.
     */
    private synchronized void updateClusterMetadata() {
        logger.debug("Updating cluster medatata with virtual indices information.");
        // Update cluster metadata
        AckedRequest updateMetadataRequest = new AckedRequest() {
            @Override
            public TimeValue ackTimeout() {
                return ConnectorSettings.REQUEST_TIMEOUT;
            }

            @Override
            public TimeValue masterNodeTimeout() {
                return ConnectorSettings.REQUEST_TIMEOUT;
            }
        };
        submitMetadataUpdate(updateMetadataRequest, new ActionListener<AcknowledgedResponse>() {
            @Override
            public void onResponse(AcknowledgedResponse response) {
                logger.debug("Updated cluster metadata with connector indices.");
            }

            @Override
            public void onFailure(Exception e) {
                logger.error("An error occurred updating cluster metadata with connector indices, will retry.", e);
                loadVirtualIndicesAsync();
            }
        });
    }

    /**
     * Submits an URGENT task that replaces the custom metadata entry with one built from the map
     * as it stands when the master runs `execute`. The create and delete requests double as the
     * `AckedRequest`, so their timeouts govern acknowledgement. The listener is completed after
     * the acknowledgement, in the caller's thread context.
     */
    private void submitMetadataUpdate(AckedRequest request, ActionListener<AcknowledgedResponse> listener) {
        String taskMessage = "Updating virtual indices in cluster metadata";
        clusterService.submitStateUpdateTask(taskMessage,
                new AckedClusterStateUpdateTask(Priority.URGENT, request,
                        (ActionListener<AcknowledgedResponse>) ContextPreservingActionListener
                                .wrapPreservingContext(listener, threadContext)) {
                    @Override
                    public ClusterState execute(ClusterState currentState) {
                        Metadata.Builder builder = Metadata.builder(currentState.metadata());
                        builder.putCustom("siren.connector.indices",
                                new VirtualIndexMetadata(virtualIndices));
                        return ClusterState.builder(currentState).metadata(builder).build();
                    }

                    @Override
                    public void onFailure(String source, Exception e) {
                        logger.error("An error occurred updating virtual indices in cluster metadata.", e);
                        listener.onFailure(e);
                    }
                });
    }

    /**
     * Answers from the published cluster metadata, so it works on any node holding the cluster
     * state. A missing custom entry and a missing name both raise `IndexNotFoundException`.
     */
    public VirtualIndex getVirtualIndex(String id) throws IndexNotFoundException {
        VirtualIndexMetadata metadata = clusterService.state().metadata()
                .<VirtualIndexMetadata>custom("siren.connector.indices");
        if (metadata == null) {
            throw new IndexNotFoundException(id);
        }
        Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();
        VirtualIndex result = virtualIndices.getOrDefault(id, null);
        if (result == null) {
            throw new IndexNotFoundException(id);
        }
        return result;
    }

    /**
     * Reads the stored document directly, not the registry, and is not gated by `checkEnabled`. It
     * returns the seqNo and primary term a caller needs for a later conditional create or delete;
     * a missing document becomes `IndexNotFoundException`.
     */
    public void get(GetVirtualIndexRequest request, ActionListener<GetVirtualIndexResponse> listener) {
        GetRequest getRequest = new GetRequest(getIndexName()).id(request.getId());
        client.get(getRequest, ActionListener.wrap(result -> {
            GetResponse getResponse = (GetResponse) result;
            if (getResponse.isExists()) {
                VirtualIndex virtualIndex = parseVirtualIndex(request.getId(), getResponse.getSourceAsMap());
                GetVirtualIndexResponse response = new GetVirtualIndexResponse(request.getId(), virtualIndex,
                        getResponse.getSeqNo(), getResponse.getPrimaryTerm());
                listener.onResponse(response);
            } else {
                listener.onFailure(new IndexNotFoundException(request.getId()));
            }
        }, listener::onFailure));
    }

    public void delete(DeleteVirtualIndexRequest request, ActionListener<DeleteVirtualIndexResponse> listener) {
        checkEnabled();
        deleteVirtualIndex(request, listener);
    }

    /**
     * Chains three async calls: load the stored definition, fetch its datasource through the
     * datasource action, then ask `QueryService` for the default query. Any failure along the
     * chain goes to the caller's listener.
     */
    public void queryVirtualIndex(GetVirtualIndexRequest request,
            ActionListener<VirtualIndexQueryResponse> listener) {
        get(request, ActionListener.wrap(result -> {
            GetVirtualIndexResponse getIndexResponse = (GetVirtualIndexResponse) result;
            VirtualIndex index = getIndexResponse.getVirtualIndex();
            GetDatasourceRequestBuilder<GetDatasourceResponse> builder = new GetDatasourceRequestBuilder<>(client,
                    GetDatasourceAction.INSTANCE).setDatasourceId(getIndexResponse.getVirtualIndex().getDatasourceId());
            builder.execute(ActionListener.wrap(datasourceResult -> {
                GetDatasourceResponse getDatasourceResponse = (GetDatasourceResponse) datasourceResult;
                // We found the corresponding datasource. Generate the default query.
                queryService.getDefaultQuery(getDatasourceResponse.getDatasource(), index,
                        ActionListener.wrap(queryResult -> {
                            String defaultQuery = (String) queryResult;
                            // Build the response.
                            listener.onResponse(
                                    new VirtualIndexQueryResponse(index.getIndexName(), true, defaultQuery));
                        }, listener::onFailure));
            }, listener::onFailure));
        }, listener::onFailure));
    }

    /**
     * An `IndexNotFoundException` from the delete is turned into a successful NOT_FOUND response
     * with version 1, seqNo -2 and primary term 0, so deleting when the store index is absent does
     * not fail. Every other error is passed on.
     */
    private void deleteVirtualIndex(DeleteVirtualIndexRequest request,
            ActionListener<DeleteVirtualIndexResponse> listener) {
        deleteIndexDocument(request,
                (ActionListener<DeleteVirtualIndexResponse>) ContextPreservingActionListener
                        .wrapPreservingContext(new ActionListener<DeleteVirtualIndexResponse>() {
                            @Override
                            public void onResponse(DeleteVirtualIndexResponse deleteIndexResponse) {
                                listener.onResponse(deleteIndexResponse);
                            }

                            @Override
                            public void onFailure(Exception ex) {
                                if (ex instanceof IndexNotFoundException) {
                                    listener.onResponse(new DeleteVirtualIndexResponse(request.getId(), Long.valueOf(1),
                                            -2, 0, DocWriteResponse.Result.NOT_FOUND));
                                } else {
                                    listener.onFailure(ex);
                                }
                            }
                        }, threadContext));
    }

    /**
     * The delete is conditional on the request's seqNo and primary term. Only a DELETED result
     * removes the map entry and publishes metadata before responding. NOT_FOUND and other results
     * are returned as they are, with map and metadata untouched.
     */
    private void deleteIndexDocument(DeleteVirtualIndexRequest request,
            ActionListener<DeleteVirtualIndexResponse> listener) {
        DeleteRequest deleteRequest = new DeleteRequest(getIndexName()).id(request.getId());
        deleteRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        deleteRequest.setIfSeqNo(request.getIfSeqNo());
        deleteRequest.setIfPrimaryTerm(request.getIfPrimaryTerm());
        client.delete(deleteRequest,
                (ActionListener<DeleteResponse>) ContextPreservingActionListener
                        .wrapPreservingContext(ActionListener.wrap(result -> {
                            DeleteResponse deleteResponse = (DeleteResponse) result;

                            if (deleteResponse.getResult().equals(DocWriteResponse.Result.DELETED)) {
                                // Only remove it when it has been actually deleted from the index.
                                virtualIndices.remove(request.getId());
                                submitMetadataUpdate(request,
                                        ActionListener.wrap(metadataResult -> {
                                            AcknowledgedResponse acknowledgedResponse = (AcknowledgedResponse) metadataResult;
                                            listener.onResponse(new DeleteVirtualIndexResponse(deleteResponse.getId(),
                                                    deleteResponse.getVersion(), deleteResponse.getSeqNo(),
                                                    deleteResponse.getPrimaryTerm(),
                                                    deleteResponse.getResult()));
                                        }, listener::onFailure));
                            } else {
                                listener.onResponse(new DeleteVirtualIndexResponse(deleteResponse.getId(),
                                        deleteResponse.getVersion(), deleteResponse.getSeqNo(),
                                        deleteResponse.getPrimaryTerm(), deleteResponse.getResult()));
                            }
                        }, listener::onFailure), threadContext));
    }

    public void getMappings(GetIndexMappingsRequest request, ActionListener<GetMappingsResponse> listener) {
        // Only the first requested index is resolved; any others are not looked at.
        resolveQueryContext(request.indices()[0], ActionListener.wrap(result -> {
            QueryContext getQueryContextResponse = (QueryContext) result;
            queryService.getMappings(getQueryContextResponse.getDatasource(),
                    getQueryContextResponse.getVirtualIndex(), listener);
        }, listener::onFailure));
    }

    public void getFieldMappings(GetFieldMappingsRequest request,
            ActionListener<GetFieldMappingsResponse> listener) {
        resolveQueryContext(request.indices()[0], ActionListener.wrap(result -> {
            QueryContext getQueryContextResponse = (QueryContext) result;
            queryService.getFieldMappings(request.indicesOptions(), request.fields(),
                    getQueryContextResponse.getDatasource(),
                    getQueryContextResponse.getVirtualIndex(), listener);
        }, listener::onFailure));
    }

    /**
     * A null or multi-index request is rejected through the listener before any lookup. For
     * example, two indices fail with a message carrying the count 2.
     */
    public void createPointInTime(LockCreateRequest request, ActionListener<LockCreateResponse> listener) {
        String[] indices = request.indices();
        if (indices == null) {
            listener.onFailure(new ElasticsearchException(
                    "Creating a point-in-time on multiple virtual indices is currently not supported"));
            return;
        }
        if (indices.length != 1) {
            listener.onFailure(new ElasticsearchException(
                    "Creating a point-in-time on multiple virtual indices is currently not supported ({})",
                    indices.length));
            return;
        }
        resolveQueryContext(indices[0], ActionListener.wrap(result -> {
            QueryContext getQueryContextResponse = (QueryContext) result;
            queryService.createPointInTime(request, getQueryContextResponse.getDatasource(),
                    getQueryContextResponse.getVirtualIndex(), listener);
        }, listener::onFailure));
    }

    public void getPointInTimeInfo(LockReleaseRequest request, ActionListener<LockReleaseResponse> listener) {
        String[] indices = request.indices();
        // Unlike `createPointInTime`, the index list is not checked here; the first entry is used
        // directly.
        resolveQueryContext(indices[0], ActionListener.wrap(result -> {
            QueryContext getQueryContextResponse = (QueryContext) result;
            queryService.getPointInTimeInfo(request, getQueryContextResponse.getDatasource(),
                    getQueryContextResponse.getVirtualIndex(), listener);
        }, listener::onFailure));
    }

    /**
     * Exactly one index name is served. The pair `*`, `-*` selects nothing, so it gets an empty
     * response instead of an error. Any other list of another size, e.g. `["a","b"]`, fails with
     * the size 2. The task may be null and is passed to `QueryService` unchanged.
     */
    public void searchWithTask(VirtualIndexSearchRequest searchRequest, ActionListener<VirtualIndexSearchResponse> listener,
            @Nullable CancellableTask task) {
        List<String> indices = searchRequest.getIndexNames();
        if (indices == null) {
            listener.onFailure(new ElasticsearchException(
                    "Searching on multiple virtual indices is currently not supported"));
            return;
        }
        if (indices.size() != 1) {
            // Do not throw an exception when the only requested pattern is "*", "-*"
            if (indices.size() == 2 &&
                    Objects.equals(indices.get(0), "*") && Objects.equals(indices.get(1), "-*")) {
                listener.onResponse(VirtualIndexSearchResponse.empty());
                return;
            }
            listener.onFailure(new ElasticsearchException(
                    "Searching on multiple virtual indices is currently not supported ({})",
                    indices.size()));
            return;
        }
        resolveQueryContext(indices.get(0), ActionListener.wrap(result -> {
            QueryContext getQueryContextResponse = (QueryContext) result;
            queryService.search(searchRequest, getQueryContextResponse.getDatasource(),
                    getQueryContextResponse.getVirtualIndex(), ActionListener.wrap(response -> {
                        listener.onResponse(response);
                    }, listener::onFailure), task);
        }, listener::onFailure));
    }

    public void search(VirtualIndexSearchRequest searchRequest, ActionListener<VirtualIndexSearchResponse> listener) {
        searchWithTask(searchRequest, listener, null);
    }

    public void executeSearch(VirtualIndexSearchRequest request, ActionListener<VirtualIndexSearchResponse> listener,
            @Nullable CancellableTask task) {
        // No count check is done here, unlike `searchWithTask`; only the first name is resolved.
        resolveQueryContext(request.getIndexNames().get(0), ActionListener.wrap(result -> {
            QueryContext getQueryContextResponse = (QueryContext) result;
            queryService.executeSearch(request, getQueryContextResponse.getDatasource(),
                    getQueryContextResponse.getVirtualIndex(), ActionListener.wrap(response -> {
                        listener.onResponse(response);
                    }, listener::onFailure), task);
        }, listener::onFailure));
    }

    public void listVirtualIndices(ActionListener<Map<String, VirtualIndex>> listener) {
        // Get the number of virtual indices in the indices index.
        client.search(buildSearchRequest(0),
                ActionListener.wrap(result -> {
                    // Two searches on the store index. The first, of size 0, reads the total; the
                    // second asks for that many hits, cast to int, in one page. Results are keyed
                    // by document id, and failed shards are checked only on the first response.
                    SearchResponse searchResponse = (SearchResponse) result;
                    if (searchResponse.getFailedShards() > 0) {
                        listener.onFailure(new ElasticsearchException("Got failed shards while searching."));
                        return;
                    }
                    Map<String, VirtualIndex> results = new HashMap<>();
                    client.search(buildSearchRequest((int) searchResponse.getHits().getTotalHits().value),
                            ActionListener.wrap(hitsResult -> {
                                SearchResponse searchHitsResponse = (SearchResponse) hitsResult;
                                searchHitsResponse.getHits()
                                        .forEach(searchHit -> results.put(searchHit.getId(), parseHit(searchHit)));
                                listener.onResponse(results);
                            }, listener::onFailure));
                }, listener::onFailure));
    }

    /**
     * Sorted by `_id` ascending so scroll pages come back in a fixed order. The options accept a
     * missing store index as empty instead of an error.
     */
    private SearchRequest buildSearchRequest(int maxSize) {
        return new SearchRequest(getIndexName())
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false, false))
                .source(new SearchSourceBuilder().sort("_id", SortOrder.ASC).size(maxSize));
    }

    public void getFieldCaps(FieldCapsRequest capsRequest, ActionListener<FieldCapsResponseWrapper> listener) {
        // Only the first index in the request is resolved; others are ignored.
        resolveQueryContext(capsRequest.getIndices().get(0), ActionListener.wrap(result -> {
            QueryContext getQueryContextResponse = (QueryContext) result;
            queryService.getFieldCaps(
                    capsRequest,
                    getQueryContextResponse.getDatasource(),
                    getQueryContextResponse.getVirtualIndex(),
                    ActionListener.wrap(response -> {
                        listener.onResponse(response);
                    }, listener::onFailure));
        }, listener::onFailure));
    }

    /**
     * Finds the definition in cluster metadata, then fetches its datasource. Failures found before
     * the async call go straight to the given listener on the calling thread. Later results go
     * through a context-preserving wrapper. A missing datasource is thrown inside `wrap`, which
     * turns it into `onFailure`.
     */
    private void resolveQueryContext(String indexIdentifier, ActionListener<QueryContext> listener) {
        ActionListener<QueryContext> listenerWithThreadContext = (ActionListener<QueryContext>) ContextPreservingActionListener
                .wrapPreservingContext(listener, threadPool.getThreadContext());
        VirtualIndexMetadata metadata = clusterService.state().metadata()
                .<VirtualIndexMetadata>custom("siren.connector.indices");
        if (metadata == null) {
            listener.onFailure(new IndexNotFoundException(indexIdentifier));
            return;
        }
        Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();
        if (!virtualIndices.containsKey(indexIdentifier)) {
            listener.onFailure(new IndexNotFoundException(indexIdentifier));
            return;
        }

        VirtualIndex virtualIndex = virtualIndices.get(indexIdentifier);
        GetDatasourceRequestBuilder<GetDatasourceResponse> builder = new GetDatasourceRequestBuilder<>(client,
                GetDatasourceAction.INSTANCE)
                .setDatasourceId(virtualIndex.getDatasourceId());
        builder.execute(ActionListener.wrap(result -> {
            GetDatasourceResponse getDatasourceResponse = (GetDatasourceResponse) result;
            if (!getDatasourceResponse.exists()) {
                throw new ResourceNotFoundException("Datasource {} was not found.",
                        virtualIndex.getDatasourceId());
            }
            QueryContext response = new QueryContext(virtualIndex, getDatasourceResponse.getDatasource());
            listenerWithThreadContext.onResponse(response);
        }, listenerWithThreadContext::onFailure));
    }

    /**
     * Starts listening for cluster changes. clusterChanged enables the service once this node is
     * master.
     */
    @Override
    protected void doStart() {
        logger.info("Starting virtual index service");
        clusterService.addListener(this);
    }

    @Override
    protected void doStop() {
        logger.debug("Stopping virtual index service");
    }

    @Override
    protected void doClose() {
        logger.debug("virtual index service closed");
        // Stopping listening and clearing `started` makes later create and delete calls fail in
        // `checkEnabled`; the map is not cleared here.
        clusterService.removeListener(this);
        started.set(false);
    }

    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        // Nothing is decided until the cluster state has been recovered, so the store index check
        // below does not see a half-loaded state.
        if (event.state().getBlocks().hasGlobalBlock(GatewayService.STATE_NOT_RECOVERED_BLOCK)) {
            return;
        }

        if (event.localNodeMaster()) {
            if (started.get() == false) {
                // On the master, a missing store index enables the service with an empty registry
                // and no load. If the index exists but `isIndicesIndexReady` is false, the service
                // stays off and the next cluster event tries again. `compareAndSet` makes sure
                // only one event starts a load.
                if (Objects.isNull(event.state().getMetadata().index(getIndexName())) &&
                        started.compareAndSet(false, true)) {
                    logger.debug("Indices index {} does not exist, nothing to load", this::getIndexName);
                } else if (isIndicesIndexReady(event.state()) && started.compareAndSet(false, true)) {
                    logger.debug("Loading virtual indices from indices index {}", this::getIndexName);
                    loadVirtualIndicesAsync();
                }
            }
        } else {
            // Disables writes and drops the local registry. Reads keep working because they use
            // the published cluster metadata.
            started.compareAndSet(true, false);
            virtualIndices.clear();
        }
    }

    /**
     * True only when the store index exists, is not closed and has all primary shards active; in
     * any other case it is false.
     */
    private boolean isIndicesIndexReady(ClusterState clusterState) {
        IndexMetadata indexMetadata = clusterState.getMetadata().index(getIndexName());
        if (Objects.isNull(indexMetadata)) {
            logger.debug("Cannot validate the indices index. Reason: index does not exist.");
            return false;
        }
        if (indexMetadata.getState().equals(IndexMetadata.State.CLOSE)) {
            logger.debug("Cannot validate the indices index. Reason: index is closed.");
            return false;
        }
        if (clusterState.getRoutingTable().index(indexMetadata.getIndex()).allPrimaryShardsActive()) {
            logger.debug("Cannot validate the indices index. Reason: primary shards not active.");
            return true;
        }
        return false;
    }
}

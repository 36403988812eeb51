/*
 * Keeps the registry of virtual indices, each a document in the configured indices index that
 * names a datasource and a resource. The registry is mirrored in a local map and published whole
 * into cluster metadata under a custom key. Create and delete first need the service to be
 * started, which clusterChanged allows only on the elected master once cluster state is recovered.
 * Each write updates the stored document, then the local map, and then pushes the map into cluster
 * state before the caller is answered. Reads such as search, mappings, field caps and
 * point-in-time look the index up in cluster metadata, fetch its datasource, and hand both to
 * ConnectorQueryService. On mastership, the master reloads the map from the indices index on the
 * management pool, creates any missing concrete indices, and republishes the metadata.
 */
package io.siren.federate.connector.virtualindex;

import io.siren.federate.connector.action.MergedFieldCapsResponse;
import io.siren.federate.connector.action.support.builder.ActionRequestBuilder2;
import io.siren.federate.connector.action.datasource.get.DatasourceAction;
import io.siren.federate.connector.action.datasource.get.DatasourceGetResponse;
import io.siren.federate.connector.action.index.query.DefaultQueryResponse;
import io.siren.federate.connector.action.index.delete.DeleteIndexRequest;
import io.siren.federate.connector.action.index.delete.DeleteIndexResponse;
import io.siren.federate.connector.action.index.get.GetIndexRequest;
import io.siren.federate.connector.action.index.get.GetIndexResponse;
import io.siren.federate.connector.action.index.mapping.FieldCapsRequest;
import io.siren.federate.connector.action.index.mapping.GetMappingsRequest;
import io.siren.federate.connector.action.index.create.CreateVirtualIndexRequest;
import io.siren.federate.connector.action.index.create.CreateVirtualIndexResponse;
import io.siren.federate.connector.search2.VirtualIndexSearchRequest;
import io.siren.federate.connector.search2.VirtualIndexSearchResponse;
import io.siren.federate.connector.client.AuthenticatedClient;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.jdbc.ConnectorQueryService;
import io.siren.federate.connector.jdbc2.ScrollHelper;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.core.action.search.pointintime.ClosePointInTimeRequest;
import io.siren.federate.core.action.search.pointintime.ClosePointInTimeResponse;
import io.siren.federate.core.action.search.pointintime.PointInTimeRequest;
import io.siren.federate.core.action.search.pointintime.PointInTimeResponse;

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
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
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
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Lifecycle component that also listens to cluster state; doStart only registers the listener, and
 * request handling that calls ensureStarted waits for clusterChanged.
 */
public class VirtualIndexService extends AbstractLifecycleComponent implements ClusterStateListener {
    private static final Logger logger = LogManager.getLogger(VirtualIndexService.class);

    /**
     * Taken from AuthenticatedClient; it reads and writes the indices index, looks up datasources
     * and creates concrete indices during a reload, while internalClient creates and probes
     * concrete indices in createVirtualIndex.
     */
    private final Client client;
    private final Client internalClient;
    private final DatasourceService datasourceService;
    private final ConnectorQueryService queryService;
    private final ClusterService clusterService;
    private final Settings settings;
    private final ThreadPool threadPool;
    private final ThreadContext threadContext;
    /**
     * Keyed by virtual index name. Whatever this map holds when a metadata task runs is what gets
     * published, so each write changes it before calling submitMetadataUpdate. It is emptied
     * before a reload and when this node stops being master.
     */
    private final Map<String, VirtualIndex> virtualIndices = new ConcurrentHashMap<>();

    /**
     * Set by clusterChanged on the master. Cleared on close or when mastership is
     * lost.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Injected by the node; the client used for connector work is the one held by
     * AuthenticatedClient, not the internalClient passed alongside it.
     */
    @Inject
    public VirtualIndexService(
            final Settings settings,
            final DatasourceService datasourceService,
            final AuthenticatedClient clientService,
            final Client internalClient,
            final ClusterService clusterService,
            final ThreadPool threadPool,
            final ConnectorQueryService queryService) {
        this.settings = settings;
        this.datasourceService = datasourceService;
        this.queryService = queryService;
        // The client is fetched once here, so every later call in this class goes through the same
        // client instance.
        this.client = clientService.getClient();
        this.internalClient = internalClient;
        this.clusterService = clusterService;
        this.threadPool = threadPool;
        // Cached so listeners can be wrapped to restore the caller's thread context when they run
        // on another thread.
        this.threadContext = threadPool.getThreadContext();
    }

    /**
     * Loading blocks on actionGet and scrolling, so it runs on the MANAGEMENT pool and not on the
     * cluster state thread that calls clusterChanged.
     */
    private void executeOnManagementThread(Runnable runnable) {
        threadPool.executor(ThreadPool.Names.MANAGEMENT).execute(runnable);
    }

    /**
     * Only createVirtualIndex and deleteVirtualIndex call this, and it throws at once rather than
     * reporting through the listener; reads do not need a started service because they use
     * published cluster metadata.
     */
    private void ensureStarted() {
        if (!this.started.get()) {
            throw new ElasticsearchException("Received a virtual index request on a disabled virtual index service.");
        }
    }

    /**
     * Read from node settings on each call, so every method addresses the same index name the node
     * was started with.
     */
    private String getIndicesIndexName() {
        return ConnectorSettings.INDICES_INDEX.get(this.settings);
    }

    /**
     * The document id of the hit becomes the virtual index name.
     */
    private VirtualIndex parseVirtualIndex(SearchHit hit) {
        return buildVirtualIndex(hit.getId(), hit.getSourceAsMap());
    }

    /**
     * Checks in order: source present with both keys, both values Strings, then both non-empty.
     * For example {"datasource": 5, "resource": "t"} fails the String check, and {"datasource":
     * "", "resource": "t"} fails the emptiness check. Only then is the id and full source passed
     * to the builder.
     */
    private VirtualIndex buildVirtualIndex(final String id, final @Nullable Map<String, Object> source) {
        if (Objects.isNull(source) || !source.containsKey("datasource") || !source.containsKey("resource")) {
            throw new ElasticsearchException("The configuration of the virtual index [{}] is incomplete.", id);
        }

        if (!(source.get("datasource") instanceof String)) {
            throw new ElasticsearchException(
                String.format("The virtual index [%s] does not contain a valid datasource ID.", id)
            );
        }

        if (!(source.get("resource") instanceof String)) {
            throw new ElasticsearchException(
                String.format("The virtual index [%s] does not contain a valid resource ID.", id)
            );
        }

        String datasourceId = (String) source.get("datasource");
        String resourceId = (String) source.get("resource");

        if (StringUtils.isEmpty(datasourceId)) {
            throw new ElasticsearchException(
                String.format("The virtual index [%s] does not specify a datasource ID.", id)
            );
        }

        if (StringUtils.isEmpty(resourceId)) {
            throw new ElasticsearchException(
                String.format("The virtual index [%s] does not specify a resource ID.", id)
            );
        }

        // The builder gets the whole source map, so fields beyond datasource and resource come
        // from the document as well.
        return VirtualIndex.builder(id, source).build();
    }

    /**
     * Flow: check started, load the datasource, build the VirtualIndex, probe whether an index or
     * alias with the same name exists, then take one of three branches that each end in
     * writeVirtualIndex or a failure.
     */
    public void createVirtualIndex(
            final MetadataCreateIndexService createIndexService,
            final CreateVirtualIndexRequest request,
            final ActionListener<CreateVirtualIndexResponse> listener) {
        // Throws synchronously when the service is not started, before any listener is involved.
        ensureStarted();

        String datasourceId = request.getDatasourceId();
        datasourceService.getDatasource(
                datasourceId,
                false,
                ActionListener.wrap(
                    datasource -> {
                        // A missing datasource is reported through the listener and stops the flow
                        // before any index is touched.
                        if (Objects.isNull(datasource)) {
                            listener.onFailure(new ElasticsearchException("Datasource {} was not found.", datasourceId));
                            return;
                        }

                        // Built once here so every branch below writes the same instance.
                        VirtualIndex index = VirtualIndex.builder(request, datasource).build();

                        /*
                         * Request for the concrete index backing the virtual index, its settings are hard coded.
                         */
                        CreateIndexRequest createElasticsearchIndexRequest =
                            internalClient.admin()
                                .indices()
                                .prepareCreate(request.index())
                                .setSettings(Settings.builder().put("number_of_shards", 1).put("number_of_replicas", 1).build())
                                .request();

                        // Whether the name is already registered comes from published cluster
                        // metadata, not from the local map; it stays false when no metadata exists
                        // or the map is empty.
                        boolean virtualIndexExists = false;
                        ConnectorIndicesMetadata metadata = clusterService.state()
                                .metadata()
                                .custom("siren.connector.indices");
                        if (Objects.nonNull(metadata)) {
                            Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();
                            if (virtualIndices.size() > 0) {
                                virtualIndexExists = virtualIndices.containsKey(request.index());
                            }
                        }
                        boolean indexExists = false;
                        boolean aliasExists = false;

                        // validateIndexName serves as an existence probe:
                        // ResourceAlreadyExistsException means a concrete index with this name
                        // exists. InvalidIndexNameException is accepted only when the name is an
                        // existing alias. Any other exception fails the request.
                        try {
                            createIndexService.validateIndexName(request.index(), clusterService.state());
                        } catch (ResourceAlreadyExistsException e) {
                            indexExists = true;
                        } catch (InvalidIndexNameException e) {
                            if (clusterService.state().metadata().hasAlias(request.index())) {
                                aliasExists = true;
                            } else {
                                listener.onFailure(e);
                                return;
                            }
                        } catch (Exception e) {
                            listener.onFailure(e);
                            return;
                        }

                        // Three cases: (a) index or alias exists and is registered, so overwrite
                        // the document; (b) it exists but is not registered, so require it to hold
                        // no documents; (c) nothing exists, so create the concrete index first.
                        if (indexExists || aliasExists) {
                            // a. ES index or alias exists and the virtual index is already registered, update it
                            if (virtualIndexExists) {
                                // Overwriting goes through writeVirtualIndex, where the request's
                                // ifSeqNo and ifPrimaryTerm guard against concurrent edits.
                                writeVirtualIndex(request, index, listener);
                            } else { // b. ES index or alias exists, but no virtual index is registered, ensure it is empty
                                    // A size 0 search returns only the hit count, which is all the
                                    // emptiness check needs.
                                    org.elasticsearch.action.search.SearchRequest emptySearchRequest = internalClient
                                        .prepareSearch(request.index())
                                        .setSize(0)
                                        .request();

                                    // Context is preserved so the callback runs with the caller's
                                    // thread context headers.
                                    internalClient.search(
                                        emptySearchRequest,
                                        ContextPreservingActionListener.wrapPreservingContext(
                                            ActionListener.wrap(searchResponse -> {
                                                //Don't allow the creation of a virtual index if the concrete index is not empty
                                                if (searchResponse.getHits().getTotalHits().value == 0) {
                                                    // A zero count lets the existing index or alias back
                                                    // the virtual index.
                                                    writeVirtualIndex(request, index, listener);
                                                    return;
                                                }

                                                // Throwing inside the wrapped onResponse makes
                                                // ActionListener.wrap route the exception to
                                                // listener::onFailure.
                                                throw new ElasticsearchException(
                                                    "Could not create virtual index [{}] as a non empty Elasticsearch index with the same name "
                                                        + "already exists.",
                                                    request.index()
                                                );
                                            }, listener::onFailure),
                                            threadContext
                                        )
                                    );
                            }
                        } else { // c. ES index does not exist, create it in background
                                    // The concrete index is created with one shard and one
                                    // replica, and any failure is wrapped with the index name
                                    // before reaching the listener.
                                    internalClient.admin()
                                        .indices()
                                        .create(
                                            createElasticsearchIndexRequest,
                                            ContextPreservingActionListener.wrapPreservingContext(
                                                ActionListener.wrap(
                                                    createIndexResponse -> writeVirtualIndex(request, index, listener),
                                                    exception -> listener.onFailure(
                                                        new ElasticsearchException(
                                                            "Could not create index [{}].",
                                                            exception,
                                                            request.index()
                                                        )
                                                    )
                                                ),
                                                threadContext
                                            )
                                        );
                        }
                    },
                    listener::onFailure
                )
        );
    }

    /**
     * Stores the virtual index as a document whose id is its name, updates the local map according
     * to the write result, publishes the map to cluster state, and answers only after that
     * publication is acknowledged.
     */
    private void writeVirtualIndex(CreateVirtualIndexRequest request, VirtualIndex virtualIndex,
            ActionListener<CreateVirtualIndexResponse> listener) {
        // The document id is the name, so the same name always maps to one document, and indexing
        // it again overwrites it.
        IndexRequest indexRequest = new IndexRequest(getIndicesIndexName()).id(virtualIndex.getName());
        indexRequest.waitForActiveShards(ActiveShardCount.DEFAULT);
        // IMMEDIATE refresh makes the document visible at once to getVirtualIndex,
        // listVirtualIndices and a later reload.
        indexRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        indexRequest.opType(DocWriteRequest.OpType.INDEX);
        // Optimistic concurrency: when the request carries a sequence number and primary term, the
        // write fails if the stored document has changed since they were read.
        indexRequest.setIfSeqNo(request.ifSeqNo());
        indexRequest.setIfPrimaryTerm(request.ifPrimaryTerm());

        try {
            // A serialization failure is reported before anything is written.
            indexRequest.source(virtualIndex.toXContent(XContentFactory.jsonBuilder(), ToXContentObject.EMPTY_PARAMS));
        } catch (IOException e) {
            listener.onFailure(e);
            return;
        }

        client.index(
                indexRequest,
                ContextPreservingActionListener.wrapPreservingContext(
                    ActionListener.wrap(indexResponse -> {
                        // CREATED adds the entry, and UPDATED replaces it; replace only acts when
                        // the name is already in the map. Any other result is thrown, so the
                        // listener gets a failure and no metadata update is submitted.
                        if (indexResponse.getResult().equals(DocWriteResponse.Result.CREATED)) {
                            virtualIndices.put(virtualIndex.getName(), virtualIndex);
                        } else if (indexResponse.getResult().equals(DocWriteResponse.Result.UPDATED)) {
                            virtualIndices.replace(virtualIndex.getName(), virtualIndex);
                        } else {
                            String message = "Received an unexpected response while writing the virtual index.";
                            throw new ElasticsearchException("Received an unexpected response while writing the virtual index.");
                        }

                        // The request doubles as the AckedRequest that supplies timeouts. The
                        // created flag in the response is true only for a CREATED write.
                        submitMetadataUpdate(request, 
                            ActionListener.wrap(response ->
                                listener.onResponse(new CreateVirtualIndexResponse(
                                        indexResponse.getId(),
                                        indexResponse.getVersion(),
                                        indexResponse.getResult() == DocWriteResponse.Result.CREATED,
                                        indexResponse.getSeqNo(),
                                        indexResponse.getPrimaryTerm()
                                    )),
                                    listener::onFailure
                            )
                        );
                    }, listener::onFailure),
                    threadContext
                )
        );
    }

    /**
     * Retries a failed load after one second on the same management thread, with no cap on
     * attempts; an interrupt during the sleep stops the retries and restores the interrupt flag.
     */
    private void scheduleLoadVirtualIndices() {
        executeOnManagementThread(() -> {
            try {
                loadVirtualIndices();
            } catch (Exception ex) {
                logger.warn("An error occurred while loading virtual indices.", ex);
                try {
                    Thread.sleep(1000L);
                    scheduleLoadVirtualIndices();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.debug("Schedule load virtual indices was interrupted.");
                }
            }
        });
    }

    /**
     * Two phases: a size 0 search to see whether the indices index has any document, then a full
     * read that rebuilds the map. If the count is zero, the method returns without clearing the
     * map or publishing metadata.
     */
    private void loadVirtualIndices() {
        //Test if the index has any document before doing a search.
        SearchRequest countRequest = new SearchRequest(getIndicesIndexName())
            .indicesOptions(IndicesOptions.fromOptions(true, true, true, false, false))
            .allowPartialSearchResults(false)
            .source(new SearchSourceBuilder().size(0));
        
        // Failures in the count probe, including failed shards, are only logged, and execution
        // falls through to the full load.
        try {
            SearchResponse response = client.search(countRequest).actionGet(ConnectorSettings.TIMEOUT);
            // Failed shards are treated as an error because a partial count could wrongly end the
            // load.
            if (response.getFailedShards() > 0) {
                throw new ElasticsearchException("Got failed shards while scrolling.");
            }
            if (response.getHits().getTotalHits().value == 0) {
                return;
            }
        } catch (Throwable e) {
            logger.error("Could not load virtual indices.", e);
        }

        try {
            // Cleared first so documents removed from the indices index do not stay in the map.
            virtualIndices.clear();
            // Pages are sized 500 by buildSearchRequest. A document that fails validation throws,
            // which aborts the whole load and leads to a retry.
            ScrollHelper.forEachHit(client, buildSearchRequest(500), searchHit -> {
                VirtualIndex virtualIndex = parseVirtualIndex(searchHit);
                virtualIndices.put(virtualIndex.getName(), virtualIndex);
            });
            // If no entries were loaded, nothing further runs and no metadata update is submitted.
            if (virtualIndices.size() > 0) {
                createMissingConcreteIndices();
            }
        } catch (Throwable e) {
            logger.error("Could not load virtual indices.", e);
            // Rethrow so that scheduleLoadVirtualIndices waits a second and re-schedules.
            throw new ElasticsearchException("Could not load virtual indices.", e);
        }
    }

    /**
     * Finds virtual indices with no index, alias or data stream of the same name and creates them
     * with default settings through the connector client. Once every create has answered, success
     * or failure, the metadata is published.
     */
    private void createMissingConcreteIndices() {
        logger.debug("Checking for missing concrete indices.");
        Metadata metaData = clusterService.state().getMetadata();
        List<String> missingConcreteIndices = new ArrayList<>();

        // The name is read from the value rather than the key, so the check uses what the
        // VirtualIndex itself reports.
        for (Map.Entry<String, VirtualIndex> entry : virtualIndices.entrySet()) {
            final String virtualIndexName = entry.getValue().getName();
            if (!metaData.hasIndexAbstraction(virtualIndexName)) {
                missingConcreteIndices.add(virtualIndexName);
            }
        }

        // When nothing is missing, the metadata is published at once through the else branch.
        if (missingConcreteIndices.size() > 0) {
            logger.error(() ->
                    logger
                            .getMessageFactory()
                            .newMessage("The following virtual indices do not have a matching concrete index: {}",
                                        StringUtils.join(missingConcreteIndices, ","))
            );
            logger.error(
                "Attempting to create missing concrete indices using connector credentials."
            );

            // Counts every callback. With three missing indices, the third callback, whichever it
            // is, brings the count to 3 and triggers updateClusterMetadata once.
            final AtomicInteger responseCount = new AtomicInteger(0);
            for (final String indexName : missingConcreteIndices) {
                client.admin().indices().prepareCreate(indexName).execute(new ActionListener<CreateIndexResponse>() {
                    @Override
                    public void onResponse(CreateIndexResponse createIndexResponse) {
                        logger.debug("Created concrete index.");
                        int check = responseCount.incrementAndGet();
                        if (check == missingConcreteIndices.size()) {
                            updateClusterMetadata();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // A failed create still counts toward the total, so one failing index does
                        // not block publication for the rest.
                        logger.error(() -> String.format("Could not create concrete index [%s].", indexName), e);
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
     * synchronized keeps concurrent callers from building and submitting their requests at the
     * same time. It uses a local AckedRequest with ConnectorSettings.TIMEOUT for both the ack and
     * master timeouts. On failure it schedules a full reload, which republishes as it goes.
     */
    private synchronized void updateClusterMetadata() {
        logger.debug("Updating cluster medatata with virtual indices information.");
        AckedRequest updateMetadataRequest = new AckedRequest() {
            @Override
            public TimeValue ackTimeout() {
                return ConnectorSettings.TIMEOUT;
            }

            @Override
            public TimeValue masterNodeTimeout() {
                return ConnectorSettings.TIMEOUT;
            }
        };

        submitMetadataUpdate(updateMetadataRequest,
                new ActionListener<AcknowledgedResponse>() {
            @Override
            public void onResponse(AcknowledgedResponse acknowledgedResponse) {
                logger.debug("Updated cluster metadata with connector indices.");
            }

            @Override
            public void onFailure(Exception e) {
                logger.error("An error occurred updating cluster metadata with connector indices, will retry.", e);
                // The retry goes through scheduleLoadVirtualIndices, so the map is rebuilt from
                // the indices index before the next publication.
                scheduleLoadVirtualIndices();
            }
        }
        );
    }

    /**
     * Submits an URGENT acked cluster state task that replaces the custom metadata with a snapshot
     * of the local map. The listener completes after the nodes acknowledge or the request's ack
     * timeout expires, and it is wrapped to restore the submitter's thread context.
     */
    private void submitMetadataUpdate(final AckedRequest request, ActionListener<AcknowledgedResponse> listener) {
        String taskMessage = "Updating virtual indices in cluster metadata";

        clusterService.submitStateUpdateTask(
                taskMessage,
                new AckedClusterStateUpdateTask(Priority.URGENT, request, 
                        ContextPreservingActionListener.wrapPreservingContext(listener, threadContext)) {
                    @Override
                    public ClusterState execute(ClusterState currentState) {
                        Metadata.Builder builder = Metadata.builder(currentState.metadata());
                        // The snapshot is taken when the task executes, not when it is submitted,
                        // so it reflects the map at that moment, including any change made after
                        // submission.
                        builder.putCustom("siren.connector.indices", new ConnectorIndicesMetadata(virtualIndices));

                        return ClusterState.builder(currentState).metadata(builder).build();
                    }

                    @Override
                    public void onFailure(String source, Exception e) {
                        logger.error("An error occurred updating virtual indices in cluster metadata.", e);
                        listener.onFailure(e);
                    }
                }
        );
    }

    /**
     * Synchronous lookup against published cluster metadata; an absent metadata section and an
     * unknown name both raise IndexNotFoundException.
     */
    public VirtualIndex getVirtualIndex(final String id) throws IndexNotFoundException {
        ConnectorIndicesMetadata metadata = clusterService.state().metadata().custom("siren.connector.indices");
        if (Objects.isNull(metadata)) {
            throw new IndexNotFoundException(id);
        }
        Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();
        VirtualIndex result = virtualIndices.getOrDefault(id, null);
        if (Objects.isNull(result)) {
            throw new IndexNotFoundException(id);
        }
        return result;
    }

    /**
     * Reads the document straight from the indices index instead of cluster metadata, and returns
     * its sequence number and primary term so a later create or delete can make a conditional
     * write. It does not require the service to be started.
     */
    public void getVirtualIndex(
            final GetIndexRequest request,
            final ActionListener<GetIndexResponse> listener) {

        GetRequest getRequest = new GetRequest(getIndicesIndexName()).id(request.getId());

        client.get(
                getRequest,
                ActionListener.wrap(
                        getResponse -> {
                            if (getResponse.isExists()) {
                                // Validation here can throw inside the wrapped callback;
                                // ActionListener.wrap then sends the exception to the listener as
                                // a failure.
                                VirtualIndex virtualIndex = buildVirtualIndex(request.getId(), getResponse.getSourceAsMap());
                                GetIndexResponse response =
                                        new GetIndexResponse(request.getId(), virtualIndex, getResponse.getSeqNo(), getResponse.getPrimaryTerm());
                                listener.onResponse(response);
                            } else {
                                listener.onFailure(new IndexNotFoundException(request.getId()));
                            }
                        },
                        listener::onFailure));
    }

    public void deleteVirtualIndex(
            final DeleteIndexRequest request,
            final ActionListener<DeleteIndexResponse> listener
    ) {
        // Deletion, like creation, only runs on a started service.
        ensureStarted();

        deleteVirtualIndexDocument(request, listener);
    }

    /**
     * Resolves the virtual index from its document, then loads its datasource through
     * DatasourceAction, and asks the query service to resolve the default query for that pair.
     */
    public void getDefaultQuery(final GetIndexRequest request, final ActionListener<DefaultQueryResponse> listener) {
        getVirtualIndex(
                request,
                ActionListener.wrap(
                        getIndexResponse -> {
                            VirtualIndex index = getIndexResponse.getVirtualIndex();

                            ActionRequestBuilder2<DatasourceGetResponse> builder =
                                    new ActionRequestBuilder2<>(client, DatasourceAction.ACTION).id(getIndexResponse.getVirtualIndex().getDatasourceId());
                            builder.execute(
                                    ActionListener.wrap(
                                            getDatasourceResponse -> queryService.resolveVirtualIndex(
                                                getDatasourceResponse.getDatasource(),
                                                index,
                                                ActionListener.wrap(
                                                    (defaultQuery) ->
                                                        listener.onResponse(new DefaultQueryResponse(index.getName(), true, defaultQuery)),
                                                    listener::onFailure)
                                            ),
                                            listener::onFailure
                                    )
                            );
                        },
                        listener::onFailure
                )
        );
    }

    /**
     * A missing virtual index is answered as a NOT_FOUND result instead of a failure, so deleting
     * an unknown name does not raise an error. All other failures pass through unchanged.
     */
    private void deleteVirtualIndexDocument(
            DeleteIndexRequest request,
            ActionListener<DeleteIndexResponse> listener
    ) {
        deleteIndexDocument(
            request,
            ContextPreservingActionListener.wrapPreservingContext(
                new ActionListener<DeleteIndexResponse>() {
                    @Override
                    public void onResponse(DeleteIndexResponse deleteIndexResponse) {
                        listener.onResponse(deleteIndexResponse);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof IndexNotFoundException) {
                            listener.onResponse(
                                new DeleteIndexResponse(
                                    request.getId(),
                                    1L,
                                    -2L,
                                    0L,
                                    DocWriteResponse.Result.NOT_FOUND
                                )
                            );
                        } else {
                            listener.onFailure(e);
                        }
                    }
                },
                threadContext
            )
        );
    }

    /**
     * Deletes the document with immediate refresh, using the request's sequence number and primary
     * term for a conditional delete. Only a DELETED result removes the name from the map and
     * republishes; any other result is answered directly. The concrete index is left as it is.
     */
    private void deleteIndexDocument(DeleteIndexRequest request, ActionListener<DeleteIndexResponse> listener) {
        DeleteRequest deleteRequest = new DeleteRequest(getIndicesIndexName()).id(request.getId());
        deleteRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        deleteRequest.setIfSeqNo(request.getIfSeqNo());
        deleteRequest.setIfPrimaryTerm(request.getIfPrimaryTerm());

        client.delete(
            deleteRequest,
            ContextPreservingActionListener.wrapPreservingContext(
                ActionListener.wrap(deleteResponse -> {
                    if (deleteResponse.getResult().equals(DocWriteResponse.Result.DELETED)) {
                        // Removed before submitting, so the metadata task publishes the map
                        // without this entry.
                        virtualIndices.remove(request.getId());
                        submitMetadataUpdate(request,
                             ActionListener.wrap(response -> listener.onResponse(
                                     new DeleteIndexResponse(
                                         deleteResponse.getId(),
                                         deleteResponse.getVersion(),
                                         deleteResponse.getSeqNo(),
                                         deleteResponse.getPrimaryTerm(),
                                         deleteResponse.getResult())
                                 ),
                                 listener::onFailure
                             )
                        );
                    } else {
                        listener.onResponse(
                            new DeleteIndexResponse(
                                deleteResponse.getId(),
                                deleteResponse.getVersion(),
                                deleteResponse.getSeqNo(),
                                deleteResponse.getPrimaryTerm(),
                                deleteResponse.getResult()
                            )
                        );
                    }
                }, listener::onFailure),
                threadContext
            )
        );
    }

    /**
     * Uses only the first requested index; an empty indices array throws
     * ArrayIndexOutOfBoundsException before any listener is called.
     */
    public void getMappings(final GetMappingsRequest request, final ActionListener<GetMappingsResponse> listener) {
        getQueryContext(request.indices()[0],
            ActionListener.wrap(
                getQueryContextResponse ->
                    queryService.getMappings(
                        getQueryContextResponse.getDatasource(),
                        getQueryContextResponse.getVirtualIndex(),
                        listener),
                listener::onFailure
            )
        );
    }

    /**
     * Same single-index resolution as getMappings; the requested fields and indices options are
     * passed to the query service unchanged.
     */
    public void getFieldMappings(final GetFieldMappingsRequest request, final ActionListener<GetFieldMappingsResponse> listener) {
        getQueryContext(request.indices()[0],
        ActionListener.wrap(
            getQueryContextResponse ->
                queryService.getFieldMappings(
                    request.indicesOptions(),
                    request.fields(),
                    getQueryContextResponse.getDatasource(),
                    getQueryContextResponse.getVirtualIndex(),
                    listener
                ),
            listener::onFailure
            )
        );
    }

    /**
     * Opening a point-in-time needs exactly one index: a null array and any count other than one
     * are rejected through the listener.
     */
    public void createSearchLock(final PointInTimeRequest request, final ActionListener<PointInTimeResponse> listener) {
        final String[] indices = request.indices();
        if (indices == null) {
            listener.onFailure(new ElasticsearchException("Creating a point-in-time on multiple virtual indices is currently not supported"));
            return;
        }
        if (indices.length != 1) {
            listener.onFailure(
                    new ElasticsearchException("Creating a point-in-time on multiple virtual indices is currently not supported ({})",
                            indices.length)
            );
            return;
        }

        // The point-in-time request goes to the query service's search together with the resolved
        // datasource and virtual index.
        getQueryContext(indices[0],
        ActionListener.wrap(
            getQueryContextResponse -> queryService.search(
                request,
                getQueryContextResponse.getDatasource(),
                getQueryContextResponse.getVirtualIndex(),
                ActionListener.wrap(listener::onResponse, listener::onFailure)
            ),
            listener::onFailure
        ));
    }

    /**
     * Unlike createSearchLock, there is no count check; the first index names the virtual index
     * whose datasource releases the lock.
     */
    public void releaseSearchLock(final ClosePointInTimeRequest request,
            final ActionListener<ClosePointInTimeResponse> listener) {
        final String[] indices = request.indices();
        getQueryContext(indices[0],
        ActionListener.wrap(
            getQueryContextResponse -> queryService.search(
                request,
                getQueryContextResponse.getDatasource(),
                getQueryContextResponse.getVirtualIndex(),
                ActionListener.wrap(listener::onResponse, listener::onFailure)
                ),
                listener::onFailure
        ));
    }

    /**
     * Searches exactly one virtual index. The only multi-index request accepted is ["*", "-*"],
     * which includes everything and then excludes everything, so it is answered with an empty
     * response without contacting any datasource.
     */
    public void search(
            final VirtualIndexSearchRequest searchRequest,
            final ActionListener<VirtualIndexSearchResponse> listener,
            final @Nullable CancellableTask task) {
        final List<String> indices = searchRequest.getIndexNames();
        if (indices == null) {
            listener.onFailure(new ElasticsearchException("Searching on multiple virtual indices is currently not supported"));
            return;
        }
        if (indices.size() != 1) {
            // For example, ["*", "-*"] returns empty, while ["a", "b"] fails with a count of 2.
            if (indices.size() == 2 && Objects.equals(indices.get(0), "*") && Objects.equals(indices.get(1),"-*")) {
                listener.onResponse(VirtualIndexSearchResponse.empty());
                return;
            }
            listener.onFailure(
                    new ElasticsearchException("Searching on multiple virtual indices is currently not supported ({})",
                            indices.size())
            );
            return;
        }
        getQueryContext(indices.get(0),
            ActionListener.wrap(
                getQueryContextResponse -> queryService.execute(
                    searchRequest,
                    getQueryContextResponse.getDatasource(),
                    getQueryContextResponse.getVirtualIndex(),
                    ActionListener.wrap(listener::onResponse, listener::onFailure),
                    task
                ),
                listener::onFailure
            )
        );
    }

    /**
     * Convenience overload with no task to check for cancellation.
     */
    public void search(final VirtualIndexSearchRequest searchRequest, final ActionListener<VirtualIndexSearchResponse> listener) {
        search(searchRequest, listener, null);
    }

    /**
     * No index count check is made; only the first name is used, and the call goes to executeTask
     * instead of execute.
     */
    public void searchSingleIndex(final VirtualIndexSearchRequest request,
            final ActionListener<VirtualIndexSearchResponse> listener,
            final @Nullable CancellableTask task) {

        getQueryContext(request.getIndexNames().get(0),
                ActionListener.wrap(
                    getQueryContextResponse -> queryService.executeTask(
                        request,
                        getQueryContextResponse.getDatasource(),
                        getQueryContextResponse.getVirtualIndex(),
                        ActionListener.wrap(listener::onResponse, listener::onFailure),
                        task
                    ),
                    listener::onFailure
                )
            );
    }

    /**
     * Reads every document from the indices index synchronously on the calling thread, independent
     * of the local map and the published metadata. Any document that fails validation fails the
     * whole listing.
     */
    public void listVirtualIndices(final ActionListener<Map<String, VirtualIndex>> listener) {
        try {
            Map<String, VirtualIndex> results = new HashMap<>();
            ScrollHelper.forEachHit(client, buildSearchRequest(500), searchHit -> {
                VirtualIndex virtualIndex = parseVirtualIndex(searchHit);
                results.put(virtualIndex.getName(), virtualIndex);
            });
            listener.onResponse(results);
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /**
     * maxSize sets the number of hits per request; the indices options are the same as those of
     * the count probe in loadVirtualIndices.
     */
    private SearchRequest buildSearchRequest(int maxSize) {
        SearchRequest searchRequest =
                new SearchRequest(getIndicesIndexName())
                        .indicesOptions(IndicesOptions.fromOptions(true, true, true, false, false))
                        .source(new SearchSourceBuilder().size(maxSize));
        return searchRequest;
    }

    /**
     * The first listed index alone is resolved; an empty list throws before any listener is
     * called.
     */
    public void getFieldCaps(final FieldCapsRequest capsRequest, final ActionListener<MergedFieldCapsResponse> listener) {
        //We currently do not allow to perform getFieldCaps on multiple indices.
        getQueryContext(capsRequest.getIndices().get(0),
            ActionListener.wrap(
                getQueryContextResponse ->
                    queryService.describe(
                        capsRequest,
                        getQueryContextResponse.getDatasource(),
                        getQueryContextResponse.getVirtualIndex(),
                        ActionListener.wrap(listener::onResponse, listener::onFailure)
                    ),
                    listener::onFailure
            )
        );
    }

    /**
     * Resolves a name against published cluster metadata, so it works on any node, then fetches
     * the datasource through DatasourceAction. Early not-found failures go straight to the
     * listener, while later results and failures pass through the context-preserving wrapper.
     */
    private void getQueryContext(final String identifier, final ActionListener<QueryContextResponse> listener) {
        // The wrapper captures the current thread context here, so the callbacks run with the
        // caller's headers restored.
        ActionListener<QueryContextResponse> listenerWithThreadContext = ContextPreservingActionListener.wrapPreservingContext(listener,
                threadPool.getThreadContext());

        ConnectorIndicesMetadata metadata = clusterService.state().metadata().custom("siren.connector.indices");
        if (Objects.isNull(metadata)) {
            listener.onFailure(new IndexNotFoundException(identifier));
            return;
        }

        Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();

        if (!virtualIndices.containsKey(identifier)) {
            listener.onFailure(new IndexNotFoundException(identifier));
            return;
        }

        VirtualIndex virtualIndex = virtualIndices.get(identifier);
        ActionRequestBuilder2<DatasourceGetResponse> builder =
                new ActionRequestBuilder2<>(client, DatasourceAction.ACTION).id(virtualIndex.getDatasourceId());
        builder.execute(
                ActionListener.wrap(
                        getDatasourceResponse -> {
                            // A missing datasource is thrown inside the wrapped callback and so
                            // reaches the listener as ResourceNotFoundException.
                            if (!getDatasourceResponse.exists()) {
                                throw new ResourceNotFoundException(
                                        String.format("Datasource %s was not found.", virtualIndex.getDatasourceId()));
                            }

                            QueryContextResponse response = new QueryContextResponse(
                                    virtualIndex,
                                    getDatasourceResponse.getDatasource()
                            );
                            listenerWithThreadContext.onResponse(response);
                        },
                        listenerWithThreadContext::onFailure
                )
        );
    }

    /**
     * Registers for cluster state events. Request handling is enabled by clusterChanged once this
     * node is master.
     */
    @Override
    protected void doStart() {
        // Only registers for cluster events; started stays false until a clusterChanged call on
        // the master enables it.
        logger.info("Starting virtual index service");
        clusterService.addListener(this);
    }

    @Override
    protected void doStop() {
        // Stopping leaves the listener registered and the started flag unchanged; both are only
        // reset on close.
        logger.debug("Stopping virtual index service");
    }

    @Override
    protected void doClose() {
        logger.debug("virtual index service closed");
        // Unregistering first stops further clusterChanged calls from setting started back to
        // true.
        clusterService.removeListener(this);
        started.set(false);
    }

    //Listen to cluster states events to enable and disable the virtual index service.
    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        // Until the cluster state is recovered, index existence in metadata is not reliable, so
        // events are ignored.
        if (event.state().getBlocks().hasGlobalBlock(GatewayService.STATE_NOT_RECOVERED_BLOCK)) {
            return;
        }

        // On the master, an absent indices index marks the service started with nothing to load. A
        // present index starts it only when the index is open with all primaries active, and then
        // the load runs. If the index is not ready, started stays false and the next event checks
        // again. compareAndSet lets only one event trigger the load.
        if (event.localNodeMaster()) {
            if (!started.get()) {
                if (Objects.isNull(event.state().getMetadata().index(getIndicesIndexName()))
                        && started.compareAndSet(false, true)) {
                    logger.debug("Indices index {} does not exist, nothing to load", this::getIndicesIndexName);
                } else if (isIndicesIndexReady(event.state()) && started.compareAndSet(false, true)) {
                    logger.debug("Loading virtual indices from indices index {}", this::getIndicesIndexName);
                    scheduleLoadVirtualIndices();
                }
            }
        } else {
            // Off the master, request handling is disabled and the local map is emptied; the
            // published metadata is left as it is.
            started.compareAndSet(true, false);
            virtualIndices.clear();
        }
    }

    /**
     * The index is ready only when it exists, is not closed, and all of its primary shards are
     * active in the routing table.
     */
    private boolean isIndicesIndexReady(ClusterState clusterState) {
        IndexMetadata indexMetadata = clusterState.getMetadata().index(getIndicesIndexName());
        if (Objects.isNull(indexMetadata)) {
            logger.debug("Cannot validate the indices index. Reason: index does not exist.");
            return false;
        }

        if (indexMetadata.getState().equals(IndexMetadata.State.CLOSE)) {
            logger.debug("Cannot validate the indices index. Reason: index is closed.");
            return false;
        }

        // Primaries must be active because the load searches the index, and an inactive primary
        // would fail or give a partial result.
        if (!clusterState.getRoutingTable().index(indexMetadata.getIndex()).allPrimaryShardsActive()) {
            logger.debug("Cannot validate the indices index. Reason: primary shards not active.");
            return false;
        }

        return true;
    }
}

/*
 * Keeps the configuration of virtual indices, stored as documents in a configured indices index
 * that bind an id to a datasource and a resource, and publishes it to the cluster metadata under
 * "siren.connector.indices". As a cluster state listener it enables itself on the elected master
 * once the indices index is missing or usable, then scrolls the documents into a local concurrent
 * map, creates any missing concrete indices and submits a cluster state update built from that
 * map. Create and delete first write or remove the document, then change the local map, then
 * publish the metadata, and reply only after that update is acknowledged. Search, point-in-time
 * and field capability requests resolve the virtual index from the cluster metadata, fetch its
 * datasource and hand both to QueryService. Losing mastership disables the service and empties the
 * map.
 */
package io.siren.federate.connector.virtualindex;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetAction;
import io.siren.federate.connector.action.datasource.internalget.DatasourceGetAction;
import io.siren.federate.connector.action.datasource.internalget.DatasourceGetResponse;
import io.siren.federate.connector.action.index.defaultquery.DefaultQueryResponse;
import io.siren.federate.connector.action.index.delete.DeleteIndexRequest2;
import io.siren.federate.connector.action.index.delete.DeleteIndexResponse;
import io.siren.federate.connector.action.index.get.GetIndexRequest2;
import io.siren.federate.connector.action.index.get.GetIndexResponse2;
import io.siren.federate.connector.action.index.mappings.FieldCapabilitiesRequest2;
import io.siren.federate.connector.action.index.put.IndexPutRequest;
import io.siren.federate.connector.action.index.put.IndexPutResponse;
import io.siren.federate.connector.action.search.VirtualIndexSearchRequest;
import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.client.AuthClient;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.datasource.DataSourceStore;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.util.ScrollHelper;
import io.siren.federate.connector.remote.QueryService;
import io.siren.federate.core.action.search.lock.CreateLockRequest;
import io.siren.federate.core.action.search.lock.CreateLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockRequest;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.searchcontext.IndexFieldCapsResponse;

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
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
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
import org.elasticsearch.index.seqno.SequenceNumbers;
import org.elasticsearch.indices.InvalidIndexNameException;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Lifecycle component that also listens to cluster state changes. The local map is filled by
 * loading and by create/delete; readers of virtual index definitions go to the cluster metadata
 * that the map is published into.
 */
public class VirtualIndexService extends AbstractLifecycleComponent
        implements ClusterStateListener {

    private static final Logger logger = LogManager.getLogger(VirtualIndexService.class);

    /**
     * Obtained from AuthClient; used for the indices index documents, the load and list scrolls,
     * datasource lookups and creating missing concrete indices, while internalClient only creates
     * and probes the physical index in createIndex.
     */
    private final Client client;
    private final Client internalClient;
    private final DataSourceStore datasourceService;
    private final QueryService queryService;
    private final ClusterService clusterService;
    private final Settings settings;
    private final ThreadPool threadPool;
    private final ThreadContext threadContext;
    /**
     * Local id-to-definition map. Every metadata update builds its ClusterMetadata from this map,
     * so whatever it holds when a task executes is what gets published. It is written from
     * listener callbacks and the management thread, hence the concurrent map.
     */
    private final Map<String, VirtualIndex> virtualIndices = new ConcurrentHashMap<>();
    /**
     * Set by clusterChanged on the elected master, once the indices index is absent or usable
     * (and then its virtual indices are loaded); cleared by doClose and whenever this node is not the elected master. createIndex and
     * deleteIndex refuse to run while it is false.
     */
    private final AtomicBoolean serviceEnabled = new AtomicBoolean(false);

    /**
     * The thread context is taken once from the pool and reused to wrap listeners so callbacks run
     * with the caller's headers restored.
     */
    @Inject
    public VirtualIndexService(Settings settings,
            DataSourceStore datasourceService,
            AuthClient clientService,
            Client internalClient,
            ClusterService clusterService,
            ThreadPool threadPool,
            QueryService queryService) {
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
     * loadVirtualIndices blocks on actionGet and on the scroll, so it is run on the MANAGEMENT
     * pool rather than on the thread that delivers clusterChanged.
     */
    private void runOnManagementThread(Runnable runnable) {
        threadPool.executor(ThreadPool.Names.MANAGEMENT).execute(runnable);
    }

    /**
     * Throws on the calling thread instead of failing a listener, so callers of createIndex and
     * deleteIndex see the exception from the call itself and no asynchronous work is started.
     */
    private void ensureEnabled() {
        if (!serviceEnabled.get()) {
            throw new ElasticsearchException(
                    "Received a virtual index request on a disabled virtual index service.");
        }
    }

    /**
     * Read from the node settings on every call; all reads and writes of definition documents
     * target this name.
     */
    private String getIndicesIndexName() {
        return ConnectorSettings.indicesIndexSetting.get(settings);
    }

    private VirtualIndex parseHit(SearchHit hit) {
        return parseSource(hit.getId(), hit.getSourceAsMap());
    }

    /**
     * Checks run in order: null source or missing key gives "incomplete"; a value that is not a
     * String (a present key mapped to null included) gives "not valid"; an empty String gives
     * "does not specify". Example: {"datasource": 5, "resource": "r"} fails the second check,
     * {"datasource": "", "resource": "r"} fails the third.
     */
    private VirtualIndex parseSource(String id, @Nullable Map<String, Object> source) {
        // validate datasource and resource
        if (source == null || !source.containsKey("datasource")
                || !source.containsKey("resource")) {
            throw new ElasticsearchException(
                    "The configuration of the virtual index [{}] is incomplete.", id);
        } else if (!(source.get("datasource") instanceof String)) {
            throw new ElasticsearchException(
                    String.format("The virtual index [%s] does not contain a valid datasource ID.",
                            id));
        } else if (!(source.get("resource") instanceof String)) {
            throw new ElasticsearchException(
                    String.format("The virtual index [%s] does not contain a valid resource ID.",
                            id));
        }

        // These casts cannot fail, since the instanceof checks above have already rejected other
        // types.
        String datasourceId = (String) source.get("datasource");
        String resourceId = (String) source.get("resource");

        if (StringUtils.isEmpty(datasourceId)) {
            throw new ElasticsearchException(String
                    .format("The virtual index [%s] does not specify a datasource ID.", id));
        } else if (StringUtils.isEmpty(resourceId)) {
            throw new ElasticsearchException(String
                    .format("The virtual index [%s] does not specify a resource ID.", id));
        }

        // Only a source that passed every check reaches the builder.
        return VirtualIndex.fromSource(id, source).build();
    }

    /**
     * Checks the enabled flag synchronously, then looks up the datasource and decides between
     * three paths: create a new physical index, reuse a name already registered as a virtual
     * index, or reuse an existing index or alias only when it holds no documents. Each path ends
     * in indexVirtualIndex, which writes the definition and publishes the metadata before the
     * listener is answered.
     */
    public void createIndex(MetadataCreateIndexService createIndexService, IndexPutRequest request,
            ActionListener<IndexPutResponse> listener) {
        ensureEnabled();

        String datasourceId = request.getDatasourceId();

        // Every later step runs inside this callback; a null datasource ends the request with a
        // failure and nothing is created.
        datasourceService.get(datasourceId, false,
                ActionListener.wrap((DataSource2 datasource) -> {
                    if (datasource == null) {
                        listener.onFailure(new ElasticsearchException(
                                "Datasource {} was not found.", datasourceId));
                        return;
                    }

                    // Built before any existence checks so that all three paths write the same
                    // definition.
                    VirtualIndex index = VirtualIndex.fromRequest(request, datasource).build();

                    // Prepared with one shard and one replica, but sent only when neither an index
                    // nor an alias of that name exists.
                    CreateIndexRequest createElasticsearchIndexRequest = internalClient.admin()
                            .indices().prepareCreate(request.getId()).setSettings(Settings.builder()
                                    .put("number_of_shards", 1).put("number_of_replicas", 1).build())
                            .request();

                    // Look into the cluster state first to see if the virtual index already
                    // exists.
                    boolean virtualIndexExists = false;
                    // Uses the published cluster metadata, not the local map; the flag is true
                    // only when this id is already registered, which makes the write below an
                    // overwrite of an existing definition.
                    ClusterMetadata metadata =
                            FederateNodes.getConnectorIndicesMetadata(clusterService.state());
                    if (metadata != null) {
                        Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();
                        if (virtualIndices.size() > 0) {
                            virtualIndexExists = virtualIndices.containsKey(request.getId());
                        }
                    }

                    // Look for the index in the Elasticsearch cluster.
                    boolean indexExists = false;
                    boolean aliasExists = false;

                    // validateIndexName serves as an existence probe:
                    // ResourceAlreadyExistsException means a concrete index with this name exists,
                    // and InvalidIndexNameException may mean the name is taken by an alias, which
                    // hasAlias confirms. Any other invalid name, or any other exception, fails the
                    // request.
                    try {
                        MetadataCreateIndexService.validateIndexName(request.getId(),
                                clusterService.state());
                        // Index does not exist.
                    } catch (ResourceAlreadyExistsException e) {
                        // Index exists.
                        indexExists = true;
                    } catch (InvalidIndexNameException e) {
                        // Index may be an alias.
                        if (!clusterService.state().metadata().hasAlias(request.getId())) {
                            listener.onFailure(e);
                            return;
                        }
                        // Index is an alias.
                        aliasExists = true;
                    } catch (Exception e) {
                        listener.onFailure(e);
                        return;
                    }

                    // Neither an index nor an alias exists, so the physical index is created first
                    // and the definition is written only after that succeeds; a creation failure
                    // is wrapped with the index name.
                    if (!indexExists && !aliasExists) {
                        // Create physical Elasticsearch index.
                        internalClient.admin().indices().create(createElasticsearchIndexRequest,
                                ContextPreservingActionListener.wrapPreservingContext(
                                        ActionListener.wrap(
                                                (CreateIndexResponse createIndexResponse) -> {
                                                    indexVirtualIndex(request, index, listener);
                                                },
                                                (exception) -> listener
                                                        .onFailure(new ElasticsearchException(
                                                                "Could not create index [{}].",
                                                                exception, request.getId()))),
                                        threadContext));
                    } else {
                        // If the virtual index already exists in the cluster metadata,
                        // proceed with indexing.

                        if (virtualIndexExists) {
                            indexVirtualIndex(request, index, listener);
                        } else {
                            // Only proceed if the existing index is empty.
                            SearchRequest checkEmpty = internalClient
                                    .prepareSearch(new String[] {request.getId()}).setSize(0)
                                    .request();
                            // The existing index or alias target must be empty. Size 0 fetches
                            // only the total hit count: 0 hits proceeds to the write, while 3 hits
                            // throws inside the callback, and ActionListener.wrap routes that
                            // exception to listener::onFailure.
                            internalClient.search(checkEmpty,
                                    ContextPreservingActionListener.wrapPreservingContext(
                                            ActionListener.wrap(
                                                    (SearchResponse searchResponse) -> {
                                                        if (searchResponse.getHits()
                                                                .getTotalHits().value == 0) {
                                                            indexVirtualIndex(request, index,
                                                                    listener);
                                                        } else {
                                                            throw new ElasticsearchException(
                                                                    "Could not create virtual index [{}] as a non empty Elasticsearch index with the same name already exists.",
                                                                    request.getId());
                                                        }
                                                    },
                                                    listener::onFailure),
                                            threadContext));
                        }
                    }
                }, listener::onFailure));
    }

    /**
     * Writes the definition document with the request's sequence number and primary term, so a
     * write against a document that has changed since it was read fails with a version conflict.
     * The refresh policy IMMEDIATE makes the document visible to the next search or scroll of the
     * indices index.
     */
    private void indexVirtualIndex(IndexPutRequest request, VirtualIndex virtualIndex,
            ActionListener<IndexPutResponse> listener) {
        IndexRequest indexRequest = new IndexRequest(getIndicesIndexName()).id(virtualIndex.getId());
        indexRequest.waitForActiveShards(ActiveShardCount.DEFAULT);
        indexRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        // OpType INDEX creates the document or overwrites an existing one, which is why both
        // CREATED and UPDATED results are handled below.
        indexRequest.opType(DocWriteRequest.OpType.INDEX);
        indexRequest.setIfSeqNo(request.getIfSeqNo());
        indexRequest.setIfPrimaryTerm(request.getIfPrimaryTerm());

        // A serialization failure is reported through the listener and nothing is sent.
        try {
            indexRequest.source(virtualIndex.toXContent(XContentFactory.jsonBuilder(),
                    ToXContentObject.EMPTY_PARAMS));
        } catch (IOException e) {
            listener.onFailure(e);
            return;
        }

        // Goes through the connector client, so the write runs with its credentials rather than
        // the internal client's.
        client.index(indexRequest, ContextPreservingActionListener.wrapPreservingContext(
                ActionListener.wrap((DocWriteResponse response) -> {
                    // The local map changes only after the document write succeeds. An update
                    // also adds the id when it is absent from the local map.
                    if (response.getResult().equals(DocWriteResponse.Result.CREATED)) {
                        virtualIndices.put(virtualIndex.getId(), virtualIndex);
                    } else if (response.getResult().equals(DocWriteResponse.Result.UPDATED)) {
                        virtualIndices.put(virtualIndex.getId(), virtualIndex);
                    } else {
                        // Any other result, for example NOOP, throws inside the callback; wrap
                        // routes it to the listener, and neither the map nor the metadata is
                        // touched.
                        String message = "Received an unexpected response while writing the virtual index.";
                        throw new ElasticsearchException(message);
                    }

                    // The put request itself is the AckedRequest, so its ack and master timeouts
                    // govern the metadata update. The created flag in the reply is true only for a
                    // CREATED result.
                    submitMetadataUpdate(request,
                            ActionListener.wrap(
                                    (AcknowledgedResponse clusterStateUpdateResponse) -> {
                                        listener.onResponse(new IndexPutResponse(response.getId(),
                                                response.getVersion(),
                                                response.getResult() == DocWriteResponse.Result.CREATED,
                                                response.getSeqNo(), response.getPrimaryTerm()));
                                    }, listener::onFailure));
                }, listener::onFailure), threadContext));
    }

    /**
     * Retries the load once per second with no cap until it succeeds: after a failure the pool
     * thread sleeps, then submits a fresh task. An interrupt during the sleep stops the retries
     * and restores the interrupt flag.
     */
    private void scheduleLoad() {
        runOnManagementThread(() -> {
            try {
                loadVirtualIndices();
            } catch (Exception ex) {
                logger.warn("An error occurred while loading virtual indices.", ex);

                // There was an exception. Sleep for a second and re-schedule.
                try {
                    Thread.sleep(1000);
                    scheduleLoad();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.debug("Schedule load virtual indices was interrupted.");
                }

            }
        });
    }

    /**
     * Loads in two steps. A size-0 count search first; an empty indices index returns early. Then
     * a full scroll replaces the local map, and a non-empty result leads on to
     * ensureConcreteIndices and a metadata update. Only the second step rethrows, which is what
     * makes scheduleLoad retry.
     */
    private void loadVirtualIndices() {
        // check indices index has at least one document
        SearchRequest countRequest = new SearchRequest(getIndicesIndexName())
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false, false))
                .allowPartialSearchResults(false).source(new SearchSourceBuilder().size(0));

        try {
            // Blocks this management thread for up to defaultActionTimeout.
            SearchResponse response = client.search(countRequest)
                    .actionGet(ConnectorSettings.defaultActionTimeout);
            // The count is read, and the response released, before anything else.
            int failedShards = response.getFailedShards();
            long count = response.getHits().getTotalHits().value;
            // Both values are read before decRef releases the response, since the response must
            // not be used after that.
            response.decRef();
            // This exception, like any other failure of the count, is caught by the handler below,
            // which logs it and falls through to the full scroll.
            if (failedShards > 0) {
                throw new ElasticsearchException("Got failed shards while scrolling.");
            }
            // With no documents the method returns before clearing the map, so no concrete indices
            // are checked and no metadata update is submitted.
            if (count == 0) {
                // no data to load
                return;
            }
        } catch (Throwable t) {
            logger.error("Could not load virtual indices.", t);
        }

        try {
            // Cleared first so the map ends up holding exactly the scrolled documents. If one hit
            // fails to parse, the scroll stops with the map holding only the hits read so far, and
            // the retry clears it again.
            virtualIndices.clear();
            // Scrolls in pages of 500 hits; each hit is parsed with the same checks as a single
            // document and keyed by its id, so a later hit with the same id replaces an earlier
            // one.
            ScrollHelper.forEachHit(client, buildScrollRequest(500), searchHit -> {
                VirtualIndex virtualIndex = parseHit(searchHit);
                virtualIndices.put(virtualIndex.getId(), virtualIndex);
            });

            // An empty scroll result publishes nothing.
            if (virtualIndices.size() > 0) {
                ensureConcreteIndices();
            }
        } catch (Throwable t) {
            logger.error("Could not load virtual indices.", t);
            // Rethrow so that scheduleLoad waits a second and re-schedules.
            throw new ElasticsearchException("Could not load virtual indices.", t);
        }
    }

    /**
     * hasIndexAbstraction matches a concrete index, an alias or a data stream of that name, so
     * only names with none of these count as missing. Each missing index is created with the
     * connector client; the metadata is published once, after the last creation response of either
     * kind, or at once when nothing is missing.
     */
    private void ensureConcreteIndices() {
        logger.debug("Checking for missing concrete indices.");

        Metadata metaData = clusterService.state().getMetadata();
        List<String> missingConcreteIndices = new ArrayList<>();

        for (Map.Entry<String, VirtualIndex> entry : virtualIndices.entrySet()) {
            String virtualIndexName = entry.getValue().getId();
            if (!metaData.hasIndexAbstraction(virtualIndexName)) {
                missingConcreteIndices.add(virtualIndexName);
            }
        }

        if (missingConcreteIndices.size() > 0) {
            // There are concrete indices missing. Try to create them with the connectors' current
            // credentials.
            logger.error(() -> logger.getMessageFactory().newMessage(
                    "The following virtual indices do not have a matching concrete index: {}",
                    StringUtils.join(missingConcreteIndices, ",")));
            logger.error(
                    "Attempting to create missing concrete indices using connector credentials.");
            // Successes and failures both increment this shared counter and compare it with the
            // list size, so the counter reaches the size exactly once. Example: three missing
            // indices, two created and one failed; the third callback to arrive sees 3 and
            // publishes.
            AtomicInteger responseCount = new AtomicInteger(0);
            for (String indexName : missingConcreteIndices) {
                // Created with default settings, unlike createIndex which sets one shard and one
                // replica.
                client.admin().indices().prepareCreate(indexName)
                        .execute(new ActionListener<CreateIndexResponse>() {
                            public void onResponse(CreateIndexResponse createIndexResponse) {
                                logger.debug("Created concrete index.");
                                int check = responseCount.incrementAndGet();
                                if (check == missingConcreteIndices.size()) {
                                    updateClusterMetadata();
                                }
                            }

                            public void onFailure(Exception exception) {
                                logger.error(
                                        () -> String.format(
                                                "Could not create concrete index [%s].",
                                                indexName),
                                        exception);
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
     * Synchronized, so submissions from concurrent creation callbacks on this instance are
     * serialized. Both the ack timeout and the master node timeout are defaultActionTimeout.
     */
    private synchronized void updateClusterMetadata() {
        logger.debug("Updating cluster medatata with virtual indices information.");
        AckedRequest updateMetadataRequest = new AckedRequest() {
            @Override
            public TimeValue ackTimeout() {
                return ConnectorSettings.defaultActionTimeout;
            }

            @Override
            public TimeValue masterNodeTimeout() {
                return ConnectorSettings.defaultActionTimeout;
            }
        };

        // A success is only logged; on failure a full reload is scheduled, which scrolls the index
        // again and ends in another metadata update, but only while this node is still the enabled
        // master.
        submitMetadataUpdate(updateMetadataRequest, new ActionListener<AcknowledgedResponse>() {
            public void onResponse(AcknowledgedResponse response) {
                logger.debug("Updated cluster metadata with connector indices.");
            }

            public void onFailure(Exception exception) {
                logger.error(
                        "An error occurred updating cluster metadata with connector indices, will retry.",
                        exception);
                // Any failure triggers a full reload, which scrolls the index again and
                // republishes the metadata, while this node is still the enabled master.
                if (serviceEnabled.get()) {
                    scheduleLoad();
                }
            }
        });
    }

    /**
     * Submits an URGENT unbatched task whose listener restores the caller's thread context. The
     * custom metadata is rebuilt from virtualIndices when the master executes the task, not when
     * it is submitted, so changes made in between are included. Task failures are logged and
     * forwarded to the listener.
     */
    private void submitMetadataUpdate(AckedRequest request,
            ActionListener<AcknowledgedResponse> listener) {
        String taskMessage = "Updating virtual indices in cluster metadata";

        clusterService.submitUnbatchedStateUpdateTask(taskMessage,
                new AckedClusterStateUpdateTask(Priority.URGENT, request,
                        ContextPreservingActionListener.wrapPreservingContext(listener,
                                threadContext)) {
                    // The whole "siren.connector.indices" custom is replaced, so any id absent
                    // from the local map disappears from the published metadata.
                    public ClusterState execute(ClusterState currentState) {
                        Metadata.Builder builder = Metadata.builder(currentState.metadata());
                        builder.putCustom("siren.connector.indices",
                                new ClusterMetadata(virtualIndices));
                        return ClusterState.builder(currentState).metadata(builder).build();
                    }

                    public void onFailure(Exception exception) {
                        logger.error("An error occurred updating virtual indices in cluster metadata.",
                                exception);
                        listener.onFailure(exception);
                    }
                });
    }

    /** Obtains the configuration for a virtual index. */
    public VirtualIndex getVirtualIndex(String id) throws IndexNotFoundException {
        ClusterMetadata metadata = FederateNodes.getConnectorIndicesMetadata(clusterService.state());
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

    /** Obtains the configuration for a virtual index. */
    public void getIndex(GetIndexRequest2 request, ActionListener<GetIndexResponse2> listener) {
        GetRequest getRequest = new GetRequest(getIndicesIndexName()).id(request.getId());
        client.get(getRequest, ActionListener.wrap((GetResponse getResponse) -> {
            if (getResponse.isExists()) {
                VirtualIndex virtualIndex = parseSource(request.getId(), getResponse.getSourceAsMap());
                GetIndexResponse2 response = new GetIndexResponse2(request.getId(), virtualIndex,
                        getResponse.getSeqNo(), getResponse.getPrimaryTerm());

                listener.onResponse(response);
            } else {
                listener.onFailure(new IndexNotFoundException(request.getId()));
            }
        }, listener::onFailure));
    }

    /** Removes a virtual index. */
    public void deleteIndex(DeleteIndexRequest2 request,
            ActionListener<DeleteIndexResponse> listener) {

        ensureEnabled();

        deleteIndexAllowNotFound(request, listener);
    }

    /** Obtains the default query for a virtual index. */
    public void getDefaultQuery(GetIndexRequest2 request, ActionListener<DefaultQueryResponse> listener) {
        // Find the requested index.
        getIndex(request, ActionListener.wrap((GetIndexResponse2 getIndexResponse) -> {
            // Get the corresponding data source.
            VirtualIndex index = getIndexResponse.getVirtualIndex();
            ConfigDocumentGetAction<DatasourceGetResponse> builder =
                    new ConfigDocumentGetAction<DatasourceGetResponse>(client,
                            DatasourceGetAction.INSTANCE)
                                    .setId(getIndexResponse.getVirtualIndex().getDatasourceId());

            builder.execute(ActionListener.wrap((DatasourceGetResponse getDatasourceResponse) -> {
                // Get default query.
                queryService.resolveVirtualIndex(getDatasourceResponse.getDatasource(), index,
                        ActionListener.wrap((String defaultQuery) -> {
                            listener.onResponse(
                                    new DefaultQueryResponse(index.getId(), true, defaultQuery));
                        }, listener::onFailure));

            }, listener::onFailure));
        }, listener::onFailure));
    }

    /**
     * An IndexNotFoundException, for example when the indices index is missing, is answered as a
     * NOT_FOUND result rather than a failure, with Elasticsearch's unassigned sequence number.
     */
    private void deleteIndexAllowNotFound(DeleteIndexRequest2 request,
            ActionListener<DeleteIndexResponse> listener) {
        deleteDocument(request, ContextPreservingActionListener.wrapPreservingContext(
                new ActionListener<DeleteIndexResponse>() {
                    public void onResponse(DeleteIndexResponse deleteIndexResponse) {
                        listener.onResponse(deleteIndexResponse);
                    }

                    public void onFailure(Exception e) {
                        if (e instanceof IndexNotFoundException) {
                            listener.onResponse(new DeleteIndexResponse(request.getId(), 1L, SequenceNumbers.UNASSIGNED_SEQ_NO,
                                    SequenceNumbers.UNASSIGNED_PRIMARY_TERM, DocWriteResponse.Result.NOT_FOUND));
                        } else {
                            listener.onFailure(e);
                        }

                    }
                }, threadContext));
    }

    /**
     * Conditional delete using the request's sequence number and primary term, refreshed
     * immediately. Only a DELETED result removes the id from the local map and publishes the
     * metadata, replying after acknowledgement; any other result, such as NOT_FOUND, is answered
     * directly and leaves the map and metadata unchanged.
     */
    private void deleteDocument(DeleteIndexRequest2 request,
            ActionListener<DeleteIndexResponse> listener) {
        DeleteRequest deleteRequest =
                new DeleteRequest(getIndicesIndexName()).id(request.getId());
        deleteRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        deleteRequest.setIfSeqNo(request.getIfSeqNo());
        deleteRequest.setIfPrimaryTerm(request.getIfPrimaryTerm());

        client.delete(deleteRequest,
                ContextPreservingActionListener.wrapPreservingContext(ActionListener.wrap(
                        (DeleteResponse response) -> {
                            if (response.getResult().equals(DocWriteResponse.Result.DELETED)) {
                                virtualIndices.remove(request.getId());

                                // The delete request supplies the ack and master timeouts by being
                                // cast to AckedRequest, and the raw cast lets the typed listener
                                // be passed to submitMetadataUpdate.
                                submitMetadataUpdate(
                                        (AckedRequest) request,
                                        (ActionListener) ActionListener
                                                .wrap((AcknowledgedResponse acknowledgedResponse) -> {
                                                    listener.onResponse(new DeleteIndexResponse(
                                                            response.getId(), response.getVersion(),
                                                            response.getSeqNo(),
                                                            response.getPrimaryTerm(),
                                                            response.getResult()));
                                                }, listener::onFailure));
                            } else {
                                listener.onResponse(new DeleteIndexResponse(response.getId(),
                                        response.getVersion(), response.getSeqNo(),
                                        response.getPrimaryTerm(), response.getResult()));
                            }
                        }, listener::onFailure), threadContext));
    }

    /** Creates a point-in-time. */
    public void createPointInTime(CreateLockRequest request,
            ActionListener<CreateLockResponse> listener) {
        String[] indices = request.indices();

        if (indices == null) {
            listener.onFailure(new ElasticsearchException(
                    "Creating a point-in-time on multiple virtual indices is currently not supported"));
            return;
        } else if (indices.length != 1) {
            listener.onFailure(new ElasticsearchException(
                    "Creating a point-in-time on multiple virtual indices is currently not supported ({})",
                    indices.length));
            return;
        }

        getQueryContext(indices[0], ActionListener.wrap((QueryContextResponse getQueryContextResponse) -> {
            queryService.acquireLock(request, getQueryContextResponse.getDatasource(),
                    getQueryContextResponse.getVirtualIndex(),
                    ActionListener.wrap(response -> listener.onResponse(response), listener::onFailure));
        }, listener::onFailure));
    }

    /**
     * Uses only the first index, resolves its definition and datasource, and delegates to
     * QueryService.releaseLock.
     */
    public void keepPointInTimeAlive(ReleaseLockRequest request,
            ActionListener<ReleaseLockResponse> listener) {
        String[] indices = request.indices();

        getQueryContext(indices[0],
                ActionListener.wrap((QueryContextResponse getQueryContextResponse) -> {
                    queryService.releaseLock(request, getQueryContextResponse.getDatasource(),
                            getQueryContextResponse.getVirtualIndex(), ActionListener
                                    .wrap(response -> listener.onResponse(response), listener::onFailure));
                }, listener::onFailure));
    }

    /** Searches on a virtual index. */
    public void search(VirtualIndexSearchRequest searchRequest,
            ActionListener<VirtualIndexSearchResponse> listener, @Nullable CancellableTask task) {
        List<String> indices = searchRequest.getIndexList();
        if (indices == null) {
            listener.onFailure(new ElasticsearchException(
                    "Searching on multiple virtual indices is currently not supported"));
            return;
        } else if (indices.size() != 1) {

            if (indices.size() == 2 && Objects.equals(indices.get(0), "*")
                    && Objects.equals(indices.get(1), "-*")) {
                // Special case for the "*", "-*" pattern. Return an empty result set.
                listener.onResponse(VirtualIndexSearchResponse.empty());
                return;
            }

            listener.onFailure(new ElasticsearchException(
                    "Searching on multiple virtual indices is currently not supported ({})",
                    indices.size()));
            return;
        }

        getQueryContext(indices.get(0), ActionListener.wrap((QueryContextResponse getQueryContextResponse) -> {
            queryService.searchInternal(searchRequest, getQueryContextResponse.getDatasource(),
                    getQueryContextResponse.getVirtualIndex(),
                    ActionListener.wrap(response -> listener.onResponse(response), listener::onFailure),
                    task);
        }, listener::onFailure));
    }

    /**
     * Same as the three-argument search with no cancellable task.
     */
    public void search(VirtualIndexSearchRequest searchRequest,
            ActionListener<VirtualIndexSearchResponse> listener) {
        search(searchRequest, listener, null);
    }

    /** Searches on the first of the given virtual indices. */
    public void searchIndices(VirtualIndexSearchRequest request, String[] indices,
            ActionListener<VirtualIndexSearchResponse> listener, @Nullable CancellableTask task) {
        getQueryContext(indices[0], ActionListener.wrap((QueryContextResponse getQueryContextResponse) -> {
            queryService.search(request, getQueryContextResponse.getDatasource(),
                    getQueryContextResponse.getVirtualIndex(), ActionListener
                            .wrap(response -> listener.onResponse(response), listener::onFailure),
                    task);
        }, listener::onFailure));
    }

    /** Lists all virtual indices. */
    public void listVirtualIndices(ActionListener<Map<String, VirtualIndex>> listener) {

        try {
            Map<String, VirtualIndex> results = new HashMap<String, VirtualIndex>();
            ScrollHelper.forEachHit(client, buildScrollRequest(500), searchHit -> {
                VirtualIndex virtualIndex = parseHit(searchHit);
                results.put(virtualIndex.getId(), virtualIndex);
            });

            listener.onResponse(results);
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /**
     * Uses the same lenient index options as the load count, so a missing indices index yields no
     * hits; maxSize sets how many hits each page of the scroll carries.
     */
    private SearchRequest buildScrollRequest(int maxSize) {
        return new SearchRequest(getIndicesIndexName())
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false, false))
                .source(new SearchSourceBuilder().size(maxSize));
    }

    /**
     * Resolves only the first index in the request and delegates the mapping lookup to
     * QueryService.
     */
    public void getFieldCapabilities(FieldCapabilitiesRequest2 capsRequest,
            ActionListener<IndexFieldCapsResponse> listener) {
        getQueryContext(capsRequest.getIndices().get(0),
                ActionListener.wrap((QueryContextResponse getQueryContextResponse) -> {
                    queryService.getMappings(capsRequest, getQueryContextResponse.getDatasource(),
                            getQueryContextResponse.getVirtualIndex(), ActionListener
                                    .wrap(response -> listener.onResponse(response), listener::onFailure));
                }, listener::onFailure));
    }

    /**
     * Looks the id up in the published cluster metadata, then fetches its datasource by id. A
     * missing custom or id fails with IndexNotFoundException; a datasource reported as not found
     * throws ResourceNotFoundException inside the callback, which wrap routes to the
     * context-preserving listener.
     */
    private void getQueryContext(String indexIdentifier, ActionListener<QueryContextResponse> listener) {

        // Preserve the thread context on the listener.
        ActionListener<QueryContextResponse> listenerWithThreadContext =
                ContextPreservingActionListener.wrapPreservingContext(listener,
                        threadPool.getThreadContext());

        ClusterMetadata metadata = FederateNodes.getConnectorIndicesMetadata(clusterService.state());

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
        ConfigDocumentGetAction<DatasourceGetResponse> builder =
                new ConfigDocumentGetAction<DatasourceGetResponse>(client,
                        DatasourceGetAction.INSTANCE).setId(virtualIndex.getDatasourceId());

        builder.execute(ActionListener.wrap((DatasourceGetResponse getDatasourceResponse) -> {
            if (!getDatasourceResponse.isFound()) {
                throw new ResourceNotFoundException(
                        String.format("Datasource %s was not found.", virtualIndex.getDatasourceId()));
            }

            QueryContextResponse response = new QueryContextResponse(virtualIndex,
                    getDatasourceResponse.getDatasource());
            listenerWithThreadContext.onResponse(response);
        }, listenerWithThreadContext::onFailure));
    }

    // Lifecycle methods

    protected void doStart() {
        logger.info("Starting virtual index service");
        // Registering the listener lets master election and indices-index changes drive loading;
        // clusterChanged enables the service once the stored virtual indices are loaded.
        clusterService.addListener(this);
    }

    /**
     * Only logs; the cluster state listener stays registered until doClose.
     */
    protected void doStop() {
        logger.debug("Stopping virtual index service");
    }

    /**
     * The listener is removed before the flag is cleared, so no later cluster change can enable
     * the service again.
     */
    protected void doClose() {
        logger.debug("virtual index service closed");
        clusterService.removeListener(this);
        serviceEnabled.set(false);
    }

    /**
     * Runs on every cluster state change once the state has been recovered. On the elected master
     * with the service disabled: a missing indices index enables it at once, and a valid one
     * enables it and schedules a load; an invalid one leaves it disabled until a later event. On
     * any other node the service is disabled and the local map emptied.
     */
    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        if (event.state().getBlocks().hasGlobalBlock(GatewayService.STATE_NOT_RECOVERED_BLOCK)) {
            // wait until the gateway has recovered from disk.
            return;
        }

        // If this node is not the elected master, there is no work to do.
        if (event.localNodeMaster()) {
            if (!serviceEnabled.get()) {
                // Check if the indices index exists. If it does not, then there's no data to load.
                if (Objects.isNull(event.state().getMetadata().index(this.getIndicesIndexName()))) {
                    if (serviceEnabled.compareAndSet(false, true)) {
                        // The index does not exists. Enable the service. This will enable
                        // document-level operations for
                        // the virtual indices index.
                        logger.debug("Indices index {} does not exist, nothing to load",
                                this::getIndicesIndexName);
                        // This node is master. There is nothing to do in this case.
                    }
                } else {
                    // This node is master and the indices index has been created or exists.
                    if (validateIndicesIndex(event.state())) {
                        // compareAndSet lets only one caller flip the flag, so a single load is
                        // scheduled per enable transition.
                        if (serviceEnabled.compareAndSet(false, true)) {
                            logger.debug("Loading virtual indices from indices index {}",
                                    this::getIndicesIndexName);
                            scheduleLoad(); // Index exists and is valid. Load data.
                        }
                    }
                }
            }
        } else {
            // The local map is emptied on every event while not master; the published cluster
            // metadata is not changed here.
            serviceEnabled.compareAndSet(true, false);
            virtualIndices.clear();
        }

    }

    /**
     * Usable only when the index exists, is not closed and all its primary shards are active.
     * Example: an open index with one primary still initializing returns false, and loading waits
     * for a later event.
     */
    private boolean validateIndicesIndex(ClusterState clusterState) {
        IndexMetadata indexMetadata = clusterState.getMetadata().index(getIndicesIndexName());
        if (Objects.isNull(indexMetadata)) {
            logger.debug("Cannot validate the indices index. Reason: index does not exist.");
            return false;
        }
        if (indexMetadata.getState().equals(IndexMetadata.State.CLOSE)) {
            logger.debug("Cannot validate the indices index. Reason: index is closed.");
            return false;
        }
        if (!clusterState.getRoutingTable().index(indexMetadata.getIndex())
                .allPrimaryShardsActive()) {
            logger.debug("Cannot validate the indices index. Reason: primary shards not active.");
            return false;
        }
        return true;
    }

}

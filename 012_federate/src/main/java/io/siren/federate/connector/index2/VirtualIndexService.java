/*
 * Keeps the configurations of virtual indices that map an index name onto a resource of a
 * datasource. Each configuration is stored as a document in the connector index, cached in a map
 * on the master node, and published into the cluster metadata under the custom key
 * "siren.connector.indices". When this node becomes master it waits for the connector index, loads
 * every document into the map, repairs missing concrete indices and publishes the map. Create and
 * delete run only on the master; they write the document, change the map, then publish before
 * answering. Reads look up the index and its datasource through actions and hand the work to
 * QueryService.
 */
package io.siren.federate.connector.index2;

import io.siren.federate.connector.action.ActionListeners;
import io.siren.federate.connector.action.FieldCapabilitiesNodeResponse;
import io.siren.federate.connector.action.FieldMappingsResponse;
import io.siren.federate.connector.action.MappingsResponse;
import io.siren.federate.connector.get.GetConfigRequestBuilder;
import io.siren.federate.connector.action.datasource.get.GetDatasourceAction;
import io.siren.federate.connector.action.datasource.get.GetDatasourceRequest;
import io.siren.federate.connector.action.datasource.response.GetDatasourceResponse;
import io.siren.federate.connector.action.virtualindex.create.CreateVirtualIndexRequest;
import io.siren.federate.connector.action.virtualindex.create.CreateVirtualIndexResponse;
import io.siren.federate.connector.action.virtualindex.delete.DeleteVirtualIndexRequest;
import io.siren.federate.connector.action.virtualindex.delete.DeleteVirtualIndexResponse;
import io.siren.federate.connector.action.virtualindex.get.GetVirtualIndexRequest;
import io.siren.federate.connector.action.virtualindex.get.GetVirtualIndexRequestBuilder;
import io.siren.federate.connector.action.virtualindex.get.GetVirtualIndexResponse;
import io.siren.federate.connector.action.virtualindex.mapping.FieldCapabilitiesNodeRequest;
import io.siren.federate.connector.action.virtualindex.mapping.GetVirtualMappingsRequest;
import io.siren.federate.connector.action.virtualindex.resolve.ResolveVirtualIndexResponse;
import io.siren.federate.connector.client.ClientService;
import io.siren.federate.connector.common.QueryService;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.n.ScrollSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.ResourceNotFoundException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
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
import org.elasticsearch.cluster.ack.ClusterStateUpdateResponse;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.cluster.metadata.MetaDataCreateIndexService;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.Priority;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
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
 * Listens to cluster changes only on master-eligible nodes, because the cache and the metadata
 * entry are kept only by the elected master.
 */
public class VirtualIndexService extends AbstractLifecycleComponent implements ClusterStateListener {

    private final static Logger logger = LogManager.getLogger(VirtualIndexService.class);

    /**
     * Client obtained from ClientService; it reads and writes the connector index, resolves
     * virtual indices and datasources, and creates or deletes indices during the startup repair.
     */
    private final Client connectorClient;

    /**
     * Injected node client; it runs the health checks, the emptiness check and the creation of the
     * Elasticsearch index that backs a new virtual index.
     */
    private final Client internalClient;

    private final DatasourceService datasourceService;

    private final QueryService queryService;

    private final ClusterService clusterService;

    private final Settings settings;

    private final ThreadPool threadPool;

    /**
     * Cache of virtual index id to configuration, and the content that submitMetadataUpdate
     * publishes. It is volatile because loadVirtualIndices and deleteIndexDocument swap in a new
     * map. Every write happens under a lock on this service.
     */
    private volatile Map<String, VirtualIndexConfig> virtualIndices = new HashMap<>();

    /**
     * Set by doStop and checked on each round of the health wait loop, so a stopping service does
     * not keep polling forever.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Tracks whether this node is the elected master. clusterChanged flips it, and a flip from
     * false to true schedules exactly one load. ensureMasterNode reads it, so on nodes that never
     * register as a listener it stays false.
     */
    private AtomicBoolean master = new AtomicBoolean(false);

    /**
     * Registration depends on the node settings, not on the current election. The listener
     * therefore fires on every master-eligible node, and clusterChanged decides which one acts.
     */
    @Inject
    public VirtualIndexService(Settings settings, DatasourceService datasourceService, ClientService clientService, Client internalClient, ClusterService clusterService, ThreadPool threadPool, QueryService queryService) {
        this.settings = settings;
        this.datasourceService = datasourceService;
        this.queryService = queryService;
        this.connectorClient = clientService.getClient();
        this.internalClient = internalClient;
        this.clusterService = clusterService;
        this.threadPool = threadPool;
        if (DiscoveryNode.isMasterNode(settings)) {
            clusterService.addListener(this);
        }
    }

    /**
     * Throws synchronously instead of calling a listener, so callers of createIndex and
     * deleteIndex must expect the exception before any async work starts.
     */
    private void ensureMasterNode() {
        if (!master.get()) {
            throw new ElasticsearchException("Received a virtual index request on a non master node.");
        }
    }

    private String getConnectorIndexName() {
        return ConnectorSettings.indicesIndexSetting.get(settings);
    }

    private String getTargetIndexName() {
        return ConnectorSettings.indicesTargetSetting.get(settings);
    }

    /**
     * A document that does not exist yields null instead of an exception, so getPersistedIndex can
     * report the index as absent.
     */
    private VirtualIndexConfig toVirtualIndex(final GetResponse response) {
        if (!response.isExists()) {
            return null;
        }
        return parseVirtualIndex(response.getId(), response.getVersion(), response.getSourceAsMap());
    }

    private VirtualIndexConfig fromSearchHit(final SearchHit hit) {
        return parseVirtualIndex(hit.getId(), hit.getVersion(), hit.getSourceAsMap());
    }

    /**
     * Turns a stored document into a configuration. The source must hold "datasource" and
     * "resource" as non-empty strings, or an ElasticsearchException names the id. The catalog,
     * schema, key and search fields are read through VirtualIndexConfig helpers. The version may
     * be null.
     */
    private VirtualIndexConfig parseVirtualIndex(final String id, @Nullable final Long version, @Nullable final Map<String, Object> source) {
        // The double negation is true only when the source is non-null and has both required keys;
        // a null source or a missing key falls to the else branch.
        if (!(source == null || !source.containsKey("datasource") || !source.containsKey("resource"))) {

            // The type checks come before the casts below, so a number or an object under these
            // keys gives a clear message instead of a ClassCastException.
            if (!(source.get("datasource") instanceof String)) {
                throw new ElasticsearchException(String.format("The virtual index [%s] does not contain a valid datasource ID.", id));
            }

            if (!(source.get("resource") instanceof String)) {
                throw new ElasticsearchException(String.format("The virtual index [%s] does not contain a valid resource ID.", id));
            }

            final String datasourceId = (String) source.get("datasource");
            final String resourceId = (String) source.get("resource");

            if (StringUtils.isEmpty(datasourceId)) {
                throw new ElasticsearchException(String.format("The virtual index [%s] does not specify a datasource ID.", id));
            }

            if (StringUtils.isEmpty(resourceId)) {
                throw new ElasticsearchException(String.format("The virtual index [%s] does not specify a resource ID.", id));
            }

            final String catalog = VirtualIndexConfig.readString(id, source, "catalog");
            final String schema = VirtualIndexConfig.readString(id, source, "schema");
            final String keyFieldName = VirtualIndexConfig.readString(id, source, "key");
            final Set<SearchField> searchFields = VirtualIndexConfig.readSearchFields(id, source, "search_fields");

            return new VirtualIndexConfig(id, datasourceId, catalog, schema, resourceId, keyFieldName, searchFields, version);
        } else {
            // This message uses ElasticsearchException's "{}" placeholder with the id argument,
            // unlike the String.format calls above.
            throw new ElasticsearchException("The configuration of the virtual index [{}] is incomplete.", id);
        }
    }

    /**
     * Checks the master role and the datasource, then chooses among three paths by whether the
     * name already exists as an index or alias and whether it is already registered. Every path
     * ends in writeVirtualIndex, which answers the listener only after the cluster metadata is
     * updated.
     */
    public void createIndex(final CreateVirtualIndexRequest request, final ActionListener<CreateVirtualIndexResponse> listener) {
        ensureMasterNode();

        final String datasourceId = request.getDatasourceId();
        // A missing datasource throws at once, before any index is touched.
        final Datasource datasource = datasourceService.getDatasource(datasourceId, null, false);
        if (datasource == null) {
            throw new ElasticsearchException("Datasource {} was not found.", datasourceId);
        }

        final VirtualIndexConfig index = new VirtualIndexConfig(request.getId(), datasourceId, request.getCatalog(), request.getSchema(), request.getResource(), request.getKey(), request.getSearchFields(), request.getVersion());
        // A size-0 search used only for its total hit count, to test whether an existing index
        // under the requested name is empty.
        final SearchRequest checkEmpty = internalClient.prepareSearch(request.getId()).setSize(0).request();
        // Prepared with one shard and one replica, but sent only when neither an index nor an
        // alias with this name exists.
        final CreateIndexRequest createElasticsearchIndexRequest = internalClient.admin().indices().prepareCreate(request.getId()).setSettings(Settings.builder()
                .put("number_of_shards", 1)
                .put("number_of_replicas", 1)
                .build()).request();

        //
        // Check whether a virtual index with the same name is already registered in the cluster metadata.
        //

        boolean virtualIndexExists = false;
        // Reads the entry that submitMetadataUpdate publishes. If it is absent, no virtual index
        // is treated as registered.
        final IndicesMetadata metadata = clusterService.state().metaData().custom("siren.connector.indices");

        if (metadata != null) {
            final Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();
            if (virtualIndices.size() > 0) {

                virtualIndexExists = virtualIndices.containsKey(request.getId());

            }
        }

        boolean indexExists = false;
        boolean aliasExists = false;

        try {
            // Validation doubles as an existence probe. ResourceAlreadyExistsException means a
            // concrete index exists. InvalidIndexNameException is accepted only when the name is
            // an existing alias; otherwise it is reported. Any other failure goes to the listener
            // as well.
            MetaDataCreateIndexService.validateIndexName(request.getId(), clusterService.state());
        }
        catch (final ResourceAlreadyExistsException e) {
            indexExists = true;
        } catch (final InvalidIndexNameException e) {
            if (!clusterService.state().metaData().hasAlias(request.getId())) {
                listener.onFailure(e);
                return;
            }
            aliasExists = true;
        } catch (final Exception e) {
            listener.onFailure(e);
            return;
        }

        // Example: an index "sales" exists and "sales" is already registered, so the document is
        // rewritten. An index "logs" exists but is unregistered, so it must be empty. A name that
        // exists nowhere gets a new index created first.
        if (indexExists || aliasExists) {

            if (virtualIndexExists) {
                writeVirtualIndex(request, index, listener);
            } else {

                //
                // If an index or alias already exists, and no virtual index with the same name was created yet, then check that the target index is empty.
                //

                internalClient.search(checkEmpty, ContextPreservingActionListener.wrapPreservingContext(ActionListeners.create(searchResponse -> {
                    // Zero hits lets the write go ahead. Any hit refuses the creation, so a
                    // virtual index never hides existing documents.
                    if (searchResponse.getHits().getTotalHits() == 0) {
                        writeVirtualIndex(request, index, listener);
                    } else {
                        throw new ElasticsearchException("Could not create virtual index [{}] as a non empty Elasticsearch index with the same name already exists.", request.getId());
                    }

                }, listener::onFailure), threadPool.getThreadContext()));

            }

        } else {

            //
            // If an index does not exist, create it.
            //

            internalClient.admin().indices().create(createElasticsearchIndexRequest, ContextPreservingActionListener.wrapPreservingContext(ActionListeners.create(createIndexResponse -> {

                // The document is written only after the index is created. A creation failure is
                // wrapped in a message that names the index.
                writeVirtualIndex(request, index, listener);

            }, exception -> listener.onFailure(new ElasticsearchException("Could not create index [{}].", exception, request.getId()))), threadPool.getThreadContext()));
        }
    }

    /**
     * Stores the configuration as a document of type "index" in the connector index, keyed by the
     * virtual index id. On CREATED or UPDATED it puts the configuration into the cache and
     * publishes the cache. The response carries the stored id, version and a created flag.
     */
    private void writeVirtualIndex(CreateVirtualIndexRequest request, VirtualIndexConfig virtualIndex, ActionListener<CreateVirtualIndexResponse> listener) {
        final IndexRequest indexRequest = new IndexRequest(getConnectorIndexName(), "index", virtualIndex.getId());
        // A supplied version makes the write conditional, so Elasticsearch rejects it with a
        // version conflict when the stored document has moved on.
        if (virtualIndex.getVersion() != null) {
            indexRequest.version(virtualIndex.getVersion());
        }
        indexRequest.waitForActiveShards();
        // Immediate refresh makes the document visible to the next search at once, so a scroll
        // load or a resolve right after creation sees it.
        indexRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

        try {
            // The source is the configuration's own XContent form. The fields parseVirtualIndex
            // reads back must match what this produces.
            indexRequest.source(virtualIndex.toXContent(XContentFactory.jsonBuilder(), ToXContentObject.EMPTY_PARAMS));
        } catch (final IOException e) {
            listener.onFailure(e);
            return;
        }

        final VirtualIndexService indexService = this;

        connectorClient.index(indexRequest, ContextPreservingActionListener.wrapPreservingContext(ActionListeners.create(indexResponse -> {

            boolean updateMetadata = false;
            // CREATED and UPDATED both store the configuration; only the created flag in the
            // response tells them apart.
            if (indexResponse.getResult().equals(DocWriteResponse.Result.CREATED)) {

                synchronized (indexService) {

                    indexService.virtualIndices.put(virtualIndex.getId(), virtualIndex);

                    updateMetadata = true;
                }

            } else if (indexResponse.getResult().equals(DocWriteResponse.Result.UPDATED)) {
                synchronized (indexService) {
                    // An UPDATED result also adds an id missing from the map that is published
                    // next.
                    indexService.virtualIndices.put(virtualIndex.getId(), virtualIndex);

                    updateMetadata = true;
                }
            }

            // The caller's request supplies the ack and master timeouts of the metadata task. The
            // listener hears success only once the new cluster state is acknowledged.
            if (updateMetadata) {

                submitMetadataUpdate((AckedRequest) request, ActionListeners.create(clusterStateUpdateResponse -> {

                    listener.onResponse(new CreateVirtualIndexResponse(indexResponse.getId(),
                            indexResponse.getVersion(), indexResponse.getResult() == DocWriteResponse.Result.CREATED));

                }, listener::onFailure));

            } else {
                // Any other write result, such as NOOP, is treated as an error instead of a
                // success.
                String message = "Received an unexpected response while writing the virtual index.";
                throw new ElasticsearchException(message);
            }

        }, listener::onFailure), threadPool.getThreadContext()));
    }

    /**
     * Waits on the management thread pool until the connector index is readable, then loads the virtual indices
     * if the connector index exists.
     */
    private void scheduleLoadVirtualIndices() {

        // Runs on the management pool, because the body blocks on actionGet calls and sleeps,
        // which must not happen on a cluster state applier thread.
        final Executor management = threadPool.executor(ThreadPool.Names.MANAGEMENT);
        // Waits for at least yellow health of the connector index, meaning its primary shards are
        // allocated and readable.
        final ClusterHealthRequest healthRequest = new ClusterHealthRequest(getConnectorIndexName()).waitForYellowStatus();
        final IndicesExistsRequest existsRequest = new IndicesExistsRequest(getConnectorIndexName());

        management.execute(() -> {

            ClusterHealthResponse response = null;

            logger.info("Waiting for cluster to be green.");

            //
            // Cluster health requests may throw exceptions.
            //

            try {

                // The first attempt is outside the loop. An exception leaves the response null,
                // which forces the loop to run.
                response = internalClient.admin().cluster().health(healthRequest).actionGet(ConnectorSettings.defaultShortTimeout);

            } catch (final Exception e) {
                logger.info("Waiting for connector indices index to be readable ...");
            }

            // Retries while there is no response, the status is RED, or the health call timed out.
            // Each round makes one attempt, checks for stop, then sleeps 500 ms.
            while (response == null || response.getStatus() == ClusterHealthStatus.RED || response.isTimedOut()) {

                logger.debug("Still waiting for connector index to be readable ...");
                try {

                    response = internalClient.admin().cluster().health(healthRequest).actionGet(ConnectorSettings.defaultShortTimeout);

                } catch (final Exception ex) {
                    response = null;
                    logger.debug("Got an exception when checking connector index state, will retry.", ex);
                }

                // Checked after every attempt, so doStop ends the wait within about one round.
                if (stopped.get()) {
                    return;
                }

                try {
                    // An interrupt is swallowed here and the loop keeps polling; only the stopped
                    // flag or a healthy response ends it.
                    Thread.sleep(500);
                } catch (final InterruptedException ex) {
                }

            }

            final IndicesExistsResponse existsResponse;

            //
            // The connector indices index may not exist, in which case no virtual index is loaded.
            //

            try {

                logger.debug("Checking if connector indices exist.");
                // If the existence check fails, the task logs and ends without rescheduling, so
                // nothing is loaded until the next transition to master.
                existsResponse = connectorClient.admin().indices().exists(existsRequest).actionGet(ConnectorSettings.defaultShortTimeout);

            } catch (final Exception e) {
                logger.error("Could not check if the connector indices exists.", e);
                return;
            }

            // When the connector index does not exist, the cache stays empty and the metadata is
            // left untouched.
            if (existsResponse.isExists()) {

                logger.debug("Connector indices exist.");
                try {
                    // A failed load waits one second and then calls scheduleLoadVirtualIndices
                    // again. That queues a new task that repeats the health wait, while the
                    // current task returns.
                    loadVirtualIndices();
                } catch (final Exception ex) {
                    logger.warn("An error occurred while loading virtual indices.", ex);
                    try {
                        Thread.sleep(1000);
                        scheduleLoadVirtualIndices();
                    } catch (final InterruptedException e) {
                        logger.debug("Schedule load virtual indices was interrupted.");
                    }
                }

            }

        });
    }

    /**
     * Loads the virtual indices stored in the connector index, then checks their concrete indices and updates the
     * cluster metadata.
     */
    private void loadVirtualIndices() {

        // A size-0 count first. Zero documents returns early, so the cache and metadata are left
        // as they were. A failure here is only logged, and loading goes on to the scroll.
        final SearchRequest countRequest = new SearchRequest(getConnectorIndexName());
        // The options ignore unavailable indices, allow a pattern that matches none, and expand
        // wildcards to open but not closed indices.
        countRequest.indicesOptions(IndicesOptions.fromOptions(true, true, true, false)).source(new SearchSourceBuilder().size(0));
        try {
            final SearchResponse response = connectorClient.search(countRequest).actionGet(ConnectorSettings.defaultShortTimeout);
            if (response.getFailedShards() > 0) {
                throw new ElasticsearchException("Got failed shards while scrolling.");
            }

            if (response.getHits().getTotalHits() == 0) {
                return;
            }
        } catch (Throwable t) {
            logger.error("Could not load virtual indices.", t);
        }

        // Scrolls the whole connector index in pages of 500, sorted by _uid.
        final SearchRequest request = buildScrollRequest(500);
        try {

            // The map is replaced and filled under the lock, so submitMetadataUpdate and
            // createMissingConcreteIndices never see a half-filled cache. A document that fails to
            // parse aborts the scroll and reaches the catch below.
            synchronized (this) {
                virtualIndices = new HashMap<>();

                ScrollSearch.scrollAll(connectorClient, request, (SearchHit searchHit) -> {
                     virtualIndices.put(searchHit.getId(),fromSearchHit(searchHit));
                });

            }

            // Target removal, the concrete index check and the metadata update run only when at
            // least one virtual index was loaded.
            if (virtualIndices.size() > 0) {

                if (clusterService.state().getMetaData().hasConcreteIndex(getTargetIndexName())) {

                    logger.error("Found .siren-federate-target index, will remove it.");

                    //
                    // Remove the target index only if it is empty, using the connector credentials.
                    //

                    final SearchRequest checkEmpty = internalClient.prepareSearch(getTargetIndexName()).setSize(0).request();

                    connectorClient.search(checkEmpty, new ActionListener<SearchResponse>() {
                        @Override
                        public void onResponse(SearchResponse searchResponse) {
                            // Every branch of this callback ends in createMissingConcreteIndices.
                            // The cluster metadata is therefore updated whether the target index
                            // is kept, deleted, or cannot be searched or deleted.
                            if (searchResponse.getHits().getTotalHits() > 0) {

                                logger.error("The .siren-federate-target index is not empty, will not attempt to remove it.");
                                createMissingConcreteIndices();

                            } else {

                                connectorClient.admin().indices().prepareDelete(getTargetIndexName()).execute(new ActionListener<AcknowledgedResponse>() {
                                    @Override
                                    public void onResponse(AcknowledgedResponse deleteIndexResponse) {
                                        createMissingConcreteIndices();
                                    }

                                    @Override
                                    public void onFailure(Exception e) {
                                        logger.error("Could not remove .siren-federate-target index, please check if the connector user is authorized to perform this operation.", e);

                                        createMissingConcreteIndices();
                                    }
                                });

                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            logger.error("Could not search the .siren-federate-target index, please check if the Federate connector user is authorized to perform this operation.", e);

                            createMissingConcreteIndices();
                        }
                    });
                } else {
                    createMissingConcreteIndices();
                }

            }

        } catch (Throwable t) {
            logger.error("Could not load virtual indices.", t);
            // Rethrow so that scheduleLoadVirtualIndices waits a second and re-schedules.
            throw new ElasticsearchException("Could not load virtual indices.", t);
        }

    }

    /**
     * Collects the cached names that have no concrete index, then requests their creation in
     * parallel. The cluster metadata is updated once, after the last creation reports back,
     * whether it succeeded or failed. With nothing missing, the update runs at once.
     */
    private void createMissingConcreteIndices() {

        logger.info("Checking for missing concrete indices.");

        // The metadata snapshot is taken once, before the lock. An index created after this point
        // still counts as missing, and its creation then fails with an already-exists error that
        // is only logged.
        final MetaData metaData = clusterService.state().getMetaData();
        final List<String> missingConcreteIndices = new ArrayList<>();

        // Reading under the lock keeps the iteration safe from concurrent puts by
        // writeVirtualIndex.
        synchronized (this) {

            for (Map.Entry<String, VirtualIndexConfig> entry : virtualIndices.entrySet()) {

                final String virtualIndexName = entry.getValue().getId();
                if (!metaData.hasConcreteIndex(virtualIndexName)) {
                    missingConcreteIndices.add(virtualIndexName);
                }

            }

        }


        if (missingConcreteIndices.size() > 0) {

            logger.error("The following virtual indices do not have a matching concrete index: {}",
                    StringUtils.join(missingConcreteIndices, ","));
            logger.error("Attempting to create missing concrete indices using connector credentials.");

            // Counts finished callbacks of either kind. Example: three missing indices, two
            // created and one failed; the third callback makes the count 3, equal to the list
            // size, and triggers the single metadata update.
            AtomicInteger responseCount = new AtomicInteger(0);

            for (String index : missingConcreteIndices) {
                // Created with default settings, unlike createIndex, which fixes one shard and one
                // replica.
                connectorClient.admin().indices().prepareCreate(index).execute(new ActionListener<CreateIndexResponse>() {
                    @Override
                    public void onResponse(CreateIndexResponse createIndexResponse) {

                        logger.info("Created concrete index.");
                        int check = responseCount.incrementAndGet();
                        if (check == missingConcreteIndices.size()) {
                            updateClusterMetadata();
                        }

                    }

                    @Override
                    public void onFailure(Exception e) {
                        logger.error(String.format("Could not create concrete index [%s].", index), e);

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
     * Asks the cluster service to update the cluster metadata with the currently loaded set of virtual indices.
     */

    private synchronized void updateClusterMetadata() {

        logger.info("Updating cluster medatata with virtual indices information.");

        final AckedRequest updateMetadataRequest = new AckedRequest() {
            @Override
            public TimeValue ackTimeout() {
                return ConnectorSettings.defaultShortTimeout;
            }

            @Override
            public TimeValue masterNodeTimeout() {
                return ConnectorSettings.defaultShortTimeout;
            }
        };

        // Success is only logged. A failure restarts the whole wait-and-load cycle, but only while
        // this node is still master.
        submitMetadataUpdate(updateMetadataRequest, new ActionListener<ClusterStateUpdateResponse>() {
            @Override
            public void onResponse(ClusterStateUpdateResponse clusterStateUpdateResponse) {

                logger.info("Updated cluster metadata with connector indices.");

            }

            @Override
            public void onFailure(Exception e) {
                // A failed metadata update restarts the full wait-and-load cycle, not just this
                // update, while this node is still master.
                logger.error("An error occurred updating cluster metadata with connector indices, will retry.", e);
                if (master.get()) {
                    scheduleLoadVirtualIndices();
                }

            }
        });

    }

    /**
     * Submits an URGENT cluster state task that puts a copy of the cache into the metadata under
     * "siren.connector.indices". The listener is wrapped so it runs with the caller's thread
     * context and receives the acknowledgement flag.
     */
    private void submitMetadataUpdate(final AckedRequest request, final ActionListener<ClusterStateUpdateResponse> listener) {

        final String taskMessage = "Updating virtual indices in cluster metadata";
        clusterService.submitStateUpdateTask(taskMessage, new AckedClusterStateUpdateTask<ClusterStateUpdateResponse>(Priority.URGENT, request,
                ContextPreservingActionListener.wrapPreservingContext(listener, threadPool.getThreadContext())) {

            @Override
            protected ClusterStateUpdateResponse newResponse(boolean acknowledged) {
                return new ClusterStateUpdateResponse(acknowledged);
            }

            @Override
            public ClusterState execute(ClusterState currentState) {

                // The builder starts from the current metadata, so other custom entries and
                // indices are kept.
                MetaData.Builder metaData = MetaData.builder(currentState.metaData());

                // The copy is taken when the master runs the task, not when it is submitted.
                // Changes made to the cache while the task waits in the queue are included.
                synchronized (VirtualIndexService.this) {
                    // Copying stops later puts into the live cache from changing the published
                    // metadata object.
                    metaData.putCustom("siren.connector.indices", new IndicesMetadata(new HashMap<>(virtualIndices)));

                }

                return ClusterState.builder(currentState).metaData(metaData).build();
            }

            // A task failure is logged and passed to the listener; the cache is not rolled back.
            @Override
            public void onFailure(String source, Exception e) {
                logger.error("An error occurred updating virtual indices in cluster metadata.", e);
                listener.onFailure(e);

            }
        });

    }

    /**
     * Returns the virtual index as persisted in the connector index. This function always performs a get on the
     * connector index and does not use the cluster metadata entry for the virtual index.
     */
    public void getPersistedIndex(final GetVirtualIndexRequest request, final ActionListener<GetVirtualIndexResponse> listener) {
        // A supplied version makes the get fail with a version conflict when the stored document
        // has a different version.
        final GetRequest getRequest = new GetRequest(getConnectorIndexName(), "index", request.getId());
        if (request.getVersion() != null) {
            getRequest.version(request.getVersion());
        }

        connectorClient.get(getRequest, new ActionListener<GetResponse>() {
            @Override
            public void onResponse(GetResponse response) {
                listener.onResponse(new GetVirtualIndexResponse(response.getId(), toVirtualIndex(response)));
            }

            @Override
            public void onFailure(Exception e) {

                // A missing connector index is reported as a response with a null configuration,
                // which is how an absent virtual index is represented, not as a failure.
                if (e instanceof IndexNotFoundException) {
                    listener.onResponse(new GetVirtualIndexResponse(request.getId(), null));
                } else {
                    listener.onFailure(e);
                }

            }
        });
    }

    public void deleteIndex(final DeleteVirtualIndexRequest request, final ActionListener<DeleteVirtualIndexResponse> listener) {
        ensureMasterNode();

        deleteIndexIgnoringMissing(request, listener);
    }

    /**
     * Resolves and return the virtual index with the specified ID and some additional information.
     * If the index is resolved, the function will return the persisted virtual index and the default query for the virtual index datasource.
     *
     * @param request  the get index request.
     * @param listener a listener to invoke once the asynchronous execution has been completed.
     */
    public void resolveIndex(final GetVirtualIndexRequest request, final ActionListener<ResolveVirtualIndexResponse> listener) {
        // Goes through the get virtual index action, not getPersistedIndex directly. A missing
        // index answers exists=false with a null query. Otherwise the datasource is fetched and
        // QueryService builds the default dialect query.
        final String indexName = request.getId();

        final GetVirtualIndexRequestBuilder indexRequestBuilder = new GetVirtualIndexRequestBuilder(connectorClient).setId(indexName).setVersion(request.getVersion());

        indexRequestBuilder.execute(ActionListeners.create(getIndexResponse -> {
            if (!getIndexResponse.isExists()) {
                listener.onResponse(new ResolveVirtualIndexResponse(getIndexResponse.getId(), getIndexResponse.getVersion(), false, null));
                return;
            }

            final VirtualIndexConfig virtualIndex = getIndexResponse.getVirtualIndex();

            //
            // We have loaded the virtual index metadata, now generate the default query from its datasource.
            //

            final GetConfigRequestBuilder<GetDatasourceRequest> builder = GetDatasourceAction.INSTANCE.newRequestBuilder(connectorClient).setId
                    (virtualIndex.getDatasourceId());

            builder.execute(ActionListeners.create(getDatasourceResponse -> {
                final String defaultQuery = queryService.getDialectQuery(getDatasourceResponse.getDatasource(), virtualIndex);
                listener.onResponse(new ResolveVirtualIndexResponse(getIndexResponse.getId(), getIndexResponse.getVersion(), true, defaultQuery));

            }, listener::onFailure));

        }, listener::onFailure));

    }


    /**
     * Wraps the delete so that a missing connector index counts as "not found" instead of an
     * error. The fixed version 1 is reported in that case.
     */
    private void deleteIndexIgnoringMissing(final DeleteVirtualIndexRequest request, final ActionListener<DeleteVirtualIndexResponse> listener) {
        deleteIndexDocument(request, ContextPreservingActionListener.wrapPreservingContext(new ActionListener<DeleteVirtualIndexResponse>() {
            @Override
            public void onResponse(DeleteVirtualIndexResponse deleteIndexResponse) {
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
        }, threadPool.getThreadContext()));
    }

    /**
     * Deletes the document, honouring an optional version. Only a DELETED result removes the entry
     * from the cache and waits for the metadata update before answering. Any other result, such as
     * NOT_FOUND, is answered at once, leaving the metadata untouched.
     */
    private void deleteIndexDocument(final DeleteVirtualIndexRequest request, final ActionListener<DeleteVirtualIndexResponse> listener) {
        final DeleteRequest deleteRequest = new DeleteRequest(getConnectorIndexName(), "index", request.getId());

        if (request.getVersion() != null) {
            deleteRequest.version(request.getVersion());
        }

        final VirtualIndexService indexService = this;

        connectorClient.delete(deleteRequest, ContextPreservingActionListener.wrapPreservingContext(ActionListeners.create(deleteResponse -> {

            if (deleteResponse.getResult().equals(DocWriteResponse.Result.DELETED)) {

                // Inside the lambda, this is the service, so this is the same lock that
                // writeVirtualIndex and loadVirtualIndices use.
                synchronized (this) {

                    if (indexService.virtualIndices.containsKey(request.getId())) {

                        // A new map is built and assigned instead of removing in place, so the
                        // volatile field always points to a complete map.
                        final Map<String, VirtualIndexConfig> replacement = new HashMap<>(indexService.virtualIndices);
                        replacement.remove(request.getId());
                        indexService.virtualIndices = new HashMap<>(replacement);

                    }

                }

                submitMetadataUpdate((AckedRequest) request, ActionListeners.create(clusterStateUpdateResponse -> {
                    listener.onResponse(new DeleteVirtualIndexResponse(deleteResponse.getId(), deleteResponse.getVersion(), deleteResponse.getResult()));
                }, listener::onFailure));

            } else {

                listener.onResponse(new DeleteVirtualIndexResponse(deleteResponse.getId(), deleteResponse.getVersion(), deleteResponse.getResult()));

            }

        }, listener::onFailure), threadPool.getThreadContext()));
    }

    /**
     * Answers a get-mappings call for one virtual index. When the type filter is null, empty or
     * contains "record", QueryService builds the mapping asynchronously under the type "record".
     * Any other filter, for example ["doc"], answers {indexName: {}} without querying the
     * datasource.
     */
    private void buildIndexMappings(final GetVirtualMappingsRequest request, final GetDatasourceResponse getDatasourceResponse, final String indexName, final VirtualIndexConfig index, final ActionListener<GetMappingsResponse> listener) throws IOException {
        if (!getDatasourceResponse.isExists()) {
            throw new ResourceNotFoundException(String.format("Datasource %s was not found.", index.getDatasourceId()));
        }

        final ImmutableOpenMap.Builder<String, ImmutableOpenMap<String, MappingMetaData>> indexMappingBuilder = ImmutableOpenMap.builder();
        final ImmutableOpenMap.Builder<String, MappingMetaData> typeMappingBuilder = ImmutableOpenMap.builder();

        final Datasource datasource = getDatasourceResponse.getDatasource();

        // ArrayUtils.contains returns false for a null array, so a null filter is handled by the
        // null test that follows.
        final String[] types = request.types();
        boolean hasDefaultType = ArrayUtils.contains(types, "record");
        if (types == null || types.length == 0 || hasDefaultType) {

            queryService.getTypeMapping(datasource, index, ActionListeners.create(mappingMetaData -> {

                typeMappingBuilder.put("record", mappingMetaData);
                indexMappingBuilder.put(indexName, typeMappingBuilder.build());

                final MappingsResponse response = new MappingsResponse(indexMappingBuilder.build());

                listener.onResponse(response.toResponse());

            }, listener::onFailure));

        } else {

            //
            // If a type filter is provided and the default "record" type is not contained in the filter, return an empty mapping.
            //

            indexMappingBuilder.put(indexName, typeMappingBuilder.build());

            final MappingsResponse response = new MappingsResponse(indexMappingBuilder.build());
            listener.onResponse(response.toResponse());
        }
    }

    /**
     * Runs on the "federate.connector.query" executor. It looks up the virtual index, then its
     * datasource, then builds the mappings. Only the first requested index is used, so the request
     * must name at least one index.
     */
    public void getMappings(final GetVirtualMappingsRequest request, final ActionListener<GetMappingsResponse> listener) {
        final Executor queryExecutor = threadPool.executor("federate.connector.query");

        queryExecutor.execute(() -> {
            final String indexName = request.indices()[0];

            final GetVirtualIndexRequestBuilder indexRequestBuilder = new GetVirtualIndexRequestBuilder(connectorClient).setId(indexName);

            indexRequestBuilder.execute(ActionListeners.create(getIndexResponse -> {
                // Thrown inside the listener callback, so the caller sees the failure through the
                // listener instead of getting a response.
                if (!getIndexResponse.isExists()) {
                    throw new ResourceNotFoundException(String.format("Virtual index %s was not found.", indexName));
                }

                final VirtualIndexConfig index = getIndexResponse.getVirtualIndex();

                final GetConfigRequestBuilder<GetDatasourceRequest> builder = GetDatasourceAction.INSTANCE.newRequestBuilder(connectorClient).setId
                        (index.getDatasourceId());

                builder.execute(ActionListeners.create(getDatasourceResponse -> buildIndexMappings(request, getDatasourceResponse, indexName, index, listener), listener::onFailure));

            }, listener::onFailure));

        });

    }

    /**
     * Same filter rule as buildIndexMappings, but the datasource's field mappings come from a
     * synchronous QueryService call. A filter without "record" answers {indexName: {}}.
     */
    private void buildFieldMappings(final GetFieldMappingsRequest request, final GetDatasourceResponse getDatasourceResponse,
                   final String indexName, final VirtualIndexConfig index, final ActionListener<GetFieldMappingsResponse> listener) throws IOException {
        if (!getDatasourceResponse.isExists()) {
            throw new ResourceNotFoundException(String.format("Datasource %s was not found.", index.getDatasourceId()));
        }

        final Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> indexMapping = new HashMap<>();
        final Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> typeMapping = new HashMap<>();

        final Datasource datasource = getDatasourceResponse.getDatasource();
        final String[] types = request.types();

        boolean hasDefaultType = ArrayUtils.contains(types, "record");
        if (types == null || types.length == 0 || hasDefaultType) {
            final Map<String, GetFieldMappingsResponse.FieldMappingMetaData> result = queryService.getFieldMappings(datasource, index);
            typeMapping.put("record", result);
        }

        indexMapping.put(indexName, typeMapping);

        final FieldMappingsResponse response = new FieldMappingsResponse(indexMapping);
        listener.onResponse(response.toResponse());
    }

    /**
     * Mirrors getMappings: a lookup on the query executor, then the datasource, then
     * buildFieldMappings. Only the first requested index is used.
     */
    public void getFieldMappings(final GetFieldMappingsRequest request, final ActionListener<GetFieldMappingsResponse> listener) {

        final Executor queryExecutor = threadPool.executor("federate.connector.query");

        queryExecutor.execute(() -> {
            final String indexName = request.indices()[0];

            final GetVirtualIndexRequestBuilder indexRequestBuilder = new GetVirtualIndexRequestBuilder(connectorClient).setId(indexName);

            indexRequestBuilder.execute(ActionListeners.create(getIndexResponse -> {
                if (!getIndexResponse.isExists()) {
                    throw new ResourceNotFoundException(String.format("Virtual index %s was not found.", indexName));
                }

                final VirtualIndexConfig index = getIndexResponse.getVirtualIndex();

                final GetConfigRequestBuilder<GetDatasourceRequest> builder = GetDatasourceAction.INSTANCE.newRequestBuilder(connectorClient).setId
                        (index.getDatasourceId());

                builder.execute(ActionListeners.create(getDatasourceResponse -> buildFieldMappings(request, getDatasourceResponse, indexName, index, listener), listener::onFailure));

            }, listener::onFailure));

        });
    }

    /**
     * Resolves the first named index to its configuration and datasource, then hands the search to
     * QueryService. A null task is passed on unchanged.
     */
    public void search(final SearchRequest searchRequest, final ActionListener<SearchResponse> listener,@Nullable final CancellableTask task) {
        final String indexName = searchRequest.indices()[0];

        resolveQueryContext(indexName, ActionListeners.create(getQueryContextResponse -> {
            queryService.search(searchRequest, getQueryContextResponse.getDatasource(), getQueryContextResponse.getIndex(), ActionListeners.create(listener::onResponse, listener::onFailure), task);
        }, listener::onFailure));
    }

    /**
     * Convenience overload with no task.
     */
    public void search(final SearchRequest searchRequest, final ActionListener<SearchResponse> listener) {
        search(searchRequest,listener, null);
    }

    /**
     * Same resolution as search, for the first index of a field capabilities request.
     */
    public void getFieldCapabilities(final FieldCapabilitiesNodeRequest capsRequest, final ActionListener<FieldCapabilitiesNodeResponse> listener) {
        final String indexName = capsRequest.indices()[0];

        resolveQueryContext(indexName, ActionListeners.create(getQueryContextResponse -> {
            queryService.getFieldCapabilities(capsRequest, getQueryContextResponse.getDatasource(), getQueryContextResponse.getIndex(), ActionListeners.create(listener::onResponse, listener::onFailure));
        }, listener::onFailure));
    }

    /**
     * Two chained lookups: the virtual index, then its datasource. A missing index or datasource
     * is thrown as ResourceNotFoundException inside the callbacks.
     */
    private void resolveQueryContext(final String indexName, final ActionListener<QueryContext> listener) {
        final GetVirtualIndexRequestBuilder getIndexRequestBuilder = new GetVirtualIndexRequestBuilder(connectorClient).setId(indexName);

        getIndexRequestBuilder.execute(ActionListeners.create(getIndexResponse -> {
            if (!getIndexResponse.isExists()) {
                throw new ResourceNotFoundException(String.format("Virtual index %s was not found.", indexName));
            }
            final VirtualIndexConfig index = getIndexResponse.getVirtualIndex();

            final GetConfigRequestBuilder<GetDatasourceRequest> builder = GetDatasourceAction.INSTANCE.newRequestBuilder(connectorClient).setId
                    (index.getDatasourceId());

            builder.execute(ActionListeners.create(getDatasourceResponse -> {
                if (!getDatasourceResponse.isExists()) {
                    throw new ResourceNotFoundException(String.format("Datasource %s was not found.", index.getDatasourceId()));
                }

                final QueryContext response = new QueryContext(index, getDatasourceResponse.getDatasource());
                listener.onResponse(response);
            }, listener::onFailure));

        }, listener::onFailure));
    }

    /**
     * Clears the stop flag so a later health wait can run again.
     */
    @Override
    protected void doStart() {
        logger.info("Starting virtual index service");
        stopped.set(false);
    }

    /**
     * Besides ending any health wait, removing the listener means the master flag is no longer
     * updated after stop.
     */
    @Override
    protected void doStop() {
        logger.info("Stopping virtual index service");
        stopped.set(true);
        clusterService.removeListener(this);
    }

    @Override
    protected void doClose() {
        clusterService.removeListener(this);
    }

    /**
     * Acts only once the cluster state is recovered. Example: the node is elected, so false
     * becomes true and a load is scheduled. Further events while it is master change nothing. If
     * it loses the election the flag goes back to false, so the next election loads again.
     */
    @Override
    public void clusterChanged(ClusterChangedEvent event) {

        //
        // If the cluster state has not been properly recovered, skip.
        //

        if (event.state().getBlocks().hasGlobalBlock(GatewayService.STATE_NOT_RECOVERED_BLOCK)) {
            return;
        }

        if (event.localNodeMaster()) {
            if (master.compareAndSet(false, true)) {
                logger.info("Loading virtual indices");
                scheduleLoadVirtualIndices();
            }
        } else {
            master.compareAndSet(true, false);
        }

    }

    /**
     * Builds the scroll over the connector index: maxSize is the page size, the short default
     * timeout is the scroll keep-alive, and the same options tolerate a missing connector index.
     */
    private SearchRequest buildScrollRequest(int maxSize) {
        return new SearchRequest(getConnectorIndexName())
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false))
                .scroll(ConnectorSettings.defaultShortTimeout)
                .source(new SearchSourceBuilder()
                        .sort("_uid", SortOrder.ASC).size(maxSize));
    }


    /**
     * Reads the connector index on every call through ScrollSearch.collectById, with fromSearchHit
     * as the converter. It does not consult the cached map.
     */
    public Map<String, VirtualIndexConfig> getVirtualIndices(){
        return ScrollSearch.collectById(connectorClient, this.buildScrollRequest(500), this::fromSearchHit);
    }
}

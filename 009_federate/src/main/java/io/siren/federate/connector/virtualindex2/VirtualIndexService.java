/*
 * Keeps a registry of virtual indices in step with an in-memory map and the custom
 * cluster-metadata entry "siren.connector.indices". Each virtual index is a document in a
 * configured index that names a datasource, resource, catalog, schema, key field and search
 * fields. When this node becomes master, a background task waits for the registry index,
 * scroll-loads every record, creates missing concrete indices and publishes the map into cluster
 * state. Create and delete run only on the master: they write the registry document, update the
 * map under this object's lock and publish again before answering. Read paths resolve the record
 * and its datasource, then delegate to the query service.
 */
package io.siren.federate.connector.virtualindex2;

import static io.siren.federate.connector.settings.ConnectorSettings.DEFAULT_TIMEOUT;
import static io.siren.federate.connector.settings.ConnectorSettings.SETTING_INDICES_INDEX;
import static io.siren.federate.connector.settings.ConnectorSettings.SETTING_INDICES_TARGET;

import io.siren.federate.connector.action.FieldCapsResponse;
import io.siren.federate.connector.action.FieldMappingsResponseWrapper;
import io.siren.federate.connector.action.MappingsResponseWrapper;
import io.siren.federate.connector.action.datasource.get.GetDatasourceRequestBuilder;
import io.siren.federate.connector.action.datasource.get.GetDatasourceResponse;
import io.siren.federate.connector.action.index.create.CreateVirtualIndexRequest;
import io.siren.federate.connector.action.index.create.CreateVirtualIndexResponse;
import io.siren.federate.connector.action.index.delete.DeleteVirtualIndexRequest;
import io.siren.federate.connector.action.index.delete.DeleteVirtualIndexResponse;
import io.siren.federate.connector.action.index.get.GetVirtualIndexRequest;
import io.siren.federate.connector.action.index.get.GetVirtualIndexRequestBuilder;
import io.siren.federate.connector.action.index.get.GetVirtualIndexResponse;
import io.siren.federate.connector.action.index.mapping.FieldCapsRequest;
import io.siren.federate.connector.action.index.mapping.GetVirtualIndexMappingsRequest;
import io.siren.federate.connector.client.AuthenticatedClient;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.query.ConnectorQueryService;
import io.siren.federate.connector.support.ScrollSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.ResourceNotFoundException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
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
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Is both a lifecycle component and a cluster-state listener. The listener side decides when this
 * node owns the registry; the lifecycle side only toggles the stop flag and unregisters the
 * listener.
 */
public class VirtualIndexService extends AbstractLifecycleComponent implements ClusterStateListener {

  /**
   * Client taken from the authenticated client. It reads and writes registry documents, runs the
   * scroll loads, deletes the target index and creates missing concrete indices.
   */
  private final Client searchClient;
  /**
   * Node-internal client used for cluster health checks and for building and running the index
   * creation and emptiness check in createVirtualIndex.
   */
  private final Client internalClient;
  private final DatasourceService datasourceService;
  private final ConnectorQueryService queryService;
  private final ClusterService clusterService;
  private final ThreadPool threadPool;

  /**
   * Map from virtual index id to its parsed record. Every write holds this object's monitor. Loads
   * and deletes replace the whole map, while create and update mutate it in place. The
   * cluster-state task reads it under the same monitor when it builds the metadata entry.
   */
  private volatile Map<String, IndexInfo> virtualIndices = new HashMap<>();
  /**
   * Set by doStop and cleared by doStart. The health-wait loop and the retry path poll it so a
   * pending background load ends once the service stops.
   */
  private AtomicBoolean stopped = new AtomicBoolean(false);
  /**
   * Flipped only by clusterChanged. It gates create and delete through ensureMasterNode and
   * decides whether a failed load is retried.
   */
  private AtomicBoolean isMasterNode = new AtomicBoolean(false);

  /**
   * The cluster listener is registered only when the node settings allow the master role. On other
   * nodes isMasterNode never becomes true, so every create or delete is rejected there.
   */
  @Inject
  public VirtualIndexService(final Settings settings, final DatasourceService datasourceService, final AuthenticatedClient authenticatedClient,
                             final Client internalClient, final ClusterService clusterService, final ThreadPool threadPool, final ConnectorQueryService queryService) {
    super(settings);
    this.datasourceService = datasourceService;
    this.queryService = queryService;
    this.searchClient = authenticatedClient.getClient();
    this.internalClient = internalClient;
    this.clusterService = clusterService;
    this.threadPool = threadPool;
    if (DiscoveryNode.isMasterNode(settings)) {
      clusterService.addListener(this);
    }
  }

  /**
   * Throws directly instead of calling a listener, so createVirtualIndex and deleteVirtualIndex
   * raise the exception to their caller before any asynchronous work starts.
   */
  private void ensureMasterNode() {
    if (!isMasterNode.get()) {
      throw new ElasticsearchException("Received a virtual index request on a non master node.");
    }
  }

  /**
   * Reads the registry index name from the node settings on every call. The value is both the
   * index that holds the documents and the target of health, exists and scroll requests.
   */
  private String getVirtualIndexName() {
    return SETTING_INDICES_INDEX.get(settings);
  }

  /**
   * Name of the target index that loadVirtualIndices removes when it is present and empty.
   */
  private String getTargetIndexName() {
    return SETTING_INDICES_TARGET.get(settings);
  }

  /**
   * A missing document yields null, which getVirtualIndex places in its response as the absent
   * index info instead of failing.
   */
  private IndexInfo parseGetResponse(final GetResponse response) {
    if (!response.isExists()) {
      return null;
    }
    return parseVirtualIndex(response.getId(), response.getVersion(), response.getSourceAsMap());
  }

  private IndexInfo parseSearchHit(final SearchHit hit) {
    return parseVirtualIndex(hit.getId(), hit.getVersion(), hit.getSourceAsMap());
  }

  /**
   * Validates a registry document in a fixed order: a non-null source that has both keys, then a
   * String type for each, then non-empty values. For example, {"datasource":"ds1","resource":42}
   * fails at the resource type check, and {"datasource":"ds1","resource":""} fails at the
   * empty-resource check. The optional fields are read by IndexInfo helpers, which get the id for
   * their own error messages.
   */
  private IndexInfo parseVirtualIndex(final String id, final @Nullable Long version, final @Nullable Map<String, Object> source) {

    if (source == null || !source.containsKey("datasource") || !source.containsKey("resource")) {
      throw new ElasticsearchException("The configuration of the virtual index [{}] is incomplete.", id);
    }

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

    // Catalog, schema, key and search fields are optional here. Any rule about their presence or
    // type lives in the IndexInfo helpers.
    final String catalog = IndexInfo.getStringValue(id, source, "catalog");

    final String schema = IndexInfo.getStringValue(id, source, "schema");

    final String keyFieldName = IndexInfo.getStringValue(id, source, "key");

    final Set<SearchField> searchFields = IndexInfo.getSearchFields(id, source, "search_fields");

    // The version comes from the get or search hit and later feeds optimistic-version writes.
    return new IndexInfo(id, datasourceId, catalog, schema, resourceId, keyFieldName, searchFields, version);
  }

  /**
   * Creates or updates a virtual index only on the master. It first makes sure an Elasticsearch
   * index or alias of the same name is usable, then writes the registry document through
   * writeVirtualIndex.
   */
  public void createVirtualIndex(final CreateVirtualIndexRequest request, final ActionListener<CreateVirtualIndexResponse> listener) {
    ensureMasterNode();

    final String datasourceId = request.getDatasourceId();

    // A datasource that cannot be found makes the method throw synchronously, before any listener
    // is called.
    final Datasource datasource = datasourceService.get(datasourceId, null, false);
    if (datasource == null) {
      throw new ElasticsearchException("Datasource {} was not found.", datasourceId);
    }
    // The request's version, when present, is carried in the record so the registry write becomes
    // a conditional update.
    final IndexInfo index = new IndexInfo(request.getIndexName(), datasourceId, request.getCatalog(), request.getSchema(),
        request.getResourceId(), request.getKeyFieldName(), request.getSearchFields(), request.getVersion());
    // Built before the branching below. The size-0 search only returns the total hit count, which
    // decides whether an existing plain index may be reused.
    final SearchRequest checkEmpty = internalClient.prepareSearch(request.getIndexName()).setSize(0).request();
    // A newly backing index gets one shard and one replica.
    final CreateIndexRequest createElasticsearchIndexRequest = internalClient.admin().indices()
        .prepareCreate(request.getIndexName())
        .setSettings("number_of_shards", 1, "number_of_replicas", 1).request();
    boolean virtualIndexExists = false;
    // Whether the name is already a virtual index is decided from the published cluster metadata,
    // not from the in-memory map, so it reflects the last successful publish.
    final VirtualIndicesMetaData metadata = (VirtualIndicesMetaData) clusterService.state().metaData().custom("siren.connector.indices");
    if (metadata != null) {
      Map<String, ResolvedIndices> virtualIndices = metadata.getVirtualIndices();
      if (virtualIndices.size() > 0) {
        virtualIndexExists = virtualIndices.containsKey(request.getIndexName());
      }
    }
    boolean indexExists = false;
    boolean aliasExists = false;
    // Name validation doubles as an existence probe. ResourceAlreadyExistsException means a
    // concrete index with this name exists. InvalidIndexNameException is tolerated only when the
    // name is an existing alias. Any other exception fails the request.
    try {
      MetaDataCreateIndexService.validateIndexName(request.getIndexName(), clusterService.state());
    }
    catch (ResourceAlreadyExistsException e) {
      indexExists = true;
    }
    catch (InvalidIndexNameException e) {
      if (!clusterService.state().metaData().hasAlias(request.getIndexName())) {
        listener.onFailure(e);
        return;
      }
      aliasExists = true;
    }
    catch (Exception e) {
      listener.onFailure(e);
      return;
    }

    // Three cases follow. With neither index nor alias, the index is created first and then the
    // record is written. A known virtual index is rewritten directly. Otherwise the existing index
    // must be empty before it is taken over.
    if (!indexExists && !aliasExists) {
      // the index does not exist nor an alias, create the Elasticsearch index
      internalClient.admin().indices().create(
          createElasticsearchIndexRequest,
          ContextPreservingActionListener.wrapPreservingContext(new ActionListener<CreateIndexResponse>() {
            @Override
            public void onResponse(final CreateIndexResponse createIndexResponse) {
              writeVirtualIndex(request, datasource, index, listener);
            }

            @Override
            public void onFailure(final Exception e) {
              // Index creation errors are wrapped with the index name; the original exception is
              // kept as the cause.
              listener.onFailure(new ElasticsearchException("Could not create index [{}].", e, request.getIndexName()));
            }
          }, threadPool.getThreadContext()));
    }
    else if (virtualIndexExists) {
      // the Elasticsearch index exists and is a virtual index
      writeVirtualIndex(request, datasource, index, listener);
    }
    else {
      // the Elasticsearch index exists but it is not a virtual index, check
      // whether it is empty
      internalClient.search(checkEmpty,
          ContextPreservingActionListener.wrapPreservingContext(new ActionListener<SearchResponse>() {
            @Override
            public void onResponse(final SearchResponse searchResponse) {
              // Zero hits means the existing plain index holds no documents and can back the
              // virtual index. A single hit is enough to refuse the takeover.
              if (searchResponse.getHits().getTotalHits() == 0) {
                // the Elasticsearch index is empty, write the virtual index
                writeVirtualIndex(request, datasource, index, listener);
              }
              else {
                listener.onFailure(new ElasticsearchException(
                    "Could not create virtual index [{}] as a non empty Elasticsearch index with the same name already exists.", request.getIndexName()));
              }
            }

            @Override
            public void onFailure(final Exception e) {
              listener.onFailure(e);
            }
          }, threadPool.getThreadContext()));
    }
  }

  /**
   * Writes the record as document type "index" with the virtual index name as id, then updates the
   * map and cluster metadata. The caller's listener fires only after the metadata task completes.
   */
  private void writeVirtualIndex(final CreateVirtualIndexRequest request,
                                 final Datasource datasource,
                                 final IndexInfo virtualIndex,
                                 final ActionListener<CreateVirtualIndexResponse> listener) {
    final IndexRequest indexRequest = new IndexRequest(getVirtualIndexName(), "index", virtualIndex.getId());
    // With a version set, the index operation succeeds only if the stored document's current
    // version matches, so concurrent edits of the same record are rejected.
    if (virtualIndex.getVersion() != null) {
      indexRequest.version(virtualIndex.getVersion());
    }

    indexRequest.waitForActiveShards();
    // WAIT_UNTIL holds the response until a refresh makes the document visible to search, so a
    // scroll load that follows sees it.
    indexRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
    try {
      // The JSON body comes from IndexInfo.toXContent. A serialisation failure is reported through
      // the listener and nothing is sent.
      indexRequest.source(virtualIndex.toXContent(XContentFactory.jsonBuilder(), ToXContentObject.EMPTY_PARAMS));
    }
    catch (final IOException e) {
      listener.onFailure(e);
      return;
    }
    // Alias for the outer instance inside the anonymous listener, so the synchronized blocks lock
    // the same monitor as the rest of the class.
    VirtualIndexService indexService = this;
    searchClient.index(indexRequest,
        ContextPreservingActionListener.wrapPreservingContext(new ActionListener<IndexResponse>() {
          public void onResponse(final IndexResponse indexResponse) {
            boolean updateMetadata = false;
            // CREATED inserts the record. UPDATED uses replace, which changes the map only if the
            // id is already present. In both cases metadata is republished from the whole map.
            if (indexResponse.getResult().equals(DocWriteResponse.Result.CREATED)) {
              synchronized (indexService) {
                indexService.virtualIndices.put(virtualIndex.getId(), virtualIndex);
                updateMetadata = true;
              }
            }
            else if (indexResponse.getResult().equals(DocWriteResponse.Result.UPDATED)) {
              synchronized (indexService) {
                indexService.virtualIndices.replace(virtualIndex.getId(), virtualIndex);
                updateMetadata = true;
              }
            }

            if (updateMetadata) {
              // The create request itself is passed as the acked request, so its ack and master
              // timeouts govern the metadata task. The response's created flag is true only for
              // CREATED.
              submitMetadataUpdate(request, new ActionListener<ClusterStateUpdateResponse>() {
                @Override
                public void onResponse(final ClusterStateUpdateResponse clusterStateUpdateResponse) {
                  listener.onResponse(new CreateVirtualIndexResponse(indexResponse.getId(), indexResponse.getVersion(),
                      indexResponse.getResult() == DocWriteResponse.Result.CREATED));
                }

                @Override
                public void onFailure(final Exception e) {
                  listener.onFailure(e);
                }
              });
            }
            else {
              // Results other than CREATED or UPDATED, such as NOOP, reach here and fail the
              // request without touching the map or cluster state.
              final String message = "Received an unexpected response while writing the virtual index.";
              listener.onFailure(new ElasticsearchException("Received an unexpected response while writing the virtual index."));
            }
          }

          public void onFailure(final Exception e) {
            listener.onFailure(e);
          }
        }, threadPool.getThreadContext()));
  }

  /**
   * Runs the whole startup load on the MANAGEMENT executor so the blocking health and exists calls
   * never run on the cluster-state thread. The load proceeds only after the registry index reaches
   * at least yellow health.
   */
  private void scheduleLoadVirtualIndices() {

    final Executor management = threadPool.executor(ThreadPool.Names.MANAGEMENT);
    // The health request targets only the registry index and waits for yellow, so replicas need
    // not be assigned before loading.
    final ClusterHealthRequest healthRequest = new ClusterHealthRequest(getVirtualIndexName()).waitForYellowStatus();
    final IndicesExistsRequest existsRequest = new IndicesExistsRequest(getVirtualIndexName());

    management.execute(() -> {
      ClusterHealthResponse response = null;
      logger.info("Waiting for cluster to be green.");
      // Wait for cluster to be ready
      try {
        // A failure on the first call leaves response null, which sends control into the retry
        // loop below.
        response = internalClient.admin().cluster().health(healthRequest).actionGet(DEFAULT_TIMEOUT);
      }
      catch (final Exception e) {
        logger.info("Waiting for connector indices index to be readable ...");
      }
      // Loops while there is no answer, the status is RED, or the call timed out. Each pass
      // retries the call, returns if the service stopped and then sleeps 500 ms. An interrupt
      // during the sleep is ignored and the loop goes on.
      while (response == null || response.getStatus() == ClusterHealthStatus.RED || response.isTimedOut()) {
        logger.debug("Still waiting for connector index to be readable ...");
        try {
          response = internalClient.admin().cluster().health(healthRequest).actionGet(DEFAULT_TIMEOUT);
        }
        catch (final Exception ex) {
          response = null;
          logger.debug("Got an exception when checking connector index state, will retry.", ex);
        }

        if (stopped.get()) {
          return;
        }

        try {
          Thread.sleep(500);
        }
        catch (final InterruptedException e) {
          // ignore
        }
      }

      IndicesExistsResponse existsResponse;
      try {
        logger.debug("Checking if connector indices exist.");
        // If the registry index does not exist, nothing is loaded and no metadata is published, so
        // the map stays as it was.
        existsResponse = searchClient.admin().indices().exists(existsRequest).actionGet(DEFAULT_TIMEOUT);
      }
      catch (final Exception e) {
        logger.error("Could not check if the connector indices exists.", e);
        return;
      }
      if (existsResponse.isExists()) {
        logger.debug("Connector indices exist.");
        try {
          // Exceptions that escape loadVirtualIndices lead to a fresh scheduled load after one
          // second. An interrupt during that pause ends retrying.
          loadVirtualIndices();
        }
        catch (final Exception ex) {
          logger.warn("An error occurred while loading virtual indices.", ex);
          try {
            Thread.sleep(1000);
            scheduleLoadVirtualIndices();
          }
          catch (final InterruptedException e) {
            logger.debug("Schedule load virtual indices was interrupted.");
          }
        }
      }
    });
  }

  /**
   * Loads every registry document into the map by scrolling, then cleans up the target index and
   * creates missing concrete indices. That chain ends in a metadata publish. Failures in the
   * scroll phase retry the whole load after one second while the node is still master and running.
   */
  private void loadVirtualIndices() throws IOException {
    // Load the connector indices using scroll

    final SearchRequest countRequest = new SearchRequest(getVirtualIndexName());
    // fromOptions(true, true, true, false) ignores an unavailable index, allows no matching index
    // and expands to open but not closed indices, so a missing registry index gives an empty
    // result instead of an error.
    countRequest.indicesOptions(IndicesOptions.fromOptions(true, true, true, false))
        .source(new SearchSourceBuilder().size(0));
    try {
      // Check if there are documents in the index
      final SearchResponse response = searchClient.search(countRequest).actionGet(DEFAULT_TIMEOUT);
      if (response.getFailedShards() > 0) {
        throw new ElasticsearchException("Got failed shards while scrolling.");
      }

      // An empty registry returns early, so the map is not replaced and no metadata is published.
      // A failure of this count is only logged, and the scroll below still runs.
      if (response.getHits().getTotalHits() == 0) {
        return;
      }
    }
    catch (final Throwable t) {
      logger.error("Could not load virtual indices.", t);
    }

    final SearchRequest request = new SearchRequest(getVirtualIndexName());
    // Scrolls in pages of 500 sorted by _uid ascending, keeping the scroll context alive for
    // DEFAULT_TIMEOUT between pages.
    request.indicesOptions(IndicesOptions.fromOptions(true, true, true, false))
        .scroll(DEFAULT_TIMEOUT).source(new SearchSourceBuilder().sort("_uid", SortOrder.ASC).size(500));

    Function<SearchHit, IndexInfo> hitFunction = this::parseSearchHit;
    ScrollSearcher<IndexInfo> scroller = new ScrollSearcher<IndexInfo>(searchClient);

    try {
      synchronized (this) {
        // The scroll result replaces the whole map under the lock. Entries written earlier in
        // memory but absent from the registry index are dropped.
        virtualIndices = scroller.scrollAll(request, hitFunction);
      }
      // Cleanup and metadata publish run only when at least one virtual index was loaded.
      if (virtualIndices.size() > 0) {
        if (clusterService.state().getMetaData().hasConcreteIndex(getTargetIndexName())) {
          // target index should not exist, remove it if it's empty
          logger.error("Found .siren-federate-target index, will remove it.");
          final SearchRequest checkEmpty = internalClient.prepareSearch(getTargetIndexName()).setSize(0).request();
          // Each outcome of the target-index handling (non-empty, deleted, delete failed, search
          // failed) ends in createMissingConcreteIndices. The publish still happens when cleanup
          // is not allowed or not possible.
          searchClient.search(checkEmpty, new ActionListener<SearchResponse>() {
            @Override
            public void onResponse(final SearchResponse searchResponse) {
              if (searchResponse.getHits().getTotalHits() > 0) {
                // the Elasticsearch index is not empty, do not remove
                logger.error("The .siren-federate-target index is not empty, will not attempt to remove it.");
                createMissingConcreteIndices();
              }
              else {
                // the Elasticsearch index is empty, remove it
                searchClient.admin().indices().prepareDelete(getTargetIndexName()).execute(new ActionListener<DeleteIndexResponse>() {
                  @Override
                  public void onResponse(final DeleteIndexResponse deleteIndexResponse) {
                    createMissingConcreteIndices();
                  }

                  @Override
                  public void onFailure(final Exception e) {
                    logger.error("Could not remove .siren-federate-target index, please check if the connector user is authorized to perform this operation.",
                        e);
                    createMissingConcreteIndices();
                  }
                });
              }
            }

            @Override
            public void onFailure(final Exception e) {
              logger.error("Could not search the .siren-federate-target index, please check if the Federate connector user is authorized to perform this operation.",
                  e);
              createMissingConcreteIndices();
            }
          });
        }
        else {
          createMissingConcreteIndices();
        }
      }
    }
    catch (final Throwable t) {
      logger.error("Could not load virtual indices.", t);
      if (!stopped.get() && isMasterNode.get()) {
        try {
          Thread.sleep(1000);
        }
        catch (final InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
        if (!stopped.get() && isMasterNode.get()) {
          scheduleLoadVirtualIndices();
        }
      }
    }
  }

  /**
   * Compares the map with the current cluster metadata and creates a plain index for every virtual
   * index without a concrete index. It then publishes metadata once all creations have answered.
   */
  private void createMissingConcreteIndices() {
    logger.info("Checking for missing concrete indices.");
    final MetaData metaData = clusterService.state().getMetaData();
    List<String> missingConcreteIndices = new ArrayList<>();
    // The missing names are collected under the lock into a local list, so the asynchronous
    // creations below do not read the shared map.
    synchronized (this) {
      for (final Map.Entry<String, IndexInfo> entry : virtualIndices.entrySet()) {
        final String virtualIndexName = entry.getValue().getId();
        // hasConcreteIndex ignores aliases, so a virtual index backed only by an alias is also
        // treated as missing here.
        if (!metaData.hasConcreteIndex(virtualIndexName)) {
          missingConcreteIndices.add(virtualIndexName);
        }
      }
    }

    if (missingConcreteIndices.size() > 0) {
      logger.error("The following virtual indices do not have a matching concrete index: {}", StringUtils.join(missingConcreteIndices, ","));
      logger.error("Attempting to create missing concrete indices using connector credentials.");
      // Counts successes and failures alike. Whichever callback brings the count to the list size
      // triggers a single publish. For example, with three missing indices where two succeed and
      // one fails, the third callback sees 3 and publishes.
      AtomicInteger responseCount = new AtomicInteger(0);
      for (String indexName : missingConcreteIndices) {
        searchClient.admin().indices().prepareCreate(indexName).execute(new ActionListener<CreateIndexResponse>() {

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
            logger.error(String.format("Could not create concrete index [%s].", indexName), e);
            int check = responseCount.incrementAndGet();
            if (check == missingConcreteIndices.size()) {
              updateClusterMetadata();
            }
          }
        });
      }
    }
    else {
      // With nothing missing, the metadata is published straight away.
      updateClusterMetadata();
    }
  }

  /**
   * This builds a request whose ack and master timeouts are both DEFAULT_TIMEOUT. If the update
   * fails, the whole load runs again while this node is master, not just the publish.
   */
  private synchronized void updateClusterMetadata() {
    logger.info("Updating cluster medatata vith virtual indices information.");
    final AckedRequest updateMetadataRequest = new AckedRequest() {

      @Override
      public TimeValue ackTimeout() {
        return DEFAULT_TIMEOUT;
      }

      @Override
      public TimeValue masterNodeTimeout() {
        return DEFAULT_TIMEOUT;
      }
    };
    // Success is only logged: no caller waits on this publish.
    submitMetadataUpdate(updateMetadataRequest, new ActionListener<ClusterStateUpdateResponse>() {
      @Override
      public void onResponse(ClusterStateUpdateResponse clusterStateUpdateResponse) {
        logger.info("Updated cluster metadata with connector indices.");
      }

      @Override
      public void onFailure(Exception e) {
        logger.error("An error occurred updating cluster metadata with connector indices, will retry.", e);
        if (isMasterNode.get()) {
          scheduleLoadVirtualIndices();
        }
      }
    });
  }

  /**
   * Submits an URGENT cluster-state task that replaces the "siren.connector.indices" custom entry
   * with one built from the map. The listener is wrapped to run in the caller's thread context.
   */
  private void submitMetadataUpdate(final AckedRequest request, final ActionListener<ClusterStateUpdateResponse> listener) {

    final String taskMessage = "Updating virtual indices in cluster metadata";

    clusterService.submitStateUpdateTask(taskMessage, new AckedClusterStateUpdateTask<ClusterStateUpdateResponse>(
        Priority.URGENT, request,
        ContextPreservingActionListener.wrapPreservingContext(listener, threadPool.getThreadContext())) {
      @Override
      protected ClusterStateUpdateResponse newResponse(final boolean acknowledged) {
        // The acknowledged flag is passed through unchanged, so callers get a response even when
        // not every node acknowledged in time.
        return new ClusterStateUpdateResponse(acknowledged);
      }

      @Override
      public ClusterState execute(final ClusterState currentState) throws Exception {
        // Starts from the metadata of the state the task runs against, so other custom entries and
        // index metadata are kept.
        final MetaData.Builder builder = MetaData.builder(currentState.metaData());
        synchronized (VirtualIndexService.this) {
          // The map is read when the task executes, not when it is submitted, so changes made in
          // between are included in the published entry.
          builder.putCustom("siren.connector.indices", new VirtualIndicesMetaData(virtualIndices));
        }
        return ClusterState.builder(currentState).metaData(builder).build();
      }

      @Override
      public void onFailure(final String source, final Exception e) {
        // Failures are logged here and also forwarded, so the caller decides whether to retry.
        logger.error("An error occurred updating virtual indices in cluster metadata.", e);
        listener.onFailure(e);
      }
    });
  }

  /**
   * Reads one registry document by id. It does not require the master and does not use the
   * in-memory map. With a version set, the get is conditional on that version.
   */
  public void getVirtualIndex(final GetVirtualIndexRequest request, final ActionListener<GetVirtualIndexResponse> listener) {

    final GetRequest getRequest = new GetRequest(getVirtualIndexName(), "index", request.getIndexName());
    if (request.getVersion() != null) {
      getRequest.version(request.getVersion());
    }

    searchClient.get(getRequest, new ActionListener<GetResponse>() {
      @Override
      public void onResponse(final GetResponse response) {
        listener.onResponse(new GetVirtualIndexResponse(response.getId(), parseGetResponse(response)));
      }

      @Override
      public void onFailure(final Exception e) {
        // A missing registry index is answered as "not found" rather than as an error. A missing
        // document is handled in parseGetResponse.
        if (e instanceof IndexNotFoundException) {
          listener.onResponse(new GetVirtualIndexResponse(request.getIndexName(), null));
        }
        else {
          listener.onFailure(e);
        }
      }
    });
  }

  /**
   * Deletion goes through the master check first; a non-master node throws before any request is
   * sent.
   */
  public void deleteVirtualIndex(final DeleteVirtualIndexRequest request, final ActionListener<DeleteVirtualIndexResponse> listener) {
    ensureMasterNode();
    deletePreservingContext(request, listener);
  }

  /**
   * Wraps the listener so its callbacks run with the thread context captured here, whatever thread
   * finishes the delete.
   */
  private void deletePreservingContext(final DeleteVirtualIndexRequest request,
                                       final ActionListener<DeleteVirtualIndexResponse> listener) {

    executeDelete(request, ContextPreservingActionListener.wrapPreservingContext(new ActionListener<DeleteVirtualIndexResponse>() {
      @Override
      public void onResponse(final DeleteVirtualIndexResponse deleteIndexResponse) {
        listener.onResponse(deleteIndexResponse);
      }

      @Override
      public void onFailure(final Exception e) {
        listener.onFailure(e);
      }
    }, threadPool.getThreadContext()));
  }

  /**
   * Deletes the registry document, optionally conditioned on a version. On DELETED it removes the
   * entry from the map and republishes metadata before answering.
   */
  private void executeDelete(final DeleteVirtualIndexRequest request, final ActionListener<DeleteVirtualIndexResponse> listener) {

    final DeleteRequest deleteRequest = new DeleteRequest(getVirtualIndexName(), "index", request.getIndexName());
    if (request.getVersion() != null) {
      deleteRequest.version(request.getVersion());
    }
    VirtualIndexService indexService = this;
    searchClient.delete(deleteRequest,
        ContextPreservingActionListener.wrapPreservingContext(new ActionListener<DeleteResponse>() {
          @Override
          public void onResponse(final DeleteResponse deleteResponse) {
            // Any other result, such as NOT_FOUND, answers directly with that result and leaves
            // the map and cluster metadata untouched.
            if (deleteResponse.getResult().equals(DocWriteResponse.Result.DELETED)) {
              synchronized (indexService) {
                if (indexService.virtualIndices.containsKey(request.getIndexName())) {
                  // Removal is copy-on-write: a new map is built and assigned, so code still
                  // iterating the old volatile reference sees a consistent map.
                  Map<String, IndexInfo> replacement = new HashMap<>(indexService.virtualIndices);
                  replacement.remove(request.getIndexName());
                  indexService.virtualIndices = new HashMap<>(replacement);
                }
              }
              // Publishes even when the map did not hold the entry, which keeps cluster state in
              // line with the registry index after the delete.
              submitMetadataUpdate(request, new ActionListener<ClusterStateUpdateResponse>() {

                @Override
                public void onResponse(final ClusterStateUpdateResponse clusterStateUpdateResponse) {
                  listener
                      .onResponse(new DeleteVirtualIndexResponse(deleteResponse.getId(), deleteResponse.getVersion(), deleteResponse.getResult()));
                }

                @Override
                public void onFailure(final Exception e) {
                  listener.onFailure(e);
                }
              });
            }
            else {
              listener.onResponse(new DeleteVirtualIndexResponse(deleteResponse.getId(), deleteResponse.getVersion(), deleteResponse.getResult()));
            }
          }

          @Override
          public void onFailure(final Exception e) {
            listener.onFailure(e);
          }
        }, threadPool.getThreadContext()));
  }

  /**
   * Runs on the "federate.connector.query" executor. It resolves the virtual index and then its
   * datasource, each giving ResourceNotFoundException when absent. Only the first requested index
   * name is used.
   */
  public void getMappings(final GetVirtualIndexMappingsRequest request, final ActionListener<GetMappingsResponse> listener) {

    Executor queryExecutor = threadPool.executor("federate.connector.query");
    queryExecutor.execute(() -> {
      final ImmutableOpenMap.Builder<String, ImmutableOpenMap<String, MappingMetaData>> indexMappingBuilder = ImmutableOpenMap.builder();
      final ImmutableOpenMap.Builder<String, MappingMetaData> typeMappingBuilder = ImmutableOpenMap.builder();
      final String indexName = request.indices()[0];

      // Retrieve the virtual index
      GetVirtualIndexRequestBuilder builder = new GetVirtualIndexRequestBuilder(searchClient).setIndexName(indexName);
      builder.execute(new ActionListener<GetVirtualIndexResponse>() {

        @Override
        public void onResponse(final GetVirtualIndexResponse getIndexResponse) {
          if (!getIndexResponse.isFound()) {
            listener.onFailure(new ResourceNotFoundException(String.format("Virtual index %s was not found.", indexName)));
            return;
          }

          final IndexInfo index = getIndexResponse.getIndexInfo();

          // Retrieve the datasource
          GetDatasourceRequestBuilder builder = new GetDatasourceRequestBuilder(searchClient).setId(index.getDatasourceId());
          builder.execute(new ActionListener<GetDatasourceResponse>() {

            @Override
            public void onResponse(final GetDatasourceResponse getDatasourceResponse) {
              if (!getDatasourceResponse.isFound()) {
                listener.onFailure(new ResourceNotFoundException(String.format("Datasource %s was not found.", index.getDatasourceId())));
                return;
              }

              final Datasource datasource = getDatasourceResponse.getDatasource();

              final String[] types = request.types();
              // ArrayUtils.contains returns false for a null array, so a null types array is
              // handled by the explicit null check.
              final boolean hasDefaultType = ArrayUtils.contains(types, "record");
              // Null, empty, or a list that includes "record" all fetch the real mapping and put
              // it under type "record". Any other type list gets an empty mapping, for example
              // ["doc"] gives {indexName: {}}.
              if (types == null || types.length == 0 || hasDefaultType) {
                queryService.getMapping(datasource, index, new ActionListener<MappingMetaData>() {
                  @Override
                  public void onResponse(final MappingMetaData mappingMetaData) {
                    final String type = "record";
                    typeMappingBuilder.put(type, mappingMetaData);
                    indexMappingBuilder.put(indexName, typeMappingBuilder.build());
                    // The wrapper converts the built map into a GetMappingsResponse. A conversion
                    // IOException becomes a listener failure.
                    MappingsResponseWrapper response = new MappingsResponseWrapper(indexMappingBuilder.build());
                    try {
                      listener.onResponse(response.getMappingsResponse());
                    }
                    catch (final IOException e) {
                      listener.onFailure(e);
                    }
                  }

                  @Override
                  public void onFailure(final Exception e) {
                    listener.onFailure(e);
                  }
                });
              }
              else {
                indexMappingBuilder.put(indexName, typeMappingBuilder.build());
                MappingsResponseWrapper response = new MappingsResponseWrapper(indexMappingBuilder.build());
                try {
                  listener.onResponse(response.getMappingsResponse());
                }
                catch (final IOException e) {
                  listener.onFailure(e);
                }
              }
            }

            @Override
            public void onFailure(final Exception e) {
              listener.onFailure(e);
            }
          });
        }

        @Override
        public void onFailure(final Exception e) {
          listener.onFailure(e);
        }
      });
    });

  }

  /**
   * Mirrors getMappings on the same executor, but fetches field mappings synchronously from the
   * query service. A failure there stops the chain with a listener failure.
   */
  public void getFieldMappings(final GetFieldMappingsRequest request, final ActionListener<GetFieldMappingsResponse> listener) {
    Executor queryExecutor = threadPool.executor("federate.connector.query");
    queryExecutor.execute(() -> {
      final Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> indexMapping = new HashMap<>();
      final Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> typeMapping = new HashMap<>();
      final String indexName = request.indices()[0];

      // Retrieve the virtual index
      GetVirtualIndexRequestBuilder builder = new GetVirtualIndexRequestBuilder(searchClient).setIndexName(indexName);
      builder.execute(new ActionListener<GetVirtualIndexResponse>() {

        @Override
        public void onResponse(final GetVirtualIndexResponse getIndexResponse) {
          if (!getIndexResponse.isFound()) {
            listener.onFailure(new ResourceNotFoundException(String.format("Virtual index %s was not found.", indexName)));
            return;
          }

          final IndexInfo index = getIndexResponse.getIndexInfo();

          // Retrieve the datasource
          GetDatasourceRequestBuilder builder = new GetDatasourceRequestBuilder(searchClient).setId(index.getDatasourceId());
          builder.execute(new ActionListener<GetDatasourceResponse>() {

            @Override
            public void onResponse(final GetDatasourceResponse getDatasourceResponse) {
              if (!getDatasourceResponse.isFound()) {
                listener.onFailure(new ResourceNotFoundException(String.format("Datasource %s was not found.", index.getDatasourceId())));
                return;
              }

              final Datasource datasource = getDatasourceResponse.getDatasource();

              final String[] types = request.types();
              final boolean hasDefaultType = ArrayUtils.contains(types, "record");
              // With other requested types, typeMapping stays empty and the response holds the
              // index with no types.
              if (types == null || types.length == 0 || hasDefaultType) {
                try {
                  Map<String, GetFieldMappingsResponse.FieldMappingMetaData> result = queryService.getFieldMappings(datasource, index);
                  final String type = "record";
                  typeMapping.put(type, result);
                }
                catch (Exception e) {
                  listener.onFailure(e);
                  return;
                }
              }
              indexMapping.put(indexName, typeMapping);
              FieldMappingsResponseWrapper response = new FieldMappingsResponseWrapper(indexMapping);
              try {
                listener.onResponse(response.getFieldMappingsResponse());
              }
              catch (final IOException e) {
                listener.onFailure(e);
              }
            }

            @Override
            public void onFailure(final Exception e) {
              listener.onFailure(e);
            }
          });
        }

        @Override
        public void onFailure(final Exception e) {
          listener.onFailure(e);
        }
      });
    });

  }

  /**
   * Only the first index of the request is resolved. The request is then handed to the query
   * service with that index's record and datasource.
   */
  public void search(final SearchRequest searchRequest, final ActionListener<SearchResponse> listener) {

    final String indexName = searchRequest.indices()[0];

    // look up the datasouce and virtual index settings
    getQueryContext(indexName, new ActionListener<QueryContext>() {

      @Override
      public void onResponse(final QueryContext getQueryContextResponse) {

        // Call the query service
        queryService.search(searchRequest, getQueryContextResponse.getDatasource(), getQueryContextResponse.getIndexInfo(),
            new ActionListener<SearchResponse>() {

              @Override
              public void onResponse(final SearchResponse searchResponse) {
                listener.onResponse(searchResponse);
              }

              @Override
              public void onFailure(final Exception e) {
                listener.onFailure(e);
              }
            });
      }

      @Override
      public void onFailure(final Exception e) {
        listener.onFailure(e);
      }
    });
  }

  /**
   * Same resolution as search: first index only, then delegation to the query service for field
   * capabilities.
   */
  public void fieldCaps(final FieldCapsRequest capsRequest, final ActionListener<FieldCapsResponse> listener) {

    final String indexName = capsRequest.indices()[0];

    // look up the datasouce and virtual index settings
    getQueryContext(indexName, new ActionListener<QueryContext>() {

      @Override
      public void onResponse(final QueryContext getQueryContextResponse) {

        // Call the query service
        queryService.getFieldCapabilities(capsRequest, getQueryContextResponse.getDatasource(), getQueryContextResponse.getIndexInfo(),
            new ActionListener<FieldCapsResponse>() {

              @Override
              public void onResponse(final FieldCapsResponse FieldCapsResponse) {
                listener.onResponse(FieldCapsResponse);
              }

              @Override
              public void onFailure(final Exception e) {
                listener.onFailure(e);
              }
            });
      }

      @Override
      public void onFailure(final Exception e) {
        listener.onFailure(e);
      }
    });
  }

  /**
   * Chains two lookups: the registry record, then the datasource it names. Either missing one
   * fails with ResourceNotFoundException naming the id that was looked up.
   */
  private void getQueryContext(final String indexName, final ActionListener<QueryContext> listener) {
    // Retrieve the virtual index
    GetVirtualIndexRequestBuilder builder = new GetVirtualIndexRequestBuilder(searchClient).setIndexName(indexName);
    builder.execute(new ActionListener<GetVirtualIndexResponse>() {

      @Override
      public void onResponse(final GetVirtualIndexResponse getIndexResponse) {
        if (!getIndexResponse.isFound()) {
          listener.onFailure(new ResourceNotFoundException(String.format("Virtual index %s was not found.", indexName)));
          return;
        }

        final IndexInfo index = getIndexResponse.getIndexInfo();

        // Retrieve the datasource
        GetDatasourceRequestBuilder builder = new GetDatasourceRequestBuilder(searchClient).setId(index.getDatasourceId());
        builder.execute(new ActionListener<GetDatasourceResponse>() {

          @Override
          public void onResponse(final GetDatasourceResponse getDatasourceResponse) {
            if (!getDatasourceResponse.isFound()) {
              listener.onFailure(new ResourceNotFoundException(String.format("Datasource %s was not found.", index.getDatasourceId())));
              return;
            }

            // Combines the record and datasource into one context for search and fieldCaps.
            QueryContext response = new QueryContext(index, getDatasourceResponse.getDatasource());
            listener.onResponse(response);
          }

          @Override
          public void onFailure(final Exception e) {
            listener.onFailure(e);
          }
        });
      }

      @Override
      public void onFailure(final Exception e) {
        listener.onFailure(e);
      }
    });

  }

  /**
   * Only clears the stop flag. The cluster listener is registered in the constructor.
   */
  @Override
  protected void doStart() {
    logger.info("Starting virtual index service");
    stopped.set(false);
  }

  /**
   * Setting the flag lets a running health-wait loop or retry end. Removing the listener stops new
   * loads from being triggered by mastership changes.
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
   * Drives the startup load. Nothing happens until the gateway has recovered the cluster state.
   */
  @Override
  public void clusterChanged(final ClusterChangedEvent event) {
    if (event.state().getBlocks().hasGlobalBlock(GatewayService.STATE_NOT_RECOVERED_BLOCK)) {
      // wait until Elasticsearch finishes its startup
      return;
    }

    if (event.localNodeMaster()) {
      // compareAndSet starts a load only on the transition to master, not on every cluster change
      // while the node stays master.
      if (isMasterNode.compareAndSet(false, true)) {
        logger.info("Loading virtual indices");
        scheduleLoadVirtualIndices();
      }
    }
    else {
      // Losing mastership clears the flag, so create and delete are rejected and the next election
      // starts a new load.
      isMasterNode.compareAndSet(true, false);
    }
  }

  /**
   * Blocking scroll of the whole registry with the same options as loadVirtualIndices. It returns
   * a new map and changes neither the in-memory map nor cluster metadata.
   */
  public Map<String, IndexInfo> fetchAllVirtualIndices() {
    final SearchRequest request = new SearchRequest(getVirtualIndexName());
    request.indicesOptions(IndicesOptions.fromOptions(true, true, true, false))
        .scroll(DEFAULT_TIMEOUT).source(new SearchSourceBuilder().sort("_uid", SortOrder.ASC).size(500));
    Function<SearchHit, IndexInfo> hitFunction = this::parseSearchHit;
    ScrollSearcher<IndexInfo> scroller = new ScrollSearcher<>(searchClient);
    return scroller.scrollAll(request, hitFunction);
  }
}

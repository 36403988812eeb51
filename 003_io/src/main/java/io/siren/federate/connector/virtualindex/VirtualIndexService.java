/*
 * Keeps a registry of virtual indices, each stored as a document in a connector index that ties an
 * index name to a datasource and a resource, and mirrors that registry into a custom cluster
 * metadata entry named "siren.connector.indices". On the elected master, clusterChanged starts
 * waitForClusterAndLoad, which polls cluster health, scrolls every stored definition into the
 * in-memory map, creates any missing concrete indices and then submits the metadata update. Create
 * and delete requests pass only while the master flag is set; they write or remove the document,
 * adjust the map under the service monitor and republish the metadata. Query-side methods look up
 * a virtual index and its datasource, through resolveQueryContext or a direct datasource get, and
 * hand the work to ConnectorQueryService.
 */
package io.siren.federate.connector.virtualindex;

import io.siren.federate.connector.SearchResult;
import io.siren.federate.connector.transport.VirtualFieldCapabilitiesResponse;
import io.siren.federate.connector.actions.get.RequestBuilder;
import io.siren.federate.connector.internalget.DatasourceActions;
import io.siren.federate.connector.internalget.DatasourceGetResponse;
import io.siren.federate.connector.put2.CreateVirtualIndexRequest;
import io.siren.federate.connector.put2.CreateVirtualIndexResponse;
import io.siren.federate.connector.actions.index.delete.DeleteVirtualIndexRequest;
import io.siren.federate.connector.actions.index.delete.DeleteVirtualIndexResponse;
import io.siren.federate.connector.actions.index.details.VirtualIndexDetails;
import io.siren.federate.connector.actions.index.get.GetVirtualIndexRequest;
import io.siren.federate.connector.actions.index.get.GetVirtualIndexRequestBuilder;
import io.siren.federate.connector.actions.index.get.GetVirtualIndexResponse;
import io.siren.federate.connector.actions.index.mapping.FieldCapsRequest;
import io.siren.federate.connector.actions.index.mapping.MappingsRequest;
import io.siren.federate.connector.actions.search.ConnectorSearchRequest;
import io.siren.federate.connector.actions.search.ConnectorSearchResponse;
import io.siren.federate.connector.client.AuthenticatedClient;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.query.ConnectorQueryService;
import io.siren.federate.connector.query.ConnectorRequestUtils;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.util.ScrollHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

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
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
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
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.cluster.metadata.MetaDataCreateIndexService;
import org.elasticsearch.cluster.node.DiscoveryNode;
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

public class VirtualIndexService extends AbstractLifecycleComponent implements ClusterStateListener {

  private static final Logger logger = LogManager.getLogger(VirtualIndexService.class);

  /**
   * Client taken from the AuthenticatedClient; it carries the connector index reads and writes,
   * the datasource lookups, the load scroll, the target index search and delete, and the creation
   * of missing concrete indices.
   */
  private final Client client;
  /**
   * Injected client used for the Elasticsearch-index side of createVirtualIndex (the emptiness
   * search and the index creation), for cluster health polling and for building the target index
   * search.
   */
  private final Client internalClient;
  private final DatasourceService datasourceService;
  private final ConnectorQueryService queryService;

  private final ClusterService clusterService;

  private final Settings settings;
  private final ThreadPool threadPool;
  /**
   * Captured once here; listeners wrapped with it restore the context that was current when they
   * were wrapped, so callbacks arriving on other threads still see the caller's headers.
   */
  private final ThreadContext threadContext;

  // Map of Virtual Indices currently available.
  // The access to this map will be synchronized
  private volatile Map<String, VirtualIndex> virtualIndices = new HashMap<>();
  /**
   * Set by doStop and cleared by doStart; the health polling loop in waitForClusterAndLoad checks
   * it after each attempt and returns once it is true.
   */
  private AtomicBoolean stopped = new AtomicBoolean(false);
  // Flag to check if this node is a master node
  private AtomicBoolean masterFlag = new AtomicBoolean(false);

  @Inject
  public VirtualIndexService(Settings settings,
                             DatasourceService datasourceService,
                             AuthenticatedClient clientService,
                             Client internalClient,
                             ClusterService clusterService,
                             ThreadPool threadPool,
                             ConnectorQueryService queryService) {
    this.settings = settings;
    this.datasourceService = datasourceService;
    this.queryService = queryService;
    this.client = clientService.getClient();
    this.internalClient = internalClient;
    this.clusterService = clusterService;
    this.threadPool = threadPool;
    this.threadContext = this.threadPool.getThreadContext();

    // Only master-eligible nodes listen for cluster changes; on other nodes this class never sets
    // masterFlag, so ensureMasterNode rejects every create and delete there.
    if (DiscoveryNode.isMasterNode(settings)) {
      clusterService.addListener(this);
    }
  }

  private void runOnQueryPool(Runnable runnable) {
    threadPool.executor("federate.connector.query").execute(runnable);
  }

  private void runOnManagementPool(Runnable runnable) {
    // Runs the startup load away from the cluster state listener thread, which the actionGet calls
    // and sleeps in waitForClusterAndLoad would otherwise block.
    threadPool.executor(ThreadPool.Names.MANAGEMENT).execute(runnable);
  }

  private void ensureMasterNode() {
    // masterFlag is set by clusterChanged, so a newly elected master still rejects requests until
    // that callback has run; the exception is thrown to the caller, not passed to a listener.
    if (!masterFlag.get()) {
      throw new ElasticsearchException("Received a virtual index request on a non master node.");
    }
  }

  private String getIndexName() {
    // Name of the connector index holding one document per virtual index, read from the node
    // settings on each call.
    return ConnectorSettings.VIRTUAL_INDICES_INDEX.get(settings);
  }

  private String getTargetIndexName() {
    return ConnectorSettings.TARGET_INDEX.get(settings);
  }

  private VirtualIndex fromGetResponse(GetResponse response) {
    // A missing document maps to null instead of an exception; getVirtualIndex passes that null on
    // as an absent definition.
    if (!response.isExists()) {
      return null;
    }
    return parseVirtualIndex(response.getId(), response.getVersion(), response.getSourceAsMap());
  }

  /**
   * Search hits go through the same validation as get responses, so one malformed document makes
   * the whole load or listing fail.
   */
  private VirtualIndex fromSearchHit(SearchHit hit) {
    return parseVirtualIndex(hit.getId(), hit.getVersion(), hit.getSourceAsMap());
  }

  /**
   * Checks run in a fixed order: a null source or a missing datasource or resource key reports an
   * incomplete configuration, a non-String value an invalid ID, and an empty string a missing ID.
   * For example, a source with datasource 5 and resource "t" passes the first check and fails the
   * second. Catalog, schema, key and search_fields are then read through the VirtualIndex helpers;
   * version may be null.
   */
  private VirtualIndex parseVirtualIndex(String id, @Nullable Long version, @Nullable Map<String, Object> sourceMap) {
    if (sourceMap == null 
            || !sourceMap.containsKey("datasource")
            || !sourceMap.containsKey("resource")) {
      throw new ElasticsearchException("The configuration of the virtual index [{}] is incomplete.", id);
    }
    if (!(sourceMap.get("datasource") instanceof String)) {
      throw new ElasticsearchException(String.format("The virtual index [%s] does not contain a valid datasource ID.", id));
    }
    if (!(sourceMap.get("resource") instanceof String)) {
      throw new ElasticsearchException(String.format("The virtual index [%s] does not contain a valid resource ID.", id));
    }
    String datasourceId = (String) sourceMap.get("datasource");
    String resourceId = (String) sourceMap.get("resource");
    if (StringUtils.isEmpty(datasourceId)) {
      throw new ElasticsearchException(String.format("The virtual index [%s] does not specify a datasource ID.", id));
    }
    if (StringUtils.isEmpty(resourceId)) {
      throw new ElasticsearchException(String.format("The virtual index [%s] does not specify a resource ID.", id));
    }
    String catalog = VirtualIndex.readString(id, sourceMap, "catalog");
    String schema = VirtualIndex.readString(id, sourceMap, "schema");
    String keyFieldName = VirtualIndex.readString(id, sourceMap, "key");
    Set<SearchField> searchFields = VirtualIndex.readSearchFields(id, sourceMap, "search_fields");
    return new VirtualIndex(id, datasourceId, catalog, schema, resourceId, keyFieldName, searchFields, version);
  }

  public void createVirtualIndex(CreateVirtualIndexRequest createIndexRequest, ActionListener<CreateVirtualIndexResponse> out) {
    // Rejects synchronously when this node is not the tracked master, before the datasource is
    // looked up.
    ensureMasterNode();
    final String datasourceId = createIndexRequest.getDatasourceId();
    // check datasource exists
    datasourceService.getDatasource(datasourceId, null, false, ActionListener.wrap(datasource -> {
      if (datasource == null) {
        out.onFailure(new ElasticsearchException("Datasource {} was not found.", datasourceId));
        return;
      }
      VirtualIndex virtualIndex = new VirtualIndex(
              createIndexRequest.getName(),
              datasourceId,
              createIndexRequest.getCatalog(),
              createIndexRequest.getSchema(),
              createIndexRequest.getResource(),
              createIndexRequest.getKey(),
              createIndexRequest.getSearchFields(),
              createIndexRequest.getVersion()
      );
      // we will create the index and write the virtual index definition
      SearchRequest getIndicesRequest = internalClient.prepareSearch(createIndexRequest.getName()).setSize(0).request();
      // Prepared up front but only sent when neither an index nor an alias of that name exists;
      // the new index gets one shard and one replica.
      CreateIndexRequest createElasticsearchIndexRequest = internalClient.admin().indices().prepareCreate(createIndexRequest.getName())
              .setSettings(
                      Settings.builder()
                              .put("number_of_shards", 1)
                              .put("number_of_replicas", 1)
                              .build()
              ).request();

      // A name already listed in the siren.connector.indices metadata belongs to a virtual index,
      // so its Elasticsearch index is reused without the emptiness check below.
      boolean virtualIndexExists = false;
      VirtualIndexMetadata existingVirtualIndices = clusterService.state()
              .metaData()
              .custom("siren.connector.indices");
      if (existingVirtualIndices != null) {
        Map<String, TableInfo> indices = existingVirtualIndices.getIndices();
        if (indices.size() > 0) {
          virtualIndexExists = indices.containsKey(createIndexRequest.getName());
        }
      }
      boolean indexExists = false;
      boolean aliasExists = false;
      // validateIndexName serves as an existence probe: ResourceAlreadyExistsException means a
      // concrete index exists, InvalidIndexNameException is accepted only when the name is an
      // alias, and any other failure ends the request.
      try {
        MetaDataCreateIndexService.validateIndexName(createIndexRequest.getName(), clusterService.state());
      } catch (ResourceAlreadyExistsException e) {
        indexExists = true;
      } catch (InvalidIndexNameException e) {
        // check if an alias with the same name exists
        if (!clusterService.state().metaData().hasAlias(createIndexRequest.getName())) {
          out.onFailure(e);
          return;
        }
        aliasExists = true;
      } catch (Exception e) {
        out.onFailure(e);
        return;
      }
      // Three outcomes: reuse for a known virtual index, reuse of another index or alias only when
      // a size-0 search reports zero hits, or creation of a fresh index before writing.
      if (indexExists || aliasExists) {
        if (virtualIndexExists) {
          writeVirtualIndex(createIndexRequest, virtualIndex, out);
        } else {
          // The throw below is caught by ActionListener.wrap and turned into out.onFailure, so a
          // non-empty index ends the request with that message and nothing is written.
          internalClient.search(getIndicesRequest, ContextPreservingActionListener.wrapPreservingContext(ActionListener.wrap(r -> {
            if (r.getHits().getTotalHits() == 0) {
              writeVirtualIndex(createIndexRequest, virtualIndex, out);
            } else {
              throw new ElasticsearchException("Could not create virtual index [{}] as a " +
                      "non empty Elasticsearch index with the same name already exists.", createIndexRequest.getName());
            }
          }, e -> out.onFailure(e)), threadContext));
        }
      } else {
        // create an Elasticsearch index
        internalClient.admin().indices().create(createElasticsearchIndexRequest, ContextPreservingActionListener.wrapPreservingContext(
                ActionListener.wrap(r -> {
                  // Index was successfully created, ready to write the index
                  writeVirtualIndex(createIndexRequest, virtualIndex, out);
                }, e -> {
                  // The creation error is kept as the cause of the wrapping exception, and the
                  // definition is not written.
                  out.onFailure(new ElasticsearchException("Could not create index [{}].", e, createIndexRequest.getName()));
                }), threadContext)
        );
      }
    }, e -> out.onFailure(e)));
  }

  private void writeVirtualIndex(CreateVirtualIndexRequest createIndexRequest, VirtualIndex virtualIndex, ActionListener<CreateVirtualIndexResponse> out) {
    // The document id is the virtual index name, so creating the same name again overwrites that
    // document; a supplied version makes the write conditional on the stored version matching.
    IndexRequest indexRequest = new IndexRequest(getIndexName(), "index", virtualIndex.getName());
    if (virtualIndex.getVersion() != null) {
      indexRequest.version(virtualIndex.getVersion());
    }
    indexRequest.waitForActiveShards();
    // Immediate refresh lets later searches over the connector index, such as the load scroll and
    // getAllVirtualIndices, see the definition as soon as the response returns.
    indexRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
    try {
      // If serialisation fails, the listener gets the IOException and nothing is sent.
      indexRequest.source(virtualIndex.toXContent(XContentFactory.jsonBuilder(), ToXContentObject.EMPTY_PARAMS));
    } catch (IOException e) {
      out.onFailure(e);
      return;
    }
    client.index(indexRequest, ContextPreservingActionListener.wrapPreservingContext(ActionListener.wrap(indexResponse -> {
      boolean updateMetadata = false;
      // CREATED and UPDATED both store the definition in the map; the flag records that the
      // cluster metadata must be republished.
      if (indexResponse.getResult().equals(DocWriteResponse.Result.CREATED)) {
        synchronized (VirtualIndexService.this) {
          virtualIndices.put(virtualIndex.getName(), virtualIndex);
          updateMetadata = true;
        }
      } else if (indexResponse.getResult().equals(DocWriteResponse.Result.UPDATED)) {
        synchronized (VirtualIndexService.this) {
          // An update also adds the name when it is absent from the map.
          virtualIndices.put(virtualIndex.getName(), virtualIndex);
          updateMetadata = true;
        }
      }
      if (updateMetadata) {
        // Update the index metadata
        AckedRequest ackedRequest = (AckedRequest) createIndexRequest;
        submitMetadataUpdate(ackedRequest, ActionListener.wrap(
                response -> {
                  // Return success for index creation
                  CreateVirtualIndexResponse response1 = new CreateVirtualIndexResponse(indexResponse.getId(), indexResponse.getVersion(),
                          indexResponse.getResult() == DocWriteResponse.Result.CREATED
                  );
                  out.onResponse(response1);
                }
                , out::onFailure));
      } else {
        // Any other write result is turned into out.onFailure by the surrounding wrap, and the map
        // and metadata stay unchanged.
        throw new ElasticsearchException("Received an unexpected response while writing the virtual index.");
      }
    }, out::onFailure), threadContext));
  }

  /**
   * Blocks inside its own management pool task, not the caller: it asks for at least yellow health
   * on the connector index and keeps polling until it gets a non-null, non-RED, non-timed-out
   * answer.
   */
  private void waitForClusterAndLoad() {
    ClusterHealthRequest clusterHealthRequest = new ClusterHealthRequest(getIndexName()).waitForYellowStatus();
    IndicesExistsRequest indicesExistsRequest = new IndicesExistsRequest(getIndexName());

    runOnManagementPool(() -> {
      ClusterHealthResponse healthResponse = null;
      logger.info("Waiting for cluster to be green.");
      try {
        healthResponse = internalClient.admin().cluster().health(clusterHealthRequest).actionGet(ConnectorSettings.DEFAULT_TIMEOUT);
      } catch (Exception ex) {
        logger.info("Waiting for connector indices index to be readable ...");
      }
      // A failed call leaves healthResponse null, which keeps the loop going; the stop flag is
      // read after every retry, and there is a 500 ms pause between attempts.
      while (healthResponse == null || healthResponse.getStatus() == ClusterHealthStatus.RED || healthResponse.isTimedOut()) {
        logger.debug("Still waiting for connector index to be readable ...");
        try {
          healthResponse = internalClient.admin().cluster().health(clusterHealthRequest).actionGet(ConnectorSettings.DEFAULT_TIMEOUT);
        } catch (Exception ex) {
          healthResponse = null;
          logger.debug("Got an exception when checking connector index state, will retry.", ex);
        }
        if (stopped.get()) {
          return;
        }
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
        }
      }

      // check if the connector index exists before loading the virtual indices
      IndicesExistsResponse indicesExistsResponse;
      try {
        logger.debug("Checking if connector indices exist.");
        // If the connector index does not exist yet there is nothing to load, and the task ends
        // without touching the map or the metadata.
        indicesExistsResponse = client.admin().indices().exists(indicesExistsRequest).actionGet(ConnectorSettings.DEFAULT_TIMEOUT);
      } catch (Exception ex) {
        logger.error("Could not check if the connector indices exists.", ex);
        return;
      }

      if (indicesExistsResponse.isExists()) {
        logger.debug("Connector indices exist.");
        try {
          loadVirtualIndices();
        } catch (Exception t) {
          logger.warn("An error occurred while loading virtual indices.", t);
          // retry
          try {
            // The retry re-enters waitForClusterAndLoad after one second; that call only submits a
            // fresh task and returns, so repeated failures do not stack up nested calls.
            Thread.sleep(1000);
            waitForClusterAndLoad();
          } catch (InterruptedException e) {
            logger.debug("Schedule load virtual indices was interrupted.");
          }
        }
      }
    });
  }

  private void loadVirtualIndices() {
    SearchRequest searchRequest = new SearchRequest(getIndexName());
    // fromOptions(true, true, true, false) ignores unavailable indices, allows a match on no
    // indices and expands only to open ones; size 0 makes this search a plain hit count.
    searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, true, false)).source(new SearchSourceBuilder().size(0));
    // try a count first to check if there are indices
    try {
      SearchResponse response = client.search(searchRequest).actionGet(ConnectorSettings.DEFAULT_TIMEOUT);
      // An error in this count is logged and the method goes on to the full scroll below; only a
      // total of zero returns early, leaving the current map untouched.
      if (response.getFailedShards() > 0) {
        throw new ElasticsearchException("Got failed shards while scrolling.");
      }
      if (response.getHits().getTotalHits() == 0) {
        return;
      }
    } catch (Throwable t) {
      logger.error("Could not load virtual indices.", t);
    }

    // Pages of 500 hits sorted by _uid ascending.
    searchRequest = buildSearchRequest(500);
    try {
      // The map is rebuilt from scratch while holding the monitor, so a definition removed from
      // the connector index also disappears from memory, and no metadata update can read a
      // half-filled map.
      synchronized (VirtualIndexService.this) {
        virtualIndices = new HashMap<>();
        ScrollHelper.scrollAll(client, searchRequest, searchHit -> {
          VirtualIndex previous = virtualIndices.put(searchHit.getId(), fromSearchHit(searchHit));
        });
      }
      // Concrete-index repair and the metadata update run only when at least one definition was
      // loaded.
      if (virtualIndices.size() > 0) {
        // Every branch below ends in ensureConcreteIndices, so a failed search or delete on the
        // target index is logged but never stops the metadata update.
        if (clusterService.state().getMetaData().hasConcreteIndex(getTargetIndexName())) {
          // check if we have access to the target index
          logger.error("Found .siren-federate-target index, will remove it.");
          // Built with internalClient but sent through client, the same client used for the delete
          // that may follow.
          SearchRequest getIndicesRequest = internalClient.prepareSearch(getTargetIndexName()).setSize(0).request();
          client.search(getIndicesRequest, new ActionListener<SearchResponse>() {
            @Override
            public void onResponse(SearchResponse searchResponse) {
              // Only an empty target index is deleted: a total of 0 leads to the delete, any
              // positive count keeps the index.
              if (searchResponse.getHits().getTotalHits() > 0L) {
                logger.error("The .siren-federate-target index is not empty, will not attempt to remove it.");
                ensureConcreteIndices();
              } else {
                client.admin().indices().prepareDelete(getTargetIndexName()).execute(new ActionListener<AcknowledgedResponse>() {
                  @Override
                  public void onResponse(AcknowledgedResponse deleteIndexResponse) {
                    ensureConcreteIndices();
                  }

                  @Override
                  public void onFailure(Exception e) {
                    logger.error(
                            "Could not remove .siren-federate-target index, please check if the connector "
                                    + "user is authorized to perform this operation.", e);
                    ensureConcreteIndices();
                  }
                });
              }
            }

            @Override
            public void onFailure(Exception e) {
              logger.error(
                      "Could not search the .siren-federate-target index, please check if the " + "Federate connector user is authorized to perform this operation.",
                      e);
              ensureConcreteIndices();
            }
          });
        } else {
          ensureConcreteIndices();
        }
      }
    } catch (Throwable t) {
      logger.error("Could not load virtual indices.", t);
      // rethrown, so that waitForClusterAndLoad pauses a second before it retries
      throw new ElasticsearchException("Could not load virtual indices.", t);
    }
  }

  /**
   * Collects names that are in the map but have no concrete index in the current metadata, creates
   * them through client and calls updateClusterMetadata once every creation has reported back.
   */
  private void ensureConcreteIndices() {
    logger.info("Checking for missing concrete indices.");
    MetaData metaData = clusterService.state().getMetaData();
    final List<String> missingConcreteIndices = new ArrayList<>();
    synchronized (VirtualIndexService.this) {
      for (Map.Entry<String, VirtualIndex> entry : virtualIndices.entrySet()) {
        String indexName = entry.getValue().getName();
        if (!metaData.hasConcreteIndex(indexName)) {
          missingConcreteIndices.add(indexName);
        }
      }
    }
    if (missingConcreteIndices.size() > 0) {
      logger.error("The following virtual indices do not have a matching concrete index: {}", StringUtils.join(missingConcreteIndices, ","));
      logger.error("Attempting to create missing concrete indices using connector credentials.");
      // Counts callbacks of both kinds: with three missing indices, two successes and one failure,
      // whichever callback arrives third sees 3 and triggers the single metadata update.
      final AtomicInteger responseCount = new AtomicInteger(0);
      for (final String indexName : missingConcreteIndices) {
        client.admin().indices().prepareCreate(indexName).execute(new ActionListener<CreateIndexResponse>() {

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
    } else {
      // With nothing to create, the metadata is published straight away.
      updateClusterMetadata();
    }
  }

  /**
   * The AckedRequest below supplies the same default timeout both for acknowledgement and for
   * reaching the master.
   */
  private synchronized void updateClusterMetadata() {
    logger.info("Updating cluster medatata with virtual indices information.");
    AckedRequest ackedRequest = new AckedRequest() {

      @Override
      public TimeValue ackTimeout() {
        return ConnectorSettings.DEFAULT_TIMEOUT;
      }

      @Override
      public TimeValue masterNodeTimeout() {
        return ConnectorSettings.DEFAULT_TIMEOUT;
      }
    };
    submitMetadataUpdate(ackedRequest, new ActionListener<ClusterStateUpdateResponse>() {

      @Override
      public void onResponse(ClusterStateUpdateResponse clusterStateUpdateResponse) {
        logger.info("Updated cluster metadata with connector indices.");
      }

      @Override
      public void onFailure(Exception e) {
        logger.error("An error occurred updating cluster metadata with connector indices, will retry.", e);
        // A failed update restarts the whole cycle, health wait and reload included, instead of
        // resubmitting only the metadata task.
        waitForClusterAndLoad();

      }
    });
  }

  private void submitMetadataUpdate(AckedRequest ackedRequest, ActionListener<ClusterStateUpdateResponse> out) {
    String sourceTask = "Updating virtual indices in cluster metadata";
    // The task runs at URGENT priority; execute copies the current metadata and replaces the
    // custom entry with a VirtualIndexMetadata built from the map as it is when the task runs, not
    // when it was submitted.
    clusterService.submitStateUpdateTask(sourceTask,
            new AckedClusterStateUpdateTask<ClusterStateUpdateResponse>(Priority.URGENT, ackedRequest,
                    ContextPreservingActionListener.wrapPreservingContext(out, threadContext)) {

              @Override
              protected ClusterStateUpdateResponse newResponse(boolean acknowledged) {
                return new ClusterStateUpdateResponse(acknowledged);
              }

              @Override
              public ClusterState execute(final ClusterState currentState) {
                MetaData.Builder metaDataBuilder = MetaData.builder(currentState.metaData());
                // Taking the monitor that guards map writes means execute never reads the map in
                // the middle of a put, a delete swap or a reload.
                synchronized (VirtualIndexService.this) {
                  metaDataBuilder.putCustom("siren.connector.indices", new VirtualIndexMetadata(virtualIndices));
                }
                return ClusterState.builder(currentState).metaData(metaDataBuilder).build();
              }

              @Override
              public void onFailure(String source, Exception t) {
                // A failure of the task itself is logged and forwarded to out; the acknowledged
                // flag otherwise arrives through newResponse.
                logger.error("An error occurred updating virtual indices in cluster metadata.", t);
                out.onFailure(t);
              }
            });
  }

  public void getVirtualIndex(GetVirtualIndexRequest getIndexRequest, ActionListener<GetVirtualIndexResponse> out) {
    // Reads the document directly from the connector index, not from the in-memory map, so this
    // works on any node; a supplied version makes the get conditional.
    GetRequest getRequest = new GetRequest(getIndexName(), "index", getIndexRequest.getName());
    if (getIndexRequest.getVersion() != null) {
      getRequest.version(getIndexRequest.getVersion());
    }
    client.get(getRequest, new ActionListener<GetResponse>() {
      @Override
      public void onResponse(GetResponse getResponse) {
        GetVirtualIndexResponse response = new GetVirtualIndexResponse(getResponse.getId(), fromGetResponse(getResponse));
        out.onResponse(response);
      }

      @Override
      public void onFailure(Exception e) {
        // A missing connector index is treated like a missing document: the response carries the
        // requested name and a null definition.
        if (e instanceof IndexNotFoundException) {
          // The virtual index record does not exist
          out.onResponse(new GetVirtualIndexResponse(getIndexRequest.getName(), null));
        } else {
          out.onFailure(e);
        }
      }
    });
  }

  public void deleteVirtualIndex(DeleteVirtualIndexRequest deleteVirtualIndexRequest, ActionListener<DeleteVirtualIndexResponse> out) {
    // Same master check as creation, thrown to the caller before any delete is sent.
    ensureMasterNode();
    deleteVirtualIndexWithContext(deleteVirtualIndexRequest, out);
  }

  public void getVirtualIndexDetails(GetVirtualIndexRequest getVirtualIndexDetailsRequest, ActionListener<VirtualIndexDetails> listener) {
    String indexName = getVirtualIndexDetailsRequest.getName();
    // Goes through the get-virtual-index action with the requested name and version, not through
    // getVirtualIndex directly.
    GetVirtualIndexRequestBuilder requestBuilder = new GetVirtualIndexRequestBuilder(client).setName(indexName).setVersion(getVirtualIndexDetailsRequest.getVersion());
    requestBuilder.execute(ActionListener.wrap(
            getIndexResponse -> {
              // An absent index yields details with exists set to false and no query, without any
              // datasource lookup.
              if(!getIndexResponse.isExists()) {
                listener.onResponse(new VirtualIndexDetails(getIndexResponse.getName(), getIndexResponse.getVersion(), false, null));
                return;
              }
              VirtualIndex index = getIndexResponse.getVirtualIndex();
              RequestBuilder<DatasourceGetResponse> getDatasourceRequestBuilder = DatasourceActions.DatasourceClient.of(client).prepareGet(index.getDatasourceId());
              getDatasourceRequestBuilder.execute(ActionListener.wrap(
                      getDatasourceResponse -> {
                          // The query is resolved only after both lookups succeed, and its result
                          // is returned as the query part of the details.
                          queryService.resolveIndexName(getDatasourceResponse.getDatasource(), index, ActionListener.wrap(
                                  defaultQuery -> listener.onResponse(new VirtualIndexDetails(getIndexResponse.getName(), getIndexResponse.getVersion(), true, defaultQuery)),
                                  listener::onFailure
                          ));
                      },
                      listener::onFailure
              ));
            },
            listener::onFailure
    ));
  }

  private void deleteVirtualIndexWithContext(DeleteVirtualIndexRequest request, ActionListener<DeleteVirtualIndexResponse> out) {
    // The wrapper runs the callbacks below with the thread context current at this call.
    doDeleteVirtualIndex(request, ContextPreservingActionListener.wrapPreservingContext(new ActionListener<DeleteVirtualIndexResponse>() {
      @Override
      public void onResponse(DeleteVirtualIndexResponse deleteIndexResponse) {
        out.onResponse(deleteIndexResponse);
      }

      @Override
      public void onFailure(Exception t) {
        // Version 1 with result NOT_FOUND reports a no-op delete when the connector index itself
        // is missing.
        if (t instanceof IndexNotFoundException) {
          // The virtual index record does not exist, return a success as it has been deleted
          out.onResponse(new DeleteVirtualIndexResponse(request.getName(), 1L, DocWriteResponse.Result.NOT_FOUND));
        } else {
          out.onFailure(t);
        }
      }
    }, threadContext));
  }

  private void doDeleteVirtualIndex(DeleteVirtualIndexRequest request, ActionListener<DeleteVirtualIndexResponse> out) {
    // Deletes the document whose id is the name; a supplied version makes the delete conditional.
    DeleteRequest deleteRequest = new DeleteRequest(getIndexName(), "index", request.getName());
    if (request.getVersion() != null) {
      deleteRequest.version(request.getVersion());
    }
    client.delete(deleteRequest, ContextPreservingActionListener.wrapPreservingContext(ActionListener.wrap(deleteResponse -> {
      if (deleteResponse.getResult().equals(DocWriteResponse.Result.DELETED)) {
        // Inside the lambda this still means the service, so this is the same monitor the other
        // methods lock. The map is copied and the copy assigned, so a reader holding the old
        // reference keeps an unchanged map.
        synchronized(this) {
          if (virtualIndices.containsKey(request.getName())) {
            Map<String, VirtualIndex> replacement = new HashMap<>(virtualIndices);
            replacement.remove(request.getName());
            virtualIndices = new HashMap<>(replacement);
          }
        }
        // Metadata is republished only after an actual deletion, with the same AckedRequest cast
        // as in creation.
        AckedRequest ackedRequest = (AckedRequest) request;
        submitMetadataUpdate(ackedRequest, ActionListener.wrap(
                response -> {
                  // Return success for index deletion
                  DeleteVirtualIndexResponse response1 = new DeleteVirtualIndexResponse(deleteResponse.getId(), deleteResponse.getVersion(),
                          deleteResponse.getResult());
                  out.onResponse(response1);
                }
                , out::onFailure)
        );
      } else {
        // Any other result, such as NOT_FOUND, is returned as it is and leaves the map and
        // metadata alone.
        DeleteVirtualIndexResponse response = new DeleteVirtualIndexResponse(deleteResponse.getId(), deleteResponse.getVersion(),
                deleteResponse.getResult());
        out.onResponse(response);
      }
    }, out::onFailure), threadContext));
  }

  public void getMappings(MappingsRequest mappingsRequest, final ActionListener<GetMappingsResponse> out) {
    // We support one index per call
    SearchResult<String, String> nameResolutionResult = IndexIdentifiers.parse(mappingsRequest.indices()[0]);
    // The first part of the parsed identifier is the virtual index name used by
    // resolveQueryContext; an empty indices array throws at the [0] access before any listener
    // runs.
    resolveQueryContext(nameResolutionResult, ActionListener.wrap(
            getIndexResponse -> {
              queryService.getMappings(mappingsRequest.types(), getIndexResponse.getDatasource(), getIndexResponse.getVirtualIndex(), out);
            },
            out::onFailure
    ));
  }

  public void getFieldMappings(GetFieldMappingsRequest getFieldMappingsRequest, final ActionListener<GetFieldMappingsResponse> out) {
    // We support one index per call
    SearchResult<String, String> nameResolutionResult = IndexIdentifiers.parse(getFieldMappingsRequest.indices()[0]);
    // Same single-index rule as getMappings; indices options, types and fields are passed on
    // unchanged to the query service.
    resolveQueryContext(nameResolutionResult, ActionListener.wrap(
            getIndexResponse -> {
              queryService.getFieldMappings(getFieldMappingsRequest.indicesOptions(), getFieldMappingsRequest.types(),
                      getFieldMappingsRequest.fields(), getIndexResponse.getDatasource(), getIndexResponse.getVirtualIndex(), out);
            },
            out::onFailure
    ));
  }

  public void scroll(SearchScrollRequest searchScrollRequest, ActionListener<SearchResponse> out, @Nullable CancellableTask task) {
    // the scroll id carries the datasource id, which is looked up before scrolling
    ConnectorRequestUtils.ScrollMetadata scrollMetadata = ConnectorRequestUtils.parseScrollId(searchScrollRequest.scrollId());
    // A missing datasource is thrown inside the wrap and so reaches out.onFailure.
    RequestBuilder<DatasourceGetResponse> getDatasourceRequest = DatasourceActions.DatasourceClient.of(client).prepareGet(scrollMetadata.datasourceId);
    getDatasourceRequest.execute(ActionListener.wrap(
            getDatasourceResponse -> {
              if (!getDatasourceResponse.isExists()) {
                throw new ResourceNotFoundException(String.format("Datasource %s was not found.", scrollMetadata.datasourceId));
              }
              // once removed the datasource id, scroll resembles elasticsearch scroll request
              searchScrollRequest.scrollId(scrollMetadata.scrollId);
              // The request is changed in place, so after this call the caller's object holds the
              // inner scroll id.
              queryService.scroll(searchScrollRequest, getDatasourceResponse.getDatasource(), scrollMetadata.scrollContext, out, task);
            },
            out::onFailure
    ));
  }

  public void clearScroll(ClearScrollRequest clearScrollRequest, ActionListener<ClearScrollResponse> out) {
    // extract the datasource id from each scroll id
    // and validate that all scroll ids refer to the same datasource
    List<ConnectorRequestUtils.ScrollMetadata> scrolls = clearScrollRequest.scrollIds().stream().map(ConnectorRequestUtils::parseScrollId).collect(Collectors.toList());
    // The reduce compares ids pairwise and keeps the first: ids for A, A, B pass the first step
    // and throw at B. An empty list ends in orElseThrow. Both exceptions are thrown to the caller,
    // not sent through out.
    final String datasourceId = scrolls.stream()
            .map(ConnectorRequestUtils.ScrollMetadata::getDatasourceId)
            .reduce((a, b) -> {
              if (!a.equals(b))
                throw new IllegalArgumentException("invalid clear request: there should be only one datasource involved");
              return a;
            })
            .orElseThrow(() -> new IllegalArgumentException("failed to retrieve datasource ID"));
    RequestBuilder<DatasourceGetResponse> getDatasourceRequestBuilder = DatasourceActions.DatasourceClient.of(client).prepareGet(datasourceId);
    getDatasourceRequestBuilder.execute(ActionListener.wrap(
            getDatasourceResponse -> {
              if (!getDatasourceResponse.isExists()) {
                throw new ResourceNotFoundException(String.format("Datasource %s was not found.", datasourceId));
              }
              // Each scroll id is replaced by its inner id, keeping the original order, before the
              // datasource-specific clear.
              clearScrollRequest.scrollIds(scrolls.stream().map(ConnectorRequestUtils.ScrollMetadata::getScrollId).collect(Collectors.toList()));
              queryService.clearScroll(clearScrollRequest, getDatasourceResponse.getDatasource(), out);
            },
            out::onFailure
    ));

  }

  public void executeSearch(ConnectorSearchRequest connectorSearchRequest, ActionListener<ConnectorSearchResponse> out, @Nullable CancellableTask task) {
    // Only the first index identifier is used; an empty list throws from get(0) before any lookup.
    SearchResult<String, String> nameResolutionResult = connectorSearchRequest.getIndexIdentifiers().get(0);
    // This overload hands the request to queryService.aggregate, while search below hands the same
    // request type to queryService.search.
    resolveQueryContext(nameResolutionResult, ActionListener.wrap(
            getIndexResponse -> queryService.aggregate(connectorSearchRequest, getIndexResponse.getDatasource(), getIndexResponse.getVirtualIndex(), ActionListener.wrap(out::onResponse, out::onFailure), task),
            out::onFailure));
  }

  public void search(ConnectorSearchRequest connectorSearchRequest, ActionListener<ConnectorSearchResponse> out, @Nullable CancellableTask task) {
    SearchResult<String, String> nameResolutionResult = connectorSearchRequest.getIndexIdentifiers().get(0);
    resolveQueryContext(nameResolutionResult, ActionListener.wrap(
            getIndexResponse -> queryService.search(connectorSearchRequest, getIndexResponse.getDatasource(), getIndexResponse.getVirtualIndex(), ActionListener.wrap(out::onResponse, out::onFailure), task),
            out::onFailure
    ));
  }

  public void executeSearch(ConnectorSearchRequest connectorSearchRequest, ActionListener<ConnectorSearchResponse> out) {
    // Runs without a cancellable task.
    executeSearch(connectorSearchRequest, out, null);
  }

  public void getFieldCaps(FieldCapsRequest fieldCapabilitiesRequest, final ActionListener<VirtualFieldCapabilitiesResponse> out) {
    // We support one index per call
    SearchResult<String, String> nameResolutionResult = fieldCapabilitiesRequest.getIndexIdentifiers().get(0);
    // The resolved virtual index and datasource are passed to queryService.bulkWrite together with
    // the request, and its result is relayed to out.
    resolveQueryContext(nameResolutionResult, ActionListener.wrap(
            getIndexResponse -> {
              queryService.bulkWrite(fieldCapabilitiesRequest, getIndexResponse.getDatasource(), getIndexResponse.getVirtualIndex(), ActionListener.wrap(out::onResponse, out::onFailure));
            },
            out::onFailure
    ));
  }

  /**
   * Two chained lookups, first the virtual index by name and then its datasource by id. A missing
   * record at either step throws ResourceNotFoundException inside the wrap, which becomes a
   * failure on wrappedOut; on success the pair goes on as a QueryContextResponse.
   */
  private void resolveQueryContext(SearchResult<String, String> nameResolutionResult, final ActionListener<QueryContextResponse> out) {
    // The context is captured now, so out runs with the caller's headers even though the lookups
    // answer later on other threads.
    final ActionListener<QueryContextResponse> wrappedOut = ContextPreservingActionListener.wrapPreservingContext(out, threadPool.getThreadContext());
    GetVirtualIndexRequestBuilder requestBuilder = new GetVirtualIndexRequestBuilder(client).setName(nameResolutionResult.getFirst());
    requestBuilder.execute(ActionListener.wrap(
            getVirtualIndexResponse -> {
              if (!getVirtualIndexResponse.isExists()) {
                throw new ResourceNotFoundException(String.format("Virtual index %s was not found.", nameResolutionResult.getFirst()));
              }
              VirtualIndex virtualIndex = getVirtualIndexResponse.getVirtualIndex();
              RequestBuilder<DatasourceGetResponse> getDatasourceRequest =
                      DatasourceActions.DatasourceClient.of(client).prepareGet(virtualIndex.getDatasourceId());
              getDatasourceRequest.execute(ActionListener.wrap(
                      getDatasourceResponse -> {
                        if (!getDatasourceResponse.isExists()) {
                          throw new ResourceNotFoundException(String.format("Datasource %s was not found.", virtualIndex.getDatasourceId()));
                        }
                        QueryContextResponse queryContextResponse = new QueryContextResponse(virtualIndex, getDatasourceResponse.getDatasource());
                        wrappedOut.onResponse(queryContextResponse);
                      },
                      wrappedOut::onFailure
              ));
            },
            wrappedOut::onFailure
    ));
  }

  // Lifecycle
  protected void doStart() {
    logger.info("Starting virtual index service");
    // Clearing the flag lets a later waitForClusterAndLoad poll again after a restart.
    stopped.set(false);
  }

  protected void doStop() {
    logger.info("Stopping virtual index service");
    stopped.set(true);
    // Removing the listener means later elections no longer start a load on this node.
    clusterService.removeListener(this);
  }

  protected void doClose() {
    clusterService.removeListener(this);
  }

  // Listeners
  @Override
  public void clusterChanged(ClusterChangedEvent event) {
    // Check for blocks
    if (event.state().getBlocks().hasGlobalBlock(GatewayService.STATE_NOT_RECOVERED_BLOCK)) {
      // Nothing happens until the gateway has recovered the cluster state, so the master flag is
      // not set on events that come before recovery.
      return;
    }
    if (event.localNodeMaster()) {
      // compareAndSet runs the load once per transition to master: the first event after election
      // starts it, later events while still master do nothing, and losing mastership clears the
      // flag so that a re-election loads again.
      if (masterFlag.compareAndSet(false, true)) {
        logger.info("Loading virtual indices");
        waitForClusterAndLoad();
      }
    } else {
      masterFlag.compareAndSet(true, false);
    }
  }

  private SearchRequest buildSearchRequest(int size) {
    // Uses the same indices options as the count in loadVirtualIndices; hits are ordered by _uid
    // ascending, and size sets the page size for the scroll or the total for getAllVirtualIndices.
    return new SearchRequest(getIndexName())
            .indicesOptions(IndicesOptions.fromOptions(true, true, true, false))
            .source(new SearchSourceBuilder().sort("_uid", SortOrder.ASC).size(size));
  }

  // Loads all virtual index definitions stored in the connector index
  public void getAllVirtualIndices(ActionListener<Map<String, VirtualIndex>> listener) {
    // Two searches: a size-0 one for the total, then one asking for exactly that many hits, so a
    // total of 37 gives a second search of size 37. The result is a new map keyed by document id
    // and does not touch the service's in-memory map.
    client.search(buildSearchRequest(0), ActionListener.wrap(
            response -> {
              // Failed shards on the counting search fail the listener before the second search is
              // sent.
              if (response.getFailedShards() > 0) {
                listener.onFailure(new ElasticsearchException("Got failed shards while searching."));
                return;
              }
              Map<String, VirtualIndex> ret = new HashMap<>();

              client.search(buildSearchRequest((int) response.getHits().getTotalHits()), ActionListener.wrap(
                      response2 -> {
                        response2.getHits().forEach(hit -> {
                          VirtualIndex previous = ret.put(hit.getId(), fromSearchHit(hit));
                        });
                        listener.onResponse(ret);
                      },
                      listener::onFailure
              ));

            },
            listener::onFailure
    ));
  }

}

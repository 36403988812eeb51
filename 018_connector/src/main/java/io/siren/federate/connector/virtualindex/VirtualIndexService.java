/*
 * Keeps virtual indices, which are records that map an index name to a datasource resource. Each
 * record is stored as a document in the connector index, mirrored in an in-memory map, and
 * published as a custom section of cluster metadata. On the elected master, clusterChanged starts
 * a background load: it waits for the connector index to be readable, scrolls every record into
 * the map, creates any missing concrete indices and then publishes the map to cluster state.
 * Create and delete calls must run on the master; each writes or deletes the document, updates the
 * map under the service lock and then submits a cluster state update. The read paths (get,
 * mappings, field mappings, search, field caps) fetch the virtual index record and its datasource
 * through client actions and hand both to the query service.
 */
package io.siren.federate.connector.virtualindex;

import io.siren.federate.connector.action.ActionListeners;
import io.siren.federate.connector.action.FieldCapsResponse;
import io.siren.federate.connector.action.FieldMappingsResponseBuilder;
import io.siren.federate.connector.action.MappingsResponseBuilder;
import io.siren.federate.connector.action.common.builder.GetDatasourceRequestBuilder;
import io.siren.federate.connector.action.datasource.get.GetDatasourceAction;
import io.siren.federate.connector.action.datasource.get.GetDatasourceRequest;
import io.siren.federate.connector.action.datasource.response.GetDatasourceResponse;
import io.siren.federate.connector.action.index.create.CreateVirtualIndexRequest;
import io.siren.federate.connector.action.index.create.CreateVirtualIndexResponse;
import io.siren.federate.connector.delete.DeleteRequest2;
import io.siren.federate.connector.delete.DeleteResponse2;
import io.siren.federate.connector.action.index.get.GetVirtualIndexRequest;
import io.siren.federate.connector.get.GetVirtualIndexRequestBuilder;
import io.siren.federate.connector.action.index.get.GetVirtualIndexResponse;
import io.siren.federate.connector.action.index.mapping.FieldCapsRequest;
import io.siren.federate.connector.mapping.MappingsRequest;
import io.siren.federate.connector.query2.DefaultQueryResponse;
import io.siren.federate.connector.client.ClientService;
import io.siren.federate.connector.datasource.DataSourceRepository;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.query.QueryService;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.util.ScrollSearch;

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
 * Acts as a lifecycle component and as a cluster state listener. The listener is registered only
 * on master-eligible nodes, so on other nodes isMaster stays false and every master-only call
 * fails.
 */
public class VirtualIndexService extends AbstractLifecycleComponent
   implements
   ClusterStateListener {

   /**
    * Client taken from the client service. It performs the reads, writes, scrolls and deletes
    * against the connector index and the concrete-index housekeeping done during loading.
    */
   private final Client federatedClient;
   /**
    * Injected client used in createVirtualIndex to probe and create the concrete index, and in the
    * load path for cluster health checks.
    */
   private final Client internalClient;
   private final DataSourceRepository datasourceService;
   private final QueryService queryService;
   private final ClusterService clusterService;
   private final ThreadPool threadPool;
   /**
    * Name-to-record map shared by the load, create, delete and metadata paths. Every writer holds
    * the service monitor: loadVirtualIndices and removeVirtualIndex swap in a new map, while
    * writeVirtualIndex mutates it in place. The field is volatile so that a swapped reference is
    * seen by other threads.
    */
   private volatile Map<String, VirtualIndex> virtualIndices = new HashMap<>();
   /**
    * Set by doStop and checked inside the health wait loop, so a stopped service ends its pending
    * load attempt instead of polling forever.
    */
   private AtomicBoolean stopped = new AtomicBoolean(false);
   /**
    * Tracks whether this node is the elected master, as seen by clusterChanged. Only its
    * false-to-true transition triggers a load, and requireMaster reads it to reject create and
    * delete calls elsewhere.
    */
   private AtomicBoolean isMaster = new AtomicBoolean(false);

   @Inject
   public VirtualIndexService(final Settings settings,
                              final DataSourceRepository datasourceService,
                              final ClientService clientService,
                              final Client internalClient,
                              final ClusterService clusterService,
                              final ThreadPool threadPool,
                              final QueryService queryService) {
      super(settings);
      this.datasourceService = datasourceService;
      this.queryService = queryService;
      this.federatedClient = clientService.getClient();
      this.internalClient = internalClient;
      this.clusterService = clusterService;
      this.threadPool = threadPool;

      // Nodes that cannot become master never receive cluster change events from this service, so
      // they never load virtual indices into memory.
      if (DiscoveryNode.isMasterNode(settings)) {
         clusterService.addListener(this);
      }
   }

   /**
    * Throws synchronously instead of notifying a listener, so the exception reaches whoever
    * invoked createVirtualIndex or deleteVirtualIndex directly.
    */
   private void requireMaster() {
      if (!isMaster.get()) {
         throw new ElasticsearchException("Received a virtual index request on a non master node.");
      }
   }

   private String getIndexName() {
      return ConnectorSettings.INDEX_NAME.get(settings);
   }

   private String getTargetIndexName() {
      return ConnectorSettings.TARGET_INDEX_NAME.get(settings);
   }

   /**
    * Returns null when the document is absent; getIndex passes that null into its response to
    * signal a missing virtual index.
    */
   private VirtualIndex parseVirtualIndex(final GetResponse response) {
      if (!response.isExists()) {
         return null;
      }

      // A document that exists is validated by createVirtualIndex, so an incomplete record raises
      // an exception here rather than yielding null.
      return createVirtualIndex(response.getId(), response.getVersion(), response.getSourceAsMap());
   }

   private VirtualIndex parseVirtualIndex(final SearchHit hit) {

      // Hits from the scroll carry their own id and version. Validation failures propagate out of
      // the scroll and abort the whole load.
      return createVirtualIndex(hit.getId(), hit.getVersion(), hit.getSourceAsMap());
   }

   /**
    * Validates the stored source in a fixed order: both keys must be present, both must be
    * strings, and both must be non-empty. For example, {"datasource": 5, "resource": "t"} passes
    * the first check and fails the second, with the invalid datasource ID message. A record with
    * "datasource": "" fails the third check.
    */
   private VirtualIndex createVirtualIndex(final String id,
                                           @Nullable final Long version,
                                           @Nullable final Map<String, Object> source) {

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

      // Catalog, schema, key and search fields are optional, and the VirtualIndex helpers read and
      // check each of them against the same id.
      final String catalog = VirtualIndex.readOptionalString(id, source, "catalog");
      final String schema = VirtualIndex.readOptionalString(id, source, "schema");
      final String keyFieldName = VirtualIndex.readOptionalString(id, source, "key");
      final Set<SearchField> searchFields = VirtualIndex.readSearchFields(id, source, "search_fields");

      return new VirtualIndex(id, datasourceId, catalog, schema, resourceId, keyFieldName, searchFields, version);
   }

   /**
    * Registers a virtual index on the master. It decides among three paths from the cluster state:
    * overwrite an already registered record, reuse an existing empty index or alias, or create a
    * new concrete index first. Each path ends in writeVirtualIndex.
    */
   public void createVirtualIndex(final CreateVirtualIndexRequest request,
                                  final ActionListener<CreateVirtualIndexResponse> listener) {

      requireMaster();

      // The datasource must already be stored; the lookup is synchronous and happens before any
      // cluster state is inspected.
      final String datasourceId = request.getDatasourceId();

      final Datasource datasource = datasourceService.getDocument(datasourceId, null, false);

      if (datasource == null) {
         // Reported by throwing, so the listener is not called for a missing datasource.
         throw new ElasticsearchException("Datasource {} was not found.", datasourceId);
      }

      // The record is built from the request as given. Its version, when set, is used later as the
      // expected document version.
      final VirtualIndex index = new VirtualIndex(request.getIndex(),
                                                  datasourceId,
                                                  request.getCatalog(),
                                                  request.getSchema(),
                                                  request.getResource(),
                                                  request.getKeyField(),
                                                  request.getSearchFields(),
                                                  request.getVersion());

      // Size-zero search built in advance. It runs only when a concrete index or alias already
      // holds the name but no virtual index is registered under it, to confirm the index has no
      // documents.
      final SearchRequest checkEmpty = internalClient.prepareSearch(request.getIndex()).setSize(0).request();
      // Creation request with one shard and one replica. It is used only when nothing exists under
      // the requested name.
      final CreateIndexRequest createElasticsearchIndexRequest = internalClient.admin().indices().prepareCreate(request.getIndex())
         .setSettings(Settings.builder().put("number_of_shards", 1).put("number_of_replicas", 1).build()).request();

      boolean virtualIndexExists = false;
      // Whether the name is already a virtual index is decided from the published cluster
      // metadata, not from the in-memory map.
      final VirtualIndexMetadata metadata = clusterService.state().metaData().custom("siren.connector.indices");
      if (metadata != null) {
         final Map<String, VirtualIndexEntry> virtualIndices = metadata.getVirtualIndices();
         if (virtualIndices.size() > 0) {
            virtualIndexExists = virtualIndices.containsKey(request.getIndex());
         }
      }

      boolean indexExists = false;
      boolean aliasExists = false;

      // Index name validation doubles as an existence probe. ResourceAlreadyExistsException means
      // a concrete index exists; InvalidIndexNameException is accepted only when an alias of that
      // name exists. Any other failure is reported to the listener and the method returns.
      try {
         MetaDataCreateIndexService.validateIndexName(request.getIndex(), clusterService.state());
      } catch (Exception e) {
         if (e instanceof ResourceAlreadyExistsException) {
            indexExists = true;
         } else if (e instanceof InvalidIndexNameException) {
            if (clusterService.state().metaData().hasAlias(request.getIndex())) {
               aliasExists = true;
            } else {
               listener.onFailure(e);
               return;
            }
         } else {
            listener.onFailure(e);
            return;
         }
      }

      // A registered virtual index over an existing index or alias is rewritten at once. An
      // unregistered existing index is accepted only when its search reports zero hits. For
      // example, an index holding 3 documents is refused with the non-empty message.
      if (indexExists || aliasExists) {
         if (virtualIndexExists) {
            writeVirtualIndex(request, index, listener);
         } else {
            // The listener is wrapped to carry the caller's thread context into the asynchronous
            // callback.
            internalClient.search(checkEmpty,
                                  ContextPreservingActionListener.wrapPreservingContext(ActionListeners.wrap(searchResponse -> {
                                     if (searchResponse.getHits().getTotalHits() == 0) {
                                        writeVirtualIndex(request, index, listener);
                                     } else {
                                        // Thrown inside the wrapped response handler rather than
                                        // passed to the listener directly.
                                        throw new ElasticsearchException("Could not create virtual index [{}] as a non empty Elasticsearch index with the same name already exists.",
                                                                         request.getIndex());
                                     }

                                  }, listener::onFailure), threadPool.getThreadContext()));
         }
      } else {
         // No index or alias exists, so a concrete index is created before the record is written.
         // The record is written only after creation succeeds.
         internalClient.admin().indices().create(createElasticsearchIndexRequest,
                                                 ContextPreservingActionListener.wrapPreservingContext(ActionListeners.wrap(createIndexResponse -> {
                                                    writeVirtualIndex(request, index, listener);
                                                 }, exception -> {
                                                    // A creation failure is wrapped with the index name,
                                                    // and no record is written in that case.
                                                    listener.onFailure(new ElasticsearchException("Could not create index [{}].",
                                                                                                  exception,
                                                                                                  request.getIndex()));
                                                 }), threadPool.getThreadContext()));
      }
   }

   /**
    * Writes the record into the connector index, using the virtual index name as document id.
    * After a CREATED or UPDATED result it updates the map and publishes cluster metadata, and only
    * then answers the caller.
    */
   private void writeVirtualIndex(final CreateVirtualIndexRequest request,
                                  final VirtualIndex index,
                                  final ActionListener<CreateVirtualIndexResponse> listener) {

      final IndexRequest indexRequest = new IndexRequest(getIndexName(), "index", index.getId());

      // With a version set, the write acts as a conditional update; a version conflict reaches the
      // listener through the failure path.
      if (index.getVersion() != null) {
         indexRequest.version(index.getVersion());
      }

      indexRequest.waitForActiveShards();
      // Refreshes immediately so that a following get or scroll of the connector index sees the
      // new record.
      indexRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

      try {
         // Serialization errors end the request before anything is sent.
         indexRequest.source(index.toXContent(XContentFactory.jsonBuilder(), ToXContentObject.EMPTY_PARAMS));
      } catch (IOException e) {
         listener.onFailure(e);
         return;
      }

      // Reference to this service, used as the lock and map owner inside the asynchronous
      // callback.
      final VirtualIndexService indexService = this;

      federatedClient.index(indexRequest, ContextPreservingActionListener.wrapPreservingContext(ActionListeners.wrap(indexResponse -> {

         boolean updateMetadata = false;

         // On CREATED the record is added to the map. On UPDATED, replace changes only an entry
         // already present under that name, so a map that lacks the name stays unchanged, yet
         // metadata is still submitted.
         if (indexResponse.getResult().equals(DocWriteResponse.Result.CREATED)) {

            synchronized (indexService) {
               indexService.virtualIndices.put(index.getId(), index);
               updateMetadata = true;
            }

         } else if (indexResponse.getResult().equals(DocWriteResponse.Result.UPDATED)) {

            synchronized (indexService) {
               indexService.virtualIndices.replace(index.getId(), index);
               updateMetadata = true;
            }

         }

         // The caller's request is passed as the acked request, so its ack and master timeouts
         // govern the metadata update. The created flag in the response is true only for a CREATED
         // result.
         if (updateMetadata) {
            submitMetadataUpdate(request,
                                 ActionListeners.wrap(
                                                      clusterStateUpdateResponse -> listener.onResponse(new CreateVirtualIndexResponse(indexResponse.getId(),
                                                                                                                                       indexResponse.getVersion(),
                                                                                                                                       indexResponse.getResult() == DocWriteResponse.Result.CREATED)),
                                                      listener::onFailure));
         } else {
            // Any other write result is treated as an error, and no metadata update is submitted.
            throw new ElasticsearchException("Received an unexpected response while writing the virtual index.");
         }

      }, listener::onFailure), threadPool.getThreadContext()));
   }

   /**
    * Runs the startup load on the management executor so the cluster state thread never blocks.
    * Each attempt waits for the connector index health to become usable, checks that the index
    * exists and then loads. Any load failure makes it sleep one second and submit a fresh attempt.
    */
   private void scheduleLoadVirtualIndices() {
      final Executor management = threadPool.executor(ThreadPool.Names.MANAGEMENT);
      // Health request for the connector index alone, satisfied once its status is at least
      // yellow.
      final ClusterHealthRequest healthRequest = new ClusterHealthRequest(getIndexName()).waitForYellowStatus();
      final IndicesExistsRequest existsRequest = new IndicesExistsRequest(getIndexName());

      management.execute(() -> {

         ClusterHealthResponse response = null;

         logger.info("Waiting for cluster to be green.");

         // A failure on the first health check only leaves the response null, and the loop below
         // keeps polling.
         try {
            response = internalClient.admin().cluster().health(healthRequest).actionGet(ConnectorSettings.TIMEOUT);
         } catch (Exception e) {
            logger.info("Waiting for connector indices index to be readable ...");
         }

         // Keeps polling while there is no response, the status is red or the request timed out.
         // Yellow or green ends the loop. Each round sleeps 500 ms, and the stopped flag is
         // checked after every health call.
         while ((response == null) || response.getStatus() == ClusterHealthStatus.RED || response.isTimedOut()) {
            logger.debug("Still waiting for connector index to be readable ...");

            try {
               response = internalClient.admin().cluster().health(healthRequest).actionGet(ConnectorSettings.TIMEOUT);
            } catch (Exception ex) {
               // A failed check resets the response to null so the loop condition stays true.
               response = null;
               logger.debug("Got an exception when checking connector index state, will retry.", ex);
            }

            if (stopped.get()) {
               return;
            }

            try {
               // An interrupt is swallowed here, and the loop carries on polling.
               Thread.sleep(500);
            } catch (final InterruptedException e) {
               // ignore
            }
         }

         IndicesExistsResponse existsResponse;

         try {
            logger.debug("Checking if connector indices exist.");
            // Existence is checked with the connector client. A failure here ends this attempt
            // without any retry.
            existsResponse = federatedClient.admin().indices().exists(existsRequest).actionGet(ConnectorSettings.TIMEOUT);

         } catch (final Exception e) {
            logger.error("Could not check if the connector indices exists.", e);
            return;
         }

         // When the connector index does not exist, nothing is loaded and no metadata is
         // published.
         if (existsResponse.isExists()) {
            logger.debug("Connector indices exist.");

            try {
               loadVirtualIndices();
            } catch (final Exception ex) {

               logger.warn("An error occurred while loading virtual indices.", ex);

               try {
                  Thread.sleep(1000);
                  // The retry sleeps on the current management thread and then queues a new task,
                  // rather than looping inside this one.
                  scheduleLoadVirtualIndices();
               } catch (final InterruptedException e) {
                  logger.debug("Schedule load virtual indices was interrupted.");
               }
            }
         }
      });
   }

   /**
    * Rebuilds the in-memory map from the connector index and then reconciles concrete indices and
    * cluster metadata. It throws on failure so that scheduleLoadVirtualIndices retries.
    */
   private void loadVirtualIndices() {

      // A size-zero count request. Zero hits ends the load early and leaves the map and metadata
      // untouched.
      final SearchRequest countRequest = new SearchRequest(getIndexName());

      // Allows a missing or closed connector index to return an empty result instead of an error.
      countRequest.indicesOptions(IndicesOptions.fromOptions(true, // ignore_unavailable
                                                             true, // allow_no_indices
                                                             true, // expand_to_open_indices
                                                             false) // expand_to_closed_indices
      ).source(new SearchSourceBuilder().size(0));

      try {
         final SearchResponse response = federatedClient.search(countRequest).actionGet(ConnectorSettings.TIMEOUT);

         if (response.getFailedShards() > 0) {
            // Failed shards count as an error, but this block's catch only logs it and the scroll
            // below still runs.
            throw new ElasticsearchException("Got failed shards while scrolling.");
         }

         if (response.getHits().getTotalHits() == 0) {
            return;
         }
      } catch (final Throwable t) {
         logger.error("Could not load virtual indices.", t);
      }

      // Pages of 500 records, sorted by document id.
      final SearchRequest request2 = buildScrollRequest(500);

      try {

         // A new map is installed and filled while the service monitor is held, so other locked
         // readers and writers wait until the scroll finishes. Duplicate ids keep the last hit.
         synchronized (this) {
            virtualIndices = new HashMap<>();

            ScrollSearch.scroll(federatedClient, request2, searchHit -> {
               final VirtualIndex previous = virtualIndices.put(searchHit.getId(), parseVirtualIndex(searchHit));
            });
         }

         // Reconciliation runs only when at least one record was loaded.
         if (virtualIndices.size() > 0) {

            // When the target index exists it is removed only if it is empty. Every outcome,
            // whether non-empty, deleted, delete failed or search failed, continues to
            // createMissingIndices.
            if (clusterService.state().getMetaData().hasConcreteIndex(getTargetIndexName())) {

               logger.error("Found .siren-federate-target index, will remove it.");

               // check if .siren-federate-target is empty

               final SearchRequest checkEmpty = internalClient.prepareSearch(getTargetIndexName()).setSize(0).request();

               // These callbacks run asynchronously, so exceptions raised in them are not caught
               // by the surrounding try block.
               federatedClient.search(checkEmpty, new ActionListener<SearchResponse>() {

                  @Override
                  public void onResponse(final SearchResponse searchResponse) {

                     if (searchResponse.getHits().getTotalHits() > 0) {
                        logger.error("The .siren-federate-target index is not empty, will not attempt to remove it.");
                        // A non-empty target index is left in place, and reconciliation continues.
                        createMissingIndices();
                        return;
                     }

                     // delete .siren-federate-target index

                     federatedClient.admin().indices().prepareDelete(getTargetIndexName()).execute(new ActionListener<AcknowledgedResponse>() {

                        @Override
                        public void onResponse(final AcknowledgedResponse deleteIndexResponse) {
                           createMissingIndices();
                        }

                        @Override
                        public void onFailure(final Exception e) {
                           logger.error("Could not remove .siren-federate-target index, please check if the connector user is authorized to perform this operation.",
                                        e);
                           // A failed delete is only logged, so reconciliation still goes ahead.
                           createMissingIndices();
                        }
                     });
                  }

                  @Override
                  public void onFailure(final Exception e) {
                     logger.error("Could not search the .siren-federate-target index, please check if the Federate connector user is authorized to perform this operation.",
                                  e);

                     // A failed search is only logged, and reconciliation continues without
                     // touching the target index.
                     createMissingIndices();
                  }
               });

            } else {
               createMissingIndices();
            }
         }
      } catch (final Throwable t) {
         // The rethrow turns any scroll or parse failure into a retry by the scheduler.
         logger.error("Could not load virtual indices.", t);
         // Rethrow so that scheduleLoadVirtualIndices waits a second and re-schedules.
         throw new ElasticsearchException("Could not load virtual indices.", t);
      }
   }

   /**
    * Creates a concrete index for each loaded virtual index whose name has no concrete index, and
    * publishes metadata once every creation has answered. When nothing is missing, it publishes at
    * once.
    */
   private void createMissingIndices() {

      logger.info("Checking for missing concrete indices.");

      final MetaData metaData = clusterService.state().getMetaData();
      final List<String> missingConcreteIndices = new ArrayList<>();

      // The map is read under the service monitor, and the creation requests are sent after the
      // lock is released.
      synchronized (this) {

         for (final Map.Entry<String, VirtualIndex> entry : virtualIndices.entrySet()) {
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

         // Counts answers from callbacks that may run on different threads. Success and failure
         // both count, so with 3 missing indices where 1 fails, the third answer brings the count
         // to 3 and triggers the single metadata update.
         final AtomicInteger responseCount = new AtomicInteger(0);

         for (final String indexName : missingConcreteIndices) {
            federatedClient.admin().indices().prepareCreate(indexName).execute(new ActionListener<CreateIndexResponse>() {

               @Override
               public void onResponse(final CreateIndexResponse createIndexResponse) {
                  logger.info("Created concrete index.");
                  final int check = responseCount.incrementAndGet();
                  if (check == missingConcreteIndices.size()) {
                     updateClusterMetadata();
                  }
               }

               @Override
               public void onFailure(final Exception e) {
                  logger.error(String.format("Could not create concrete index [%s].", indexName), e);
                  final int check = responseCount.incrementAndGet();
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
    * Publishes the current map with the connector timeout for both acknowledgement and master
    * wait. A failure restarts the whole load through scheduleLoadVirtualIndices.
    */
   private synchronized void updateClusterMetadata() {
      logger.info("Updating cluster medatata with virtual indices information.");

      final AckedRequest updateMetadataRequest = new AckedRequest() {
         @Override
         public TimeValue ackTimeout() {
            return ConnectorSettings.TIMEOUT;
         }

         @Override
         public TimeValue masterNodeTimeout() {
            return ConnectorSettings.TIMEOUT;
         }
      };

      submitMetadataUpdate(updateMetadataRequest, new ActionListener<ClusterStateUpdateResponse>() {

         @Override
         public void onResponse(final ClusterStateUpdateResponse clusterStateUpdateResponse) {
            logger.info("Updated cluster metadata with connector indices.");
         }

         @Override
         public void onFailure(final Exception e) {
            logger.error("An error occurred updating cluster metadata with connector indices, will retry.", e);
            // The retry rescans the connector index from the start rather than resubmitting only
            // this metadata update.
            scheduleLoadVirtualIndices();
         }
      });
   }

   /**
    * Submits an urgent cluster state task that replaces the custom metadata section with a
    * snapshot of the map. The listener keeps the submitter's thread context and receives the
    * acknowledged flag. Create and delete requests are passed here as the acked request.
    */
   private void submitMetadataUpdate(final AckedRequest request, final ActionListener<ClusterStateUpdateResponse> listener) {

      final String taskMessage = "Updating virtual indices in cluster metadata";

      clusterService.submitStateUpdateTask(taskMessage,
                                           new AckedClusterStateUpdateTask<ClusterStateUpdateResponse>(Priority.URGENT,
                                                                                                       request,
                                                                                                       ContextPreservingActionListener.wrapPreservingContext(listener,
                                                                                                                                                             threadPool.getThreadContext())) {
                                              @Override
                                              protected ClusterStateUpdateResponse newResponse(final boolean acknowledged) {
                                                 return new ClusterStateUpdateResponse(acknowledged);
                                              }

                                              @Override
                                              public ClusterState execute(final ClusterState currentState) {
                                                 // The builder starts from the current metadata, so
                                                 // every other section is kept.
                                                 final MetaData.Builder builder = MetaData.builder(currentState.metaData());

                                                 // The snapshot is taken under the service monitor
                                                 // because writeVirtualIndex can mutate the map in
                                                 // place while this task runs on the cluster state
                                                 // thread.
                                                 synchronized (VirtualIndexService.this) {
                                                    builder.putCustom("siren.connector.indices", new VirtualIndexMetadata(virtualIndices));
                                                 }

                                                 // Returns the new state; listeners then see the
                                                 // section through the cluster metadata, which
                                                 // createVirtualIndex reads.
                                                 return ClusterState.builder(currentState).metaData(builder).build();
                                              }

                                              @Override
                                              public void onFailure(final String source, final Exception e) {
                                                 logger.error("An error occurred updating virtual indices in cluster metadata.", e);
                                                 // Task failures are logged and then forwarded to the
                                                 // caller's listener.
                                                 listener.onFailure(e);
                                              }

                                           });
   }

   /**
    * Reads a record straight from the connector index and works on any node. A supplied version
    * makes the get conditional.
    */
   public void getIndex(final GetVirtualIndexRequest request, final ActionListener<GetVirtualIndexResponse> listener) {

      final GetRequest getRequest = new GetRequest(getIndexName(), "index", request.getIndex());

      if (request.getVersion() != null) {
         getRequest.version(request.getVersion());
      }

      federatedClient.get(getRequest, new ActionListener<GetResponse>() {

         @Override
         public void onResponse(final GetResponse response) {
            // A missing document yields a response whose virtual index is null, through
            // parseVirtualIndex.
            listener.onResponse(new GetVirtualIndexResponse(response.getId(), parseVirtualIndex(response)));
         }

         @Override
         public void onFailure(final Exception e) {

            // A missing connector index is answered the same way as a missing record rather than
            // as an error.
            if (e instanceof IndexNotFoundException) {
               listener.onResponse(new GetVirtualIndexResponse(request.getIndex(), null));
            } else {
               listener.onFailure(e);
            }
         }
      });
   }

   /**
    * Master-only entry point for deletion; the check throws before any request is sent.
    */
   public void deleteVirtualIndex(final DeleteRequest2 request, final ActionListener<DeleteResponse2> listener) {
      requireMaster();
      deleteVirtualIndexSafely(request, listener);
   }

   /**
    * Resolves the virtual index through the get action. It answers exists=false when the index is
    * missing; otherwise it asks the query service for the default query, using the index's
    * datasource.
    */
   public void getDefaultQuery(final GetVirtualIndexRequest request, final ActionListener<DefaultQueryResponse> listener) {

      final String indexName = request.getIndex();

      final GetVirtualIndexRequestBuilder indexRequestBuilder = new GetVirtualIndexRequestBuilder(federatedClient).setIndex(indexName)
         .setVersion(request.getVersion());

      // The index name and version from this response, not from the request, are echoed in both
      // answers.
      indexRequestBuilder.execute(ActionListeners.wrap(getIndexResponse -> {

         if (!getIndexResponse.isExists()) {
            listener.onResponse(new DefaultQueryResponse(getIndexResponse.getIndex(), getIndexResponse.getVersion(), false, null));
            return;
         }

         final VirtualIndex virtualIndex = getIndexResponse.getVirtualIndex();

         final GetDatasourceRequestBuilder<GetDatasourceRequest> builder = GetDatasourceAction.INSTANCE.newRequestBuilder(federatedClient)
            .setId(virtualIndex.getDatasourceId());

         builder.execute(ActionListeners.wrap(getDatasourceResponse -> {
            // The datasource from the second lookup is handed to the query service together with
            // the record.
            final String defaultQuery = queryService.getDefaultQuery(getDatasourceResponse.getDatasource(), virtualIndex);
            listener.onResponse(new DefaultQueryResponse(getIndexResponse.getIndex(), getIndexResponse.getVersion(), true, defaultQuery));

         }, listener::onFailure));

      }, listener::onFailure));
   }

   /**
    * Turns a missing connector index into a NOT_FOUND answer with version 1, so deleting from an
    * empty setup succeeds. Other failures pass through unchanged.
    */
   private void deleteVirtualIndexSafely(final DeleteRequest2 request, final ActionListener<DeleteResponse2> listener) {

      removeVirtualIndex(request,
                         ContextPreservingActionListener.wrapPreservingContext(new ActionListener<DeleteResponse2>() {

                            @Override
                            public void onResponse(final DeleteResponse2 deleteIndexResponse) {
                               listener.onResponse(deleteIndexResponse);
                            }

                            @Override
                            public void onFailure(final Exception e) {
                               if (e instanceof IndexNotFoundException) {
                                  listener.onResponse(new DeleteResponse2(request.getIndex(), 1L, DocWriteResponse.Result.NOT_FOUND));
                               } else {
                                  listener.onFailure(e);
                               }
                            }
                         }, threadPool.getThreadContext()));
   }

   /**
    * Deletes the record document, conditionally on version when one is given. Only a DELETED
    * result changes the map and publishes metadata; any other result, such as NOT_FOUND, is
    * answered directly.
    */
   private void removeVirtualIndex(final DeleteRequest2 request, final ActionListener<DeleteResponse2> listener) {

      final DeleteRequest deleteRequest = new DeleteRequest(getIndexName(), "index", request.getIndex());

      if (request.getVersion() != null) {
         deleteRequest.version(request.getVersion());
      }

      final VirtualIndexService indexService = this;

      federatedClient.delete(deleteRequest,
                             ContextPreservingActionListener.wrapPreservingContext(ActionListeners.wrap(deleteResponse -> {
                                                                                      if (deleteResponse.getResult().equals(DocWriteResponse.Result.DELETED)) {

                                                                                         // Inside a lambda this still names the service
                                                                                         // instance, so the same monitor guards the map as
                                                                                         // everywhere else.
                                                                                         synchronized (this) {
                                                                                            if (indexService.virtualIndices.containsKey(request.getIndex())) {
                                                                                               // Removal is copy-on-write: a new map replaces the
                                                                                               // field, so a reference held by an earlier reader
                                                                                               // keeps its old contents.
                                                                                               final Map<String, VirtualIndex> replacement =
                                                                                                  new HashMap<>(indexService.virtualIndices);
                                                                                               replacement.remove(request.getIndex());
                                                                                               indexService.virtualIndices =
                                                                                                  new HashMap<>(replacement);
                                                                                            }
                                                                                         }

                                                                                         // The delete request serves as the acked request,
                                                                                         // and the caller is answered only after the metadata
                                                                                         // update succeeds.
                                                                                         submitMetadataUpdate(request,
                                                                                                              ActionListeners
                                                                                                                 .wrap(
                                                                                                                       clusterStateUpdateResponse -> listener.onResponse(new DeleteResponse2(deleteResponse
                                                                                                                                                                                                .getId(),
                                                                                                                                                                                             deleteResponse
                                                                                                                                                                                                .getVersion(),
                                                                                                                                                                                             deleteResponse
                                                                                                                                                                                                .getResult())),
                                                                                                                       listener::onFailure));
                                                                                      } else {
                                                                                         listener.onResponse(new DeleteResponse2(deleteResponse
                                                                                            .getId(), deleteResponse.getVersion(), deleteResponse.getResult()));
                                                                                      }
                                                                                   },
                                                                                                          listener::onFailure),
                                                                                        threadPool.getThreadContext()));
   }

   /**
    * Builds a get-mappings response for one virtual index. A missing datasource throws. Otherwise
    * a request with no types, or one that includes "record", gets the query service mapping under
    * the single type "record". Any other type list gets the index with no types; for example,
    * types ["doc"] yields an empty type map.
    */
   private void buildMappings(final MappingsRequest request,
                              final GetDatasourceResponse getDatasourceResponse,
                              final String indexName,
                              final VirtualIndex index,
                              final ActionListener<GetMappingsResponse> listener) throws IOException {

      if (!getDatasourceResponse.isExists()) {
         throw new ResourceNotFoundException(String.format("Datasource %s was not found.", index.getDatasourceId()));
      }

      final ImmutableOpenMap.Builder<String, ImmutableOpenMap<String, MappingMetaData>> indexMappingBuilder =
         ImmutableOpenMap.builder();
      final ImmutableOpenMap.Builder<String, MappingMetaData> typeMappingBuilder = ImmutableOpenMap.builder();

      final Datasource datasource = getDatasourceResponse.getDatasource();

      final String[] types = request.types();

      // ArrayUtils.contains returns false for a null array, so the null check in the following
      // condition is still needed for that case.
      final boolean hasDefaultType = ArrayUtils.contains(types, "record");

      if (types == null || types.length == 0 || hasDefaultType) {

         // Mapping retrieval is asynchronous, and the response is built inside its callback.
         queryService.getMapping(datasource, index, ActionListeners.wrap(mappingMetaData -> {
            typeMappingBuilder.put("record", mappingMetaData);
            indexMappingBuilder.put(indexName, typeMappingBuilder.build());
            final MappingsResponseBuilder mappingsResponse = new MappingsResponseBuilder(indexMappingBuilder.build());

            listener.onResponse(mappingsResponse.build());

         }, listener::onFailure));

      } else {
         // No type matched, so the index is reported with an empty type map and no query is made.
         indexMappingBuilder.put(indexName, typeMappingBuilder.build());
         final MappingsResponseBuilder response = new MappingsResponseBuilder(indexMappingBuilder.build());
         listener.onResponse(response.build());
      }

   }

   /**
    * Runs on the connector query executor and serves the first requested index only. The path is a
    * virtual index lookup, then a datasource lookup, then buildMappings.
    */
   public void getMappings(final MappingsRequest request, final ActionListener<GetMappingsResponse> listener) {

      final Executor queryExecutor = threadPool.executor("federate.connector.query");

      queryExecutor.execute(() -> {
         final String indexName = request.indices()[0];

         final GetVirtualIndexRequestBuilder indexRequestBuilder = new GetVirtualIndexRequestBuilder(federatedClient).setIndex(indexName);

         indexRequestBuilder.execute(ActionListeners.wrap(getIndexResponse -> {

            if (!getIndexResponse.isExists()) {
               // Thrown inside the wrapped handler when the record is missing, so the datasource
               // lookup is skipped.
               throw new ResourceNotFoundException(String.format("Virtual index %s was not found.", indexName));
            }

            final VirtualIndex index = getIndexResponse.getVirtualIndex();

            final GetDatasourceRequestBuilder<GetDatasourceRequest> builder = GetDatasourceAction.INSTANCE.newRequestBuilder(federatedClient)
               .setId(index.getDatasourceId());

            builder.execute(ActionListeners
               .wrap(getDatasourceResponse -> buildMappings(request, getDatasourceResponse, indexName, index, listener), listener::onFailure));

         }, listener::onFailure));

      });
   }

   /**
    * Same type rule as buildMappings, but the query service call is synchronous. A non-matching
    * type list returns the index with an empty type map.
    */
   private void buildFieldMappings(final GetFieldMappingsRequest request,
                                   final GetDatasourceResponse getDatasourceResponse,
                                   final String indexName,
                                   final VirtualIndex index,
                                   final ActionListener<GetFieldMappingsResponse> listener) throws IOException {

      if (!getDatasourceResponse.isExists()) {
         throw new ResourceNotFoundException(String.format("Datasource %s was not found.", index.getDatasourceId()));
      }

      final Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> indexMapping = new HashMap<>();
      final Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> typeMapping = new HashMap<>();

      final Datasource datasource = getDatasourceResponse.getDatasource();

      final String[] types = request.types();

      final boolean hasDefaultType = ArrayUtils.contains(types, "record");

      // For example, types ["record", "x"] still matches, and only "record" is filled.
      if (types == null || types.length == 0 || hasDefaultType) {

         final Map<String, GetFieldMappingsResponse.FieldMappingMetaData> result = queryService.getFieldMappings(datasource, index);
         typeMapping.put("record", result);
      }

      indexMapping.put(indexName, typeMapping);
      final FieldMappingsResponseBuilder response = new FieldMappingsResponseBuilder(indexMapping);
      listener.onResponse(response.build());
   }

   /**
    * Mirrors getMappings for field mappings: it runs on the query executor and uses the first
    * requested index only.
    */
   public void getFieldMappings(final GetFieldMappingsRequest request, final ActionListener<GetFieldMappingsResponse> listener) {

      final Executor queryExecutor = threadPool.executor("federate.connector.query");

      queryExecutor.execute(() -> {

         // Only the first index name is used; any further names in the request are ignored.
         final String indexName = request.indices()[0];

         final GetVirtualIndexRequestBuilder indexRequestBuilder = new GetVirtualIndexRequestBuilder(federatedClient).setIndex(indexName);

         indexRequestBuilder.execute(ActionListeners.wrap(getIndexResponse -> {

            if (!getIndexResponse.isExists()) {
               throw new ResourceNotFoundException(String.format("Virtual index %s was not found.", indexName));
            }

            final VirtualIndex index = getIndexResponse.getVirtualIndex();

            final GetDatasourceRequestBuilder<GetDatasourceRequest> builder = GetDatasourceAction.INSTANCE.newRequestBuilder(federatedClient)
               .setId(index.getDatasourceId());

            builder.execute(ActionListeners
               .wrap(getDatasourceResponse -> buildFieldMappings(request, getDatasourceResponse, indexName, index, listener),
                     listener::onFailure));

         }, listener::onFailure));

      });
   }

   /**
    * Resolves the record and its datasource for the first requested index, then delegates the
    * search to the query service. The task may be null and is passed on unchanged.
    */
   public void search(final SearchRequest searchRequest, final ActionListener<SearchResponse> listener, @Nullable CancellableTask task) {
      final String indexName = searchRequest.indices()[0];

      getQueryContext(indexName, ActionListeners.wrap(getQueryContextResponse -> {
         queryService.search(searchRequest,
                             getQueryContextResponse.getVirtualIndex(),
                             getQueryContextResponse.getDatasource(), ActionListeners.wrap(listener::onResponse, listener::onFailure), task);
      }, listener::onFailure));
   }

   /**
    * Convenience overload that searches without a cancellable task.
    */
   public void search(final SearchRequest searchRequest, final ActionListener<SearchResponse> listener) {
      search(searchRequest, listener, null);
   }

   /**
    * Field capabilities for the first requested index, resolved through the same query context as
    * search.
    */
   public void getFieldCaps(final FieldCapsRequest capsRequest, final ActionListener<FieldCapsResponse> listener) {
      final String indexName = capsRequest.indices()[0];

      getQueryContext(indexName, ActionListeners.wrap(getQueryContextResponse -> {
         queryService.getFieldCaps(capsRequest,
                               getQueryContextResponse.getVirtualIndex(),
                               getQueryContextResponse.getDatasource(),
                              ActionListeners.wrap(listener::onResponse, listener::onFailure));
      }, listener::onFailure));
   }

   /**
    * Performs the two sequential lookups shared by search and field caps. A missing virtual index
    * or missing datasource raises ResourceNotFoundException; success yields a context holding
    * both.
    */
   private void getQueryContext(final String indexName, final ActionListener<QueryContext> listener) {

      final GetVirtualIndexRequestBuilder getIndexRequestBuilder = new GetVirtualIndexRequestBuilder(federatedClient).setIndex(indexName);

      getIndexRequestBuilder.execute(ActionListeners.wrap(getIndexResponse -> {

         if (!getIndexResponse.isExists()) {
            throw new ResourceNotFoundException(String.format("Virtual index %s was not found.", indexName));
         }

         final VirtualIndex index = getIndexResponse.getVirtualIndex();

         final GetDatasourceRequestBuilder<GetDatasourceRequest> builder = GetDatasourceAction.INSTANCE.newRequestBuilder(federatedClient)
            .setId(index.getDatasourceId());

         builder.execute(ActionListeners.wrap(getDatasourceResponse -> {
            // Unlike getDefaultQuery, this path checks that the datasource exists before building
            // the context.
            if (!getDatasourceResponse.isExists()) {
               throw new ResourceNotFoundException(String.format("Datasource %s was not found.", index.getDatasourceId()));
            }

            final QueryContext context = new QueryContext(index, getDatasourceResponse.getDatasource());

            listener.onResponse(context);

         }, listener::onFailure));

      }, listener::onFailure));

   }

   @Override
   protected void doStart() {
      logger.info("Starting virtual index service");
      // Resetting the flag lets a restarted service run load attempts again.
      stopped.set(false);
   }

   @Override
   protected void doStop() {
      logger.info("Stopping virtual index service");
      // Stopping ends the health wait loop at its next check and detaches the cluster listener, so
      // no new load is triggered.
      stopped.set(true);
      clusterService.removeListener(this);
   }

   @Override
   protected void doClose() {
      // Also detaches the listener for a component closed without an explicit stop.
      clusterService.removeListener(this);
   }

   @Override
   public void clusterChanged(final ClusterChangedEvent event) {
      // Wait until the cluster state has been recovered
      if (event.state().getBlocks().hasGlobalBlock(GatewayService.STATE_NOT_RECOVERED_BLOCK)) {
         // Events arriving before the state is recovered are ignored and leave the master flag
         // unchanged.
         return;
      }

      // Load the virtual indices once when this node becomes the master
      if (event.localNodeMaster()) {
         // compareAndSet starts the load only on the transition to master, not on every later
         // event while this node stays master.
         if (isMaster.compareAndSet(false, true)) {
            logger.info("Loading virtual indices");
            scheduleLoadVirtualIndices();
         }
      } else {
         // Losing mastership clears the flag, so a later re-election loads again and master-only
         // calls are refused in the meantime.
         isMaster.compareAndSet(true, false);
      }
   }

   /**
    * Scroll request over the connector index: sorted by _uid ascending, maxSize hits per page,
    * with a keep-alive of the connector timeout. A missing index gives no hits instead of an
    * error.
    */
   private SearchRequest buildScrollRequest(final int maxSize) {

      return new SearchRequest(getIndexName()).indicesOptions(IndicesOptions.fromOptions(true, // ignore_unavailable
                                                                                         true, // allow_no_indices
                                                                                         true, // expand_to_open_indices
                                                                                         false) // expand_to_closed_indices
      ).scroll(ConnectorSettings.TIMEOUT).source(new SearchSourceBuilder().sort("_uid", SortOrder.ASC).size(maxSize));
   }

   /**
    * Reads every record straight from the connector index by scroll, not from the in-memory map,
    * and parses each hit with the same validation as the load path.
    */
   public Map<String, VirtualIndex> getVirtualIndices() {

      return ScrollSearch.scroll(federatedClient, buildScrollRequest(500), (Function<SearchHit, VirtualIndex>) this::parseVirtualIndex);
   }
}

/*
 * Intercepts index-scoped actions ahead of nearly all other filters and, when every index they
 * name resolves to a virtual index, answers them through connector actions instead of letting the
 * chain proceed. apply sends each multi-get to the connector multi-get. It passes on requests with
 * no index list, planner and index search requests, and index creation. For everything else it
 * resolves the names: a paginated join on virtual indices fails, a mix of virtual and plain names
 * proceeds unchanged, and requests on virtual indices only are switched by action name to the
 * private helpers. Most helpers flag the reply with a virtual-index response header and, when
 * exactly one virtual index is named, its datasource id, and they wrap their listeners so those
 * headers reach the caller.
 */
package io.siren.federate.connector.filter;

import io.siren.federate.connector.action.document.get.GetDocumentAction;
import io.siren.federate.connector.fieldcaps.FieldMappingsResponseBuilder;
import io.siren.federate.connector.action.index.mappings.ConnectorFieldCapabilitiesAction;
import io.siren.federate.connector.action.index.mappings.FieldCapabilitiesRequest2;
import io.siren.federate.connector.action.index.mappings.FieldCapabilitiesRequestBuilder;
import io.siren.federate.connector.action.index.search.IndexSearchRequest;
import io.siren.federate.connector.action.search.ConnectorSearchAction;
import io.siren.federate.connector.action.search.VirtualIndexSearchRequest;
import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.action.search.lock.CreateSearchLockAction;
import io.siren.federate.connector.action.search.lock.ReleaseSearchLockAction;
import io.siren.federate.connector.mget.MultiGetActionType;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.connector.virtualindex.VirtualIndexResolver;
import io.siren.federate.core.searchcontext.IndexFieldCapsResponse;
import io.siren.federate.core.action.fingerprint.FingerprintResponse;
import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.prefilter.PrefilterResponse;
import io.siren.federate.core.action.search.lock.CreateLockRequest;
import io.siren.federate.core.action.search.lock.CreateLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockRequest;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse.FieldMappingMetadata;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilities;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.action.support.ActionFilterChain;
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.logging.DeprecationCategory;
import org.elasticsearch.common.logging.DeprecationLogger;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.XContentFactory;

public class VirtualIndexActionFilter implements ActionFilter {

  /**
   * The per-index form of the field capabilities action; it is a compile-time constant so that it
   * can serve as a switch case label in apply.
   */
  private static final String FIELD_CAPS_INDEX_ACTION = "indices:data/read/field_caps[index]";

  private final Client client;

  private final ThreadPool threadPool;
  private final VirtualIndexResolver virtualIndexResolver;

  protected final Logger logger;

  private static final DeprecationLogger deprecationLogger = DeprecationLogger
      .getLogger(VirtualIndexActionFilter.class);
  private static final String CONNECTORS_API_CATEGORY = "connectors-api";
  private static final String DEPRECATION_MESSAGE_FORMAT = "%s action on virtual indices is deprecated and will be removed in future versions.";

  @Inject
  public VirtualIndexActionFilter(VirtualIndexResolver virtualIndexResolver, Client client,
      ThreadPool threadPool) {

    this.client = client;
    this.threadPool = threadPool;
    this.virtualIndexResolver = virtualIndexResolver;

    logger = LogManager.getLogger(getClass());

  }

  @Override
  public int order() {
    // Filters run in ascending order, so this value puts the filter ahead of every other filter
    // except one ordered at Integer.MIN_VALUE; virtual-index requests are answered before later
    // filters see them.
    return Integer.MIN_VALUE + 1;
  }

  /**
   * Called before each connector call, so the header is already in the thread context that the
   * context-preserving listener captures and restores with the reply.
   */
  private void markVirtualIndex() {
    threadPool.getThreadContext().addResponseHeader("Siren-Is-VirtualIndex", "1");
  }

  /**
   * With exactly one entry, the join yields a single id: a map of "vi1" to an index with
   * datasource "ds1" gives the header "ds1". Zero or several entries add no header.
   */
  private void addDatasourceHeader(Map<String, VirtualIndex> resolvedVirtualIndices) {
    if (resolvedVirtualIndices.size() != 1) {
      return;
    }
    String header = resolvedVirtualIndices.values().stream()
        .map(v -> v.getDatasourceId())
        .collect(Collectors.joining(","));
    threadPool.getThreadContext().addResponseHeader("Siren-Datasource", header);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <Request extends ActionRequest, Response extends ActionResponse> void apply(
      Task task, final String actionName, final Request request,
      final ActionListener<Response> actionListener,
      ActionFilterChain<Request, Response> actionFilterChain) {

    // Hands the request, unchanged, to the next filter; branches that do not answer the request
    // themselves run this to pass it on.
    Runnable proceed = () -> actionFilterChain.proceed(task, actionName, request, actionListener);

    // A multi-get names an index per item: the connector's multi-get answers the items of virtual
    // indices and hands the others to the host's shard action.
    if (actionName.equals("indices:data/read/mget")) {
      client.execute(MultiGetActionType.INSTANCE, (MultiGetRequest) request, (ActionListener<MultiGetResponse>) actionListener);
      return;
    }

    // Without an index list there is nothing to resolve, and planner and index search requests are
    // always left to the host chain.
    if (!(request instanceof IndicesRequest) || request instanceof PlannerRequest || request instanceof IndexSearchRequest) {
      proceed.run();
      return;
    }

    logger.trace(() -> logger.getMessageFactory().newMessage("Action {}, indices {}",
      actionName, StringUtils.join(((IndicesRequest) request).indices())));

    IndicesRequest indicesRequest = (IndicesRequest) request;
    if (indicesRequest.indices() == null) {
      proceed.run();
      return;
    }
    // Index creation is never redirected, whatever name it carries.
    if (actionName.equals("indices:admin/create")) {
      proceed.run();
      return;
    }

    // Keys of the map are the requested names that matched a virtual index, and esIndices keeps
    // the other names. For example, ["vi", "logs"] with only "vi" virtual gives esIndices
    // ["logs"], and the original request then proceeds on both names, because proceed uses the
    // request and not esIndices.
    Map<String, VirtualIndex> resolved = virtualIndexResolver.resolve(indicesRequest.indices());
    logger.trace("Resolved {} virtual indices.", resolved.size());
    String[] esIndices = indicesRequest.indices();
    if (resolved.size() > 0) {
      esIndices = Arrays.stream(indicesRequest.indices())
        .filter(name -> !resolved.containsKey(name))
        .toArray(String[]::new);
      // Checked before the mixed case, so a lock request that asks for a point-in-time cache fails
      // as soon as any virtual index is named, even alongside plain indices.
      if (isPaginatedJoin(indicesRequest)) {
        actionListener.onFailure(new IllegalArgumentException(String.format("%s [%s]",
          "Paginate a join on virtual indices is not supported",
          String.join(",", resolved.keySet()))));
        return;
      } else if (esIndices.length > 0) {
        proceed.run();
        return;
      }
    }
    // Past this check, every requested name is a virtual index.
    if (resolved.size() == 0) {
      proceed.run();
      return;
    }

    // Writes and deletes throw instead of calling the listener, so their error leaves apply
    // itself. Actions without a case here proceed to the host chain.
    switch (actionName) {
      case "indices:data/read/federate/planner/prefilter":
        sendPrefilter(resolved, actionListener);
        break;
      case "indices:data/read/federate/search/lock/create":
        createLock(proceed, resolved, indicesRequest, (ActionListener<CreateLockResponse>)actionListener);
        break;
      case "indices:data/read/federate/search/lock/release":
        releaseLock(proceed, resolved, indicesRequest, (ActionListener<ReleaseLockResponse>)actionListener);
        break;
      case "indices:data/read/field_caps":
        deprecationLogger.critical(DeprecationCategory.API, CONNECTORS_API_CATEGORY, String.format(DEPRECATION_MESSAGE_FORMAT, "Get field capabilities"));
        fieldCapabilities(resolved, request, actionListener);
        break;
      case FIELD_CAPS_INDEX_ACTION:
        deprecationLogger.critical(DeprecationCategory.API, CONNECTORS_API_CATEGORY, String.format(DEPRECATION_MESSAGE_FORMAT, "Get index field capabilities"));
        indexFieldCapabilities(resolved, request, actionListener);
        break;
      case "indices:data/write/index":
        throw new ElasticsearchException("Updating data on virtual indices is not supported.");
      case "indices:data/write/delete":
        throw new ElasticsearchException("Deleting data on virtual indices is not supported.");
      case "indices:data/read/federate/fingerprint":
        fingerprint(actionListener);
        break;
      case "indices:data/read/search":
        search(request, actionListener);
        break;
      case "indices:admin/mappings/get":
      case "indices:admin/mappings/fields/get":
        mappings(resolved, indicesRequest, actionListener);
        break;
      case "indices:data/read/get":
        addDatasourceHeader(resolved);
        // Here the datasource header is added before the call, while the other helpers add it when
        // the response arrives.
        client.execute(GetDocumentAction.INSTANCE, (GetRequest) request, (ActionListener<GetResponse>) actionListener);
        break;
      default:
        proceed.run();
    }

  }

  /**
   * A join counts as paginated when the lock-create request asks for a point-in-time cache.
   */
  private boolean isPaginatedJoin(IndicesRequest request) {
    if (request instanceof CreateLockRequest) {
      CreateLockRequest lockRequest = (CreateLockRequest) request;
      return lockRequest.isInitPointInTimeCache();
    }
    return false;
  }

  private <Response extends ActionResponse> void sendPrefilter(Map<String, VirtualIndex> resolved,
      final ActionListener<Response> actionListener) {
    // Answers at once with the names of the resolved virtual indices, without a connector call.
    actionListener.onResponse((Response) new PrefilterResponse(resolved.keySet()));
  }

  private void createLock(Runnable proceed, Map<String, VirtualIndex> resolved,
      IndicesRequest indicesRequest, ActionListener<CreateLockResponse> actionListener) {

    CreateLockRequest lockRequest = (CreateLockRequest) indicesRequest;
    if (lockRequest.isInitPointInTimeCache()) {
      markVirtualIndex();
      client.execute(CreateSearchLockAction.INSTANCE, lockRequest,
                      ContextPreservingActionListener.wrapPreservingContext(new ActionListener<CreateLockResponse>() {
              @Override
              public void onResponse(CreateLockResponse response) {
                addDatasourceHeader(resolved);
                actionListener.onResponse(response);
              };

              @Override
              public void onFailure(Exception e1){
                actionListener.onFailure(e1);
              }

      }, threadPool.getThreadContext()));
    } else {
      // With exactly one virtual index, the request is renamed to that index's getIndexName before
      // it proceeds. For example, ["vi"] resolving to an index named "x" proceeds on ["x"]. With
      // several virtual indices the names stay as requested.
      if (resolved.size() == 1) {
        lockRequest.indices(new String[] { resolved.get(indicesRequest.indices()[0]).getIndexName() });
      }
      proceed.run();
    }

  }

  private void releaseLock(Runnable proceed, Map<String, VirtualIndex> resolved, IndicesRequest indicesRequest,
      ActionListener<ReleaseLockResponse> actionListener) {

    ReleaseLockRequest lockRequest = (ReleaseLockRequest) indicesRequest;
    // A release request carries only the locks to release, not the flag of the request that
    // created them: locks on virtual indices can only be released by the connector.
    markVirtualIndex();
      client.execute(ReleaseSearchLockAction.INSTANCE, lockRequest,
              ContextPreservingActionListener.wrapPreservingContext(new ActionListener<ReleaseLockResponse>() {
                @Override
                public void onResponse(ReleaseLockResponse response) {
                  addDatasourceHeader(resolved);
                  actionListener.onResponse(response);
                };

                @Override
                public void onFailure(Exception e1){
                  actionListener.onFailure(e1);
                }

      }, threadPool.getThreadContext()));
  }

  private <Request extends ActionRequest, Response extends ActionResponse> void fieldCapabilities(Map<String, VirtualIndex> resolved, Request request,
          final ActionListener<Response> actionListener) {

    FieldCapabilitiesRequest2 fieldCapsRequest;
    try {
      // Converting to the connector's request form can throw IOException. The error then goes to
      // the listener and no connector call is made.
      fieldCapsRequest = FieldCapabilitiesRequest2.of((FieldCapabilitiesRequest) request);
    } catch (IOException e) {
      actionListener.onFailure(e);
      return;
    }
    markVirtualIndex();
    client.execute(ConnectorFieldCapabilitiesAction.INSTANCE, fieldCapsRequest,
      ContextPreservingActionListener.wrapPreservingContext(new ActionListener<IndexFieldCapsResponse>() {
        @Override
        public void onResponse(IndexFieldCapsResponse connectorFieldCapabilitiesResponse) {
          try {
            addDatasourceHeader(resolved);
            // The connector answer is converted back to the host field capabilities response; a
            // failed conversion is also reported through the listener.
            actionListener.onResponse((Response)connectorFieldCapabilitiesResponse.toFieldCapabilitiesResponse());
          } catch (IOException e1) {
            actionListener.onFailure(e1);
          }
        }

        @Override
        public void onFailure(Exception e2) {
          actionListener.onFailure(e2);
        }

      },
              threadPool.getThreadContext()));
  }

  private <Request extends ActionRequest, Response extends ActionResponse> void indexFieldCapabilities(
      Map<String, VirtualIndex> resolved, Request request, final ActionListener<Response> actionListener) {
      // Only the fields and the index names of the incoming request are copied into the builder.
      FieldCapabilitiesRequestBuilder builder = new FieldCapabilitiesRequestBuilder( client);
      builder.setFields(((FieldCapabilitiesRequest)request).fields());
      builder.setIndices(((IndicesRequest)request).indices());
      markVirtualIndex();
      builder.execute(ContextPreservingActionListener.wrapPreservingContext(
                      new ActionListener<IndexFieldCapsResponse>() {
                          @Override
                          public void onResponse(IndexFieldCapsResponse connectorFieldCapabilitiesResponse) {
                            try {
                             addDatasourceHeader(resolved);
                             actionListener.onResponse((Response)connectorFieldCapabilitiesResponse.toFieldCapabilitiesResponse());
                            } catch (Exception e) {
                             actionListener.onFailure(e);
                            }
                          };

                          @Override
                          public void onFailure(Exception e1){
                            actionListener.onFailure(e1);
                          }
                      },
                      threadPool.getThreadContext()));

  }

  /**
   * The mappings of a virtual index are those of its fields, as the connector field capabilities
   * action answers them: metadata fields aside, each field is mapped to its type, under the
   * "properties" of an object parent or the "fields" of any other parent. That action answers for
   * the first index, so the mappings are named after it.
   */
  private <Response extends ActionResponse> void mappings(Map<String, VirtualIndex> resolved, IndicesRequest request,
      final ActionListener<Response> actionListener) {
    // Only the first requested index is queried and named in the answer.
    String index = request.indices()[0];
    // A field mappings request limits the fields to those it names; a plain mappings request asks
    // for every field with "*".
    GetFieldMappingsRequest fieldsRequest = request instanceof GetFieldMappingsRequest r ? r : null;
    FieldCapabilitiesRequest2 capsRequest = new FieldCapabilitiesRequest2(new String[] { index },
        fieldsRequest == null ? new String[] { "*" } : fieldsRequest.fields(), request.indicesOptions());
    markVirtualIndex();
    client.execute(ConnectorFieldCapabilitiesAction.INSTANCE, capsRequest, ContextPreservingActionListener.wrapPreservingContext(
        ActionListener.wrap((IndexFieldCapsResponse response) -> {
          addDatasourceHeader(resolved);
          // The TreeMap sorts names so that a prefix comes first. For example, "user" (object),
          // "user.name" (text) and "user.name.raw" (keyword) give properties {user: {type: object,
          // properties: {name: {type: text, fields: {raw: {type: keyword}}}}}}.
          Map<String, Map<String, FieldCapabilities>> caps = new TreeMap<>(response.toFieldCapabilitiesResponse().get());
          Map<String, Object> properties = new HashMap<>();
          Map<String, Map<String, Object>> fieldMappings = new HashMap<>();
          // a parent sorts before its sub-fields
          for (Map.Entry<String, Map<String, FieldCapabilities>> field : caps.entrySet()) {
            // Only the first entry of the field's per-type capabilities is read, so a field with
            // several types takes the type that this iteration yields first.
            FieldCapabilities fieldCaps = field.getValue().values().iterator().next();
            if (fieldCaps.isMetadataField()) {
              continue;
            }
            String name = field.getKey();
            Map<String, Object> mapping = new HashMap<>(Map.of("type", fieldCaps.getType()));
            int dot = name.lastIndexOf('.');
            // When the dotted prefix has no recorded mapping, as happens for a skipped metadata
            // parent, the field goes to the top-level properties under its full dotted name. For
            // example, "a.b" with no "a" is stored under the key "a.b".
            Map<String, Object> parent = dot < 0 ? null : fieldMappings.get(name.substring(0, dot));
            String leaf = parent == null ? name : name.substring(dot + 1);
            ((Map<String, Object>) (parent == null ? properties : parent.computeIfAbsent(
                List.of("object", "nested").contains(parent.get("type")) ? "properties" : "fields", k -> new HashMap<>())))
                .put(leaf, mapping);
            // The same map object is nested in its parent and recorded here, so sub-fields added
            // later show up in both places and in the per-field output below.
            fieldMappings.put(name, mapping);
          }
          // a field's mapping holds those of its sub-fields
          Map<String, FieldMappingMetadata> fields = new HashMap<>();
          for (Map.Entry<String, Map<String, Object>> field : fieldMappings.entrySet()) {
            // Each field's mapping is keyed by its last name segment, so "user.name" becomes
            // {name: {type: text, fields: {...}}}.
            String leaf = field.getKey().substring(field.getKey().lastIndexOf('.') + 1);
            fields.put(field.getKey(), new FieldMappingMetadata(field.getKey(),
                BytesReference.bytes(XContentFactory.jsonBuilder().map(Map.of(leaf, field.getValue())))));
          }
          // A plain mappings request gets one "_doc" mapping holding all properties; a field
          // mappings request gets the per-field metadata under the index and "_doc".
          actionListener.onResponse((Response) (fieldsRequest == null
              ? new GetMappingsResponse(Map.of(index, new MappingMetadata("_doc", Map.of("properties", properties))))
              : FieldMappingsResponseBuilder.buildFieldMappingsResponse(Map.of(index, Map.of("_doc", fields)))));
        }, actionListener::onFailure), threadPool.getThreadContext()));
  }

  private <Request extends ActionRequest, Response extends ActionResponse> void search(Request request,
          final ActionListener<Response> actionListener) {

    // Unlike the other helpers, this one adds no response headers and does not wrap its listener
    // with the thread context.
    client.execute(ConnectorSearchAction.INSTANCE, new VirtualIndexSearchRequest((SearchRequest)request),
      new ActionListener<VirtualIndexSearchResponse>() {
        @Override
        public void onResponse(VirtualIndexSearchResponse response) {
          actionListener.onResponse((Response)response.getSearchResponse());
        }

        @Override
        public void onFailure(Exception e) {
          actionListener.onFailure(e);
        }

      });
  }

  private <Response extends ActionResponse> void fingerprint(final ActionListener<Response> actionListener) {
    try {
      // The fingerprint is built locally. A creation failure is reported with a fixed message, and
      // the IOException is not passed on.
      actionListener.onResponse((Response) FingerprintResponse.create());
    } catch (IOException e) {
      actionListener.onFailure(new Exception("Could not create a virtual fingerprint version response"));
    }
  }
}

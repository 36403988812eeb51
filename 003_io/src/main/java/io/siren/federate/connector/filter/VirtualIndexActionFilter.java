/*
 * Intercepts Elasticsearch transport actions and answers those aimed at a virtual index through
 * connector actions, leaving all other traffic to the normal filter chain. apply first sends two
 * request types to the connector's scroll and clear-scroll actions when ConnectorRequestUtils says
 * so. For other index-scoped requests it resolves the index names through IndexIdentifiers.
 * Requests that touch no virtual index, or that mix virtual and ordinary indices, proceed
 * untouched. A single resolved virtual index is then served per action name by a connector action
 * run on the node client, with its result converted back to the expected response type and
 * response headers added to the thread context.
 */
package io.siren.federate.connector.filter;

import io.siren.federate.connector.transport.VirtualFieldCapabilitiesResponse;
import io.siren.federate.connector.transport.GetIndexResponseBuilder;
import io.siren.federate.connector.action.admin.indices.FieldCapsAction;
import io.siren.federate.connector.action.admin.indices.FieldCapsRequest;
import io.siren.federate.connector.action.admin.indices.FieldCapsRequestBuilder;
import io.siren.federate.connector.action.admin.indices.FieldMappingsAction;
import io.siren.federate.connector.action.admin.indices.FieldMappingsRequestBuilder;
import io.siren.federate.connector.action.admin.indices.MappingsAction;
import io.siren.federate.connector.action.admin.indices.MappingsRequestBuilder;
import io.siren.federate.connector.search2.ConnectorInternalRequest;
import io.siren.federate.connector.get2.ConnectorGetAction;
import io.siren.federate.connector.mget.ConnectorMultiGetAction;
import io.siren.federate.connector.action.search.ConnectorClearScrollAction;
import io.siren.federate.connector.action.search.ConnectorClearScrollRequest;
import io.siren.federate.connector.action.search.ConnectorSearchAction;
import io.siren.federate.connector.action.search.ConnectorSearchRequest;
import io.siren.federate.connector.action.search.ConnectorSearchResponse;
import io.siren.federate.connector.action.search.ConnectorSearchScrollAction;
import io.siren.federate.connector.action.search.ConnectorSearchScrollRequest;
import io.siren.federate.connector.virtualindex.TableInfo;
import io.siren.federate.connector.virtualindex.IndexIdentifiers;
import io.siren.federate.connector.query.ConnectorRequestUtils;
import io.siren.federate.core.action.internal.CoreInternalRequest;
import io.siren.federate.core.action.version.ClusterIndicesVersionResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesAction;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesIndexRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.get.GetAction;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.MultiGetAction;
import org.elasticsearch.action.get.MultiGetShardRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.search.b;
import org.elasticsearch.action.search.p;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.action.support.ActionFilterChain;
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from injected collaborators, so one instance can serve concurrent requests;
 * every outcome of apply either calls proceed on the chain, completes the listener directly, hands
 * the listener to a connector action, or throws.
 */
public class VirtualIndexActionFilter implements ActionFilter {

   /*
    Routes actions that target a single virtual index to the connector's own actions.
    Writes and deletes on virtual indices fail; everything else continues down the filter chain.
   */

    private final String fieldCapsIndexAction = String.format("%s[index]", FieldCapabilitiesAction.NAME);
    /**
     * Per-shard multi-get action name, made by appending "[shard]" to the multi-get action name;
     * compared with the action string in apply, just like the per-index field-caps name declared
     * above it.
     */
    private static final String mgetShardAction = String.format("%s[shard]", MultiGetAction.NAME);

    private final Client client;
    private final ThreadPool threadPool;
    /**
     * Maps request index names to TableInfo entries for the virtual ones; the key set of its
     * result decides which names count as virtual.
     */
    private final IndexIdentifiers virtualIndexResolver;

    /**
     * Read only when building get-index responses, to fetch each virtual index's settings from
     * cluster metadata.
     */
    private final ClusterService clusterService;
    /**
     * Created from getClass(), so a subclass logs under its own name.
     */
    protected final Logger logger;

    /**
     * Stores the injected collaborators; the settings argument is not kept.
     */
    @Inject
    public VirtualIndexActionFilter(Settings settings, final IndexIdentifiers virtualIndexResolver,
                                    final Client client, final ClusterService clusterService, ThreadPool threadPool) {
        this.client = client;
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        this.virtualIndexResolver = virtualIndexResolver;
        this.logger = LoggerFactory.getLogger(getClass());
    }

    /**
     * The order of this filter. Low-numbered filters have priority over high-numbered filters.
     */
    @Override
    public int order() {
        // One above Integer.MIN_VALUE, so only a filter registered at exactly MIN_VALUE can run
        // before this one.
        return Integer.MIN_VALUE + 1;
    }

    //-------------------
    // Private methods
    //-------------------

    private void addVirtualIndexHeader() {
        // Puts "Siren-Is-VirtualIndex: 1" on the current thread context; apply calls it before
        // dispatching field-caps, mapping and get-index requests and when answering an exists
        // check.
        threadPool.getThreadContext().addResponseHeader(
                "Siren-Is-VirtualIndex",
                "1");
    }

    /**
     * Adds the datasource of the resolved table as a response header, but only when exactly one
     * virtual index was resolved; with zero or several entries nothing is written.
     */
    private void addDatasourceHeader(Map<String, TableInfo> resolvedVirtualIndices) {
        if (resolvedVirtualIndices.size() != 1) {
            return;
        }

        // With the single entry guaranteed above, the join yields just that one datasource string
        // and never a comma.
        String header = resolvedVirtualIndices.values()
                .stream()
                .map(TableInfo::getDatasource)
                .collect(Collectors.joining(","));
        threadPool.getThreadContext().addResponseHeader(
                "Siren-Datasource",
                header);
    }

    /**
     * Decides per request whether to pass it on or serve it from the connector; the listener must
     * be completed exactly once, so each branch either runs proceed, answers the listener or hands
     * it to a client action, and then returns.
     */
    @Override
    public <Request extends ActionRequest, Response extends ActionResponse> void apply(Task task, final String s,
                                                                                       Request request, ActionListener<Response> actionListener,
                                                                                       ActionFilterChain<Request, Response> actionFilterChain) {

        // Forwards the original request and listener unchanged; every bypass path runs this and
        // returns at once.
        Runnable proceed = () -> actionFilterChain.proceed(task, s, request, actionListener);

        // These two request types are decided by ConnectorRequestUtils alone, before any index
        // resolution, and the method always returns after either branch.
        if (request instanceof p) {
            if (ConnectorRequestUtils.isVirtualScroll((SearchScrollRequest) request)) {
                // The request is wrapped in the connector's scroll request and the caller's
                // listener receives the connector response directly.
                client.execute(ConnectorSearchScrollAction.INSTANCE, new ConnectorSearchScrollRequest((SearchScrollRequest) request), actionListener);
            } else {
                proceed.run();
            }
            return;
        }
        else if (request instanceof b) {
            if (ConnectorRequestUtils.isVirtualClearScroll((ClearScrollRequest) request)) {
                // Same pattern as the scroll case, using the connector's clear-scroll action and
                // request wrapper.
                client.execute(ConnectorClearScrollAction.INSTANCE, new ConnectorClearScrollRequest((ClearScrollRequest) request), actionListener);
            } else {
                proceed.run();
            }
            return;
        }
        else if (request instanceof IndicesRequest && !(request instanceof CoreInternalRequest) && !(request instanceof ConnectorInternalRequest)) {
            // Only index-scoped requests that are neither CoreInternalRequest nor
            // ConnectorInternalRequest reach resolution; everything else proceeds in the else
            // branch.
            logger.trace("Action {}, indices {}", s, StringUtils.join(((IndicesRequest) request).indices()));
        } else {
            proceed.run();
            return;
        }

        IndicesRequest indicesRequest = (IndicesRequest) request;

        // A request with no index array cannot target a virtual index, so it proceeds.
        if (indicesRequest.indices() == null) {
            proceed.run();
            return;
        }

        // Skip index creation
        if (s.equals("indices:admin/create")) {
            // Creation is passed on before resolution, so the resolver never sees names for
            // indices being created.
            proceed.run();
            return;
        }

        // Result is keyed by virtual index name; an empty map means no requested name is virtual.
        final Map<String, TableInfo> resolved = virtualIndexResolver.resolveVirtualIndices(indicesRequest.indices());
        logger.trace("Resolved {} virtual indices.", resolved.size());

        // Starts as the full request array and is replaced only when something resolved; with
        // nothing resolved it keeps every original name.
        String[] esIndices = indicesRequest.indices();
        if (resolved.size() > 0) {
            final Set<String> indicesSet = resolved.keySet();

            // Each name is parsed by IndexIdentifiers and the virtual ones are dropped; for
            // indices ["logs", "vi"] where only "vi" resolves, esIndices is ["logs"], its length
            // is 1, and the whole request proceeds unchanged.
            esIndices = Arrays.stream(indicesRequest.indices()).map(index -> IndexIdentifiers.parse(index).getIndexName())
                    .filter(index -> !indicesSet.contains(index))
                    .toArray(String[]::new);

            // If some indices are non-virtual indices, then bypass
            if (esIndices.length > 0) {
                proceed.run();
                return;
            }
        }


        // Should fail if more than one is returned
        if (resolved.size() > 1) {
            // Thrown synchronously out of apply, not sent to the listener; past this check
            // resolved holds zero or one entry.
            throw new ElasticsearchException("Operations on multiple virtual indices are currently not supported.");
        }


        // Top-level field-capabilities request: with no virtual index it proceeds, otherwise it is
        // converted to the connector's FieldCapsRequest.
        if (s.equals(FieldCapabilitiesAction.NAME)){
            if(resolved.size() == 0){
                proceed.run();
                return;
            }else{
                FieldCapsRequest fieldCapsRequest;
                try{
                    // Conversion can throw IOException, which is reported through the listener
                    // instead of being thrown out of apply.
                    fieldCapsRequest = new FieldCapsRequest((FieldCapabilitiesRequest) request);
                }catch(IOException ex){
                    actionListener.onFailure(ex); return;
                }
                // Header is added on the calling thread before dispatch; the datasource header is
                // added later inside the callback.
                addVirtualIndexHeader();
                // The wrapper restores the caller's thread context when the callback runs, so
                // headers written there go to the original request's context.
                client.execute(FieldCapsAction.INSTANCE, fieldCapsRequest, ContextPreservingActionListener.wrapPreservingContext(new ActionListener<VirtualFieldCapabilitiesResponse>() {
                    public void handleFieldCapsResponse(VirtualFieldCapabilitiesResponse connectorFieldCapabilitiesResponse) {
                        try {
                            addDatasourceHeader(resolved);
                            // toResponse turns the connector result back into the Elasticsearch
                            // type; its IOException becomes a listener failure.
                            actionListener.onResponse((Response) connectorFieldCapabilitiesResponse.toResponse());
                        } catch (IOException e) {
                            actionListener.onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        actionListener.onFailure(e);
                    }

                    @Override
                    public void onResponse(VirtualFieldCapabilitiesResponse response) {
                        handleFieldCapsResponse(response);
                    }
                }, threadPool.getThreadContext()));
                return;
            }
        }

        else if (s.equals(fieldCapsIndexAction)){
            // Per-index field-caps sub-request; the connector request is rebuilt from its fields
            // and the original index names.
            if(resolved.size() == 0){
                proceed.run();
                return;
            }else{
                FieldCapsRequestBuilder builder = FieldCapsAction.INSTANCE.newBuilder(client);

                // The fields array is copied as is; which fields appear in the answer is left to
                // the connector action.
                builder.setFields((String[]) ((FieldCapabilitiesIndexRequest) request).fields());
                builder.setIndices(indicesRequest.indices());

                addVirtualIndexHeader();
                builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<VirtualFieldCapabilitiesResponse>() {
                    public void handleIndexFieldCapsResponse(VirtualFieldCapabilitiesResponse connectorFieldCapabilitiesResponse) {
                        try {
                            addDatasourceHeader(resolved);
                            // Only the first per-index response is returned, which matches the
                            // single virtual index allowed here; any exception from this step is
                            // reported as a failure.
                            actionListener.onResponse((Response) connectorFieldCapabilitiesResponse.getIndexResponse(0));
                        } catch (Exception e) {
                            actionListener.onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        actionListener.onFailure(e);
                    }

                    @Override
                    public void onResponse(VirtualFieldCapabilitiesResponse response) {
                        handleIndexFieldCapsResponse(response);
                    }
                },threadPool.getThreadContext()));
            }
            return;
        } else if(s.equals(mgetShardAction)) {
            // Per-shard multi-get with a virtual index goes straight to the connector multi-get
            // action with the original request and listener, and no headers are added.
            if (resolved.size() == 0) {
                proceed.run();
                return;
            } else {
                client.execute(ConnectorMultiGetAction.INSTANCE, (MultiGetShardRequest) request, actionListener);
            }
            return;
        }

        // Remaining actions are matched by exact name; each case returns, apart from the write and
        // delete cases, which fall through as noted below.
        switch (s) {
            // For a get, the datasource header is written before dispatch and the connector get
            // action completes the caller's listener.
            case GetAction.NAME:
                if (resolved.size() == 0) {
                    proceed.run();
                } else {
                    addDatasourceHeader(resolved);
                    client.execute(ConnectorGetAction.INSTANCE, (GetRequest) request, actionListener);
                }
                return;
            case SearchAction.NAME:
                if (resolved.size() == 0) {
                    proceed.run();
                    return;
                } else {
                    // Unlike the other connector calls, this listener is not context-wrapped and
                    // no headers are added; the connector result is converted with
                    // toSearchResponse.
                    client.execute(ConnectorSearchAction.INSTANCE, new ConnectorSearchRequest((SearchRequest) request), new ActionListener<ConnectorSearchResponse>() {
                        public void handleSearchResponse(ConnectorSearchResponse response) {
                            actionListener.onResponse((Response) response.toSearchResponse());
                        }

                        @Override
                        public void onFailure(Exception e) {
                            actionListener.onFailure(e);
                        }

                        @Override
                        public void onResponse(ConnectorSearchResponse response) {
                            handleSearchResponse(response);
                        }
                    });
                    return;
                }
            // The connector request is built from the resolved key names, not the raw request
            // strings, so any form that IndexIdentifiers parses down to the same name is sent
            // under the resolved name.
            case "indices:admin/mappings/fields/get":
                if (resolved.size() == 0) proceed.run();
                else {
                    addDatasourceHeader(resolved);
                    FieldMappingsRequestBuilder builder = FieldMappingsAction.INSTANCE.newBuilder(client);
                    String[] indexNames = resolved.keySet().toArray(new String[0]);
                    builder.setIndices(indexNames);
                    // Types and fields are copied only when present and non-empty; otherwise the
                    // builder keeps its own defaults. Indices options are always copied when the
                    // request has this type.
                    if (indicesRequest instanceof GetFieldMappingsRequest) {
                        GetFieldMappingsRequest getRequest = (GetFieldMappingsRequest) indicesRequest;

                        String[] types = getRequest.types();
                        if (types != null && types.length > 0) builder.setTypes(types);
                        String[] fields = getRequest.fields();
                        if (fields != null && fields.length > 0) builder.setFields(fields);
                        builder.setIndicesOptions(getRequest.indicesOptions());
                    }

                    addVirtualIndexHeader();
                    builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<GetFieldMappingsResponse>() {
                        public void handleFieldMappingsResponse(GetFieldMappingsResponse getFieldMappingsResponse) {
                            actionListener.onResponse((Response) getFieldMappingsResponse);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            actionListener.onFailure(e);
                        }

                        @Override
                        public void onResponse(GetFieldMappingsResponse response) {
                            handleFieldMappingsResponse(response);
                        }
                    }, threadPool.getThreadContext()));
                }
                return;
            // Same shape as the field-mappings case, but only the types are copied from the
            // original request.
            case "indices:admin/mappings/get":
                if (resolved.size() == 0) {
                    proceed.run();
                } else {
                    MappingsRequestBuilder builder = MappingsAction.INSTANCE.newBuilder(client);
                    String[] indexNames = resolved.keySet().toArray(new String[0]);

                    builder.setIndices(indexNames);
                    if (indicesRequest instanceof GetMappingsRequest) {
                        GetMappingsRequest getRequest = (GetMappingsRequest) indicesRequest;

                        String[] types = getRequest.types();
                        if (types != null && types.length > 0) builder.setTypes(types);
                    }

                    addVirtualIndexHeader();
                    builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<GetMappingsResponse>() {
                        public void handleMappingsResponse(GetMappingsResponse getMappingsResponse) {
                            addDatasourceHeader(resolved);
                            // The branch is picked by the action name captured from apply; for
                            // this case the mappings response goes back unchanged.
                            if (s.equals("indices:admin/mappings/get")) {
                                actionListener.onResponse((Response) getMappingsResponse);
                            } else if (s.equals("indices:admin/get")) {
                                try {
                                    GetIndexResponse response = new GetIndexResponseBuilder(indexNames, getMappingsResponse, null).build();
                                    actionListener.onResponse((Response) response);
                                } catch (IOException e) {
                                    actionListener.onFailure(e);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            actionListener.onFailure(e);
                        }

                        @Override
                        public void onResponse(GetMappingsResponse response) {
                            handleMappingsResponse(response);
                        }
                    }, threadPool.getThreadContext()));
                }
                return;
            // Get-index is assembled from two sources: settings read here from cluster metadata,
            // then mappings fetched from the connector, and both are combined in
            // GetIndexResponseBuilder.
            case "indices:admin/get":
                if (resolved.size() == 0) {
                    proceed.run();
                } else {
                    String[] indexNames = resolved.keySet().toArray(new String[0]);

                    GetIndexRequest indexRequest = (GetIndexRequest) request;
                    ImmutableOpenMap<String, Settings> responseSettings;
                    try {
                        ImmutableOpenMap.Builder<String, Settings> settingsMapBuilder = ImmutableOpenMap.builder();
                        // With one resolved index this loop puts one entry; human-readable
                        // settings are added when the request asks for them.
                        for (String index : indexNames) {
                            Settings indexSettings = clusterService.state().metaData().index(index).getSettings();
                            if (indexRequest.humanReadable()) {
                                indexSettings = IndexMetaData.addHumanReadableSettings(indexSettings);
                            }
                            settingsMapBuilder.put(index, indexSettings);
                        }
                        responseSettings = settingsMapBuilder.build();
                    } catch (Exception e) {
                        actionListener.onFailure(e);
                        return;
                    }

                    MappingsRequestBuilder builder = MappingsAction.INSTANCE.newBuilder(client);
                    builder.setIndices(indexNames);
                    addVirtualIndexHeader();
                    builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<GetMappingsResponse>() {
                        public void handleGetIndexMappingsResponse(GetMappingsResponse getMappingsResponse) {
                            addDatasourceHeader(resolved);
                            if (s.equals("indices:admin/mappings/get")) {
                                actionListener.onResponse((Response) getMappingsResponse);
                            } else if (s.equals("indices:admin/get")) {
                                try {
                                    // Unlike the mappings-only case, the collected settings map is
                                    // passed, so the response carries both settings and mappings.
                                    GetIndexResponse response = new GetIndexResponseBuilder(indexNames, getMappingsResponse, responseSettings).build();
                                    actionListener.onResponse((Response) response);
                                } catch (IOException e) {
                                    actionListener.onFailure(e);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            actionListener.onFailure(e);
                        }

                        @Override
                        public void onResponse(GetMappingsResponse response) {
                            handleGetIndexMappingsResponse(response);
                        }
                    }, threadPool.getThreadContext()));
                }
                return;
            // For a virtual index the version request is answered at once with an empty
            // ClusterIndicesVersionResponse and nothing is executed.
            case "cluster:internal/federate/indices/version/get":
                if (resolved.size() == 0) proceed.run();
                else {
                    actionListener.onResponse((Response) new ClusterIndicesVersionResponse());
                }
                return;

            // No break: a write on ordinary indices falls into the delete case, passes its check
            // with resolved empty, then reaches the exists case and proceeds unchanged.
            case "indices:data/write/index":
                if (resolved.size() != 0) {
                    throw new ElasticsearchException("Updating data on virtual indices is not supported.");
                }
            // Also reached by fall-through from the write case; with a virtual index it throws
            // synchronously, just like the write case.
            case "indices:data/write/delete":
                if (resolved.size() != 0) {
                    throw new ElasticsearchException("Deleting data on virtual indices is not supported.");
                }
            case "indices:admin/exists":
                // Reaching this point with a virtual index means the earlier bypass left esIndices
                // empty, so existence is answered true directly with both headers set.
                if (resolved.size() > 0) {
                    addVirtualIndexHeader();

                    if (esIndices.length == 0) {
                        addDatasourceHeader(resolved);

                        actionListener.onResponse((Response) new IndicesExistsResponse(true));
                        return;
                    }

                    ((IndicesExistsRequest) indicesRequest).indices(esIndices);
                }

                // With nothing resolved, the request reaches the chain unchanged, just as through
                // proceed.
                actionFilterChain.proceed(task, s, (Request) indicesRequest, actionListener);
                return;

            // Every other action name, virtual or not, passes on unchanged, so actions not listed
            // here are never served by the connector.
            default:
                proceed.run();
        }
    }
}

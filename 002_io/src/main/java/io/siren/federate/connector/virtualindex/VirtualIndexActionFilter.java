/*
 * Intercepts Elasticsearch transport actions and redirects those that name a virtual index to
 * connector actions, while every other request continues down the filter chain unchanged.
 * Connector scroll and clear-scroll requests, and every multi-get, are dispatched before any index
 * resolution happens. For other index-bearing requests, the resolver maps requested names to
 * ResolvedVirtualIndex entries. Requests that mix virtual and ordinary indices, or that name no
 * virtual index, are passed on; two or more virtual indices are rejected. For a single virtual
 * index, the action name selects a connector action whose result is cast back to the caller's
 * Response type. Response headers flag the virtual index and its datasource, and
 * ContextPreservingActionListener carries the thread context that holds them across the
 * asynchronous call.
 */
package io.siren.federate.connector.virtualindex;

import io.siren.federate.connector.action.ConnectorFieldCapabilitiesResponse;
import io.siren.federate.connector.action.ConnectorGetIndexResponseBuilder;
import io.siren.federate.connector.action.document.get.GetAction2;
import io.siren.federate.connector.mget.MultiGetActionType;
import io.siren.federate.connector.mget.MultiGetShardActionType;
import io.siren.federate.connector.action.indices.internal.ConnectorInternalIndicesRequest;
import io.siren.federate.connector.action.indices.mapping.ConnectorFieldCapabilitiesAction;
import io.siren.federate.connector.action.indices.mapping.ConnectorFieldCapabilitiesRequest;
import io.siren.federate.connector.action.indices.mapping.ConnectorFieldCapabilitiesRequestBuilder;
import io.siren.federate.connector.action.indices.mapping.ConnectorGetFieldMappingsRequestBuilder;
import io.siren.federate.connector.action.indices.mapping.ConnectorGetMappingsRequestBuilder;
import io.siren.federate.connector.action.search.ConnectorClearScrollAction;
import io.siren.federate.connector.action.search.ConnectorClearScrollRequest;
import io.siren.federate.connector.action.search.ConnectorSearchAction;
import io.siren.federate.connector.action.search.ConnectorSearchRequest;
import io.siren.federate.connector.action.search.ConnectorSearchResponse;
import io.siren.federate.connector.action.search.ConnectorSearchScrollAction;
import io.siren.federate.connector.action.search.ConnectorSearchScrollRequest;
import io.siren.federate.connector.resolver.ResolvedVirtualIndex;
import io.siren.federate.connector.virtualindex2.VirtualIndexResolver;
import io.siren.federate.connector.util.ConnectorScrollUtils;
import io.siren.federate.core.action.internal.InternalIndicesRequest;
import io.siren.federate.core.searchlock.CreateSearchLockRequest;
import io.siren.federate.core.action.version.IndicesVersionResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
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
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesIndexRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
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
 * The only fields are final injected collaborators, so per-request data lives only in locals,
 * lambdas and the thread context.
 */
public class VirtualIndexActionFilter implements ActionFilter {

    /**
     * Expands to "indices:data/read/field_caps[index]", the per-index variant of the field
     * capabilities action, which is handled separately from the top-level action below.
     */
    private final String fieldCapsIndexAction = String.format("%s[index]", "indices:data/read/field_caps");
    /**
     * Expands to "indices:data/read/mget[shard]". It is matched only after resolution, so only
     * shard-level multi-gets on a virtual index go to the connector.
     */
    private static final String mgetShardAction = String.format("%s[shard]", "indices:data/read/mget");

    private final Client client;
    private final ThreadPool threadPool;
    private final VirtualIndexResolver virtualIndexResolver;
    private final ClusterService clusterService;

    protected final Logger logger;

    /**
     * The client dispatches every connector action, the thread pool supplies the thread context
     * that holds response headers, and the cluster service supplies backing-index settings for
     * get-index.
     */
    @Inject
    public VirtualIndexActionFilter(final VirtualIndexResolver virtualIndexResolver, final Client client, final ClusterService clusterService,
                                    final ThreadPool threadPool) {

        this.client = client;
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        this.virtualIndexResolver = virtualIndexResolver;

        // Built from getClass(), so a subclass logs under its own class name.
        logger = LoggerFactory.getLogger(this.getClass());
    }

    @Override
    public int order() {
        // Elasticsearch runs filters from the lowest order to the highest, so this filter runs
        // ahead of almost every other; only a filter at Integer.MIN_VALUE could come before it.
        // Requests answered here therefore never reach the later filters.
        return Integer.MIN_VALUE + 1;
    }

    private void addVirtualIndexHeader() {
        // The header is written into the current thread context. Callers add it before wrapping
        // their listener, so the context captured at wrap time already contains it.
        threadPool.getThreadContext().addResponseHeader("Siren-Is-VirtualIndex", "1");
    }

    /**
     * Add Siren-Datasource header to response. Only if a single index is specified.
     *
     * @param resolvedVirtualIndices Resolved map of index.
     */
    private void addDatasourceHeader(Map<String, ResolvedVirtualIndex> resolvedVirtualIndices) {
        // With zero or several resolved entries no header is set, so the join below always sees
        // exactly one datasource and produces it without any comma.
        if (resolvedVirtualIndices.size() != 1) {
            return;
        }

        final String header = resolvedVirtualIndices.values().stream().map(ResolvedVirtualIndex::getDatasource).collect(Collectors.joining(","));
        threadPool.getThreadContext().addResponseHeader("Siren-Datasource", header);
    }

    @Override
    public <Request extends ActionRequest, Response extends ActionResponse> void apply(Task task, String action, Request request, ActionListener<Response> listener, ActionFilterChain<Request, Response> chain) {

        // Local aliases captured by the proceed lambda and by the anonymous listeners below.
        final String s = action;
        final ActionFilterChain<Request, Response> actionFilterChain = chain;
        final ActionListener<Response> actionListener = listener;

        // Passes the original request unchanged to the next filter. Most branches that do not take
        // the request over run this once and then return.
        Runnable proceed = () -> actionFilterChain.proceed(task, s, request, actionListener);

        // Handle plugin specific scroll requests.
        if (request instanceof p) {

            // For a request of type p, the scroll helper inspects it as a SearchScrollRequest. A
            // connector scroll is wrapped and executed with the caller's listener; any other
            // scroll continues down the chain. Either way, nothing below runs.
            if (ConnectorScrollUtils.isConnectorSearchScroll((SearchScrollRequest) request)) {
                client.execute(ConnectorSearchScrollAction.INSTANCE, new ConnectorSearchScrollRequest((SearchScrollRequest) request), listener);
            } else {
                proceed.run();
            }

            return;

        } else if (request instanceof b) {

            // Same split for requests of type b: connector clear-scrolls go to the connector
            // action, and the rest continue down the chain.
            if (ConnectorScrollUtils.isConnectorClearScroll((ClearScrollRequest) request)) {
                client.execute(ConnectorClearScrollAction.INSTANCE, new ConnectorClearScrollRequest((ClearScrollRequest) request), listener);
            } else {
                proceed.run();
            }

            return;
        }

        // Handle MultiGet action.
        if (action.equals("indices:data/read/mget")) {
            // Every multi-get goes to the plugin's multi-get action before resolution, whether or
            // not it names a virtual index, and the chain is not continued.
            client.execute(MultiGetActionType.INSTANCE, request, listener);

            return;
        }

        // Based on the transport action handle the request accordingly.
        if (!(request instanceof IndicesRequest)
                || request instanceof InternalIndicesRequest
                || request instanceof ConnectorInternalIndicesRequest) {

            // Requests without indices, and the two internal request types, are never resolved or
            // redirected by this filter.
            proceed.run();

            return;
        }

        // Trace logging of the raw requested names, before any resolution.
        logger.trace("Action {}, indices {}", action, StringUtils.join(((IndicesRequest) request).indices()));

        final IndicesRequest indicesRequest = (IndicesRequest) request;
        if (indicesRequest.indices() == null) {
            // A null index array skips resolution and continues unchanged; an empty array still
            // goes to the resolver.
            proceed.run();

            return;
        }

        // Create index actions are passed through unchanged.
        if (action.equals("indices:admin/create")) {
            // Create-index continues before resolution, so a name matching a virtual index is
            // neither redirected nor rejected here.
            proceed.run();

            return;
        }

        // Keyed by the requested names that resolve to virtual indices; names absent from the map
        // are treated as ordinary Elasticsearch indices.
        final Map<String, ResolvedVirtualIndex> resolved = virtualIndexResolver.resolve(indicesRequest.indices());
        logger.trace("Resolved {} virtual indices.", resolved.size());

        String[] esIndices = indicesRequest.indices();
        if (resolved.size() > 0) {
            // Example: indices ["vi", "logs"] with only "vi" resolved leave esIndices = ["logs"],
            // so the request continues unchanged. ["vi"] alone leaves an empty array, and handling
            // goes on. When nothing resolves, esIndices keeps the full request array.
            esIndices = Arrays.stream(indicesRequest.indices()).filter(name -> !resolved.containsKey(name)).toArray(String[]::new);

            if (esIndices.length > 0) {
                // Mix of virtual index and elasticsearch index: let the default action run.
                proceed.run();

                return;
            }
        }

        // Reject multi-index request for virtual indices.
        if (resolved.size() > 1) {
            // Reached only when every requested name resolved and two or more did. The exception
            // is thrown from apply itself rather than passed to the listener.
            throw new ElasticsearchException("Operations on multiple virtual indices are currently not supported.");
        }

        // Point the search lock request at the index behind the virtual index.
        if (action.equals("cluster:internal/federate/search/lock/create") && resolved.size() == 1) {
            final CreateSearchLockRequest lockRequest = ((CreateSearchLockRequest) request);
            // The indices are replaced by the backing index name of the first requested name,
            // which is the only resolved entry here. The rewritten request then reaches the switch
            // default and continues down the chain.
            lockRequest.indices(new String[]{resolved.get(indicesRequest.indices()[0]).getIndexName()});
        }

        // If no virtual index was found proceed, otherwise we finish the request and return the virtual index response.
        if (action.equals("indices:data/read/field_caps")) {
            if (resolved.size() == 0) {
                proceed.run();
            } else {
                final ConnectorFieldCapabilitiesRequest fieldCapsRequest;
                try {
                    // The field capabilities request is converted to its connector form. A
                    // conversion IOException goes to the listener and ends handling without
                    // calling the chain.
                    fieldCapsRequest = new ConnectorFieldCapabilitiesRequest((FieldCapabilitiesRequest) request);
                } catch (IOException e) {
                    listener.onFailure(e);
                    return;
                }

                // Added before the listener is wrapped, so the captured thread context carries it.
                addVirtualIndexHeader();

                client.execute(ConnectorFieldCapabilitiesAction.INSTANCE, fieldCapsRequest, ContextPreservingActionListener.wrapPreservingContext(
                        new ActionListener<ConnectorFieldCapabilitiesResponse>() {
                            @Override
                            public void onResponse(ConnectorFieldCapabilitiesResponse connectorFieldCapabilitiesResponse) {
                                try {
                                    addDatasourceHeader(resolved);
                                    // The datasource header is added first, inside the restored
                                    // context. The connector response is then unwrapped into the
                                    // standard field capabilities response and cast to the
                                    // caller's Response type. An unwrapping IOException becomes a
                                    // failure.
                                    actionListener.onResponse(((Response) connectorFieldCapabilitiesResponse.getFieldCapabilitiesResponse()));
                                } catch (IOException e) {
                                    actionListener.onFailure(e);
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                actionListener.onFailure(e);
                            }
                        }, threadPool.getThreadContext()));
            }
            return;
        }

        if (action.equals(fieldCapsIndexAction)) {
            if (resolved.size() == 0) {
                proceed.run();
                return;
            }

            // The per-index request is rebuilt from its fields and indices. The connector result
            // at position 0 is then returned as the per-index response.
            ConnectorFieldCapabilitiesRequestBuilder builder = new ConnectorFieldCapabilitiesRequestBuilder(client);
            builder.setFields(((FieldCapabilitiesIndexRequest) request).fields());
            builder.setIndices(((IndicesRequest) request).indices());

            addVirtualIndexHeader();

            builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<ConnectorFieldCapabilitiesResponse>() {

                @Override
                public void onResponse(ConnectorFieldCapabilitiesResponse connectorFieldCapabilitiesResponse) {
                    try {
                        addDatasourceHeader(resolved);
                        actionListener.onResponse(((Response) connectorFieldCapabilitiesResponse.getIndexResponse(0)));
                    } catch (Exception e) {
                        actionListener.onFailure(e);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    actionListener.onFailure(e);
                }
            }, threadPool.getThreadContext()));
            return;
        }

        if (action.equals(mgetShardAction)) {
            if (resolved.size() == 0) {
                proceed.run();
            } else {
                // Shard-level multi-get on a virtual index is handed to the plugin's shard action
                // with the same request and listener.
                client.execute(MultiGetShardActionType.INSTANCE, request, listener);
            }
            return;
        }

        switch (action) {
            case "indices:data/read/get":
                if (resolved.size() == 0) {
                    proceed.run();
                } else {
                    // The datasource header is set before the asynchronous get, and the listener
                    // is passed without context wrapping. The virtual-index header is not set on
                    // this path.
                    addDatasourceHeader(resolved);
                    client.execute(GetAction2.INSTANCE, request, listener);
                }
                return;

            // Updates and deletes on virtual indices are rejected, otherwise they are handled like a search below.
            case "indices:data/write/index":
                // No break follows. With nothing resolved, an index action falls into the delete
                // case, passes its check too, and leaves the switch for the handling at the end of
                // the method.
                if (resolved.size() != 0) {
                    throw new ElasticsearchException("Updating data on virtual indices is not supported.");
                }
            case "indices:data/write/delete":
                if (resolved.size() != 0) {
                    throw new ElasticsearchException("Deleting data on virtual indices is not supported.");
                }
                // Index and delete actions get past this point only with nothing resolved, so at
                // the end of the method they always continue down the chain.
                break;

            case "indices:data/read/search":
                // Search leaves the switch for the connector search handling at the end of the
                // method.
                break;

            case "indices:admin/mappings/fields/get": {
                if (resolved.size() == 0) {
                    proceed.run();
                    return;
                }

                addDatasourceHeader(resolved);

                final ConnectorGetFieldMappingsRequestBuilder builder = new ConnectorGetFieldMappingsRequestBuilder(client);

                // The builder receives the virtual names as the caller wrote them, not the backing
                // index names.
                String[] indexNames = resolved.keySet().toArray(new String[0]);

                builder.setIndices(indexNames);

                if (indicesRequest instanceof GetFieldMappingsRequest) {

                    GetFieldMappingsRequest getRequest = (GetFieldMappingsRequest) indicesRequest;

                    // Types and fields are copied only when non-empty, otherwise the builder keeps
                    // its own values; the indices options are always copied.
                    String[] types = getRequest.types();
                    if (types != null && types.length > 0) {
                        builder.setTypes(types);
                    }
                    String[] fields = getRequest.fields();
                    if (fields != null && fields.length > 0) {
                        builder.setFields(fields);
                    }
                    builder.setIndicesOptions(getRequest.indicesOptions());
                }

                addVirtualIndexHeader();

                builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<GetFieldMappingsResponse>() {
                    @Override
                    public void onResponse(GetFieldMappingsResponse getFieldMappingsResponse) {
                        // The connector result already has the standard mappings type and is only
                        // cast.
                        actionListener.onResponse(((Response) getFieldMappingsResponse));
                    }

                    @Override
                    public void onFailure(Exception e) {
                        actionListener.onFailure(e);
                    }
                }, threadPool.getThreadContext()));
                return;
            }

            case "indices:admin/get": {
                if (resolved.size() == 0) {
                    proceed.run();
                } else {
                    String[] indexNames = resolved.keySet().toArray(ArrayUtils.EMPTY_STRING_ARRAY);
                    GetIndexRequest indexRequest = (GetIndexRequest) request;

                    // Setup the settings map.
                    final ImmutableOpenMap<String, Settings> responseSettings;
                    try {
                        // Settings are read from cluster state for the backing index but keyed by
                        // the virtual name, so the response lists each index under the name the
                        // caller used.
                        final ImmutableOpenMap.Builder<String, Settings> settingsMapBuilder = ImmutableOpenMap.builder();
                        for (String index : indexNames) {
                            final ResolvedVirtualIndex resolvedIndex = resolved.get(index);

                            Settings indexSettings = clusterService.state().metaData().index(resolvedIndex.getIndexName()).getSettings();
                            // With the human flag set, IndexMetaData adds readable forms of the
                            // settings.
                            if (indexRequest.humanReadable()) {
                                indexSettings = IndexMetaData.addHumanReadableSettings(indexSettings);
                            }

                            settingsMapBuilder.put(index, indexSettings);
                        }
                        responseSettings = settingsMapBuilder.build();
                    } catch (Exception e) {
                        // A failure while building the settings map goes to the listener and stops
                        // handling before any connector call.
                        actionListener.onFailure(e);
                        return;
                    }

                    // Mappings are fetched through the connector, then combined with the settings
                    // map into a GetIndexResponse.
                    ConnectorGetMappingsRequestBuilder builder = new ConnectorGetMappingsRequestBuilder(client);
                    builder.setIndices(indexNames);

                    addVirtualIndexHeader();

                    builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<GetMappingsResponse>() {
                        @Override
                        public void onResponse(GetMappingsResponse getMappingsResponse) {
                            addDatasourceHeader(resolved);
                            // The listener branches on the action name. In this case the get-index
                            // branch runs, building the response from the virtual names, the
                            // mappings and the settings.
                            if (action.equals("indices:admin/mappings/get")) {
                                actionListener.onResponse(((Response) getMappingsResponse));
                            } else if (action.equals("indices:admin/get")) {
                                try {
                                    GetIndexResponse response = new ConnectorGetIndexResponseBuilder(indexNames, getMappingsResponse, responseSettings).buildResponse();
                                    actionListener.onResponse(((Response) response));
                                } catch (IOException e) {
                                    actionListener.onFailure(e);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            actionListener.onFailure(e);
                        }
                    }, threadPool.getThreadContext()));
                }
                return;
            }

            case "indices:admin/mappings/get": {
                if (resolved.size() == 0) {
                    proceed.run();
                } else {
                    ConnectorGetMappingsRequestBuilder builder = new ConnectorGetMappingsRequestBuilder(client);
                    String[] indexNames = resolved.keySet().toArray(ArrayUtils.EMPTY_STRING_ARRAY);

                    builder.setIndices(indexNames);

                    // Only non-empty types are forwarded to the builder.
                    if (indicesRequest instanceof GetMappingsRequest) {

                        String[] types = ((GetMappingsRequest) indicesRequest).types();
                        if (types != null && types.length > 0) {
                            builder.setTypes(types);
                        }
                    }
                    addVirtualIndexHeader();

                    builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<GetMappingsResponse>() {
                        @Override
                        public void onResponse(GetMappingsResponse getMappingsResponse) {
                            addDatasourceHeader(resolved);
                            // Here the action is mappings/get, so the mappings response is cast
                            // and returned directly.
                            if (action.equals("indices:admin/mappings/get")) {
                                actionListener.onResponse(((Response) getMappingsResponse));
                            } else if (action.equals("indices:admin/get")) {
                                try {
                                    GetIndexResponse response = new ConnectorGetIndexResponseBuilder(indexNames, getMappingsResponse, null).buildResponse();
                                    actionListener.onResponse(((Response) response));
                                } catch (IOException e) {
                                    actionListener.onFailure(e);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            actionListener.onFailure(e);
                        }
                    }, threadPool.getThreadContext()));
                }
                return;
            }

            case "indices:admin/exists": {
                // With a virtual index resolved, the virtual-index header is added before the
                // existence answer is produced.
                if (resolved.size() > 0) {
                    addVirtualIndexHeader();

                    // If we have nothing left, it means we only have virtual indices, no need to check with Elasticsearch.
                    if (esIndices.length == 0) {
                        addDatasourceHeader(resolved);

                        // Answered true without asking Elasticsearch, since the resolved name
                        // counts as existing.
                        actionListener.onResponse(((Response) new IndicesExistsResponse(true)));
                        return;
                    } else {
                        // Only check the non-virtual indices with Elasticsearch.
                        ((IndicesExistsRequest) indicesRequest).indices(esIndices);
                    }
                }

                // Continues with the request object itself, whose index list may have been
                // narrowed to esIndices.
                actionFilterChain.proceed(task, s, (Request) indicesRequest, actionListener);
                return;
            }

            case "cluster:internal/federate/indices/version/get": {
                if (resolved.size() == 0) {
                    proceed.run();
                } else {
                    // For a virtual index, an empty version response is returned at once and the
                    // chain is not continued.
                    actionListener.onResponse(((Response) new IndicesVersionResponse()));
                }
                return;
            }

            default: {
                // Unlisted actions, including the rewritten search lock request, continue down the
                // chain.
                proceed.run();
                return;
            }
        }

        // Search, index and delete actions.
        if (resolved.size() == 0) {
            // Only search reaches here with a resolved virtual index, because index and delete
            // would already have thrown.
            proceed.run();
        } else {
            // The request is wrapped as a connector search, and its inner search response is cast
            // back. Unlike the other connector calls, no headers are added and the listener is not
            // wrapped to preserve context.
            client.execute(ConnectorSearchAction.INSTANCE, new ConnectorSearchRequest((SearchRequest) request),
                    new ActionListener<ConnectorSearchResponse>() {
                        @Override
                        public void onResponse(ConnectorSearchResponse response) {
                            actionListener.onResponse(((Response) response.getSearchResponse()));
                        }

                        @Override
                        public void onFailure(Exception e) {
                            actionListener.onFailure(e);
                        }
                    });
        }
    }
}

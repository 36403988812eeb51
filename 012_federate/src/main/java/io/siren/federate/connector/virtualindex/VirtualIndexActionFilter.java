/*
 * Intercepts index-scoped actions and, when every named index resolves to a virtual index, answers
 * them through connector actions instead of letting them reach Elasticsearch. apply first lets
 * through requests that name no indices, create-index requests and a set of request types it never
 * touches, then asks VirtualIndexResolver which names are virtual. Requests with no virtual index,
 * and requests that mix virtual and ordinary indices, go down the chain unchanged. A request made
 * only of two or more virtual indices is rejected. The rest are dispatched by action name to a
 * connector action through the injected Client, with response headers added to the ThreadPool's
 * thread context to mark that a virtual index and its datasource were used.
 */
package io.siren.federate.connector.virtualindex;

import io.siren.federate.connector.action.FieldCapabilitiesNodeResponse;
import io.siren.federate.connector.action.IndexInfoResponse;
import io.siren.federate.connector.action.admin.indices.ConnectorFieldCapabilitiesAction;
import io.siren.federate.connector.action.admin.indices.ConnectorFieldCapabilitiesRequest;
import io.siren.federate.connector.action.admin.indices.ConnectorFieldCapabilitiesRequestBuilder;
import io.siren.federate.connector.action.admin.indices.ConnectorGetFieldMappingsAction;
import io.siren.federate.connector.action.admin.indices.ConnectorGetFieldMappingsRequestBuilder;
import io.siren.federate.connector.action.admin.indices.ConnectorGetMappingsAction;
import io.siren.federate.connector.action.admin.indices.ConnectorGetMappingsRequestBuilder;
import io.siren.federate.connector.action.admin.internal.InternalIndicesRequest;
import io.siren.federate.connector.action.get.multi.ConnectorMultiGetShardAction;
import io.siren.federate.connector.action.get.single.ConnectorGetAction;
import io.siren.federate.connector.action.search.ConnectorSearchAction;
import io.siren.federate.connector.action.search.ConnectorSearchRequest;
import io.siren.federate.connector.index2.VirtualIndex;
import io.siren.federate.connector.index2.VirtualIndexResolver;
import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.prefilter.PrefilterResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexAction;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsAction;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.get.GetIndexAction;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsAction;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsAction;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.delete.DeleteAction;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesAction;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesIndexRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.get.GetAction;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.MultiGetAction;
import org.elasticsearch.action.get.MultiGetShardRequest;
import org.elasticsearch.action.index.IndexAction;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.n;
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
 * Registered as an Elasticsearch action filter; its fields are all final and injected, so each
 * call to apply works only from its arguments, the resolver result and the shared cluster state.
 */
public class VirtualIndexActionFilter implements ActionFilter {

    /**
     * Name of the per-index transport step behind field capabilities: the top-level action name
     * with an "[index]" suffix, matched against the action string in apply.
     */
    private final String fieldCapsIndexAction = String.format("%s[index]", FieldCapabilitiesAction.NAME);
    /**
     * Same idea for the per-shard step of a multi-get: the multi-get action name followed by
     * "[shard]".
     */
    private final static String mgetShardAction = String.format("%s[shard]", MultiGetAction.NAME);
    private final Client client;
    private final ThreadPool threadPool;
    /**
     * Decides which index names in a request are virtual; its result drives every branch of apply
     * past the bypass checks.
     */
    private final VirtualIndexResolver virtualIndexResolver;
    private final ClusterService clusterService;
    /**
     * Created from getClass(), so a subclass logs under its own name.
     */
    protected final Logger logger;

    /**
     * Built by the Elasticsearch injector; the settings argument is not kept.
     */
    @Inject
    public VirtualIndexActionFilter(Settings settings, VirtualIndexResolver virtualIndexResolver, Client client, ClusterService clusterService, ThreadPool threadPool) {
        this.client = client;
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        this.virtualIndexResolver = virtualIndexResolver;
        this.logger = LoggerFactory.getLogger(getClass());
    }

    /**
     * Filters run in ascending order, so a value just above Integer.MIN_VALUE puts this filter at
     * the front of the chain, ahead of almost every other filter.
     */
    @Override
    public int order() {
        return Integer.MIN_VALUE + 1;
    }

    /**
     * Writes to whatever thread context is current at the call, so callers invoke it on the
     * request thread before the connector call is sent.
     */
    private void addVirtualIndexHeader() {
        // Add a response header to hint the client that a virtual index was resolved.
        threadPool.getThreadContext().addResponseHeader("Siren-Is-VirtualIndex", "1");
    }

    private void addDatasourceHeader(Map<String, VirtualIndex> resolvedVirtualIndices) {
        if (resolvedVirtualIndices.size() != 1) {
            // Only add the datasource to the context if there is a single virtual index.
            return;
        }
        // After the size check the map holds exactly one entry, so the joined string is that
        // index's datasource alone; for a virtual index whose datasource is "db1" the header value
        // is "db1", with no comma.
        String header = resolvedVirtualIndices.values().stream().map(VirtualIndex::getDatasource).collect(Collectors.joining(","));
        // Add a response header to hint the client of the datasources used.
        threadPool.getThreadContext().addResponseHeader("Siren-Datasource", header);
    }

    /**
     * Checks run in a fixed order: bypass rules, the null index list, create-index, resolution,
     * the mixed-index rule, the multiple-virtual-index rule, then dispatch by action name.
     */
    @Override
    public <Request extends ActionRequest, Response extends ActionResponse> void apply(Task task, String action,
                                                                                       Request request,
                                                                                       ActionListener<Response> listener,
                                                                                       ActionFilterChain<Request, Response> chain) {
        // Passes the original request and listener to the next filter unchanged; the fall-back
        // paths below use this.
        Runnable proceed = () -> chain.proceed(task, action, request, listener);
        // Requests that carry no index list, and those of the planner, internal, n and b types,
        // skip resolution entirely and go straight down the chain.
        if (!(request instanceof IndicesRequest) || request instanceof PlannerRequest
                || request instanceof InternalIndicesRequest || request instanceof n
                || request instanceof org.elasticsearch.action.search.b) {
            proceed.run();
            return;
        }
        // StringUtils.join returns null for a null array instead of throwing, so this log line can
        // run before the null check below.
        logger.debug("Action {}, indices {}", action, StringUtils.join(((IndicesRequest)request).indices()));

        if (((IndicesRequest) request).indices() == null) {
            // We can only try to resolve indices with a valid list.
            proceed.run();
            return;
        }

        if (action.equals(CreateIndexAction.NAME)) {
            // Don't try to resolve explicitly create index requests.
            proceed.run();
            return;
        }

        // TODO filter only relevant indices?
        Map<String, VirtualIndex> resolved = virtualIndexResolver.resolve((IndicesRequest) request);
        logger.debug("Resolved {} virtual indices.", resolved.size());

        // Filter out only the ES managed indices we need to proceed with the calls to ES.
        String[] esIndices = ((IndicesRequest) request).indices();
        // Starts as the full list and is narrowed only when something resolved. Example: indices
        // ["logs", "v1"] with "v1" virtual leave ["logs"], so the mixed request proceeds
        // untouched; indices ["v1"] leave an empty array and fall through to the virtual handling.
        if (resolved.size() > 0) {
            esIndices = Arrays.stream(((IndicesRequest) request).indices())
                    .filter(i -> !resolved.containsKey(i)).toArray(String[]::new);
            if (esIndices.length > 0) {
                // Mixed with ES managed indices: proceed in the chain unchanged.
                proceed.run();
                return;
            }
        }

        // Support only one virtual index per operation for now.
        if (resolved.size() > 1) {
            // Reached only when every name is virtual; the exception is thrown from apply itself
            // rather than passed to the listener.
            throw new ElasticsearchException("Operations on multiple virtual indices are currently not supported.");
        }

        // From here on, if any index resolved to a virtual index, all of them did.
        if (action.equals(FieldCapabilitiesAction.NAME)) {
            // If no virtual indices, proceed in the chain.
            if (resolved.size() == 0) {
                proceed.run();
            } else {
                // Wrap the request for the connector's field capabilities action.
                ConnectorFieldCapabilitiesRequest wrappedRequest;
                try {
                    // The wrapping constructor can fail with IOException, which is reported
                    // through the listener instead of thrown.
                    wrappedRequest = new ConnectorFieldCapabilitiesRequest((FieldCapabilitiesRequest) request);
                } catch (IOException e) {
                    listener.onFailure(e);
                    return;
                }
                // Added before dispatch, in the caller's context; the datasource header is added
                // later, in the response callback.
                addVirtualIndexHeader();
                // wrapPreservingContext captures the current thread context and restores it when
                // the callback runs, so headers added there reach the original request even when
                // the connector answers on another thread.
                client.execute(ConnectorFieldCapabilitiesAction.INSTANCE, wrappedRequest, ContextPreservingActionListener.wrapPreservingContext(new ActionListener<FieldCapabilitiesNodeResponse>() {
                    @Override
                    public void onResponse(FieldCapabilitiesNodeResponse connectorFieldCapabilitiesResponse) {
                        try {
                            // Runs after the wrapper has restored the caller's context, so the
                            // header lands on the original request.
                            VirtualIndexActionFilter.this.addDatasourceHeader(resolved);
                            // toResponse converts the connector's node response into the field
                            // capabilities response the caller expects; the cast is unchecked.
                            listener.onResponse((Response) connectorFieldCapabilitiesResponse.toResponse());
                        } catch (IOException e) {
                            listener.onFailure(e);
                        }
                    }
                    @Override
                    public void onFailure(Exception e) {
                        listener.onFailure(e);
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
            // Build a connector field capabilities request from the index request.
            ConnectorFieldCapabilitiesRequestBuilder requestBuilder = ConnectorFieldCapabilitiesAction.INSTANCE.createRequestBuilder(client);
            // Only the fields and index names are copied from the per-index request into a fresh
            // connector request.
            requestBuilder.setFields(((FieldCapabilitiesIndexRequest) request).fields());
            requestBuilder.setIndices(((IndicesRequest) request).indices());
            addVirtualIndexHeader();
            requestBuilder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<FieldCapabilitiesNodeResponse>() {
                @Override
                public void onResponse(FieldCapabilitiesNodeResponse connectorFieldCapabilitiesResponse) {
                    try {
                        VirtualIndexActionFilter.this.addDatasourceHeader(resolved);
                        // Takes the response at position 0, which matches the single virtual index
                        // the request can name at this point.
                        listener.onResponse((Response) connectorFieldCapabilitiesResponse.getIndexResponse(0));
                    } catch (IOException e) {
                        listener.onFailure(e);
                    }
                }
                @Override
                public void onFailure(Exception e) {
                    listener.onFailure(e);
                }
            }, threadPool.getThreadContext()));
            return;
        }

        // The per-shard multi-get is forwarded as is to the connector's shard action through a
        // raw-typed listener; no headers are added on this path.
        if (action.equals(mgetShardAction)) {
            if (resolved.size() == 0) {
                proceed.run();
            } else {
                client.execute(ConnectorMultiGetShardAction.INSTANCE, (MultiGetShardRequest) request, (ActionListener) listener);
            }
            return;
        }

        // Remaining actions are matched by name; with no virtual index most cases simply proceed.
        switch (action) {
            case GetIndexAction.NAME: {
                    if (resolved.size() == 0) {
                        proceed.run();
                        return;
                    }
                    // Index names come from the resolver's keys rather than the request, so this
                    // array holds the one virtual index name.
                    String[] index = resolved.keySet().toArray(new String[0]);
                    GetIndexRequest getIndexRequest = (GetIndexRequest) request;
                    ImmutableOpenMap<String, Settings> settings;
                    try {
                        ImmutableOpenMap.Builder<String, Settings> indexToSettingsBuilder = ImmutableOpenMap.builder();
                        for (String i : index) {
                            // Settings come from the cluster state, so the virtual index needs
                            // metadata there; a missing entry makes index(i) return null, and the
                            // resulting exception is caught below and sent to the listener.
                            Settings indexSettings = clusterService.state().metaData().index(i).getSettings();
                            // Human-readable requests get the readable forms of the settings added
                            // before they are stored.
                            if (getIndexRequest.humanReadable()) {
                                indexSettings = IndexMetaData.addHumanReadableSettings(indexSettings);
                            }
                            indexToSettingsBuilder.put(i, indexSettings);
                        }
                        settings = indexToSettingsBuilder.build();
                    } catch (Exception e) {
                        listener.onFailure(e);
                        return;
                    }
                    // Get the virtual mappings and merge manually.
                    ConnectorGetMappingsRequestBuilder mappingsBuilder = ConnectorGetMappingsAction.INSTANCE.createRequestBuilder(client);
                    // Mappings come from the connector and are then combined by hand with the
                    // settings gathered above to build a get-index response.
                    mappingsBuilder.setIndices(index);
                    addVirtualIndexHeader();
                    mappingsBuilder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<GetMappingsResponse>() {
                        @Override
                        public void onResponse(GetMappingsResponse getMappingsResponse) {
                            VirtualIndexActionFilter.this.addDatasourceHeader(resolved);
                            if (action.equals(GetMappingsAction.NAME)) {
                                listener.onResponse((Response) getMappingsResponse);
                            } else if (action.equals(GetIndexAction.NAME)) {
                                try {
                                    // IndexInfoResponse joins the index names, mappings and
                                    // settings; its conversion can throw IOException, which goes
                                    // to the listener.
                                    GetIndexResponse response = new IndexInfoResponse(index, getMappingsResponse, settings).toResponse();
                                    listener.onResponse((Response) response);
                                } catch (IOException e) {
                                    listener.onFailure(e);
                                }
                            }
                        }
                        @Override
                        public void onFailure(Exception e) {
                            listener.onFailure(e);
                        }
                    }, threadPool.getThreadContext()));
                    return;
            }
            case GetMappingsAction.NAME: {
                if (resolved.size() == 0) {
                    proceed.run();
                    return;
                }
                ConnectorGetMappingsRequestBuilder requestBuilder = ConnectorGetMappingsAction.INSTANCE.createRequestBuilder(client);
                // Only the virtual index name is sent; a type filter is set only when the request
                // lists at least one type, so a null or empty types array leaves the connector
                // request without types.
                String[] index = resolved.keySet().toArray(new String[0]);
                requestBuilder.setIndices(index);
                if (request instanceof GetMappingsRequest) {
                    String[] filterTypes = ((GetMappingsRequest) request).types();
                    if (filterTypes != null && filterTypes.length > 0)
                        requestBuilder.setTypes(filterTypes);
                }
                addVirtualIndexHeader();
                requestBuilder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<GetMappingsResponse>() {
                    @Override
                    public void onResponse(GetMappingsResponse getMappingsResponse) {
                        VirtualIndexActionFilter.this.addDatasourceHeader(resolved);
                        if (action.equals(GetMappingsAction.NAME)) {
                            listener.onResponse((Response) getMappingsResponse);
                        } else if (action.equals(GetIndexAction.NAME)) {
                            try {
                                GetIndexResponse response = new IndexInfoResponse(index, getMappingsResponse, null).toResponse();
                                listener.onResponse((Response) response);
                            } catch (IOException e) {
                                listener.onFailure(e);
                            }
                        }
                    }
                    @Override
                    public void onFailure(Exception e) {
                        listener.onFailure(e);
                    }
                }, threadPool.getThreadContext()));
                return;
            }
            case GetFieldMappingsAction.NAME: {
                if (resolved.size() == 0) {
                    proceed.run();
                    return;
                }
                // Unlike the other mapping cases, the datasource header is added before dispatch,
                // in the current context, and the connector's response is passed through
                // unchanged.
                addDatasourceHeader(resolved);
                ConnectorGetFieldMappingsRequestBuilder requestBuilder = ConnectorGetFieldMappingsAction.INSTANCE.createRequestBuilder(client);
                String[] index = resolved.keySet().toArray(new String[0]);
                requestBuilder.setIndices(index);
                if (request instanceof GetFieldMappingsRequest) {
                    String[] filterTypes = ((GetFieldMappingsRequest) request).types();
                    if (filterTypes != null && filterTypes.length > 0)
                        requestBuilder.setTypes(filterTypes);
                }
                addVirtualIndexHeader();
                requestBuilder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<GetFieldMappingsResponse>() {
                    @Override
                    public void onResponse(GetFieldMappingsResponse getFieldMappingsResponse) {
                        listener.onResponse((Response) getFieldMappingsResponse);
                    }
                    @Override
                    public void onFailure(Exception e) {
                        listener.onFailure(e);
                    }
                }, threadPool.getThreadContext()));
                return;
            }
            case IndicesExistsAction.NAME: {
                // With a virtual index the existence check is answered true without consulting the
                // cluster, after the virtual index marker header is added.
                if (resolved.size() > 0) {
                    addVirtualIndexHeader();
                    if (esIndices.length == 0) {
                        addDatasourceHeader(resolved);
                        listener.onResponse((Response) new IndicesExistsResponse(true));
                        return;
                    } else {
                        ((IndicesExistsRequest) request).indices(esIndices);
                    }
                }
                // No virtual index: the request goes down the chain as received.
                chain.proceed(task, action, request, listener);
                break;
            }
            // Writes to a virtual index are refused by throwing; with no virtual index this case
            // falls through into the delete case and then the search case, which proceeds
            // unchanged.
            case IndexAction.NAME: {
                if (resolved.size() != 0) {
                    throw new ElasticsearchException("Updating data on virtual indices is not supported.");
                }
            }
            // Also reached by fall-through from the index case; with no virtual index it falls
            // through again, to the search case.
            case DeleteAction.NAME: {
                if (resolved.size() != 0) {
                    throw new ElasticsearchException("Deleting data on virtual indices is not supported.");
                }
            }
            case SearchAction.NAME: {
                if (resolved.size() == 0) {
                    proceed.run();
                } else {
                    // The search request is wrapped for the connector's search action and the
                    // caller's listener is passed raw-typed; no headers are set on this path.
                    client.execute(ConnectorSearchAction.INSTANCE, new ConnectorSearchRequest((SearchRequest)request), (ActionListener) listener);
                }
                return;
            }
            case GetAction.NAME: {
                if (resolved.size() == 0) {
                    proceed.run();
                    return;
                }
                // Only the datasource header is set here, not the virtual index marker.
                addDatasourceHeader(resolved);
                client.execute(ConnectorGetAction.INSTANCE, (GetRequest)request, (ActionListener) listener);
                return;
            }
            case "indices:data/read/federate/planner/prefilter": {
                // Answer the planner prefilter with the resolved virtual indices.
                if (resolved.size() == 0) {
                    proceed.run();
                } else {
                    // The planner prefilter is answered directly with the resolved index names,
                    // without calling the connector or the chain.
                    listener.onResponse((Response) new PrefilterResponse(resolved.keySet()));
                }
                return;
            }
            // Any other action proceeds unchanged, even when its only index is virtual.
            default: {
                proceed.run();
                break;
            }
        }
    }
}

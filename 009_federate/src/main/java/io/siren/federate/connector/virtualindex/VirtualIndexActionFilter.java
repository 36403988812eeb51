/*
 * Intercepts Elasticsearch transport actions that name virtual indices and reroutes them to
 * connector actions, leaving every other request on the normal filter chain. The resolver first
 * maps the request's index names to virtual indices. Requests that name no virtual index, or that
 * mix virtual and ordinary names, go on unchanged. For a single virtual index, each supported
 * action (field capabilities, mappings, get-index, exists, get, multi-get shard, search) is
 * answered by executing a matching connector action through the client and handing its result back
 * to the original listener. Writes and operations on several virtual indices are rejected with an
 * exception.
 */
package io.siren.federate.connector.virtualindex;

import io.siren.federate.connector.action.FieldCapsResponse;
import io.siren.federate.connector.action.GetIndexResponseBuilder;
import io.siren.federate.connector.action.document.get.ConnectorGetAction;
import io.siren.federate.connector.action.document.mget.ConnectorMultiGetAction;
import io.siren.federate.connector.action.admin.indices.FieldCapabilitiesAction;
import io.siren.federate.connector.action.admin.indices.FieldCapabilitiesRequestBuilder;
import io.siren.federate.connector.action.admin.indices.FieldCapsRequest;
import io.siren.federate.connector.action.admin.indices.FieldMappingsAction;
import io.siren.federate.connector.action.admin.indices.FieldMappingsRequestBuilder;
import io.siren.federate.connector.action.admin.indices.MappingsAction;
import io.siren.federate.connector.action.admin.indices.MappingsRequestBuilder;
import io.siren.federate.connector.action.search.ConnectorSearchAction;
import io.siren.federate.connector.virtualindex2.ResolvedIndices;
import io.siren.federate.connector.virtualindex2.VirtualIndexResolver;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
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
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesIndexRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.get.GetAction;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.MultiGetAction;
import org.elasticsearch.action.get.MultiGetShardRequest;
import org.elasticsearch.action.index.IndexAction;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.action.support.ActionFilterChain;
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Runs as an Elasticsearch action filter, so apply is invoked for every transport action before
 * the action's own handler and decides per call whether to proceed or to answer through a
 * connector.
 */
public class VirtualIndexActionFilter implements ActionFilter {
    /**
     * Name of the per-index sub-action of field capabilities, i.e.
     * "indices:data/read/field_caps[index]", which is matched separately from the top-level
     * field_caps action.
     */
    private final String fieldCapsIndexAction = String.format("%s[index]", "indices:data/read/field_caps");

    /**
     * Name of the per-shard multi-get sub-action, "indices:data/read/mget[shard]".
     */
    private static final String mgetShardAction = String.format("%s[shard]", MultiGetAction.NAME);

    /**
     * Used to execute the connector actions that stand in for the intercepted ones.
     */
    private final Client client;
    /**
     * Source of the thread context that carries the marker header and that the wrapped listeners
     * restore.
     */
    private final ThreadPool threadPool;
    private final VirtualIndexResolver virtualIndexResolver;
    /**
     * Read only for get-index, to take the stored settings of each virtual index from the cluster
     * metadata.
     */
    private final ClusterService clusterService;
    protected final Logger logger;

    /**
     * Settings are used only to create the logger; the other collaborators are kept for apply.
     */
    @Inject
    public VirtualIndexActionFilter(Settings settings, VirtualIndexResolver virtualIndexResolver, Client client, ClusterService clusterService, ThreadPool threadPool) {
        this.client = client;
        this.threadPool = threadPool;
        this.clusterService = clusterService;

        this.virtualIndexResolver = virtualIndexResolver;

        this.logger = Loggers.getLogger(getClass(), settings);
    }

    /**
     * Elasticsearch runs filters from lowest order to highest, so this value puts the filter at
     * the front of the chain, after at most a filter ordered at Integer.MIN_VALUE.
     */
    @Override
    public int order() {
        return Integer.MIN_VALUE + 1;
    }

    // Flags the response as having been served from a virtual index.
    private void markVirtualIndexResponse() {
        // Added to the current thread context before the connector call is dispatched, so the
        // wrapped listener carries it back to the caller. Only the field-capabilities and mapping
        // paths set it; get, multi-get and search do not.
        threadPool.getThreadContext().addResponseHeader("Siren-Is-VirtualIndex", "1");
    }



    /**
     * Every branch ends in exactly one of three outcomes: the chain proceeds with the original
     * request, the listener is completed by a connector action or directly, or an
     * ElasticsearchException is thrown to the caller.
     */
    @Override
    public <Request extends ActionRequest, Response extends ActionResponse> void apply(
            Task task,
            String action,
            Request request,
            ActionListener<Response> actionListener,
            ActionFilterChain<Request, Response> actionFilterChain) {

        // Shared shortcut for passing the untouched request down the chain.
        Runnable proceed = () -> actionFilterChain.proceed(task, action, request, actionListener);

        // Only requests that expose index names can address a virtual index; all others bypass the
        // resolver.
        if (!(request instanceof IndicesRequest)) {
            proceed.run();
            return;
        }

        logger.debug("Action {}, indices {}", action, StringUtils.join(((IndicesRequest) request).indices()));

        IndicesRequest indicesRequest = (IndicesRequest) request;

        // A null index list leaves nothing to resolve.
        if (indicesRequest.indices() == null) {
            proceed.run();
            return;
        }

        // Index creation always goes to the normal chain, even when the name would resolve to a
        // virtual index.
        if (action.equals(CreateIndexAction.NAME)) {
            proceed.run();
            return;
        }

        // Keys of this map are the request's names that denote virtual indices; an empty map means
        // the request concerns only ordinary indices.
        Map<String, ResolvedIndices> resolved = virtualIndexResolver.resolve(indicesRequest);
        logger.debug("Resolved {} virtual indices.", resolved.size());

        String [] esIndices = indicesRequest.indices();

        // A mixed request proceeds unchanged with all its names. For example, indices ["logs",
        // "v1"] with v1 virtual leaves esIndices as ["logs"], so the whole request goes down the
        // chain; ["v1"] alone leaves esIndices empty and continues below.
        if (resolved.size() > 0) {
            esIndices = Arrays.stream(indicesRequest.indices())
                    .filter(x -> !resolved.containsKey(x))
                    .toArray(String[]::new);

            if (esIndices.length > 0) {
                proceed.run();
                return;
            }
        }

        // Reached with no ordinary names left, so two resolved entries, such as ["v1", "v2"],
        // means the request targets only virtual indices and is refused.
        if (resolved.size() > 1) {
            throw new ElasticsearchException("Operations on multiple virtual indices are currently not supported.");
        }

        // Top-level field capabilities: the request is copied into the connector's request type,
        // and a failure in that copy is reported to the listener instead of being thrown.
        if (action.equals("indices:data/read/field_caps")) {
            if (resolved.size() == 0) {
                proceed.run();
            }
            else {
                FieldCapsRequest fieldCapsRequest = null;
                try {
                    fieldCapsRequest = new FieldCapsRequest((FieldCapabilitiesRequest) request);
                }
                catch (IOException e) {
                    actionListener.onFailure(e);
                    return;
                }

                markVirtualIndexResponse();
                // The context-preserving wrapper restores the caller's thread context, including
                // the marker header, before the response is passed on.
                client.execute(FieldCapabilitiesAction.INSTANCE, fieldCapsRequest, ContextPreservingActionListener.wrapPreservingContext(new ActionListener<FieldCapsResponse>() {
                    public void handleFieldCapabilities(FieldCapsResponse connectorFieldCapabilitiesResponse) {
                        try {
                            // The connector response is converted back to the standard
                            // field-capabilities response; the conversion may fail with
                            // IOException, which goes to the listener.
                            actionListener.onResponse((Response) connectorFieldCapabilitiesResponse.getFieldCapabilitiesResponse());
                        }
                        catch (IOException e) {
                            actionListener.onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        actionListener.onFailure(e);
                    }

                    @Override
                    public void onResponse(FieldCapsResponse connectorFieldCapabilitiesResponse) {
                        handleFieldCapabilities(connectorFieldCapabilitiesResponse);
                    }
                }, threadPool.getThreadContext()));
            }
            return;
        }

        // Per-index field capabilities are rebuilt as a connector request from the sub-request's
        // fields and index names.
        if (action.equals(fieldCapsIndexAction)) {
            if (resolved.size() == 0) {
                proceed.run();
                return;
            }

            FieldCapabilitiesRequestBuilder builder = FieldCapabilitiesAction.INSTANCE.newRequestBuilder(client);

            FieldCapabilitiesIndexRequest fieldCapabilitiesIndexRequest = (FieldCapabilitiesIndexRequest) request;
            builder.fields(fieldCapabilitiesIndexRequest.fields());
            builder.indices(indicesRequest.indices());

            markVirtualIndexResponse();
            builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<FieldCapsResponse>() {
                public void handleFieldCapabilities(FieldCapsResponse connectorFieldCapabilitiesResponse) {
                    try {
                        // Only the first per-index response is returned, which matches the single
                        // virtual index allowed to reach this point.
                        actionListener.onResponse((Response) connectorFieldCapabilitiesResponse.getFieldCapabilitiesIndexResponse(0));
                    }
                    catch (IOException e) {
                        actionListener.onFailure(e);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    actionListener.onFailure(e);
                }

                @Override
                public void onResponse(FieldCapsResponse connectorFieldCapabilitiesResponse) {
                    handleFieldCapabilities(connectorFieldCapabilitiesResponse);
                }
            }, threadPool.getThreadContext()));
            return;
        }

        // Multi-get shard requests for a virtual index are passed as they are to the connector
        // multi-get action; the raw listener type bridges the generic Response parameter.
        if (action.equals(mgetShardAction)) {
            if (resolved.size() == 0) {
                proceed.run();
            }
            else {
                client.execute(ConnectorMultiGetAction.INSTANCE, (MultiGetShardRequest) request, (ActionListener) actionListener);
            }
            return;
        }

        switch (action) {

            // Existence check: with all names virtual, the answer is true without consulting the
            // cluster.
            case IndicesExistsAction.NAME:
                if (resolved.size() > 0) {
                    markVirtualIndexResponse();

                    if (esIndices.length == 0) {
                        actionListener.onResponse((Response) new IndicesExistsResponse(true));
                        return;
                    }

                    ((IndicesExistsRequest) indicesRequest).indices(esIndices);
                }
                // Without virtual indices the existence request proceeds as received.
                actionFilterChain.proceed(task, action, (Request) indicesRequest, actionListener);
                break;

            // Get-index for a virtual index combines settings read from the cluster metadata with
            // mappings fetched from the connector.
            case GetIndexAction.NAME: {
                if (resolved.size() == 0) {
                    proceed.run();
                }
                else {
                    // Names come from the resolver's keys, which at this point are the request's
                    // only index names.
                    String[] indexNames = resolved.keySet().toArray(new String[0]);
                    GetIndexRequest indexRequest = (GetIndexRequest) request;

                    ImmutableOpenMap<String, Settings> responseSettings = null;
                    // Any failure while reading settings, such as a name absent from the cluster
                    // state's metadata, completes the listener with that error and stops before
                    // the mappings call.
                    try {
                        ImmutableOpenMap.Builder<String, Settings> settingsMapBuilder = ImmutableOpenMap.builder();

                        for (String index : indexNames) {
                            Settings indexSettings = clusterService.state().metaData().index(index).getSettings();
                            // Human-readable requests get the extra readable settings added to
                            // each index's settings, as the ordinary get-index response does.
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

                    MappingsRequestBuilder builder = MappingsAction.INSTANCE.newRequestBuilder(client);
                    builder.indices(indexNames);

                    markVirtualIndexResponse();
                    // Copied into an effectively final variable so the anonymous listener below
                    // can capture it.
                    ImmutableOpenMap<String, Settings> finalResponseSettings = responseSettings;
                    builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<GetMappingsResponse>() {
                        public void handleMappings(GetMappingsResponse getMappingsResponse) {

                            // Shared with the mappings case; here the action is always get-index,
                            // so the response is assembled from the index names, the fetched
                            // mappings and the settings gathered above.
                            if (action.equals(GetMappingsAction.NAME)) {
                                actionListener.onResponse((Response) getMappingsResponse);
                            }
                            else if (action.equals(GetIndexAction.NAME)) {
                                try {
                                    GetIndexResponse response = new GetIndexResponseBuilder(indexNames, getMappingsResponse, finalResponseSettings).build();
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
                        public void onResponse(GetMappingsResponse getMappingsResponse) {
                            handleMappings(getMappingsResponse);
                        }
                    }, threadPool.getThreadContext()));
                }
                return;
            }


            // MAPPINGS
            case GetMappingsAction.NAME:
                if (resolved.size() == 0) {
                    proceed.run();
                }
                else {
                    MappingsRequestBuilder builder = MappingsAction.INSTANCE.newRequestBuilder(client);
                    String [] indexNames = resolved.keySet().toArray(new String[0]);

                    builder.indices(indexNames);
                    if (indicesRequest instanceof GetMappingsRequest) {
                        String[] types = ((GetMappingsRequest) indicesRequest).types();
                        if (types != null && types.length > 0) {
                            builder.types(types);
                        }
                    }

                    markVirtualIndexResponse();
                    builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<GetMappingsResponse>() {
                        public void handleMappings(GetMappingsResponse getMappingsResponse) {

                            // For this case the action is get-mappings, so the connector's
                            // mappings response is returned as it is.
                            if (action.equals(GetMappingsAction.NAME)) {
                                actionListener.onResponse((Response) getMappingsResponse);
                            }
                            else if (action.equals(GetIndexAction.NAME)) {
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
                        public void onResponse(GetMappingsResponse getMappingsResponse) {
                            handleMappings(getMappingsResponse);
                        }
                    }, threadPool.getThreadContext()));
                }
                return;

            // Field mappings follow the same pattern as mappings: connector request built from the
            // resolved names and any non-empty type list, response passed straight through.
            case GetFieldMappingsAction.NAME:
            {
                if (resolved.size() == 0) {
                    proceed.run();
                    return;
                }

                FieldMappingsRequestBuilder builder = FieldMappingsAction.INSTANCE.newRequestBuilder(client);
                String [] indexNames = resolved.keySet().toArray(new String[0]);
                builder.indices(indexNames);

                if (indicesRequest instanceof GetFieldMappingsRequest) {
                    String[] types = ((GetFieldMappingsRequest) indicesRequest).types();
                    if (types != null && types.length > 0) {
                        builder.types(types);
                    }
                }

                markVirtualIndexResponse();
                builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<GetFieldMappingsResponse>() {
                    public void handleFieldMappings(GetFieldMappingsResponse getFieldMappingsResponse) {
                        actionListener.onResponse((Response) getFieldMappingsResponse);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        actionListener.onFailure(e);
                    }

                    @Override
                    public void onResponse(GetFieldMappingsResponse getFieldMappingsResponse) {
                        handleFieldMappings(getFieldMappingsResponse);
                    }
                }, threadPool.getThreadContext()));

                return;
            }

            // Single-document get on a virtual index is served by the connector get action with
            // the original request.
            case GetAction.NAME:
                if (resolved.size() == 0) {
                    proceed.run();
                }
                else {
                    client.execute(ConnectorGetAction.INSTANCE, (GetRequest) request, (ActionListener) actionListener);
                }
                return;

            // Writes on a virtual index are refused. With no virtual index the case falls through
            // the delete check into the search case, whose empty branch proceeds with the original
            // request.
            case IndexAction.NAME:
                if (resolved.size() != 0) {
                    throw new ElasticsearchException("Updating data on virtual indices is not supported.");
                }
            // Same fall-through: with no virtual index, control reaches the search case and
            // proceeds normally.
            case DeleteAction.NAME:
                if (resolved.size() != 0) {
                    throw new ElasticsearchException("Deleting data on virtual indices is not supported.");
                }

            // Search on a virtual index is executed by the connector search action with the
            // original request and listener.
            case SearchAction.NAME:
                if (resolved.size() == 0) {
                    proceed.run();
                }
                else {
                    client.execute(ConnectorSearchAction.INSTANCE, (SearchRequest) request, (ActionListener) actionListener);
                }
                return;

            // Any other action, even one naming only a virtual index, goes down the normal chain.
            default:
                proceed.run();
        }
    }
}

/*
 * Runs virtual index searches and search locks against a remote cluster through the superclass's
 * remote client plumbing. When a search request carries a RequestContext, the search goes through
 * the planner under that context's user, roles, timeout and options; otherwise the superclass
 * performs it. The point-in-time hooks are served by Federate search locks: opening creates a lock
 * whose response yields the point-in-time id, and closing decodes that id back into the lock
 * contexts to release. Listeners passed to the remote client are wrapped with
 * wrapWithThreadContext.
 */
package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.search2.VirtualIndexSearchRequest;
import io.siren.federate.connector.search2.VirtualIndexSearchResponse;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.virtualindex.IndexNames;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.core.action.search.lock.ContextIds;
import io.siren.federate.core.action.search.lock.CreateSearchLockAction;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.LockCreateRequest;
import io.siren.federate.core.action.search.lock.LockReleaseRequest;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockAction;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.action.planner.PlannerMode;
import io.siren.federate.core.action.planner.PlannerRequestBuilder;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.aqp.RequestContext;

import java.util.UUID;
import java.util.function.Consumer;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.core.TimeValue;

/**
 * Connector class to support planned distributed search.
 */
public class PlannedSearchConnector extends RemoteClusterSearchAdapter {

    @Inject
    public PlannedSearchConnector(ClusterSettings clusterSettings, NamedWriteableRegistry namedWriteableRegistry,
                                  ClusterService clusterService, Client internalClient,
                                  IndexNames virtualIndexResolver) {
        super(clusterSettings, namedWriteableRegistry, clusterService, internalClient, virtualIndexResolver);
    }

    @Override
    protected void searchRemoteIndex(Client remoteClient, Datasource encryptedDatasource,
                                     VirtualIndex index, VirtualIndexSearchRequest virtualIndexSearchRequest,
                                     ActionListener<VirtualIndexSearchResponse> listener) {

        SearchRequest searchRequest = virtualIndexSearchRequest.getSearchRequest();
        RequestContext context = virtualIndexSearchRequest.getRequestContext();

        // A null request context falls back to the superclass search; with a context, the planner
        // runs the request on the remote client in DEFAULT mode.
        if (context == null) {
            super.searchRemoteIndex(remoteClient, encryptedDatasource,
                    index, virtualIndexSearchRequest, listener);
        } else {
            PlannerRequestBuilder plannerRequestBuilder = new PlannerRequestBuilder(remoteClient, PlannerMode.DEFAULT);
            plannerRequestBuilder.withSearchRequest(searchRequest)
                    .withUser(context.getUser())
                    .withRoles(context.getRoles())
                    .withTimeout(context.getTimeout())
                    .withOptions(context.getOptions())
                    .withName(context.getName() + " - " + UUID.randomUUID())
                    .execute(wrapWithThreadContext(ActionListener.wrap((PlannerResponse plannerResponse) -> {

                        // Hit shards are remapped to the virtual index name before the response is
                        // passed on, and the planner's start and stop timestamps and its
                        // explanation are copied into the VirtualIndexSearchResponse.
                        SearchResponse searchResponse = plannerResponse.getSearchResponse();

                        // remap the hit shards to the virtual index name
                        remapHitShards(index.getName(), searchResponse);

                        // convert the response into a VirtualIndexSearchResponse and send it back
                        listener.onResponse(new VirtualIndexSearchResponse(
                                encryptedDatasource.getName(),
                                searchResponse,
                                plannerResponse.getStartTimestamp(),
                                plannerResponse.getExplanation(),
                                plannerResponse.getStopTimestamp()

                        ));
                    }, listener::onFailure), remoteClient)
            );
        }
    }


    @Override
    public void createSearchLock(LockCreateRequest request, Datasource targetDatasource, VirtualIndex index,
                                 ActionListener<CreateSearchLockResponse> listener) {
        // The caller's request is changed in place to target the virtual index's remote index
        // before it is sent.
        request.indices(new String[]{index.getRemoteIndex()});
        withRemoteClient(targetDatasource, (Consumer<Client>) remoteClient -> {
            remoteClient.execute(CreateSearchLockAction.INSTANCE, request,
                    wrapWithThreadContext(listener, remoteClient));
        });
    }

    @Override
    public void releaseSearchLock(LockReleaseRequest request, Datasource targetDatasource, VirtualIndex index,
                                  ActionListener<ReleaseSearchLockResponse> listener) {
        // The release is not limited to the virtual index's remote index; the wildcard matches
        // every index on the remote cluster.
        request.indices("*");
        withRemoteClient(targetDatasource, (Consumer<Client>) remoteClient -> {
            remoteClient.execute(ReleaseSearchLockAction.INSTANCE, request, wrapWithThreadContext(listener, remoteClient));
        });
    }

    @Override
    protected void openPointInTime(String index, String routing, String preference,
                                   TimeValue keepAlive,
                                   Client client, ActionListener listener) {

        // The lock is created with search locking enabled, the given preference and keepAlive, and
        // the default search indices options; the routing argument is not passed on.
        LockCreateRequest createSearchLock = new LockCreateRequest(index);
        createSearchLock.setSearchLockEnabled(true);
        createSearchLock.setPreference(preference);
        createSearchLock.setKeepAlive(keepAlive);
        createSearchLock.indicesOptions(SearchRequest.DEFAULT_INDICES_OPTIONS);

        // The listener receives a CreateSearchLockResponse, which is why extractPointInTimeId can
        // cast the response it is given.
        client.execute(CreateSearchLockAction.INSTANCE, createSearchLock, listener);
    }

    @Override
    protected String extractPointInTimeId(ActionResponse response) {
        // The cast fails on any response other than a CreateSearchLockResponse.
        CreateSearchLockResponse createSearchLockResponse = (CreateSearchLockResponse) response;
        return createSearchLockResponse.getContextIds().getPointInTimeId();
    }

    @Override
    protected void closePointInTime(String pit, Client client, ActionListener listener) {
        // The pit string must be an encoded SearchContextId readable with namedWriteableRegistry,
        // as returned by extractPointInTimeId; a string that cannot be decoded makes this throw
        // before any request is sent.
        ContextIds locks = io.siren.federate.core.action.search.lock.ContextIds.of(SearchContextId.decode(namedWriteableRegistry, pit));
        LockReleaseRequest releaseSearchLockRequest = new LockReleaseRequest(locks);
        client.execute(ReleaseSearchLockAction.INSTANCE, releaseSearchLockRequest, listener);
    }

}

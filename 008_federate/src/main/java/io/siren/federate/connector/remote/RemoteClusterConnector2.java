/*
 * Extends the remote cluster connector. Virtual index searches that carry a request context go
 * through the remote cluster's planner, and the parent's point-in-time hooks are served by the
 * federation's search locks. Lock creation targets the virtual index's backing index name, and
 * lock release targets every index. Both hand their responses back through wrapWithThreadContext.
 * openPointInTime creates a lock with its point-in-time cache initialised, extractPointInTimeId
 * encodes the returned locks as the id, and closePointInTime decodes that id back into locks and
 * releases them. These three must therefore agree on the id format.
 */
package io.siren.federate.connector.remote;

import io.siren.federate.connector.action.search.VirtualIndexSearchRequest;
import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.connector.virtualindex.VirtualIndexResolver;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.PlannerRequestBuilder;
import io.siren.federate.core.action.search.lock.CreateLockAction;
import io.siren.federate.core.action.search.lock.CreateLockRequest;
import io.siren.federate.core.action.search.lock.CreateLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockAction;
import io.siren.federate.core.action.search.lock.ReleaseLockRequest;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;
import io.siren.federate.core.action.search.lock.SearchLocks;

import java.util.UUID;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.client.internal.RemoteClusterClient;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.core.TimeValue;

public class RemoteClusterConnector2 extends RemoteClusterConnector {

    @Inject
    public RemoteClusterConnector2(
        ClusterSettings clusterSettings,
        NamedWriteableRegistry namedWriteableRegistry,
        ClusterService clusterService,
        Client internalClient,
        VirtualIndexResolver virtualIndexResolver) {
        super(clusterSettings, namedWriteableRegistry, clusterService, internalClient, virtualIndexResolver);
    }

    @Override
    protected void runVirtualSearch(RemoteClusterClient remoteClient, DataSource2 encryptedDatasource, VirtualIndex index, VirtualIndexSearchRequest virtualIndexSearchRequest, ActionListener<VirtualIndexSearchResponse> listener) {
        var searchRequest = virtualIndexSearchRequest.getSearchRequest();
        var context = virtualIndexSearchRequest.getRequestContext();
        // Without a request context, the parent's search path is used unchanged.
        if (context == null) {
            super.runVirtualSearch(remoteClient, encryptedDatasource, index, virtualIndexSearchRequest, listener);
        } else {
            // With a request context, the search goes through the planner of the remote cluster. As
            // in the parent's search path, the reported times span the remote round trip.
            final long start = System.currentTimeMillis();
            // The session id comes from the context preference and the timeout from the context
            // task timeout. The request id joins the job id with a random UUID, so that repeated
            // sub-requests of one job get distinct ids.
            new PlannerRequestBuilder(remoteClient)
                .setSearchRequest(searchRequest)
                .setParentTask(virtualIndexSearchRequest.getParentTask())
                .setSessionId(context.getPreference())
                .setTimeout(context.getTaskTimeout())
                .setPlannerSettings(context.getFeatures())
                .setRequestId(context.getJobId() + " - " +  UUID.randomUUID())
                .execute(wrapWithThreadContext(ActionListener.wrap(
                    (PlannerResponse plannerResponse) -> {
                        var searchResponse = plannerResponse.getSearchResponse();
                        // Shard targets in the remote response are rewritten against the virtual
                        // index id before the response is handed on.
                        rewriteShardTargets(index.getId(), searchResponse);
                        // respondAndRelease passes the response to the listener and then releases
                        // it, so the listener must not keep it past its call. start and the
                        // current time bound the remote round trip.
                        ActionListener.respondAndRelease(listener, new VirtualIndexSearchResponse(encryptedDatasource.getId(),
                            searchResponse, plannerResponse.getMetadata(), start, System.currentTimeMillis()));
                    },
                    listener::onFailure
                ), remoteClient));
        }
    }

    @Override
    public void createSearchLock(CreateLockRequest request,
                                           DataSource2 targetDatasource,
                                           VirtualIndex index,
                                           ActionListener<CreateLockResponse> listener) {
        // Any indices already on the request are overwritten with the single backing index name of
        // the virtual index.
        request.indices(new String[] {index.getIndexName()});
        withRemoteClient(targetDatasource, remoteClient ->
            remoteClient.execute(CreateLockAction.REMOTE_INSTANCE, request, wrapWithThreadContext(listener, remoteClient)));
    }

    @Override
    public void releaseSearchLock(ReleaseLockRequest request,
                                               DataSource2 targetDatasource,
                                               VirtualIndex index,
                                               ActionListener<ReleaseLockResponse> listener) {
        // Release is not narrowed to the virtual index: the wildcard replaces any indices set on
        // the request.
        request.indices("*");
        withRemoteClient(targetDatasource, remoteClient ->
            remoteClient.execute(ReleaseLockAction.REMOTE_INSTANCE, request, wrapWithThreadContext(listener, remoteClient)));
    }

    @Override
    protected void openPointInTime(String index, String routing, String preference, TimeValue keepAlive, RemoteClusterClient client, ActionListener listener) {
        var createSearchLock = new CreateLockRequest(index);
        // The lock request stands in for a point-in-time open. Its preference and keep-alive come
        // from the parent's arguments, and its index resolution uses the same default options as a
        // plain SearchRequest.
        createSearchLock.setInitPointInTimeCache(true);
        createSearchLock.setPreference(preference);
        createSearchLock.setKeepAlive(keepAlive);
        createSearchLock.indicesOptions(SearchRequest.DEFAULT_INDICES_OPTIONS);
        // The listener receives a CreateLockResponse, which extractPointInTimeId casts back.
        client.execute(CreateLockAction.REMOTE_INSTANCE, createSearchLock, listener);
    }

    @Override
    protected String extractPointInTimeId(ActionResponse response) {
        // This cast holds only for responses produced by openPointInTime above; any other
        // ActionResponse throws ClassCastException.
        CreateLockResponse createSearchLockResponse = (CreateLockResponse) response;
        return createSearchLockResponse.getSearchLocks().encodeToString();
    }

    @Override
    protected void closePointInTime(String pit, RemoteClusterClient client, ActionListener listener) {
        // Expects an id in the form produced by extractPointInTimeId. The registry is needed to
        // decode the SearchContextId before it is turned back into locks.
        SearchLocks locks = SearchLocks.fromContextId(
            SearchContextId.decode(namedWriteableRegistry, pit));
        var releaseSearchLockRequest = new ReleaseLockRequest(locks);
        client.execute(ReleaseLockAction.REMOTE_INSTANCE, releaseSearchLockRequest, listener);
    }
}

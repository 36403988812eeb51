/*
 * Wraps every outgoing transport send so that four internal Federate request types get a timeout
 * when the sender gave none. The timeout comes from FederateActionSettings, which reads the
 * cluster-level dynamic settings first and the node settings second, with 30 seconds as the
 * default. All other requests, and those already carrying a timeout, pass to the wrapped sender
 * unchanged.
 */
package io.siren.federate.core.action;

import io.siren.federate.core.action.fingerprint.transport.FingerprintRequest;
import io.siren.federate.core.action.prefilter.transport.PrefilterRequest;
import io.siren.federate.core.action.search.cache.transport.SearchCacheRequest;
import io.siren.federate.core.action.search.lock.CreateLockShardRequest;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponse;
import org.elasticsearch.transport.TransportResponseHandler;

/**
 * Intercept the transport action and apply specific Federate transport policies (e.g. the default timeout)
 */
public class FederateTransportInterceptor implements TransportInterceptor {

    /**
     * Kept so the current cluster state is read on each send; a dynamic timeout change therefore
     * applies to the next request.
     */
    private final ClusterService clusterService;

    public FederateTransportInterceptor(ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    @Override
    public AsyncSender interceptSender(AsyncSender sender) {
        return new AsyncSender() {
            @Override
            public <T extends TransportResponse> void sendRequest(
                    Transport.Connection connection, String action, TransportRequest request,
                    TransportRequestOptions options, TransportResponseHandler<T> handler) {

                // An explicit timeout from the caller always wins over the setting.
                if (options.timeout() == null) {
                    // If the timeout is not specified, apply the Federate actions timeout to the internal
                    // requests that need one.
                    if (request instanceof FingerprintRequest
                            || request instanceof CreateLockShardRequest
                            || request instanceof PrefilterRequest
                            || request instanceof SearchCacheRequest
                    ) {
                        // A new options object carries the timeout and keeps the original request
                        // type.
                        options = TransportRequestOptions.of(FederateActionSettings.getTimeout(clusterService),
                                options.type());
                    }
                }
                // Every request is forwarded, whether or not its timeout was changed.
                sender.sendRequest(connection, action, request, options, handler);
            }
        };
    }

}

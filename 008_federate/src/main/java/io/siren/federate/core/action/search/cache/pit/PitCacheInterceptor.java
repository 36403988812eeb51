/*
 * Wraps the transport sender so that each create point-in-time cache node request is narrowed,
 * just before it is sent, to the node at the other end of its connection. The narrowing calls
 * selectNode with that node's id. Every request is then passed on to the wrapped sender unchanged
 * in route, whether or not it was narrowed.
 */
package io.siren.federate.core.action.search.cache.pit;

import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponse;
import org.elasticsearch.transport.TransportResponseHandler;

/**
 * Sends each node only the locks it holds when a point-in-time context is cached on the locked readers.
 */
public class PitCacheInterceptor implements TransportInterceptor {

    @Override
    public AsyncSender interceptSender(AsyncSender sender) {
        return new AsyncSender() {
            @Override
            public <T extends TransportResponse> void sendRequest(Transport.Connection connection, String action, TransportRequest request,
                                                                  TransportRequestOptions options, TransportResponseHandler<T> handler) {
                if (request instanceof CreatePitCacheRequest.CreatePitCacheNodeRequest nodeRequest) {
                    // The id comes from the connection, so the selection matches the node that
                    // will actually receive this send.
                    nodeRequest.selectNode(connection.getNode().getId());
                }
                // Forwarding happens for every request, including those of other types, so the
                // interceptor changes nothing else on the transport path.
                sender.sendRequest(connection, action, request, options, handler);
            }
        };
    }
}

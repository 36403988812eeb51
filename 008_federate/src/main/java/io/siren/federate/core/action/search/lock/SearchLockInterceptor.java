/*
 * Wraps the transport sender so that each release lock node request is filtered, just before it is
 * sent, to the node at the other end of its connection. It works with SearchLockReleaseHandler,
 * which gives every node request the full set of locks. Every request is then forwarded to the
 * wrapped sender.
 */
package io.siren.federate.core.action.search.lock;

import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponse;
import org.elasticsearch.transport.TransportResponseHandler;

/**
 * Sends each node only the part of a search lock release that concerns it: the locks it holds.
 */
public class SearchLockInterceptor implements TransportInterceptor {

    @Override
    public AsyncSender interceptSender(AsyncSender sender) {
        return new AsyncSender() {
            @Override
            public <T extends TransportResponse> void sendRequest(Transport.Connection connection, String action, TransportRequest request,
                                                                  TransportRequestOptions options, TransportResponseHandler<T> handler) {
                if (request instanceof ReleaseLockRequest.ReleaseLockNodeRequest nodeRequest) {
                    // The connection's node id decides the filter, so each node receives and frees
                    // only its own entries.
                    nodeRequest.filterByNode(connection.getNode().getId());
                }
                sender.sendRequest(connection, action, request, options, handler);
            }
        };
    }
}

/*
 * Wraps the transport sender so that each read point-in-time cache node request is narrowed, just
 * before it is sent, to the node at the other end of its connection. The narrowing calls
 * selectNode with that node's id. Every request, matched or not, is then handed to the wrapped
 * sender with the same connection, action, options and handler.
 */
package io.siren.federate.core.action.search.cache.pit;

import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponse;
import org.elasticsearch.transport.TransportResponseHandler;

/**
 * Sends each node only the locks it holds when the cached point-in-time context is read back.
 */
public class PitSearchInterceptor implements TransportInterceptor {

    @Override
    public AsyncSender interceptSender(AsyncSender sender) {
        return new AsyncSender() {
            @Override
            public <T extends TransportResponse> void sendRequest(Transport.Connection connection, String action, TransportRequest request,
                                                                  TransportRequestOptions options, TransportResponseHandler<T> handler) {
                if (request instanceof ReadPitCacheRequest.ReadPitCacheNodeRequest nodeRequest) {
                    // The node id is taken from the connection at send time, so the request
                    // carries the selection of the node it is about to reach.
                    nodeRequest.selectNode(connection.getNode().getId());
                }
                sender.sendRequest(connection, action, request, options, handler);
            }
        };
    }
}

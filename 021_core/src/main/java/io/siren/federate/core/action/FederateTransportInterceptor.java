/*
 * Wraps the outgoing transport sender so that internal federate shard requests carry a timeout.
 * Every send passes through the anonymous AsyncSender returned by interceptSender. Fingerprint,
 * lock-creation, prefilter and search-cache shard requests whose options hold no timeout get
 * rebuilt options, using the timeout resolved through InternalActionSettings. Every request then
 * goes on to the wrapped sender.
 */
package io.siren.federate.core.action;

import io.siren.federate.core.action.fingerprint.FingerprintRequest;
import io.siren.federate.core.action.prefilter.PrefilterRequest;
import io.siren.federate.core.action.search.cache.SearchCacheRequest;
import io.siren.federate.core.action.search.lock.CreateLockRequest;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponse;
import org.elasticsearch.transport.TransportResponseHandler;

public class FederateTransportInterceptor implements TransportInterceptor {

  /**
   * Cluster state and settings are read again on each matching send, so a dynamic change to the
   * timeout setting applies to later requests without rebuilding the interceptor.
   */
  private final ClusterService clusterService;

  public FederateTransportInterceptor(ClusterService clusterService) {
    this.clusterService = clusterService;
  }

  @Override
  public AsyncSender interceptSender(AsyncSender sender) {
    return new TransportInterceptor.AsyncSender() {
      @Override
      public <T extends TransportResponse> void sendRequest(Transport.Connection connection, String action,
                                                            TransportRequest request,
                                                            TransportRequestOptions options,
                                                            TransportResponseHandler<T> handler) {
        // Apply the configured internal timeout to federate requests sent without one
        if (options.timeout() == null && (request instanceof FingerprintRequest.FingerprintShardRequest
                || request instanceof CreateLockRequest.CreateLockShardRequest
                || request instanceof PrefilterRequest.ShardRequest
                || request instanceof SearchCacheRequest.ShardRequest)) {
          // Builds new options instead of changing the given ones and keeps the original request
          // type, so only the timeout differs. A timeout the caller set explicitly is never
          // replaced.
          options = TransportRequestOptions.of(InternalActionSettings.resolveTimeout(clusterService), options.type());
        }

        // Delegation happens on every path, so requests of other types, or ones already carrying a
        // timeout, reach the wrapped sender unchanged.
        sender.sendRequest(connection, action, request, options, handler);
      }
    };
  }
}
